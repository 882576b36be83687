/*
 * Builds the setup dialog for check and note printing: type, bank, series, start and end numbers,
 * and the row count of the first page. bindFields links the fields to the record and to lookups.
 * The bank lookup fills two hidden holders with the bank's check and note format codes, which
 * CheckPrintForm.createTask reads to choose the format. buildLayout places the fields in a grid.
 */
package app.accounting;

import lib.util.SimpleValueHolder;
import lib.util.ConstantValue;

/**
 * Establece la configuración del proceso de impresión.
*/

class CheckPrintSetupPanel extends ReportWindow
{
   private OptionGroup typeField=new OptionGroup(false);
   private ValidatedTextField bankField;
   private ValidatedTextField payeeField;
   private ValidatedTextField serieField;
   private ValidatedTextField startNumberField;
   private ValidatedTextField endNumberField;
   private ValidatedTextField rowCountField;
   final CheckPrintForm form;

   CheckPrintSetupPanel(CheckPrintForm form)
   {
      super(form);
      this.form=form;

      bankField=new IntegerField(form.context.getYearStartLevel());
      payeeField=new ValidatedTextField(40);
      serieField=new ValidatedTextField(4);
      startNumberField=new IntegerField(8);
      endNumberField=new IntegerField(8);
      rowCountField=new IntegerField(2);

      // The default destination is set before the panel asks the form for the destination control
      // in buildLayout.
      form.setDestination("Impresora");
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
      ConstantValue tag;
      SimpleValueHolder chequeField,pagareField;

      // These holders are never shown; they only carry the bank's format codes in the record.
      chequeField=new SimpleValueHolder();
      pagareField=new SimpleValueHolder();

      // Campos del registro

      av=getRecord();
      av.setColumn("TIPO",typeField);
      av.setColumn("BANCO",bankField);
      av.setColumn("SERIE",serieField);
      av.setColumn("NUMINI",startNumberField);
      av.setColumn("NUMFIN",endNumberField);
      // Read by CheckPrintJob as the first page row count; zero or empty uses the format's count.
      av.setColumn("PAGFILAS",rowCountField);
      av.setColumn("FORCHEQUE",chequeField);
      av.setColumn("FORPAGARE",pagareField);

      // Banco y formatos de cheque y pagaré

      tag=new ConstantValue("B");

      // The BANCOS lookup by bank code fills both format holders, with TIPO fixed to the constant
      // B.
      av=new DataRow();
      av.setColumn("CODIGO",bankField);
      av.setColumn("TIPO",tag);
      av.setColumn("FORCHEQUE",chequeField);
      av.setColumn("FORPAGARE",pagareField);

      addRelationPair("CODIGO",av,"BANCOS","Banco");

      // The contact lookup of type B with the bank code supplies the payee name.
      av=new DataRow();
      av.setColumn("TIPO",tag);
      av.setColumn("CODIGO",bankField);
      av.setColumn("NOMBREF",payeeField);

      showMessage("TIPO,CODIGO",av,"CONTACTOS");
      showWarning("CODIGO",av,"BANCOS");

      // Número inicial

      av=new DataRow();
      av.setColumn("TIPO",typeField);
      av.setColumn("BANCO",bankField);
      av.setColumn("SERIE",serieField);
      av.setColumn("NUMERO",startNumberField);

      // Looks up the start number in TALONARIO by type, bank, series and number.
      addRelationPair("TIPO,BANCO,SERIE,NUMERO",av,"TALONARIO","Nº inicio");
      showWarning("SERIE,NUMERO",av,"TALONARIO");

      // Número final

      av=new DataRow();
      av.setColumn("TIPO",typeField);
      av.setColumn("BANCO",bankField);
      av.setColumn("SERIE",serieField);
      av.setColumn("NUMERO",endNumberField);

      // The end number is checked the same way but is not required.
      addRelationPair("TIPO,BANCO,SERIE,NUMERO",av,"TALONARIO","Nº fin");
      showWarning("NUMERO",av,"TALONARIO");

      // Bank, series and start number are required; the end number and row count may stay empty.
      requireField(bankField,"Banco");
      requireField(serieField,"Serie");
      requireField(startNumberField,"Nº inicio");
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
      // The following label explains that the row count applies only to the first page.
      panel.addFieldRow("Nº de filas:",rowCountField);
      panel.addLabel("de la 1ª página (si hay menos)");
      panel.addFieldRow("Destino:",form.reconnect());
      getContentPane().add(panel);
   }
}
