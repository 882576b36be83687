package app.accounting;

/** 
* Mantenimiento de la tabla de ratios con los epígrafes que hay que sumar o restar.
*/
public class RatiosForm extends FormFrame {


	/** Ratios. */
	RatioPanel ratioPanel;

	/** Epígrafes. */
	RatioEpigraphPanel epigraphPanel;

//[public members]------------------------------------------------------------------------------

	/** Constructor. */
	public RatiosForm(ApplicationWindow bg) {
		// The epigraph panel must exist before ratioPanel.buildLayout is called, because buildLayout
		// embeds that panel.
		super(bg);
		setResizable(true);
		ratioPanel = new RatioPanel(this);
		epigraphPanel = new RatioEpigraphPanel(this);
		ratioPanel.buildLayout();
	}

	/** Ventana para consultar la tabla de ratios.*/
	public static QueryDialog buildRatiosTable(ApplicationWindow bg) {
		// The ratio code field is three digits wide, and names are shown up to 40 characters.
		return new QueryDialog(bg, "Ratios", "RATIOS", 3, 40);
	}

}
