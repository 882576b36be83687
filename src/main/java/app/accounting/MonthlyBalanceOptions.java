/*
 * Builds the options window for the monthly account balance report. Account code fields are paired
 * with names looked up in CUENTAS, followed by a level field, two check boxes and the owner's
 * destination chooser. All of these are bound to named columns of the window's record, which
 * becomes the parameter row for runQuery and for the printed selection lines.
 */
package app.accounting;

class MonthlyBalanceOptions extends ReportWindow {

    private ValidatedTextField fromAccount;
    private ValidatedTextField fromAccountName;
    private ValidatedTextField toAccount;
    private ValidatedTextField toAccountName;
    
    private IntegerField levelField;
    private ObjectCheckBox includeEmptyBox;
    private ObjectCheckBox includeSelectionBox;
    
    final MonthlyBalanceReport owner;

    MonthlyBalanceOptions(MonthlyBalanceReport owner){
        super(owner);
        
        this.owner = owner;
        
        // Code fields take their length from the movement level, the same width the table uses for
        // CODIGO.
        fromAccount = new NumericField(owner.context.getMovementLevel());
        fromAccountName = new ValidatedTextField(40);
        toAccount = new NumericField(owner.context.getMovementLevel());
        toAccountName = new ValidatedTextField(40);
        levelField = new IntegerField(2);
        includeEmptyBox = new ObjectCheckBox("Incluir cuentas sin movimiento");
        includeSelectionBox = new ObjectCheckBox("Incluir selección en listado");

        bindColumns();
        buildLayout();
        
    }

    private void bindColumns(){

        final DataRow record0 =getRecord();
        
        // runQuery reads DESDE, HASTA, NIVEL and UTILIZ. MonthlyBalanceTable also reads DESDE_NOM,
        // HASTA_NOM and SELECCION.
        record0.setValueByName("DESDE", fromAccount);
        record0.setValueByName("DESDE_NOM", fromAccountName);
        record0.setValueByName("HASTA", toAccount);
        record0.setValueByName("HASTA_NOM", toAccountName);
        record0.setValueByName("NIVEL", levelField);
        record0.setValueByName("UTILIZ", includeEmptyBox);
        record0.setValueByName("SELECCION", includeSelectionBox);
        
        this.addCodeLookupPair(fromAccount, fromAccountName, "CUENTAS");
        this.addCodeLookupPair(toAccount, toAccountName, "CUENTAS");

        // UTILIZ starts false, so by default runQuery leaves out accounts with no debit or credit
        // in any period.
        storeValue(levelField, owner.context.getMovementLevel());
        storeValue(includeEmptyBox, false);
        storeValue(includeSelectionBox, false);

    }
    
    private void buildLayout(){

    	GridFormPanel fpage = new GridFormPanel();
    	
    	fpage.setBorder(new LabeledBorder("Cuentas"));

    	fpage.addFieldWithExtra("Inicio:", fromAccount, fromAccountName);
    	fpage.addFieldWithExtra("Fin:",toAccount,toAccountName);
    	fpage.addFieldRow("Nivel:", levelField);
    	
    	fpage.addVerticalSpace(4);
    	
    	fpage.addFieldRow("", includeEmptyBox);
    	fpage.addFieldRow("", includeSelectionBox);

    	fpage.addVerticalSpace(4);
    	
    	// The owner builds the destination control and puts it in the form's last row.
    	fpage.addFieldRow("Destino:", owner.ensureDestinations(true));

        getContentPane().add(fpage);    
        
    }
    
}
