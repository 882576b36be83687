/*
 * Supplier card built on the ACREEDORES table and shown as soon as it is created.
 */
package app.accounting;

// A creditor card.

public class CreditorsReport extends SuppliersReport
  { public CreditorsReport(ApplicationWindow mw, CompanySettings S)
      { super(mw,S,"ACREEDORES");
        showCardDialog(); }
  }
