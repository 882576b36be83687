package app.accounting;

import lib.util.XDate;

/**
* Registro de IVA soportado
*/
public class SupportedVatRegister extends TaxDocumentBase {
  
  /**
  * Ventana principal de IVA soportado
  */
  IvaSoportadoForm listPanel = new IvaSoportadoForm(this);

  /**
  * Ventana de edición de IVA soportado
  */
  IvaPaymentsForm editPanel = new IvaPaymentsForm(this);

  /**
  * Crea el registro
  * @param mainWindow Ventana principal de la aplicación
  * @param session Identificador de sesión
  */
  public SupportedVatRegister(ApplicationWindow mainWindow,
      CompanySettings session) {
    super(mainWindow, session);
    typeField = new WrapperTab(this, listPanel);
    typeField.setFileListener(new InvoiceFileFilter(mainWindow));
    // The selection is cleared before initView, so the list opens without a preselected record.
    listPanel.setSelection(null);
    listPanel.initView();
  }
  
  /**
  * Crea un diálogo para las búsquedas en IVASOP
  * @param mainWindow Ventana principal de la aplicación
  * @param companySettings Identificador de sesión
  */
  public static QueryDialog buildSupportedRegister(ApplicationWindow mainWindow,
      CompanySettings companySettings) {
    // Crea el diálogo
    QueryDialog queryDialog = new QueryDialog(mainWindow, "Registro de IVA soportado",
      "IVASOP", "ANYO,SERIE,NUMERO");
    // Selecciona los campos clave
    queryDialog.addColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
    queryDialog.addEditableColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
    queryDialog.addColumn("NUMERO", "Nº", 6, "ANYO,SERIE,NUMERO");
    queryDialog.addRelatedColumn("FECHAREG", "Fecha", "SERIE,FECHAREG,ANYO,NUMERO");
    // Campos relacionados con el contacto
    String key = "CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO";
    queryDialog.addEditableColumn("CONTIP", "T", 1, key);
    // The width of the contact code column comes from the company settings and is not fixed.
    queryDialog.addColumn("CONCOD", "Cód.", companySettings.getYearStartLevel(), key);
    queryDialog.addInputField("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
    queryDialog.addLookupField("X.NOMBREF", "Sujeto pasivo", 30);
    // Totals are applied with the inverted enabled flag of the VAT settings.
    applyTotals(queryDialog, !companySettings.getVatSettings().isRequiresEquivalence());
    // Relaciona la serie
    queryDialog.addInputField("SERIE", "CODIGO", "IVASSOP S");
    queryDialog.selectKey("S.NOMBRE");
    queryDialog.addLookup("SERIE,S.NOMBRE", "CODIGO,NOMBRE",
      mainWindow.getSearch("IVASSOP"), new Object[0]);
    // Relaciona el proveedor
    queryDialog.addLookup("CONTIP,CONCOD,X.NOMBREF",
      "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("CONTACTOS"), new Object[0]);
    return queryDialog;
  }
  
  /**
  * Crea un diálogo para las declaración de DUA
  * @param mainWindow Ventana principal de la aplicación
  * @param companySettings Identificador de sesión
  */
  public static QueryDialog buildDuaRegister(ApplicationWindow mainWindow,
      CompanySettings companySettings) {
    // Crea el diálogo
    QueryDialog queryDialog = new QueryDialog(mainWindow, "Registro de IVA soportado",
      "IVASOP", "ANYO,SERIE,NUMERO");
    // Selecciona los campos clave
    String key = "DUAFECHAREG DESC,ANYO DESC,SERIE DESC,NUMERO DESC";
    queryDialog.addRelatedColumn("DUAFECHAREG", "Reg. DUA", key);
    queryDialog.addSearchField("DUAFECHA", "Fecha DUA");
    queryDialog.addLookupField("DUANUMERO", "Número DUA", 15);
    queryDialog.selectKey("CONTIP");
    queryDialog.selectKey("CONCOD");
    queryDialog.addInputField("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
    queryDialog.addLookupField("X.NOMBREF", "Sujeto", 20);
    queryDialog.addLookupField("DOCUMENTO", "Documento", 10);
    queryDialog.addColumn("ANYO", "Año", 4, key);
    queryDialog.addEditableColumn("SERIE", "S", 2, key);
    queryDialog.addColumn("NUMERO", "Nº", 6, key);
    
    // Valor inicial de la fecha de registro del DUA
    DataRow r = new DataRow("DUAFECHAREG");
    // Starting the registration date filter at 01-01-1900 leaves, in practice, no DUA dated row
    // out of the initial search.
    r.setValueByName("DUAFECHAREG",
      new XDate("01-01-1900"));
    queryDialog.setValues(r);
    return queryDialog;
  }

}
