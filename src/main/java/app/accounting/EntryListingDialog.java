/*
 * Builds the option form for the entry listing and binds its controls to the report record by
 * name. The constructor lays out an entry number range, a date range, a diary type with its name,
 * and five option checkboxes. It then binds each control under a scope name, adds existence
 * warnings for both entry numbers against ASIENTOS, and pairs the diary type code with its name
 * from TDIARIOS.
 */
package app.accounting;

class EntryListingDialog extends ReportWindow
{
  final EntryListingReport report;

  private IntegerField fromEntry=new IntegerField(6);
  private IntegerField toEntry=new IntegerField(6);
  private DateField fromDate=new DateField();
  private DateField toDate=new DateField();
  /**
   * Typed as ValidatedTextField but created as a 2-digit IntegerField; diaryName beside it shows
   * the matching name.
   */
  private ValidatedTextField diaryType=new IntegerField(2);
  private ValidatedTextField diaryName=new ValidatedTextField(30);

  private ObjectCheckBox totalizeCheck=new ObjectCheckBox("Totalizar asientos");
  private ObjectCheckBox includeNotesCheck=new ObjectCheckBox("Incluir observaciones apuntes");
  private ObjectCheckBox diaryTypeCheck=new ObjectCheckBox("Indicar tipo de diario");
  private ObjectCheckBox fileNumberCheck=new ObjectCheckBox("Indicar nº de archivo");
  private ObjectCheckBox selectionCheck=new ObjectCheckBox("Incluir selección en listado");

  /**
   * The layout must be built before bindColumns, because the bindings use the same field
   * instances.
   */
  EntryListingDialog(EntryListingReport owner)
  { super(owner);
    report=owner;

// Preparar campos y controles en "contentPane" -----------------------------------------------------------

    buildLayout();

// Disparadores para campos de búsqueda y validación ------------------------------------------------------

    bindColumns();
  }

  private void buildLayout()
  { // Selección de rango de asiento --------------------------------------------------------------------
    GridFormPanel entryZone=new GridFormPanel();
    entryZone.setBorder(new LabeledBorder());
    entryZone.addFieldRow("Asiento inicio:",fromEntry);
    entryZone.addFieldRow("Fin:",toEntry);
    // Selección de fechas -----------------------------------------------------------------------------
    GridFormPanel dateZone=new GridFormPanel();
    dateZone.setBorder(new LabeledBorder());
    dateZone.addFieldRow("Fecha inicio:",fromDate);
    dateZone.addFieldRow("Fin:",toDate);
    dateZone.newRow();
    // Panel con selección de asiento y fecha -----------------------------------------------------------
    LinearPanel entryAndDatePanel=new LinearPanel(false);
    entryAndDatePanel.add(entryZone);
    entryAndDatePanel.add(dateZone,1);
    // Panel con tipo de diario -------------------------------------------------------------------------
    GridFormPanel diaryZone=new GridFormPanel();
    diaryZone.setBorder(new LabeledBorder());
    diaryZone.addFieldWithExtra("Tipo de diario:",diaryType,diaryName);
    // Panel con opciones -------------------------------------------------------------------------------
    GridFormPanel optionZone=new GridFormPanel();
    optionZone.setBorder(new LabeledBorder());
    optionZone.addComponentRow(totalizeCheck);
    optionZone.addComponentRow(includeNotesCheck);
    optionZone.addComponentRow(diaryTypeCheck);
    optionZone.addComponentRow(fileNumberCheck);
    optionZone.addComponentRow(selectionCheck);
    LinearPanel contentPanel=new LinearPanel(true);
    contentPanel.add(entryAndDatePanel);
    contentPanel.add(diaryZone);
    contentPanel.add(optionZone);
    // Only contentPanel goes into the content pane; every zone reaches the window through it.
    getContentPane().add(contentPanel);
  }

  private void bindColumns()
  { DataRow scope=getRecord();
    scope.setValueByName("ASIENTOINI",fromEntry);
    scope.setValueByName("ASIENTOFIN",toEntry);
    scope.setValueByName("FECHAINI",fromDate);
    scope.setValueByName("FECHAFIN",toDate);
    scope.setValueByName("DIARIO",diaryType);
    scope.setValueByName("NOMBRE",diaryName);
    scope.setValueByName("TOTALIZAR",totalizeCheck);
    scope.setValueByName("OBSERV",includeNotesCheck);
    scope.setValueByName("INDICARIO",diaryTypeCheck);
    scope.setValueByName("DOCASIENTOS",fileNumberCheck);
    scope.setValueByName("SELECCION",selectionCheck);
    // A new DataRow per warning keeps the fromEntry and toEntry CODIGO bindings apart.
    DataRow query=new DataRow();
    query.setValueByName("CODIGO",fromEntry);
    showWarning("CODIGO",query,"ASIENTOS");
    query=new DataRow();
    query.setValueByName("CODIGO",toEntry);
    showWarning("CODIGO",query,"ASIENTOS");
    // Links the diary code field to its name field through TDIARIOS, with the label Tipo diario.
    addCodeLookupPair(diaryType,diaryName,"TDIARIOS","Tipo diario");
  }

}
