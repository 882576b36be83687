package app.accounting;

// A creditor card.

public class CreditorsForm2 extends SuppliersReport
  { public CreditorsForm2(MainWindow2 mw, CompanySettings S)
      { super(mw,S,"ACREEDORES");
        // Shows the supplier-style card over the ACREEDORES table.
        show2(); }
  }
