/*
 * Turns a one-letter management type code into its display name, so the bottom panel shows a name
 * rather than the code.
 */
package app.accounting;

class CollectionTypeField extends ValidatedTextField {
   final CollectionDialog owner;

   CollectionTypeField(CollectionDialog owner, int columns) {
      super(columns);
      this.owner = owner;
   }

   /**
    * Writes the text into owner.managementTypeLabel instead of storing the value. Null shows
    * "Caja", matching how "#" is filtered as no type, and an unknown code shows question marks.
    */
   @Override
   public void setObject(Object value) {
      if (value == null) {
         this.owner.managementTypeLabel.setText("Caja");
      } else if (value.equals("B")) {
         this.owner.managementTypeLabel.setText("Banco");
      } else if (value.equals("R")) {
         this.owner.managementTypeLabel.setText("Cobrador");
      } else if (value.equals("A")) {
         this.owner.managementTypeLabel.setText("Reembolso");
      } else {
         this.owner.managementTypeLabel.setText("?????????");
      }

   }
}
