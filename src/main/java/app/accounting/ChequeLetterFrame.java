package app.accounting;

/**
 * 
 * Control de la ventana de formatos de carta y cheque
 *
**/

public class ChequeLetterFrame extends FormFrame {

	// Constructor

	public ChequeLetterFrame(ApplicationWindow parent) {
		// Building the settings tab attaches it to this frame, so its instance is not kept.
		super(parent);
		setResizable(true);
		setFrameIcon(IconRegistry.letterIcon);
		new ChequeLetterSettings(this);
	}


	// Configuración de la consulta

	public static QueryDialog createDescriptor(ApplicationWindow parent) {
		// Uses the same table name as ChequeLetterSettings.
		return new QueryDialog(parent, "Formatos de cartas de cheques y pagarés", "FORTALONCARTA", 2, 40);
	}
}
