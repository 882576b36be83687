/*
 * Builds the input window for the entry-selection report and binds each control to a named column
 * of the form's data row, which the report's buildQuery and the pager read later. The constructor
 * creates the controls, then buildLayout arranges them in two tabs and creates the eleven
 * individual account fields. Only after that does bindColumns register the columns and lookups, so
 * this order must be kept. A checkbox switches between an account range on the first tab and a
 * list of individual accounts on the second.
 */
package app.accounting;

import java.awt.event.ItemEvent;

import javax.swing.JComponent;

/**
 * Formulario para la entrada de datos
 * del informe de seleccion de apuntes.
 */
class EntrySelectionForm extends ReportWindow {

	private ValidatedTextField accountStartField;
	private ValidatedTextField accountStartName;
	private ValidatedTextField accountEndField;
	private ValidatedTextField accountEndName;
	private ValidatedTextField conceptField;
	private ValidatedTextField conceptName;
	private ValidatedTextField amountStartField;
	private ValidatedTextField amountEndField;
	private ValidatedTextField contraField;
	private ValidatedTextField contraName;
	private ValidatedTextField imputationField;
	private ValidatedTextField imputationName;
	private ValidatedTextField[] accountFields;
	private ValidatedTextField[] accountNames;
	private DateField dateStartField;
	private DateField dateEndField;
	private ObjectCheckBox imputationsCheck;
	private ObjectCheckBox accountsCheck;
	private ObjectCheckBox pagesByAccountCheck;
	private ObjectCheckBox observationsCheck;
	private ObjectCheckBox excludeEmptyCheck;
	private ObjectCheckBox fileNumberCheck;
	private ObjectCheckBox includeSelectionCheck;
	private OptionGroup repasoCombo;
	private OptionGroup debeCombo;
	private TabbedPane tabs;

	final EntrySelectionReport report;

	EntrySelectionForm(EntrySelectionReport parent) {
		super(parent);
		report = parent;
		// Account code fields are sized to the company's movement level, so codes can't be longer
		// than a posting account.
		accountStartField = new NumericField(report.parameters.getMovementLevel());
		accountStartName = new ValidatedTextField(40);
		accountEndField = new NumericField(report.parameters.getMovementLevel());
		accountEndName = new ValidatedTextField(40);
		conceptField = new IntegerField(3);
		conceptName = new ValidatedTextField(15);
		amountStartField = new DecimalField(12, 2);
		amountEndField = new DecimalField(12, 2);
		contraField = new NumericField(report.parameters.getMovementLevel());
		contraName = new ValidatedTextField(40);
		imputationField = new ValidatedTextField(4);
		imputationName = new ValidatedTextField(30);
		// Eleven slots allow up to eleven individual accounts. buildLayout fills the array, and
		// bindColumns exposes the slots as CUENTA0 to CUENTA10.
		accountFields = new ValidatedTextField[11];
		accountNames = new ValidatedTextField[accountFields.length];

		dateStartField = new DateField();
		dateEndField = new DateField();
		imputationsCheck = new ObjectCheckBox("Incluir imputaciones");
		accountsCheck = new ObjectCheckBox("Seleccionar cuentas individuales");
		pagesByAccountCheck = new ObjectCheckBox("Separar p\u00e1ginas por cuenta");
		observationsCheck = new ObjectCheckBox("Incluir observaciones apuntes");
		excludeEmptyCheck = new ObjectCheckBox("Excluir cuentas sin movimientos");
		fileNumberCheck = new ObjectCheckBox("Indicar n\u00ba de archivo");
		includeSelectionCheck = new ObjectCheckBox("Incluir selecci\u00f3n en listado");
		tabs = new TabbedPane();

		// The option groups yield Boolean values. The pager and the query read REPASO and ESDEBE
		// as Boolean, and treat a null value as no filter.
		repasoCombo = new OptionGroup("Marca de repaso");
		repasoCombo.addItem("S\u00ed", Boolean.TRUE);
		repasoCombo.addItem("No", Boolean.FALSE);
		debeCombo = new OptionGroup("Tipo de apunte");
		debeCombo.addItem("Debe", Boolean.TRUE);
		debeCombo.addItem("Haber", Boolean.FALSE);
		// bindColumns reads the accountFields entries, so it must run after buildLayout has
		// created them.
		buildLayout();
		bindColumns();
	}

	private void buildLayout() {
		GridFormPanel p1 = new GridFormPanel();
		GridFormPanel p2;
		GridFormPanel checks;
		LinearPanel hbox;
		LinearPanel hbox2;
		LinearPanel vbox;
		LinearPanel vbox2;
		GridFormPanel p;

		p1.setBorder(new LabeledBorder());
		p1.addFieldWithExtra("Cuenta inicio:", accountStartField, accountStartName);
		p1.addFieldWithExtra("Fin:", accountEndField, accountEndName);
		p1.addVerticalSpace(4);
		p1.addFieldWithExtra("Contrapartida:", contraField, contraName);
		p1.addFieldWithExtra("Imputaci\u00f3n:", imputationField, imputationName);
		p1.addComponent(imputationsCheck);

		p2 = new GridFormPanel();
		p2.setBorder(new LabeledBorder());
		p2.addFieldRow("Fecha inicio:", dateStartField);
		p2.addFieldRow("Fin:", dateEndField);
		p2.addVerticalSpace(4);
		p2.addFieldRow("Importe inicio:", amountStartField);
		p2.addFieldRow("Fin:", amountEndField);
		p2.addVerticalSpace(4);
		p2.addFieldWithExtra("Concepto:", conceptField, conceptName);

		checks = new GridFormPanel();
		checks.setBorder(new LabeledBorder());
		checks.addComponentRow(pagesByAccountCheck);
		checks.addComponentRow(observationsCheck);
		checks.addComponentRow(excludeEmptyCheck);
		checks.addComponentRow(fileNumberCheck);
		checks.addComponentRow(includeSelectionCheck);

		hbox2 = new LinearPanel(false);
		hbox2.add(repasoCombo, 1);
		hbox2.add(debeCombo, 1);

		hbox = new LinearPanel(true);
		hbox.add(checks);
		hbox.add(hbox2, 1);

		vbox = new LinearPanel(false);
		vbox.add(p2);
		vbox.add(hbox, 1);

		vbox2 = new LinearPanel(true);
		vbox2.add(p1);
		vbox2.add(vbox);
		// The report's own shared panel takes the remaining space beside the filters.
		vbox2.add(report.createPanel(true), 1);

		p = new GridFormPanel();
		p.setBorder(new LabeledBorder());

		// The individual account fields are created here, not in the constructor, and each one is
		// added to the second tab as it is created.
		for(int i = 0; i < accountFields.length; i++) {
			accountFields[i] = new AccountField(report.parameters) ;
			accountNames[i] = new ValidatedTextField(40);
			p.addFieldWithExtra("  >>  ", accountFields[i], accountNames[i]);
		}
		tabs.addTab("Informe", vbox2);
		tabs.addTab("Selecci\u00f3n de cuentas", p);
		// The individual-accounts tab starts disabled, matching the unchecked accountsCheck and
		// the enabled range fields.
		tabs.setEnabledAt(1, false);

		vbox = new LinearPanel(true);
		vbox.add(accountsCheck);
		vbox.add(tabs);
		getContentPane().add(vbox);

		accountsCheck.addItemListener(
			(ItemEvent e) -> {
				boolean lastArg= accountsCheck.isSelected();
				// The handler acts only when the checkbox state and the range fields disagree.
				// Checking it disables the range fields, enables tab 1 and selects it. Unchecking
				// it reverses this and returns to tab 0.
				if(lastArg == accountStartField.isEnabled()) {
					accountStartField.setEnabled(! lastArg);
					accountEndField.setEnabled(! lastArg);
					tabs.setEnabledAt(1, lastArg);
					tabs.setSelectedIndex(lastArg ? 1 : 0);
				}
			}
		);
		// Keyboard navigation from the last individual account field moves on to the counterpart
		// field.
		SwingStyle.installKeyNavigation(accountFields[accountFields.length - 1], new JComponent[] { contraField });
	}

	private void bindColumns(){
		DataRow av = getRecord();

		av.setColumn("SELCUENTAS", accountsCheck);
		av.setColumn("CUENTAINI", accountStartField);
		av.setColumn("CUENTAFIN", accountEndField);
		av.setColumn("CONTRAP", contraField);
		av.setColumn("IMPUTACION", imputationField);
		av.setColumn("IMPUTACIONES", imputationsCheck);
		av.setColumn("FECHAINI", dateStartField);
		av.setColumn("FECHAFIN", dateEndField);
		av.setColumn("SPAGCUE", pagesByAccountCheck);
		av.setColumn("OBSERV", observationsCheck);
		av.setColumn("EXCLSINMOV", excludeEmptyCheck);
		av.setColumn("CONCEP", conceptField);
		av.setColumn("IMPORTEINI", amountStartField);
		av.setColumn("IMPORTEFIN", amountEndField);
		av.setColumn("REPASO", repasoCombo);
		av.setColumn("ESDEBE", debeCombo);
		av.setColumn("DOCASIENTOS", fileNumberCheck);
		av.setColumn("SELECCION", includeSelectionCheck);
		av.setColumn("CUENTAINI_NOM", accountStartName);
		av.setColumn("CUENTAFIN_NOM", accountEndName);
		av.setColumn("CONTRAP_NOM", contraName);
		av.setColumn("IMPUTACION_NOM", imputationName);
		av.setColumn("CONCEP_NOM", conceptName);

		// Column names run from CUENTA0 to CUENTA10. buildQuery finds the index of CUENTA0 and
		// scans the columns from there, so these must stay the last columns registered.
		for(int i = 0; i < accountFields.length; i++) {
			av.setColumn("CUENTA" + i, accountFields[i]);
		}

		// Each code field is paired with a read-only name field that shows the description looked
		// up in the named table. The _NOM columns bound above keep those names for the printed
		// filter summary.
		addCodeLookupPair(accountStartField, accountStartName, "CUENTAS");
		addCodeLookupPair(accountEndField, accountEndName, "CUENTAS");
		addCodeLookupPair(contraField, contraName, "CUENTAS");
		addCodeLookupPair(conceptField, conceptName, "CONCONT", "Concepto");
		addCodeLookupPair(imputationField, imputationName, "IMPUTACIONES", "Imputaci\u00f3n");
		for(int i = 0; i < accountFields.length; i++) {
			// Each individual account slot gets the same account lookup and name display as the
			// range fields.
			AccountRegistry.registerBasicAccount(this, accountFields[i], accountNames[i], null);
		}
	}

}
