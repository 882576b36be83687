package app.accounting;

import lib.util.SimpleValueHolder;
import lib.util.ValueHolder;

public class InventoryAccountWindow extends FormFrame {

  private ValidatedTextField balanceField = new IntegerField(3);
  private ValidatedTextField nameField = new ValidatedTextField(40);
  /**
   * Takes one character; only "1" and "2" select a lookup group in showGroup, any other value
   * clears the group display.
   */
  private ValidatedTextField groupField = new ValidatedTextField(1); // 1 or 2
  private ValidatedTextField epigrafeGroup = new ValidatedTextField(15);
  private ValidatedTextField epigrafeField = new ValidatedTextField(15);
  private ValidatedTextField nameLabelField = new ValidatedTextField(45);
  /**
   * Filled by the balance lookup from the GRUPO1 and GRUPO2 columns and never shown, so
   * showGroup can pick one without a second query.
   */
  private ValueHolder group1Lookup = new SimpleValueHolder();
  private ValueHolder group2Lookup = new SimpleValueHolder();

  public InventoryAccountWindow(ApplicationWindow owner) {
    super(owner);
    buildForm();
    createLayout();
  }

  private void buildForm() {
    GridTab tab = new GridTab(this, "PARINVEN", "Configuración de inventario contable");
    DataRow row = tab.getRecord();
    row.addColumn("CODIGO");
    row.setColumn("BALANCE", balanceField);
    row.setColumn("GRUPO", groupField);
    row.setColumn("EPIGRAFE", epigrafeField);
    tab.setPrimaryKey("CODIGO");

    // Balance lookup
    DataRow balRow = new DataRow();
    // The balance field is shared with the main row, so entering a balance code fills its name and
    // both group values.
    balRow.setColumn("CODIGO", balanceField);
    balRow.setColumn("NOMBRE", nameField);
    balRow.setColumn("GRUPO1", group1Lookup);
    balRow.setColumn("GRUPO2", group2Lookup);
    tab.showOptionMessage("CODIGO", balRow, "BALANCES", "Balance");

    // Group and epigraph SQL lookup
    DataRow epRow = new DataRow();
    // Balance, group and epigraph together form the search key, so the epigraph name resolves only
    // when all three are set.
    epRow.setColumn("BALANCE", balanceField);
    epRow.setColumn("GRUPO", groupField);
    epRow.setColumn("EPIGRAFE", epigrafeField);
    epRow.setColumn("NOMBRE", nameLabelField);
    tab.addSearchRelation("BALANCE,GRUPO,EPIGRAFE", epRow, "BALANEPI", "Epígrafe");

    // Display only; its value always comes from showGroup.
    epigrafeGroup.setEnabled(false);
    // Reruns whenever the group changes, so the shown group text follows the chosen group.
    QueryUtil.bindAction(groupField, this::showGroup);
  }

  private void createLayout() {
    GridFormPanel fp = new GridFormPanel();
    fp.addFieldWithExtra("Balance:", balanceField, nameField);
    fp.addFieldWithExtra("Grupo:", groupField, epigrafeGroup);
    fp.addFieldWithText("Epígrafe:", epigrafeField, " (pérdidas y ganancias)");
    fp.addFieldRow("Nombre:", nameLabelField);
    getContentPane().add(fp);
  }

  /**
   * Copies the group 1 or group 2 value from the last balance lookup into the display field, or
   * clears it for any other group.
   */
  private void showGroup() {
    Object group = groupField.getObject();
    if ("1".equals(group)) {
      epigrafeGroup.setObject(group1Lookup.getObject());
    } else if ("2".equals(group)) {
      epigrafeGroup.setObject(group2Lookup.getObject());
    } else {
      epigrafeGroup.setObject(null);
    }
  }
}
