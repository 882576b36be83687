package app.accounting;

import java.sql.SQLException;

import javax.swing.JComponent;

/** Cuaderno para introducir una ficha de un tipo de amortización. */
class AmortizationTypePanel extends FormTab {

/** Formulario propietario. */
final AmortizationTypesForm owner;

//[attributes]----------------------------------------------------------------------------------

	/** Crea un campo para introducir el código de tipo de amortización. */
	private ValidatedTextField codeField = new IntegerField(2);
	
	/** Crea un campo para escribir el nombre. */
	private ValidatedTextField nameField = new ValidatedTextField(40);
	
	/** Crea un campo para introducir el código de cuenta de inmovilizado. */
	private ValidatedTextField accountField;
	
	/** Crea un campo para introducir el nombre de la cuenta de inmovilizado. */
	private ValidatedTextField accountNameField;
	
	/** Crea un campo para introducir el código de cuenta de amortización acumulada. */
	private ValidatedTextField accumulatedField;
	
	/** Crea un campo para introducir el nombre de la cuenta de amortización acumulada. */
	private ValidatedTextField accumulatedNameField;
	
	/** Crea un campo para introducir el código de cuenta de dotación. */
	private ValidatedTextField allowanceField;
	
	/** Crea un campo para introducir el nombre de la cuenta de dotación. */
	private ValidatedTextField allowanceNameField;
	
	/** Crea un campo para introducir el código del método de amortización. */
	private ValidatedTextField methodField;
	
	/** Crea un campo para introducir el nombre del método de amortización. */
	private ValidatedTextField methodNameField;

	/** Grupo de opciones para el campo material/inmaterial. */
	private OptionGroup typeField;
	
	
//[lifecycle]-----------------------------------------------------------------------------------

	/**
	* Constructor.
	*/
	AmortizationTypePanel(AmortizationTypesForm owner) {
		// owner is assigned before the account fields are created, since their width comes from
		// owner.codeLength.
		super(owner, "AMORTIP", "Tipos de amortización");
		this.owner = owner;
		// The fixed-asset and accumulated-amortization code fields take the account code length
		// from the company settings.
		accountField = new ValidatedTextField(owner.codeLength);
		accountNameField = new ValidatedTextField(40);
		accumulatedField = new ValidatedTextField(owner.codeLength);
		accumulatedNameField = new ValidatedTextField(40);
		// Only the allowance field is an AccountField, and it is the one passed to
		// addKeyListeners.
		allowanceField = new AccountField(owner.codeLength);
		allowanceNameField = new ValidatedTextField(40);
		methodField = new IntegerField(1);
		methodNameField = new ValidatedTextField(40);
		// The two options store Boolean.TRUE for Material and Boolean.FALSE for Inmaterial in the
		// MATERIAL column.
		typeField = new OptionGroup(false);
		typeField.refresh();	
		typeField.addItem("Material", Boolean.TRUE);
		typeField.addItem("Inmaterial", Boolean.FALSE);
		// bindFields binds the columns and validators, and buildLayout then lays out the same
		// fields. Both need the fields created above.
		bindFields();
		buildLayout();
	}
	
	/** Declara los atributos de los campos. */
	private void bindFields(){
		
		// Declara las columnas que se van a utilizar:

		DataRow row = getRecord();
		// Each column name binds a field to the AMORTIP row. The name fields are not bound and are
		// filled only through lookups.
		row.setValueByName("CODIGO", codeField);
		row.setValueByName("NOMBRE", nameField);
		row.setValueByName("MATERIAL", typeField);
		row.setValueByName("CUINMOV", accountField);
		row.setValueByName("CUAMACU", accumulatedField);
		row.setValueByName("CUDOTAC", allowanceField);
		row.setValueByName("METODO", methodField);

		// Clave de la tabla.
		setPrimaryKey("CODIGO");

		//Código y nombre son obligatorios.

		// Asigna etiquetas para los campos.
		requireColumn("CODIGO", "Código");
		requireColumn("NOMBRE", "Nombre");
		// New records start with method 1, because method 0 is rejected below.
		setRequired(methodField, 1, "Método");
		addKeyLookupPair(methodField, methodNameField, "AMORMET", "Método");

		// Cuenta de inmovilizado:
		String accountBasicName = "Inmovilizado";
		addKeyLookupPair(accountField, accountNameField, "CUENTAS","Cuenta de " + accountBasicName);
		// Beyond the name lookup, the fixed-asset account must also pass a level check against
		// codeLength.
		handleTransfer(accountField, new AccountLevelCheck(accountField, owner.codeLength, accountBasicName));

		// Cuenta de amortización acumulada:
		String accBasicName = "Amortización acumulada";
		addKeyLookupPair(accumulatedField, accumulatedNameField, "CUENTAS", "Cuenta de " + accBasicName);
		// The accumulated-amortization account gets the same lookup and level check as the
		// fixed-asset account.
		handleTransfer(accumulatedField, new AccountLevelCheck(accumulatedField, owner.codeLength, accBasicName));
	
		// Cuenta de dotación:
		AccountRegistry.registerBasicAccount(this, allowanceField, allowanceNameField, "Cuenta de Dotación");

		//Nos aseguramos de que el método 0 no se utilice para tipos de amortización.
		handleTransfer(methodField, () -> {
			// An empty method passes this check, and only the value 0 is rejected.
			Integer m = (Integer) methodField.getObject();
			if (m != null && m == 0){
				// The stale name is cleared before throwing so that the form does not show a name
				// for a rejected method.
				methodNameField.setObject(null);
				throw new SQLException("El método de amortización 0 no es válido");
			}
		});

	}

	/** Define el diseño del cuaderno. */
	private void buildLayout() {

		//Distribuye los componentes:
		
		GridFormPanel p = new GridFormPanel();
		p.addFieldRow("Código:", codeField);
		p.addFieldRow("Nombre:", nameField);
		p.addFieldRow("Tipo:", typeField);
		p.addFieldWithExtra("Método:" , methodField, methodNameField);
		p.addFieldWithExtra("Cuenta de inmovilizado:" , accountField, accountNameField);
		p.addFieldWithExtra("Amortización acumulada:" , accumulatedField, accumulatedNameField);
		p.addFieldWithExtra("Cuenta de dotación:" , allowanceField, allowanceNameField);
		p.addIcon(IconRegistry.hintIcon);
		
		// Key listeners are attached only to the allowance account field.
		owner.addKeyListeners(new JComponent[]{allowanceField});
		getContentContainer().add(p);

	}

}
