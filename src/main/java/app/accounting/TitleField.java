package app.accounting;

/**
 * This field takes lookup results for the balance and mirrors each value into the report title
 * field.
 */
class TitleField
   extends ValidatedTextField
{
   final OfficialBalanceReport report;
   final OfficialBalanceOptions options;

   TitleField(OfficialBalanceOptions owner, int width, OfficialBalanceReport report)
   {
      super(width);

      options = owner;
      this.report = report;
   }

   /**************************************************************************
    * Sets the value and copies it into the title field of the options.
    *
    *************************************************************************/

   @Override
   public void setObject(Object newValue)
   {
      super.setObject(newValue);
      // Every value set here, including a lookup result, overwrites the title the user typed.
      options.titleField.setObject(newValue);
   }
}
