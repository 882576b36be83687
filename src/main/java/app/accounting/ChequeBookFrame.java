/*
 * Builds the cheque and promissory note maintenance window and the query list that browses the
 * same table. The editor is created first because both statements name it as their parent table.
 * Its buildLayout runs only after both statements exist, since it places their grids in its tabs.
 */
package app.accounting;

import java.util.function.Function;

/// Formulario para mantenimiento de los talonarios de cuentas bancarias.
///
public class ChequeBookFrame extends FormFrame {

  CompanySettings config;

  ChequeBookEditor chequeBookEditor;
  PaymentsStatement paymentsStatement;
  CollectionsStatement collectionsStatement;


  public ChequeBookFrame(final ApplicationWindow mainWindow, final CompanySettings config) {
    super(mainWindow);
    setResizable(true);
    this.config = config;

    // Inicializar editores.
    chequeBookEditor = new ChequeBookEditor(this);
    paymentsStatement = new PaymentsStatement(this);
    collectionsStatement = new CollectionsStatement(this);

    chequeBookEditor.buildLayout();
    chequeBookEditor.setChainedForm((DataForm) null);
  }

  //------------------------------------------------------------------
  // Configuración de las listas de consulta.

  /// Crea una lista de cheques y pagarés.
  ///
  public static QueryDialog createChequeList(final ApplicationWindow mainWindow, final CompanySettings config) {
    final String keyColumns = "TIPO,BANCO,SERIE,NUMERO";
    final QueryDialog chequeList = new QueryDialog(mainWindow, "Cheques y pagarés", "TALONARIO", keyColumns);
    chequeList.addEditableColumn("TIPO", "T", 1, keyColumns);
    chequeList.addColumn("BANCO", "", config.getYearStartLevel(), keyColumns);
    chequeList.addInputField("BANCO", "CODIGO", "BANCOS B");
    // B.TIPO is selected so the next input field can join CONTACTOS X on the bank's type and code
    // and show the bank's name.
    chequeList.selectKey("B.TIPO");
    chequeList.addInputField("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
    chequeList.addLookupField("X.NOMBREF", "Banco", 8);
    chequeList.addEditableColumn("SERIE", "Serie", 4, keyColumns);
    chequeList.addColumn("NUMERO", "Número", 8, keyColumns);
    // The subject columns pass an ordering led by subject type, subject code and latest due date
    // first, ending with the full key.
    chequeList.addEditableColumn("CONTIP", "", 1, "CONTIP,CONCOD,FECHAVEN DESC,TIPO,BANCO,SERIE,NUMERO");
    chequeList.addColumn("CONCOD", "", config.getYearStartLevel(), "CONTIP,CONCOD,FECHAVEN DESC,TIPO,BANCO,SERIE,NUMERO");
    chequeList.addInputField("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS S");
    chequeList.addLookupField("S.NOMBREF", "Sujeto pasivo", 15);
    chequeList.addRelatedColumn("FECHAVEN", "Vencimiento", "FECHAVEN DESC,TIPO,BANCO,SERIE,NUMERO");
    chequeList.addNumericColumn("IMPORTE", "Importe", 9, 2);
    chequeList.selectKey("FCARGO");
    // Column C is computed per row and is true only when FCARGO is not null, that is, when the
    // document has been charged.
    chequeList.addFunctionField("C", (Function<DataRow, Object>) row -> !row.isNullByName("FCARGO"));
    chequeList.addLookup("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("BANCOS"));
    chequeList.addLookup("CONTIP,CONCOD,S.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("CONTACTOS"));
    return chequeList;
  }
}
