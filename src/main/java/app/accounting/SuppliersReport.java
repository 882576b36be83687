package app.accounting;

import client.jdbc.SQLQuery;

import java.util.LinkedList;

/**
 * The filter name uses the first three letters of the table name, so the name needs at least three
 * characters.
 */
public class SuppliersReport extends CardForm {

	private ObjectCheckBox economicData = new ObjectCheckBox("Datos económicos");

	public SuppliersReport(ApplicationWindow owner, CompanySettings companysettings, String s) {
		super(owner, companysettings, s);
		classifier = new FilterPanel(owner);
		classifier.selectItem(7);
		classifier.setFilter("TIPOS" + s.substring(0, 3));
	}

	public SuppliersReport(ApplicationWindow owner, CompanySettings companysettings, boolean flag) {
		this(owner, companysettings, "PROVEEDORES");
		if (flag)
			showCardDialog();
	}

	public SuppliersReport(ApplicationWindow owner, CompanySettings companysettings) {
		this(owner, companysettings, true);
	}

	@Override
	protected void addColumns(DataRow datarow) {
		super.addColumns(datarow);
		for (int i = 1; i <= 4; i++)
			datarow.addColumn("Eco" + i);

		// Eco1 and Eco3 are label columns; their value columns decide whether they are underlined.
		mapLabel("Eco1", "Eco2");
		mapLabel("Eco3", "Eco4");
	}

	@Override
	protected void addDateFields(DataRow datarow) {
		super.addDateFields(datarow);
		datarow.setValueByName("ECONOMICOS", economicData);
	}

	@Override
	protected void defineLayout(TableLayout tablelayout) {
		super.defineLayout(tablelayout);
		TextFormatter textformatter = new TextFormatter("Días fijos pago:X");
		TextFormatter eco3Formatter = new TextFormatter("Cuenta ret. fiscal:X");
		tablelayout.addColumn("Eco1", FontStyle.LABEL, textformatter, HAlign.RIGHT);
		tablelayout.addNewColumnBlock();
		tablelayout.addColumn("Eco2", FontStyle.VALUE, -3);
		tablelayout.addNewColumnBlock();
		tablelayout.addColumn("Eco3", FontStyle.LABEL, eco3Formatter, HAlign.RIGHT);
		tablelayout.addNewColumnBlock();
		tablelayout.addColumn("Eco4", FontStyle.VALUE, -4);
		tablelayout.fitWidth();
	}

	@Override
	protected void fillRows(DataRow datarow, SQLQuery sqlquery, LinkedList linkedlist) {
		super.fillRows(datarow, sqlquery, linkedlist);
		fillGeneral(datarow, sqlquery, linkedlist);
	}

	private void fillGeneral(DataRow datarow, SQLQuery sqlquery, LinkedList linkedlist) {
		// The economic section is added only when its check box is ticked.
		if (!datarow.getBooleanByName("ECONOMICOS"))
			return;
		StringBuilder stringbuilder = new StringBuilder();
		// The comma appears only when both payment days are present; either one alone prints
		// without a separator.
		if (sqlquery.get("DFPAGO1") != null) {
			stringbuilder.append(sqlquery.get("DFPAGO1"));
			if (sqlquery.get("DFPAGO2") != null)
				stringbuilder.append(", ");
		}
		if (sqlquery.get("DFPAGO2") != null)
			stringbuilder.append(sqlquery.get("DFPAGO2"));
		newRow(linkedlist).setValueByName("SECCION", "Datos económicos");
		DataRow vatBankRow = newRow(linkedlist);
		vatBankRow.setValueByName("Eco1", "IVA:");
		vatBankRow.setValueByName("Eco2", !sqlquery.getBoolean("IVA") ? "No" : "Sí");
		vatBankRow.setValueByName("Eco3", "Banco:");
		vatBankRow.setValueByName("Eco4", fieldWithName(sqlquery, "BANCO"));
		DataRow currencyRow = newRow(linkedlist);
		currencyRow.setValueByName("Eco1", "Moneda:");
		currencyRow.setValueByName("Eco2", fieldWithName(sqlquery, "MONEDA"));
		DataRow paymentAccountRow = newRow(linkedlist);
		paymentAccountRow.setValueByName("Eco1", "Forma de pago:");
		paymentAccountRow.setValueByName("Eco2", fieldWithName(sqlquery, "FORMAPAGO"));
		paymentAccountRow.setValueByName("Eco3", "Cuenta ret. fiscal:");
		paymentAccountRow.setValueByName("Eco4", fieldWithName(sqlquery, "RETCUENTA"));
		DataRow daysRetentionRow = newRow(linkedlist);
		daysRetentionRow.setValueByName("Eco1", "Días fijos pago:");
		daysRetentionRow.setValueByName("Eco2", stringbuilder.toString());
		daysRetentionRow.setValueByName("Eco3", "Retención:");
		daysRetentionRow.setValueByName("Eco4", lib.util.TextUtil.withSuffix(sqlquery.get("RETENCION"), "%"));
	}
}
