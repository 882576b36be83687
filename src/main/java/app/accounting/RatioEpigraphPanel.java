package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/** 
* Panel de epígrafes.
*/
class RatioEpigraphPanel extends EditTab {

	/** Código del ratio. */
	private ValidatedTextField codeField = new ValidatedTextField(15);

	/** Balance al que pertenece el epígrafe. */
	private ValidatedTextField balanceField = new IntegerField(4);

	/** Nombre del balance. */
	private ValidatedTextField balanceNameField = new ValidatedTextField(40);

	/** Tipo de grupo. */
	private ValidatedTextField groupTypeField = new ValidatedTextField(1);

	/** Grupo. */
	private ValidatedTextField groupCodeField = new ValidatedTextField(15);

	/** Código del epígrafe. */
	private ValidatedTextField epigraphCodeField = new ValidatedTextField(15);

	/** Nombre del epígrafe. */
	private ValidatedTextField epigraphNameField = new ValidatedTextField(45);
	
	/** Indica si hay que calcular el saldo que hubiera en el ejercicio anterior. */
	private ObjectCheckBox previousCheckbox = new ObjectCheckBox("Calcular en el ejercicio anterior");

	/** Grupos del balance. */
	private lib.util.ValueHolder group1Value = new lib.util.SimpleValueHolder();
	private lib.util.ValueHolder group2Value = new lib.util.SimpleValueHolder();
	
	/** Referencia no exclusiva al formulario. */
	final RatiosForm owner;

//[public members]------------------------------------------------------------------------------

	/**
	* Constructor.
	*/
	RatioEpigraphPanel(RatiosForm owner) {

		// Null values are stored, so empty optional fields are saved as NULL.
		super(owner, "RATIOSEPI", "Epígrafes");
		this.owner = owner;

		// DataForm sends every column, nulls included.
		bindFields();
		buildGrid();
		
	}

//[private members]-----------------------------------------------------------------------------
	
	/**
	* Organiza los componentes del mantenimiento.
	*/
	private void bindFields() {

		// Primero el panel del ratio:

		DataRow row = getRecord();
		// RATIO is added as a plain column with no field. It forms the key together with CODIGO
		// and links each row to the master ratio panel.
		row.addColumn("RATIO");
		row.setValueByName("CODIGO", codeField);
		row.setValueByName("BALANCE", balanceField);
		row.setValueByName("GRUPO", groupTypeField);
		row.setValueByName("EPIGRAFE", epigraphCodeField);
		row.setValueByName("ANTERIOR", previousCheckbox);

		setPrimaryKey("RATIO,CODIGO");
		// Rows are shown and edited under the ratio currently selected in the master panel.
		setMaster(owner.ratioPanel);

		// Epigraph ids keep their case as typed.
		codeField.setUpperCase(false);

		// Datos del balance:

		DataRow row2 = new DataRow();
		row2.setValueByName("CODIGO", balanceField);
		row2.setValueByName("NOMBRE", balanceNameField);
		// GRUPO1 and GRUPO2 come from the selected balance and feed the group listener below.
		row2.setValueByName("GRUPO1", group1Value);
		row2.setValueByName("GRUPO2", group2Value);
		addSearchRelation("CODIGO", row2, "BALANCES", "Balance");

		// Datos del epígrafe:
		
		DataRow row4 = new DataRow();
		row4.setValueByName("BALANCE", balanceField);
		row4.setValueByName("GRUPO", groupTypeField);
		row4.setValueByName("EPIGRAFE", epigraphCodeField);
		row4.setValueByName("NOMBRE", epigraphNameField);
		// The epigraph is looked up by balance, group type and code together.
		addSearchRelation("BALANCE,GRUPO,EPIGRAFE", row4, "BALANEPI", "Epígrafe");

		// Calcula el valor del grupo:

		QueryUtil.bindAction(groupTypeField, () -> {
			// Group type "1" shows the balance's GRUPO1 and "2" shows GRUPO2. Any other value
			// clears the group code.
			Object o = groupTypeField.getObject();
			if("1".equals(o)) 
				groupCodeField.setObject(group1Value.getObject());
			else if ("2".equals(o))
				groupCodeField.setObject(group2Value.getObject());
			else
				groupCodeField.setObject(null);
		});

		// Comprueba el formato del código del epígrafe:

		handleTransfer(codeField, this::checkEpigraphCode);

	}

	/** Define el diseño del cuaderno. */
	private void buildGrid() {

		DataGrid grid = createGrid(7);
		// The grid shows seven rows, and its check column is keyed by RATIO and CODIGO.
		grid.addCheckColumnWithKey("CODIGO", "Identificador", 15, "RATIO,CODIGO");
		grid.addTextColumn("BALANCE", " Balance ", 3);
		grid.addCheckColumn("GRUPO", " Grupo ", 1);
		grid.addLockedColumn("EPIGRAFE", "Epígrafe", 15);

	}

	/**
	* Comprueba el código de epígrafe.
	*/
	@SneakyThrows
	private void checkEpigraphCode() {
		// An empty id passes here, so a required-field check must cover that case.
		String id = codeField.getStringValue();
		if(id == null || id.isEmpty()) return;
		String message = "El código del epígrafe debe comenzar por una letra y s"
			+ "ólo debe contener letras, números y el guión bajo (_).";
		// The first char must be a letter, and the rest may be letters, digits or '_'. For
		// example, "A_1" is accepted, while "1A" and "A-1" are rejected.
		if(!Character.isLetter(id.charAt(0))) 
			throw new Exception(message);
		int c = id.length();
		for(int i=1; i<c; i++) {
			char ch = id.charAt(i);
			if(ch != '_')
				if(!Character.isLetterOrDigit(ch))
					throw new Exception(message);
		}
	}

	/**
	* Construye el panel de epígrafes.
	*/
	final JComponent buildPanel() {

		// Construye los componentes:

		groupCodeField.setEnabled(false);

		// The group code field is shown disabled because it is only derived from the group type.
		GridFormPanel form2 = new GridFormPanel();
		form2.setBorder(new LabeledBorder());
		form2.addFieldRow("Id:", codeField);
		form2.addLabeledComponent(" ", previousCheckbox);
		form2.addFieldWithExtra("Balance:", balanceField, balanceNameField);
		form2.addFieldWithExtra("Grupo:", groupTypeField, groupCodeField);
		form2.addLabeledComponent(" Epígrafe:", epigraphCodeField);
		form2.addIcon(IconRegistry.hintIcon);
		owner.addKeyListeners(new JComponent[] {epigraphCodeField});
		form2.addFieldRow("Nombre:", epigraphNameField);

		// Coloca todo en un mismo panel:

		JPanel panel2 = new JPanel(new BorderLayout());
		// The grid goes on top and the editing form below it.
		panel2.add(getGrid(), BorderLayout.CENTER);
		panel2.add(form2, BorderLayout.SOUTH);
		return panel2;

	}

}
