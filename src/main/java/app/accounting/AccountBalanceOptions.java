/*
 * Builds the options window for the account balance listing. It creates the input fields, lays
 * them out in three bordered groups above the owner's action panel, and binds each field to a
 * named column of the window's record. That record is the parameter row that later feeds the
 * stored procedure call and the printed selection summary. Each account code field is paired with
 * a name field that is looked up in CUENTAS, and the defaults come from the company settings.
 */
package app.accounting;

import java.awt.BorderLayout;

class AccountBalanceOptions extends ReportWindow {


    private ValidatedTextField fromAccount;
    private ValidatedTextField fromAccountName;
    private ValidatedTextField toAccount;
    private ValidatedTextField toAccountName;
    private ValidatedTextField saldoInicio;
    private ValidatedTextField saldoFin;
    
    private IntegerField levelField;
    private DateField dateField;
    private ObjectCheckBox includeZeroBox, includeSelectionBox;
    
    final AccountBalanceListing owner;
    
    AccountBalanceOptions(AccountBalanceListing owner){
        super(owner);
        
        this.owner = owner;
        
        // Code fields take their length from the movement level. AccountBalanceTable uses the same
        // value for the width of its CODIGO column.
        fromAccount = new NumericField(owner.context.getMovementLevel());
        fromAccountName = new ValidatedTextField(40);
        toAccount = new NumericField(owner.context.getMovementLevel());
        toAccountName = new ValidatedTextField(40);
        // Twelve digits with two decimals, the same shape as the DecimalFormatter that prints the
        // amount columns.
        saldoInicio = new DecimalField(12,2);
        saldoFin = new DecimalField(12,2);

        levelField = new IntegerField(2);
        dateField = new DateField();
        includeZeroBox = new ObjectCheckBox("Sí");
        includeSelectionBox = new ObjectCheckBox("Sí");
        
        buildLayout();
        bindColumns();  
    }
    
    private void buildLayout(){

        // Account range and level go in the top group.
        GridFormPanel cuentas = new GridFormPanel();
        cuentas.setBorder(new LabeledBorder("Cuentas"));
        
        cuentas.addFieldWithExtra("Inicio:", fromAccount, fromAccountName);
        cuentas.addFieldWithExtra("Fin:",toAccount,toAccountName);
        cuentas.addFieldRow("Nivel:", levelField);
        
        GridFormPanel saldos = new GridFormPanel();
        saldos.setBorder(new LabeledBorder("Saldos"));
        saldos.addFieldRow("Inicio:", saldoInicio);
        saldos.addFieldRow("Fin:", saldoFin);

        GridFormPanel opciones = new GridFormPanel();
        // This border has no title, unlike the other two groups.
        opciones.setBorder(new LabeledBorder());
        
        opciones.addFieldRow("Calcular saldos hasta fecha:", dateField);
        opciones.addFieldRow("Incluir cuentas con saldo 0:", includeZeroBox);
        opciones.addFieldRow("Incluir selección en listado:", includeSelectionBox);
        
        getContentPane().add(cuentas,BorderLayout.NORTH);
        getContentPane().add(saldos,BorderLayout.WEST);
        getContentPane().add(opciones,BorderLayout.CENTER);
        // The owner supplies the bottom panel of the window, so owner must already be set when
        // buildLayout runs.
        getContentPane().add(owner.createPanel(true),BorderLayout.SOUTH);    
    }


    private void bindColumns(){

        // These column names are a contract. runQuery reads DESDE, HASTA, NIVEL, SALDOINI,
        // SALDOFIN, FECHAFIN and SALDOCERO. AccountBalanceTable also reads DESDE_NOM, HASTA_NOM
        // and SELECCION for the selection block.
        final DataRow record0 = getRecord();
        
        record0.setValueByName("DESDE", fromAccount);
        record0.setValueByName("DESDE_NOM", fromAccountName);
        record0.setValueByName("HASTA", toAccount);
        record0.setValueByName("HASTA_NOM", toAccountName);
        record0.setValueByName("NIVEL", levelField);
        record0.setValueByName("SALDOINI", saldoInicio);
        record0.setValueByName("SALDOFIN", saldoFin);
        record0.setValueByName("FECHAFIN", dateField);
        record0.setValueByName("SALDOCERO", includeZeroBox);
        record0.setValueByName("SELECCION", includeSelectionBox);
        
        // Each code is looked up in CUENTAS to fill its name field, which is the text printed
        // beside the code as DESDE_NOM or HASTA_NOM.
        addCodeLookupPair(fromAccount, fromAccountName, "CUENTAS");
        addCodeLookupPair(toAccount, toAccountName, "CUENTAS");

        // Defaults: the level is the movement level and the date is the company default date.
        // Accounts with a zero balance are included, and the selection summary is off.
        storeValue(levelField, owner.context.getMovementLevel());
        storeValue(dateField,owner.context.getDefaultDate());
        // The date validator is installed after the default date is stored.
        owner.context.bindDateValidator(this, dateField);
        storeValue(includeZeroBox, true);
        storeValue(includeSelectionBox, false);

    }
}
