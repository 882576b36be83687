package app.accounting;

/******************************************************************************
 * This class implements the official balance statement report, using
 * both a window of options as well as a query supported by the data
 * base.
 *
******************************************************************************/

public class OfficialBalanceReport
   extends ReportJob
{
   CompanySettings settings;

   /**
    * Building the options window starts the interaction; the report itself is built later through
    * createLayout.
    */
   public OfficialBalanceReport(ApplicationWindow parent, CompanySettings settings)
   {
      super(parent, "Balances oficiales");
      this.settings = settings;

      new OfficialBalanceOptions(this);
   }

   @Override
   public ReportBuilder createLayout()
   {
      ReportBuilder result = new OfficialBalanceSpec();
      result.setName(getOwnerName());
      return result;
   }
}
