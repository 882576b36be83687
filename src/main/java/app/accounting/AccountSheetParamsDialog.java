/*
 * Parameter dialog for the account sheet report. It creates range and level fields and lays them
 * out in a grid, then binds DESDE, HASTA and NIVEL of the dialog record to them; AccountSheetPage
 * reads those values to filter its query.
 */
package app.accounting;

class AccountSheetParamsDialog extends ReportWindow
  { ValidatedTextField fromDate, fromAccount, toDate, toAccount, level;
    final AccountSheetReport report;

    AccountSheetParamsDialog(AccountSheetReport owner)
      { super(owner);
        report = owner;
        fromDate = new NumericField(owner.settings.getMovementLevel());
        fromAccount = new ValidatedTextField(40);
        toDate = new NumericField(owner.settings.getMovementLevel());
        toAccount = new ValidatedTextField(40);
        level = new IntegerField(2);
        buildLayout();
        bindFilterValues(); }

    void buildLayout()
      { GridFormPanel P = new GridFormPanel();
        P.addFieldWithExtra("Inicio:",fromDate,fromAccount);
        P.addFieldWithExtra("Fin:",toDate,toAccount);
        P.addFieldRow("Nivel:",level);
        getContentPane().add(P); }

    void bindFilterValues()
      { DataRow R = getRecord();
        R.setColumn("DESDE",fromDate);
        R.setColumn("HASTA",toDate);
        R.setColumn("NIVEL",level);
        // Each code field is paired through the CUENTAS lookup with the account field placed
        // beside it in the grid.
        addCodeLookupPair(fromDate,fromAccount,"CUENTAS");
        addCodeLookupPair(toDate,toAccount,"CUENTAS"); }
  }
