/*
 * Extends the card report for suppliers with an optional economic data section. A checkbox bound
 * to ECONOMICOS decides whether fillGeneral adds a section heading and four label/value rows after
 * the base rows. The four extra columns Eco1 to Eco4 are added to each row and laid out as two
 * right-aligned labels, each followed by its value. The constructor taking a name also sets a
 * classifier filter derived from that name.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.util.LinkedList;

public class SuppliersReport extends CardForm {

	/**
	 * Bound to ECONOMICOS in addDateFields; fillGeneral reads that value to include or skip the
	 * section.
	 */
	private ObjectCheckBox economicData = new ObjectCheckBox("Datos económicos");

	public SuppliersReport(ApplicationWindow window, CompanySettings settings, String s) {
		super(window, settings, s);
		classifier = new FilterPanel(window);
		classifier.selectItem(7);
		// The filter uses the first three characters of the name, so "PROVEEDORES" gives
		// "TIPOSPRO"; a name shorter than three characters throws StringIndexOutOfBoundsException.
		classifier.setFilter("TIPOS" + s.substring(0, 3));
	}

	public SuppliersReport(ApplicationWindow window, CompanySettings settings, boolean showDialog) {
		// The default name is PROVEEDORES, and the dialog opens only after the filter is
		// configured.
		this(window, settings, "PROVEEDORES");
		if (showDialog)
			showCardDialog();
	}

	public SuppliersReport(ApplicationWindow window, CompanySettings settings) {
		this(window, settings, true);
	}

	@Override
	protected void addColumns(DataRow dataRow) {
		super.addColumns(dataRow);
		for (int i = 1; i <= 4; i++)
			dataRow.addColumn("Eco" + i);

		// Eco1 is linked with Eco2 and Eco3 with Eco4, the label and value columns of each pair.
		mapLabel("Eco1", "Eco2");
		mapLabel("Eco3", "Eco4");
	}

	@Override
	protected void addDateFields(DataRow dataRow) {
		super.addDateFields(dataRow);
		dataRow.setValueByName("ECONOMICOS", economicData);
	}

	@Override
	protected void defineLayout(TableLayout layout) {
		super.defineLayout(layout);
		TextFormatter eco1Formatter = new TextFormatter("Días fijos pago:X");
		TextFormatter eco3Formatter = new TextFormatter("Cuenta ret. fiscal:X");
		layout.addColumn("Eco1", FontStyle.LABEL, eco1Formatter, HAlign.RIGHT);
		layout.addNewColumnBlock();
		layout.addColumn("Eco2", FontStyle.VALUE, -3);
		layout.addNewColumnBlock();
		layout.addColumn("Eco3", FontStyle.LABEL, eco3Formatter, HAlign.RIGHT);
		layout.addNewColumnBlock();
		layout.addColumn("Eco4", FontStyle.VALUE, -4);
		layout.fitWidth();
	}

	@Override
	protected void fillRows(DataRow dataRow, SQLQuery query, LinkedList rows) {
		super.fillRows(dataRow, query, rows);
		fillGeneral(dataRow, query, rows);
	}

	private void fillGeneral(DataRow dataRow, SQLQuery query, LinkedList rows) {
		if (!dataRow.getBooleanByName("ECONOMICOS"))
			return;
		StringBuilder paymentDays = new StringBuilder();
		// Payment days are joined with a comma only when both exist: 5 and 20 give "5, 20", a
		// single value stands alone, and neither gives an empty string.
		if (query.get("DFPAGO1") != null) {
			paymentDays.append(query.get("DFPAGO1"));
			if (query.get("DFPAGO2") != null)
				paymentDays.append(", ");
		}
		if (query.get("DFPAGO2") != null)
			paymentDays.append(query.get("DFPAGO2"));
		// The section heading row is created before the four data rows, so it prints above them.
		newRow(rows).setValueByName("SECCION", "Datos económicos");
		DataRow vatBankRow = newRow(rows);
		vatBankRow.setValueByName("Eco1", "IVA:");
		vatBankRow.setValueByName("Eco2", !query.getBoolean("IVA") ? "No" : "Sí");
		vatBankRow.setValueByName("Eco3", "Banco:");
		vatBankRow.setValueByName("Eco4", fieldWithName(query, "BANCO"));
		DataRow currencyRow = newRow(rows);
		currencyRow.setValueByName("Eco1", "Moneda:");
		currencyRow.setValueByName("Eco2", fieldWithName(query, "MONEDA"));
		DataRow paymentAccountRow = newRow(rows);
		paymentAccountRow.setValueByName("Eco1", "Forma de pago:");
		paymentAccountRow.setValueByName("Eco2", fieldWithName(query, "FORMAPAGO"));
		paymentAccountRow.setValueByName("Eco3", "Cuenta ret. fiscal:");
		paymentAccountRow.setValueByName("Eco4", fieldWithName(query, "RETCUENTA"));
		DataRow daysRetentionRow = newRow(rows);
		daysRetentionRow.setValueByName("Eco1", "Días fijos pago:");
		daysRetentionRow.setValueByName("Eco2", paymentDays.toString());
		daysRetentionRow.setValueByName("Eco3", "Retención:");
		// The withholding value is shown with a percent suffix.
		daysRetentionRow.setValueByName("Eco4", lib.util.TextUtil.withSuffix(query.get("RETENCION"), "%"));
	}
}
