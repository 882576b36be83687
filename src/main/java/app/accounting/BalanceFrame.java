/*
 * Builds the balance form window and supplies static factories for the lookup dialogs over
 * balances and their epigraphs. The constructor lays out the balance panel, which, like the
 * epigraph panel, is created as a field bound to this frame. The two epigraph factories set up the
 * same columns over BALANEPI. The grouped variant puts TIPO first in the group order and passes an
 * extra trailing argument.
 */
package app.accounting;

import java.util.function.Function;

public class BalanceFrame extends FormFrame {

  ValidatedTextField codeField = new IntegerField(3);
  OptionGroup grid;

  /**
   * Field initializers run before the constructor body, so both panels already exist when
   * buildLayout is called below.
   */
  BalancesPanel balancePanel = new BalancesPanel(this);
  BalanceEpigrafePanel epigraphPanel = new BalanceEpigrafePanel(this);

  public BalanceFrame(ApplicationWindow mainWindow) {
    super(mainWindow);
    setResizable(true);
    balancePanel.buildLayout();
  }

  public static QueryDialog createBalanceQuery(ApplicationWindow mainWindow) {
    return new QueryDialog(mainWindow, "Balances", "BALANCES", 3, 40);
  }

  public static QueryDialog createEpigraphQueryWithGroup(ApplicationWindow mainWindow) {
    // The same order string goes to the dialog and to each grouped column, so every column sorts
    // on the same keys.
    String groupOrder = "TIPO,BALANCE,GRUPO,EPIGRAFE";
    QueryDialog query = new QueryDialog(mainWindow, "Epígrafes", "BALANEPI", groupOrder, 1);

    query.addColumn("BALANCE", "", 3, groupOrder);
    query.addInputField("BALANCE", "CODIGO", "BALANCES");
    query.addLookupField("BALANCES.NOMBRE", "Balance", 35);
    query.addEditableColumn("GRUPO", "", 1, groupOrder);
    // Both group names are selected from BALANCES so that the computed column below can read
    // either one from each row.
    query.selectKey("BALANCES.GRUPO1");
    query.selectKey("BALANCES.GRUPO2");
    // The first character of GRUPO picks which group name to show: "1" returns BALANCES.GRUPO1,
    // "2" returns BALANCES.GRUPO2, and any other first character throws AssertionError.
    query.addEditableFunctionColumn("Grupo",  10, (Function<DataRow, Object>) (rowEpi) -> {
      switch (rowEpi.getValueByName("GRUPO").toString().charAt(0)) {
        case '1':
          return rowEpi.getValueByName("BALANCES.GRUPO1");
        case '2':
          return rowEpi.getValueByName("BALANCES.GRUPO2");
        default:
          throw new AssertionError();
      }
    });
    query.addLookupColumn("EPIGRAFE", "Epígrafe", 10, groupOrder);
    return query;
  }

  public static QueryDialog createEpigraphQuery(ApplicationWindow mainWindow) {
    // Unlike the grouped variant, the order has no leading TIPO and the dialog gets no trailing
    // argument.
    String groupOrder = "BALANCE,GRUPO,EPIGRAFE";
    QueryDialog query = new QueryDialog(mainWindow, "Epígrafes", "BALANEPI", groupOrder);

    query.addColumn("BALANCE", "", 3, groupOrder);
    query.addInputField("BALANCE", "CODIGO", "BALANCES");
    query.addLookupField("BALANCES.NOMBRE", "Balance", 35);
    query.addEditableColumn("GRUPO", "", 1, groupOrder);
    query.selectKey("BALANCES.GRUPO1");
    query.selectKey("BALANCES.GRUPO2");
    query.addEditableFunctionColumn("Grupo",  10, (Function<DataRow, Object>) (rowEpi) -> {
      switch (rowEpi.getValueByName("GRUPO").toString().charAt(0)) {
        case '1':
          return rowEpi.getValueByName("BALANCES.GRUPO1");
        case '2':
          return rowEpi.getValueByName("BALANCES.GRUPO2");
        default:
          throw new AssertionError();
      }
    });
    query.addLookupColumn("EPIGRAFE", "Epígrafe", 10, groupOrder);
    return query;
  }

}
