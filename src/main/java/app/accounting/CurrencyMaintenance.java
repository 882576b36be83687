package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Currency form over MONEDAS (code, name and symbol); its exchange rates hang from it.
 */
class CurrencyMaintenance extends FormTab {
	/**
	 * At most three digits; CODIGO is also the primary key set in the constructor.
	 */
	private final ValidatedTextField code = new IntegerField(3);
	private final ValidatedTextField name = new ValidatedTextField(40);
	private final ValidatedTextField symbol = new ValidatedTextField(3);
	final CurrencyFrame frame;

	CurrencyMaintenance(CurrencyFrame frame) {
		super(frame, "MONEDAS", "Monedas");
		this.frame = frame;
		DataRow r = getRecord();
		r.setColumn("CODIGO", code);
		r.setColumn("NOMBRE", name);
		r.setColumn("SIMBOLO", symbol);
		setPrimaryKey("CODIGO");
		// The code is not listed here; only name and symbol are declared as required.
		requireField(name, "Nombre");
		requireField(symbol, "Símbolo");
	}

	/** Lays out the currency fields above the rates; the rates form must exist. */
	final void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldRow("Código:", code);
		panel.addFieldRow("Nombre:", name);
		panel.addFieldRow("Símbolo:", symbol);
		// Only the symbol field, the last one in the form, gets the frame's key listeners.
		frame.addKeyListeners(new JComponent[] { symbol });
		JPanel container = new JPanel(new BorderLayout());
		container.add(panel, BorderLayout.NORTH);
		// frame.exchangeRates must already be built, or this line fails with a null reference.
		container.add(frame.exchangeRates.buildPanel(), BorderLayout.CENTER);
		getContentContainer().add(container);
	}
}
