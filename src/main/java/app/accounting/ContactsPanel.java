/*
 * Provides a contacts form frame and static helpers that wire contact, tax id and country lookups
 * into other forms. The contact helpers turn a table name into its one-letter TIPO through
 * contactTypeFor and bind that constant, together with the caller's code field, in lookups against
 * CONTACTOS. addTaxIdValidation chains a document-type combo, a tax id field and the country
 * fields, then adds the country lookup through addContactsTab.
 */
package app.accounting;

import lib.util.ConstantValue;
import lib.util.ValueHolder;

public class ContactsPanel extends FormFrame {

  protected CompanySettings company;
  protected DataRow contactsRecord;
  WrapperTab parentForm;
  boolean allowSearch;

  public ContactsPanel(ApplicationWindow owner, CompanySettings company) {
    this(owner, company, true);
  }

  public ContactsPanel(ApplicationWindow owner, CompanySettings company, boolean allowSearch) {
    super(owner);
    this.company = company;
    setResizable(true);
    this.allowSearch = allowSearch;
  }

  public static QueryDialog createContactSearch(ApplicationWindow owner, CompanySettings company) {
    return new ContactSearchDialog(owner, company);
  }

  /**
   * Item values are the integers 1 to 7, and addTaxIdValidation treats 1 (DNI o CIF) specially, so
   * that item must keep the value 1.
   */
  public static ObjectComboBox createDocumentTypeCombo() {
    ObjectComboBox combo = new ObjectComboBox();
    combo.addValueItem("DNI o CIF", 1);
    combo.addValueItem("Operador intracom.", 2);
    combo.addValueItem("Pasaporte", 3);
    combo.addValueItem("Id. país residencia", 4);
    combo.addValueItem("Residencia fiscal", 5);
    combo.addValueItem("Otro documento", 6);
    combo.addValueItem("No censado", 7);
    return combo;
  }

  /**
   * The combo's selected object must be a non-null Integer, because both checks unbox it to
   * compare with 1.
   */
  public static void addTaxIdValidation(DataForm form, ObjectComboBox docCombo, TaxIdField dniField, ValidatedTextField countryCodeField, ValidatedTextField countryNameField) {
    form.handleTransfer(dniField, () -> {
      String dni = dniField.getStringValue();
      if (1 == (Integer) docCombo.getObject()) {
        // Applies only to document type 1: for example, a 10-character value is rejected, while a
        // value of 9 characters or fewer, or null, passes.
        if (dni != null && dni.length() > 9) {
          throw new RequiredFieldException("Un DNI o CIF no debe tener más de 9 caracteres.");
        }
      }
    });
    form.handleTransfer(countryCodeField, () -> {
      // Runs only when the country code field is enabled and empty. For document type 1 the code
      // becomes ES and the name is cleared; any other type raises a required-field error.
      if (form.isEnabledFor(countryCodeField) && countryCodeField.getObject() == null) {
        if (1 == (Integer) docCombo.getObject()) {
          countryCodeField.setObject((Object) "ES");
          countryNameField.setObject((Object) null);
        } else {
          throw new RequiredFieldException("código de país");
        }
      }
    });
    addContactsTab(form, countryCodeField, countryNameField);
  }

  public static void addContactsTab(DataForm form, ValidatedTextField countryCodeField, ValidatedTextField countryNameField) {
    DataRow row = new DataRow();
    row.setColumn("CODIGO", countryCodeField);
    // The name goes through CountryCodeAdapter, so any name written while the code field holds ES
    // is stored as null.
    row.setColumn("NOMBRE", new CountryCodeAdapter(countryNameField, null, countryCodeField));
    form.addSearchRelation("CODIGO", row, "PAISES", "País");
  }

  /**
   * A DataForm handler also gets a showMessage binding on CODIGO against the given table. Every
   * handler gets the CONTACTOS option lookup on TIPO,CODIGO, which fills NOMBREF into extraField.
   * With addWarn set, the handler also gets a showWarning against the table using that lookup row.
   */
  private static void addContactsSection(RecordHandler handler, ValueHolder contactField, ValueHolder extraField, String table, String alias, boolean addWarn) {
    ConstantValue tipo = contactTypeFor(table);
    if (handler instanceof DataForm) {
      DataRow row = new DataRow();
      row.setColumn("CODIGO", contactField);
      row.setColumn("TIPO", tipo);
      handler.showMessage("CODIGO", row, table);
    }
    // This is a second row: the one above exists only inside the if block and has no NOMBREF
    // column.
    DataRow row = new DataRow();
    row.setColumn("TIPO", tipo);
    row.setColumn("CODIGO", contactField);
    row.setColumn("NOMBREF", extraField);
    handler.showOptionMessage("TIPO,CODIGO", row, "CONTACTOS", alias);
    if (addWarn) {
      handler.showWarning("CODIGO", row, table);
    }
  }

  public static void addContacts(RecordHandler handler, ValueHolder contactField, ValueHolder extraField, String table) {
    addContactsWithName(handler, contactField, extraField, table, null);
  }

  public static void addContactsWithName(RecordHandler handler, ValueHolder contactField, ValueHolder extraField, String table, String alias) {
    addContactsSection(handler, contactField, extraField, table, alias, false);
  }

  public static void addContactsWithSearch(RecordHandler handler, ValueHolder contactField, ValueHolder extraField, String table, String alias) {
    addContactsSection(handler, contactField, extraField, table, alias, true);
  }

  /**
   * Any other table name, including one in lower case such as "clientes", throws AssertionError. A
   * null name throws NullPointerException, because the switch is on a String.
   */
  public static ConstantValue contactTypeFor(String table) {
    switch (table) {
      case "CLIENTES": {
        return new ConstantValue("C");
      }
      case "PROVEEDORES": {
        return new ConstantValue("P");
      }
      case "ACREEDORES": {
        return new ConstantValue("A");
      }
      case "BANCOS": {
        return new ConstantValue("B");
      }
      case "REPRESENTANTES": {
        return new ConstantValue("R");
      }
      case "OPERARIOS": {
        return new ConstantValue("O");
      }
      case "CONTACTOS": {
        return new ConstantValue("X");
      }
    }
    throw new AssertionError();
  }
}
