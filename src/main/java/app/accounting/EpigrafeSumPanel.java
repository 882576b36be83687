/*
 * Edits the summands of a formula epígrafe (BALEPISUM rows), as the detail of owner.sumsPanel
 * joined on BALANCE, GRUPO and EPIGRAFE. Each row names another epígrafe through BALASUM, GRUPOSUM
 * and EPISUM, with a sign in POSITIVO. Search relations look up that epígrafe in BALANEPI and its
 * balance in BALANCES, which provides the name and both group titles. afterLoad then shows the
 * title of the summand's group.
 */
package app.accounting;

import java.sql.SQLException;

import javax.swing.JComponent;

class EpigrafeSumPanel extends EditTab {
	private ValidatedTextField balance = new IntegerField(3);
	private ValidatedTextField nombre = new ValidatedTextField(40);
	private ValidatedTextField grupo = new ValidatedTextField(1);
	private ValidatedTextField value = new ValidatedTextField(15);
	private ValidatedTextField epigrafe = new ValidatedTextField(15);
	private lib.util.ValueHolder group1 = new lib.util.SimpleValueHolder();
	private lib.util.ValueHolder group2 = new lib.util.SimpleValueHolder();
	private OptionGroup signo = new OptionGroup("Signo:");
	final BalanceSumsFrame owner;

	EpigrafeSumPanel(final BalanceSumsFrame frame) {
		super(frame, "BALEPISUM", null);
		owner = frame;
		// "+" is stored as true in POSITIVO and "-" as false.
		signo.addItem("+", true);
		signo.addItem("-", false);
		signo.refresh();
		bindFields();
		epigrafe.setUpperCase(false);
	}

	private void bindFields() {
		DataRow row = getRecord();
		row.addColumn("BALANCE");
		row.addColumn("GRUPO");
		row.addColumn("EPIGRAFE");
		row.setValueByName("BALASUM", balance);
		row.setValueByName("GRUPOSUM", grupo);
		row.setValueByName("EPISUM", epigrafe);
		row.setValueByName("POSITIVO", signo);
		// The key joins the master epígrafe with the summand epígrafe, so one summand can appear
		// once per formula epígrafe.
		setPrimaryKey("BALANCE,GRUPO,EPIGRAFE,BALASUM,GRUPOSUM,EPISUM");
		setMaster(owner.sumsPanel, "BALANCE,GRUPO,EPIGRAFE");

		// Búsqueda de la información sobre el sumando:
		DataRow subdata = new DataRow();
		subdata.setValueByName("BALANCE", balance);
		subdata.setValueByName("GRUPO", grupo);
		subdata.setValueByName("EPIGRAFE", epigrafe);
		// The summand's balance, group and code are checked against BALANEPI.
		addSearchRelation("BALANCE,GRUPO,EPIGRAFE", subdata, "BALANEPI", "Epígrafe");
		DataRow subdata2 = new DataRow();
		subdata2.setValueByName("CODIGO", balance);
		subdata2.setValueByName("NOMBRE", nombre);
		subdata2.setValueByName("GRUPO1", group1);
		subdata2.setValueByName("GRUPO2", group2);
		addSearchRelation("CODIGO", subdata2, "BALANCES", "Balance");

		setFieldValue(balance, owner.balance);
		setFieldValue(nombre, owner.nombre);
		setFieldValue(grupo, owner.grupo);
		setFieldValue(value, owner.value);

		// Filtros no editables:
		setEnabledFor(balance, false);
		setEnabledFor(grupo, false);

		DataGrid grid = createGrid(7);
		String orden = "BALANCE,GRUPO,EPIGRAFE,BALASUM,GRUPOSUM,EPISUM";
		grid.addTextColumn("BALASUM", " Balance ", 3, orden);
		// POSITIVO true shows "+", otherwise "-".
		grid.addHookColumn("Signo", 5, row1 -> row1.getBooleanByName("POSITIVO") ? "  +  " : "  -  ");
		grid.addCheckColumn("GRUPOSUM", " Grupo ", 1, orden);
		grid.addLockedColumn("EPISUM", "Epígrafe", 40, orden);
	}

	final JComponent buildPanel() {
		// value only displays a group title and is never typed into.
		value.setEnabled(false);
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithExtra("Balance:", balance, nombre);
		panel.addField("Grupo:", grupo);
		panel.addComponent(value);
		panel.addLabel("    Epígrafe:");
		panel.addComponent(epigrafe);
		LinearPanel panel2 = new LinearPanel(false);
		panel2.add(panel, 1);
		panel2.add(signo, 1);
		LinearPanel panel3 = new LinearPanel(true);
		panel3.add(getTable(), 1);
		panel3.add(panel2);
		return panel3;
	}

	/**
	 * Actualiza el valor del grupo del epígrafe que se va a sumar.
	 */
	@Override
	public void afterLoad() throws SQLException {
		DataRow row = getRecord();
		// Without both groups the method returns early, leaving value as it was.
		if (row.isNullByName("GRUPO") || row.isNullByName("GRUPOSUM")) {
			return;
		}
		// Only the first character counts. "1" shows the GRUPO1 title, "2" shows GRUPO2, and
		// anything else raises SQLException("Validación").
		switch (row.getStringByName("GRUPOSUM").charAt(0)) {
			case '1':
				value.setObject(group1.getObject());
			break;
			case '2':
				value.setObject(group2.getObject());
			break;
			default:
				throw new SQLException("Validación");
		}
	}
}
