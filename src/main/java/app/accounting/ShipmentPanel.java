/*
 * Tab for the entries of one shipment selected in the owner's sentForm, keyed by shipment, year,
 * series and number. The grid is shown above an observations box. Saving is disabled, and
 * beforeSave instead opens the form for the selected entry.
 */
package app.accounting;

import javax.swing.JComponent;

/// Panel sobre el cual se sitúa la tabla navegable de envíos, para abrir el
/// formulario de envíos correspondiente.
///
class ShipmentPanel extends EditTab {

  private MultiLineField observations = new MultiLineField(2, 2);

  final SiiWindow owner;


  ShipmentPanel(final SiiWindow owner, final String tabName, final String formName) {
    super(owner, tabName, formName);
    this.owner = owner;

    setRequireExisting(false);
    enableSave(false);
    enableRefresh(true);

    bindFields();
    buildGrid();
  }


  //------------------------------------------------------------------
  // The structure of this panel's table.

  private void bindFields() {
    final DataRow title = getRecord();
    title.addColumn("ENVIO");
    title.addColumn("ANYO");
    title.addColumn("SERIE");
    title.addColumn("NUMERO");
    title.addColumn("ESTADO");
    title.setValueByName("OBSERV", observations);
    setPrimaryKey("ENVIO,ANYO,SERIE,NUMERO");
    // The parent table is the owner's sentForm, so these rows follow the shipment open there.
    setParentTable(owner.sentForm);
  }


  private void buildGrid() {
    final String keyColumns = "ENVIO,ANYO,SERIE,NUMERO";

    // The table's navigator.
    final DataGrid grid = createGrid(9);
    grid.addTextColumn("ANYO", "Año", 4, keyColumns);
    grid.addCheckColumn("SERIE", "S", 2, keyColumns);
    grid.addTextColumn("NUMERO", "Nº", 6, keyColumns);
    grid.addLockedColumn("ESTADO", "Estado", 30);
  }


  //------------------------------------------------------------------
  // Construction of forms.

  final JComponent buildPanel() {
    final SplitPane splitPane = new SplitPane(true, getGrid(), observations);
    splitPane.setResizeWeight(1);
    return splitPane;
  }


  //------------------------------------------------------------------
  // Database operations.

  @Override
  public void beforeSave() {
    // The opened form receives only year, series and number, dropping ENVIO. Its name is the table
    // name without its first three characters; for example, a name ABCDEFG would open DEFG.
    final DataRow key = new DataRow("ANYO", "SERIE", "NUMERO");
    key.copyFrom(getRecord());
    final String formName = getTableName().substring(3);
    getContext().openForm(formName, key);
  }
}
