/*
 * Builds the parameter window for the VAT withholding listing and keeps its choices consistent.
 * Listeners on the tax-type and contact-type option groups react to each other. Choosing sales VAT
 * forces clients and disables the retention type. Choosing purchase VAT drops a client selection.
 * Choosing a contact type sets the matching tax type and clears the contact code. bindFields maps
 * every control to the record columns that IvaReportTable and IvaReportRows read, adds name
 * lookups for the contact and the retention type, and makes purchase VAT the default. initFields
 * runs before bindFields so the option groups already hold their items when the default is given.
 */
package app.accounting;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

class IvaParamsPanel extends ReportWindow {

  private DateField dateFrom = new DateField();
  private DateField dateTo = new DateField();

  private ValidatedTextField contactCode;
  private ValidatedTextField contactName;
  private ValidatedTextField retentionType;
  private ValidatedTextField retentionName;

  private OptionGroup taxType;
  private OptionGroup contactType;

  private ObjectCheckBox detailInvoices;
  private ObjectCheckBox includeSelection;

  IvaParamsPanel(WithholdingListing parent) {
    super(parent);

    this.owner = parent;
    contactCode = new IntegerField(parent.parentForm.getYearStartLevel());
    contactName = new ValidatedTextField(40);
    retentionType = new IntegerField(2);
    retentionName = new ValidatedTextField(30);

    taxType = new OptionGroup(false);
    contactType = new OptionGroup(false);

    detailInvoices = new ObjectCheckBox("Detallar facturas");
    includeSelection = new ObjectCheckBox("Incluir seleccion en listado");

    initFields();
    bindFields();
    buildLayout();
  }

  private void initFields() {
    taxType.refresh();
    taxType.addItem("Repercutido", "IVAREP");
    taxType.addItem("Soportado", "IVASOP");

    contactType.addItem("Clientes", "C");
    contactType.addItem("Proveedores", "P");
    contactType.addItem("Acreedores", "A");

    // The contactType listener sets taxType only when it differs, so a change made here and echoed
    // back stops after one round.
    taxType.addChangeListener((ChangeEvent e) -> {
      String t = (String) contactType.getObject();
      String u = (String) taxType.getObject();
      // Keep the contact type consistent with the tax type.
      if ("IVAREP".equals(u)) {
        // Sales VAT: the contact type must be clients.
        if (!"C".equals(t)) {
          contactType.setObject("C");
          // A code chosen for another contact type would no longer match the type, so the code and
          // its name are cleared.
          contactCode.setObject(null);
          contactName.setObject(null);
        }
        // IvaReportTable and IvaReportRows read retention rows only for purchase VAT, so for sales
        // the field is disabled and emptied.
        retentionType.setEnabled(false);
        retentionType.setObject(null);
        retentionName.setObject(null);
      } else if ("IVASOP".equals(u)) {
        // Purchase VAT: clear the contact type if it was clients.
        if ("C".equals(t)) {
          // Leaving the type unselected makes the contactType listener disable contactCode,
          // because it tests t != null.
          contactType.setObject(null);
          contactCode.setObject(null);
          contactName.setObject(null);
        }
        retentionType.setEnabled(true);
      } else {
        // Only IVAREP and IVASOP were added to taxType, so any other value fails here.
        throw new AssertionError();
      }
    });
    contactType.addChangeListener((ChangeEvent e) -> {
      String t = (String) contactType.getObject();
      String u = (String) taxType.getObject();
      // Set the tax type to match the contact type, unless it does so already.
      if ("C".equals(t)) { // clients
        if (!"IVAREP".equals(u)) {
          taxType.setObject("IVAREP");
        }
      } else if ("P".equals(t) || "A".equals(t)) { // suppliers or creditors
        if (!"IVASOP".equals(u)) {
          taxType.setObject("IVASOP");
        }
      } else {
        // Null means no contact type is chosen, for example after the tax listener cleared a
        // client selection.
        assert t == null;
      }
      // A code belongs to one contact type, so every change of type empties it. The code can be
      // edited only once a type is chosen.
      contactCode.setEnabled(t != null);
      contactCode.setObject(null);
      contactName.setObject(null);
    });
    contactCode.setEnabled(false); // no contact type selected yet

  }

  private void bindFields() {
    DataRow r = getRecord();
    r.setColumn("TIPOIVA", taxType);
    r.setColumn("FACTURAS", detailInvoices);
    r.setColumn("FECHAINI", dateFrom);
    r.setColumn("FECHAFIN", dateTo);
    r.setColumn("CONTIP", contactType);
    r.setColumn("CONCOD", contactCode);
    r.setColumn("TIPORET", retentionType);
    r.setColumn("SELECCION", includeSelection);
    r.setColumn("S.NOMBRE", contactName);
    r.setColumn("T.NOMBRE", retentionName);

    // A separate row carries both TIPO and CODIGO, so the CONTACTOS relation is looked up by type
    // and code together, and NOMBREF is bound to contactName.
    DataRow b = new DataRow();
    b.setColumn("TIPO", contactType);
    b.setColumn("CODIGO", contactCode);
    b.setColumn("NOMBREF", contactName);
    addRelationPair("TIPO,CODIGO", b, "CONTACTOS", "Sujeto pasivo");
    showWarning("CODIGO", b, "ContactosPorTipo");

    // Links the retention code to its name from TIPOSRET, the same way the contact pair is linked
    // above.
    addCodeLookupPair(retentionType, retentionName, "TIPOSRET", "Tipo retención");
    
    setDefaultValue(taxType, "IVASOP");
    // Purchase VAT by default.

    PresetVatRegisterReport.initDateRange(this, dateFrom, dateTo);
  }

  @Override
  public JComponent firstEnabledField() {
    return dateFrom;
  }

  private void buildLayout() {
    GridFormPanel p = new GridFormPanel();
    p.addFieldRow("Fecha inicio:", dateFrom);
    p.addLabel(" Fin");
    p.addComponent(dateTo);

    p.addFieldRow("Tipo de IVA:", taxType);
    p.addFieldRow("Tipo de sujeto:", contactType);
    p.addFieldWithExtra("Sujeto pasivo:", contactCode, contactName);
    p.addFieldWithExtra("Tipo de retención:", retentionType, retentionName);
    p.addFieldRow("", detailInvoices);
    p.addFieldRow("", includeSelection);
    p.addFieldRow("Destino:", owner.ensureDestinations(true));
    getContentPane().add(p);
  }

  final WithholdingListing owner;

}
