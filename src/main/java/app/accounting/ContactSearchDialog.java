/*
 * Builds a query dialog over the CONTACTOS table, keyed by TIPO and CODIGO, whose columns depend
 * on company settings. It also ties each one-letter contact type to a window title and to a table
 * name. show sets the title from the subject row's TIPO and then delegates. keyOf maps a row's
 * TIPO to a table name. Both throw a RuntimeException for any letter other than C, P, A, B, R, O
 * and X, so the row passed in must carry a valid TIPO.
 */
package app.accounting;

class ContactSearchDialog extends QueryDialog {

  ContactSearchDialog(ApplicationWindow owner, CompanySettings company) {
    super(owner, "Búsqueda de contactos por tipo", owner.getConnection(), "CONTACTOS", "TIPO,CODIGO", 1);
    // When CompanySettings.isEnabled is true, both name columns shrink from 30 to 25 and an
    // editable CUENTA column is added below, so the dialog keeps a similar total width.
    int nameWidth = CompanySettings.isEnabled() ? 25 : 30;
    addColumn("CODIGO", " Código ", company.getYearStartLevel(), "TIPO,CODIGO");
    addLookupColumn("NOMBREF", "Nombre fiscal", nameWidth, "TIPO,NOMBREF,CODIGO");
    addLookupColumn("NOMBREC", "Nombre comercial", nameWidth, "TIPO,NOMBREC,CODIGO");
    if (CompanySettings.isEnabled()) {
      addEditableColumn("CUENTA", "Cuenta", company.getMovementLevel(), "TIPO,CUENTA,CODIGO");
    }
    addEditableColumn("DNICIF", "NIF", 10, "TIPO,DNICIF,CODIGO");
    // Only rows whose FBAJA is null are offered by this dialog.
    setBaseFilter("FBAJA=NULL");
  }

  @Override
  public void show(String filter, DataRow subject, boolean modal) {
    // The title is set before super.show so the dialog opens with it; an unknown letter throws
    // before anything is displayed.
    switch (subject.getCharByName("TIPO")) {
      case 'C': {
        setTitle("Clientes");
        break;
      }
      case 'P': {
        setTitle("Proveedores");
        break;
      }
      case 'A': {
        setTitle("Acreedores");
        break;
      }
      case 'B': {
        setTitle("Bancos");
        break;
      }
      case 'R': {
        setTitle("Representantes");
        break;
      }
      case 'O': {
        setTitle("Operarios");
        break;
      }
      case 'X': {
        setTitle("Contactos");
        break;
      }
      default: {
        throw new RuntimeException("Tipo de contacto incorrecto.");
      }
    }
    super.show(filter, subject, modal);
  }

  @Override
  public String keyOf(DataRow row) {
    // Inverse of ContactsPanel.contactTypeFor: each letter maps back to the table name that method
    // turns into it, so 'P' gives PROVEEDORES and PROVEEDORES gives 'P'.
    switch (row.getCharByName("TIPO")) {
      case 'C': {
        return "CLIENTES";
      }
      case 'P': {
        return "PROVEEDORES";
      }
      case 'A': {
        return "ACREEDORES";
      }
      case 'B': {
        return "BANCOS";
      }
      case 'R': {
        return "REPRESENTANTES";
      }
      case 'O': {
        return "OPERARIOS";
      }
      case 'X': {
        return "CONTACTOS";
      }
      default: {
        throw new RuntimeException("Tipo de contacto incorrecto.");
      }
    }
  }
}
