/*
 * Builds the parameter window for the collections balance report. It has a client code field, a
 * client name field filled by a contacts search, and three check boxes. bindFields ties each
 * control to the record column that CollectionsBalanceReport.buildQuery reads, and buildLayout
 * places the controls in a bordered grid.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

class CollectionsParamsPanel extends ReportWindow {

  private ValidatedTextField clientField;
  private ValidatedTextField clientName;
  private ObjectCheckBox pendingCheck;
  private ObjectCheckBox unpaidCheck;
  private ObjectCheckBox remittanceCheck;

  CollectionsParamsPanel(CollectionsBalanceReport parent) {
    super(parent);
    owner = parent;
    // The integer field's size comes from the company's year-start level, the same setting that
    // formats CODIGO in the table.
    clientField = new IntegerField(parent.settings.getYearStartLevel());
    clientName = new ValidatedTextField(40);
    pendingCheck = new ObjectCheckBox("Pendientes");
    unpaidCheck = new ObjectCheckBox("Impagado");
    remittanceCheck = new ObjectCheckBox("Remesas");
    bindFields();
    buildLayout();
  }

  private void bindFields() {
    DataRow r = getRecord();
    r.setColumn("CLIENTE", clientField);
    r.setColumn("PENDIENTES", pendingCheck);
    r.setColumn("IMPAGADOS", unpaidCheck);
    r.setColumn("REMESAS", remittanceCheck);
    // clientName is bound to no record column; here it is linked to clientField and the CLIENTES
    // search.
    ContactsPanel.addContactsWithSearch(this, clientField, clientName, "CLIENTES", "Cliente");
  }

  private void buildLayout() {
    GridFormPanel p = new GridFormPanel();
    p.setBorder(new EmptyBorder(4, 4, 4, 4));
    p.addFieldWithExtra("Cliente:", clientField, clientName);
    p.addVerticalSpace(4);
    p.addFieldRow("Comprobar:", pendingCheck);
    p.addComponent(unpaidCheck);
    p.addComponent(remittanceCheck);
    getContentPane().add(p);
  }
  
  final CollectionsBalanceReport owner;
}
