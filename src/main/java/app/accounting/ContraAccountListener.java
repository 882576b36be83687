/*
 * Holds the bank account found by the bank lookup in PaymentRealizationDialog and forwards it to
 * that dialog's counterpart field.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class ContraAccountListener extends SimpleValueHolder {
   final PaymentRealizationDialog owner;

   ContraAccountListener(PaymentRealizationDialog owner) {
      this.owner = owner;
   }

   /**
    * The value is always stored. It is copied to the counterpart only when it is non-null and the
    * field is enabled, which happens only while an accounting entry is being generated. Names are
    * then refreshed, and errors are reported through the dialog.
    */
   @Override
   public void setObject(Object value) {
      super.setObject(value);
      if (value != null && this.owner.counterpartField.isEnabled()) {
         try {
            this.owner.counterpartField.setObject(value);
            this.owner.refreshLookups();
         } catch (Exception e) {
            this.owner.handleError(e);
         }
      }

   }
}
