/*
 * Builds the setup dialog for printing check and note letters: type, bank with its name, series,
 * start and end numbers, and letter format with its name. bindFields links these fields to the
 * record columns and to lookups in BANCOS, TALONARIO and FORTALONCARTA, and buildLayout places
 * them in a grid.
 */
package app.accounting;

/**
 * Establece la configuración del proceso de impresión.
*/

class CardPrintSetupPanel extends ReportWindow
{
   private OptionGroup typeField=new OptionGroup(false);
   private ValidatedTextField bankField;
   private ValidatedTextField payeeField;
   private ValidatedTextField serieField;
   private ValidatedTextField startNumberField;
   private ValidatedTextField endNumberField;
   private ValidatedTextField formatField;
   private ValidatedTextField formatNameField;
   final CardPrintForm form;

   CardPrintSetupPanel(CardPrintForm form)
   {
      super(form);
      this.form=form;

      // The bank field's width comes from the company's year start level.
      bankField=new IntegerField(form.context.getYearStartLevel());
      payeeField=new ValidatedTextField(40);
      serieField=new ValidatedTextField(4);
      startNumberField=new IntegerField(8);
      endNumberField=new IntegerField(8);
      formatField=new IntegerField(2);
      formatNameField=new ValidatedTextField(40);

      // The default destination is set before buildLayout asks the form for its control.
      form.setDestination("Impresora");
      // The option group is refreshed before the two types are added.
      typeField.refresh();
      typeField.addItem("Cheques","C");
      typeField.addItem("Pagarés","P");
      bindFields();
      buildLayout();
   }

   //----------------------------------------------------------------------------

   private void bindFields()
   {
      DataRow av;

      // Campos del registro

      av=getRecord();
      av.setColumn("TIPO",typeField);
      av.setColumn("BANCO",bankField);
      av.setColumn("SERIE",serieField);
      av.setColumn("NUMINI",startNumberField);
      av.setColumn("NUMFIN",endNumberField);
      av.setColumn("FORMATO",formatField);

      // Banco

      ContactsPanel.addContactsWithSearch(this,bankField,payeeField,"BANCOS","Banco");

      // Número inicial

      av=new DataRow();
      // Looks up the start number in TALONARIO by type, bank, series and number.
      av.setColumn("TIPO",typeField);
      av.setColumn("BANCO",bankField);
      av.setColumn("SERIE",serieField);
      av.setColumn("NUMERO",startNumberField);

      addRelationPair("TIPO,BANCO,SERIE,NUMERO",av,"TALONARIO","Nº Inicio");
      showWarning("SERIE,NUMERO",av,"TALONARIO");

      // Número final

      av=new DataRow();
      av.setColumn("TIPO",typeField);
      av.setColumn("BANCO",bankField);
      av.setColumn("SERIE",serieField);
      av.setColumn("NUMERO",endNumberField);

      // The end number is checked the same way but is not required.
      addRelationPair("TIPO,BANCO,SERIE,NUMERO",av,"TALONARIO","Nº Fin");
      showWarning("NUMERO",av,"TALONARIO");

      requireField(bankField,"Banco");
      requireField(serieField,"Serie");
      requireField(startNumberField,"Nº inicio");

      // Formato

      av=new DataRow();
      av.setColumn("CODIGO",formatField);
      av.setColumn("NOMBRE",formatNameField);
      // The format lookup also fills the printer value holder of the form.
      av.setColumn("IMPRESORA",form.createValueHolder());
      addRelationPair("CODIGO",av,"FORTALONCARTA","Formato");
      // Format 1 is used when none is entered.
      setDefaultValue(formatField,Integer.valueOf(1));
   }

   //----------------------------------------------------------------------------

   private void buildLayout()
   {
      GridFormPanel panel;

      panel=new GridFormPanel();
      panel.addFieldRow("Tipo:",typeField);
      panel.addFieldWithExtra("Banco:",bankField,payeeField);
      panel.addFieldRow("Serie:",serieField);
      panel.addLabel(" Nº inicio:");
      panel.addComponent(startNumberField);
      panel.addLabel(" Fin:");
      panel.addComponent(endNumberField);
      panel.addFieldWithExtra("Formato:",formatField,formatNameField);
      panel.addFieldRow("Desgino:",form.reconnect());
      getContentPane().add(panel);
   }
}
