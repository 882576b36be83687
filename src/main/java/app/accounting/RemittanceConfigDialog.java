package app.accounting;

import javax.swing.JComponent;

/**
 * Configuración de las remesas (menú ConfigRemesas): columnas R* de la fila única de PARCYP, las
 * que leen RemittanceJob, RemittanceCollectionPoster, DueBillReader y UnpaidReceiptPosting.
 * Cuentas de efectos y de gastos y conceptos de los asientos.
 */
class RemittanceConfigDialog extends GridTab {

	private final GridFormPanel panel = new GridFormPanel();

	RemittanceConfigDialog(DaysDialog owner) {
		super(owner, "PARCYP", "Configuración de remesas");
		DataRow row = getRecord();
		// CODIGO is the row key. It gets a column but no field, so the form never edits it.
		row.addColumn("CODIGO");
		panel.addVerticalSpace(4);
		account(owner, row, "RCUEFIMP", "Efectos al cobro");
		account(owner, row, "RCUEFDES", "Efectos descontados");
		account(owner, row, "RCUDEFDES", "Deudas por efectos descontados");
		account(owner, row, "RCUENTARET", "Retrocesión de intereses");
		account(owner, row, "RCUENTACOM", "Comisiones");
		account(owner, row, "RCUENTACOR", "Gastos de correo");
		panel.addVerticalSpace(8);
		concept(row, "RCONEFE", "Concepto de los efectos");
		concept(row, "RCONTOT", "Concepto del total");
		concept(row, "RCONEFPAG", "Concepto del cobro de efectos");
		concept(row, "RCONRETINT", "Concepto de retrocesión");
		concept(row, "RCONEFIMP", "Impagado: efecto");
		concept(row, "RCONGASIMP", "Impagado: gastos");
		concept(row, "RCONCOMIMP", "Impagado: comisión");
		concept(row, "RCONCORIMP", "Impagado: correo");
		concept(row, "RCONEFREC", "Con retrocesión: efecto");
		concept(row, "RCONGASREC", "Con retrocesión: gastos");
		concept(row, "RCONCOMREC", "Con retrocesión: comisión");
		concept(row, "RCONCORREC", "Con retrocesión: correo");
		// The key is set once every column is bound: the first read of the row fixes its columns.
		setPrimaryKey("CODIGO");
		// The panel is added to the owner's window, not to this tab.
		owner.getContentPane().add(panel);
	}

	private void account(DaysDialog owner, DataRow row, String column, String caption) {
		// Account fields are sized by owner.days. The name field beside each one is filled through
		// AccountRegistry.
		ValidatedTextField code = new NumericField(owner.days);
		ValidatedTextField name = new ValidatedTextField(40);
		row.setColumn(column, code);
		AccountRegistry.registerBasicAccount(this, code, name, caption);
		panel.addFieldWithExtra(caption + ":", code, name);
	}

	private void concept(DataRow row, String column, String caption) {
		ValidatedTextField code = new IntegerField(3);
		ValidatedTextField name = new ValidatedTextField(15);
		row.setColumn(column, code);
		// Concept codes are 3-digit integers looked up in CONCONT, with a 15-character name.
		addKeyLookupPair(code, name, "CONCONT", caption);
		panel.addFieldWithExtra(caption + ":", code, (JComponent) name);
	}
}
