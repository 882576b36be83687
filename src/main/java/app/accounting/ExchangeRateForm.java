/*
 * Edits exchange rates per currency and date as a child tab of the currency maintenance. The
 * constructor binds columns, key and rules, and buildPanel places the rate grid beside a small
 * date and rate form.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ExchangeRateForm extends EditTab {
	private ValidatedTextField date;
	private ValidatedTextField rate;
	final CurrencyFrame frame;
	
	ExchangeRateForm(CurrencyFrame frame) {
		super(frame, "CAMBIOS", "Cambios");
		this.frame = frame;
		date = new DateField();
		rate = new DecimalField(9, 6);
		// MONEDA is added without an editor, so no field on this form sets the currency part of
		// the key.
		getRecord().addColumn("MONEDA");
		getRecord().setColumn("FECHA", date);
		getRecord().setColumn("CAMBIO", rate);
		setPrimaryKey("MONEDA,FECHA");
		// Reads frame.currencies, so CurrencyFrame must build its currency tab before this one or
		// a null parent is passed.
		setParentTable(frame.currencies);
		
		handleResult(() -> {
			if(getRecord().isNullByName("CAMBIO")) {
				throw new RequiredFieldException("Cambio");
			}
		});
		
		DataGrid dataGrid = createGrid(4);
		dataGrid.setMinVisibleRows(4);
		dataGrid.addImageColumn("FECHA", "Fecha", "MONEDA DESC,FECHA DESC");
		dataGrid.addNumberColumn("CAMBIO", "Cambio", 9, 6);
	}
	
	final JComponent buildPanel() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addLabelRow("Fecha:");
		panel.addComponentRow(date);
		panel.addLabelRow("Cambio:");
		panel.addComponentRow(rate);
		panel.addIcon(IconRegistry.infoIcon);
		frame.addKeyListeners(new JComponent[] { rate });
		
		JPanel container = new JPanel(new BorderLayout());
		container.add(getGrid(), BorderLayout.WEST);
		container.add(panel, BorderLayout.CENTER);
		return container;
	}
}
