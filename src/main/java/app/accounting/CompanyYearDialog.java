/*
 * Asks which company and fiscal year to open. select() builds a row and fills it from the
 * DLG_EMPRESA_ANYO procedure. If EBUSQUEDA is null, it returns that row without showing anything.
 * Otherwise it shows this dialog, whose fields are bound to the row's columns. The company is
 * either chosen through a lookup dialog or held fixed, depending on EBUSQUEDA, and the years come
 * from ACCESOS for the database user. On accept, execute() records ULTEMPRESA for the user when
 * the company changed. Database work inside lambdas rethrows checked exceptions through
 * sneakyThrow.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JComponent;

public class CompanyYearDialog extends DataEntryDialog {

  private Integer currentCompanyId;
  private IntegerField codeField = new IntegerField(4);
  private ValidatedTextField nameField = new ValidatedTextField(40);
  private IntegerField yearField = new IntegerField(4);

  /**
   * Returns one of three things: the loaded row unchanged when EBUSQUEDA is null, null when the
   * user cancels, or the accepted values with EBUSQUEDA copied back in.
   */
  public static DataRow select(ApplicationWindow mainWindow, Connection conn, boolean createDemoData)
        throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
          SocketException, SQLException {
    DataRow row = createRow();
    loadCompanyYear(mainWindow, conn, createDemoData, row);
    // A null search flag means there is nothing to choose, so the dialog is never built.
    if (row.isNullByName("EBUSQUEDA"))
      return row;
    CompanyYearDialog dialog = new CompanyYearDialog(mainWindow, conn, row);
    try {
      dialog.showCentered();
      dialog.dispose();
      // The accepted values are read after the dialog has been shown and disposed, and a null
      // result is treated as cancellation.
      DataRow result = dialog.getAcceptedValues();
      if (result == null) {
        // El usuario ha cancelado el diálogo.
        mainWindow.logLine("Se ha cancelado la conexión.");
      } else
        result.setValueByName("EBUSQUEDA", row.getBooleanByName("EBUSQUEDA"));
      return result;
    } finally {
      // The finally block also disposes the dialog when showing it or reading its values throws.
      dialog.dispose();
    }
  }

  // createRow() crea el registro con las columnas del diálogo.
  private static DataRow createRow() {
    // These names are the columns that linkDependencies binds and that loadCompanyYear fills from
    // the procedure's result.
    return new DataRow("CODIGO","NOMBRE","DNICIF","CODPAIS","DOMICILIO","DOMICILIO2",
            "CPOSTAL","POBLACION","PROVINCIA","TELEFONOS","FACETIPO",
            "ANYO", "EBUSQUEDA");
  }

  // loadCompanyYear() obtiene los datos que se muestran al usuario.
  private static void loadCompanyYear(ApplicationWindow mainWindow, Connection conn, boolean createDemoData,
                                      DataRow target) // Usado como salida, y para guardar EBUSQUEDA.
          throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
          SocketException, SQLException {
    // The demo prompt appears only when demo data was requested and no DBA access row exists.
    // Declining closes the connection and calls exitWith(0), so nothing below runs.
    if (createDemoData && ! hasAccessRecords(mainWindow, conn)) {
      if (!Dialogs.confirm(mainWindow, "Crear Empresa",
              "No se ha podido conectar con ninguna base de datos.\n\n" +
                      "Puede crear y modificar empresas mediante el programa de administración.\n\n" +
                      "¿Desea crear una empresa con datos de demostración?",
              "Sí", "No",
              Dialogs.QUESTION)) {
        conn.close();
        lib.util.Diagnostics.exitWith(0);
      }
    }
    // The query runs through mainWindow.logTo, so checked exceptions inside the lambda are
    // rethrown with sneakyThrow.
    mainWindow.logTo(()-> {
      try (PreparedStatement pst = conn.prepareStatement("CALL DLG_EMPRESA_ANYO (?)")) {
        // The procedure's only parameter is the demo flag. Only its first result row is loaded,
        // and if there is no row the target is left untouched.
        pst.setObject(1, Boolean.valueOf(createDemoData));
        ResultSet rs = pst.executeQuery();
        if (rs.next())
          target.loadFromResultSet(rs);
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    });
  }

  // hasAccessRecords: Verifica si existe el registro de acceso del usuario DBA.
  private static boolean hasAccessRecords(ApplicationWindow mainWindow, Connection conn)
        throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // The holder carries the boolean out of the lambda, because a lambda cannot assign a local
    // variable of the enclosing method.
    lib.util.ObjectHolder recordsHolder = new lib.util.ObjectHolder();
    mainWindow.logTo(() -> {
      try (Statement st = conn.createStatement()) {
        // The result is true when the query yields at least one row.
        boolean records = st.executeQuery("SELECT USUARIO FROM ACCESOS ORDER BY USUARIO INDEX USUARIO='DBA'").next();
        recordsHolder.setValue(records);
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    });
    return (Boolean) recordsHolder.getValue();
  }

  /**
   * The fields are bound to the record's columns first and the loaded row is copied in afterwards.
   * currentCompanyId is then taken from that record, and the visible panel is added last.
   */
  private CompanyYearDialog(ApplicationWindow mainWindow, Connection conn, DataRow row) throws SQLException {
    super(mainWindow, conn, "¿ Empresa y año ?");
    linkDependencies();
    boolean searchMode = row.getBooleanByName("EBUSQUEDA");
    // Copiamos el registro recibido sobre el registro del diálogo.
    DataRow rowInp = getRecord();
    rowInp.copyFrom(row);
    // Remembers the starting company so execute() only writes ULTEMPRESA when the choice changes.
    currentCompanyId = rowInp.getInteger("CODIGO");
    buildLayout(conn, searchMode);

    flushPending();
  }

  /**
   * CODIGO, NOMBRE and ANYO are tied to the input fields. The remaining columns are plain record
   * columns that the EMPRESAS lookup in showMessage fills.
   */
  private void linkDependencies() {
    DataRow rowInp = getRecord();
    rowInp.setColumn("CODIGO", codeField);
    rowInp.setColumn("NOMBRE", nameField);
    rowInp.setColumn("ANYO", yearField);
    for (String colName : new String [] {"DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL",
            "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO", "EBUSQUEDA" }) {
      rowInp.addColumn(colName);
    }
  }

  private void buildLayout(Connection conn, boolean searchMode) throws SQLException {
    requireField(codeField, "Empresa");
    requireField(yearField, "Año");
    addEnterKeyListener((JComponent) yearField);

    // In search mode the company can be searched through its own lookup dialog. Otherwise only the
    // message and foreign-key wiring is set up. The year lookup is added in both cases.
    if (searchMode)
      buildCompanyPanel(conn);
    else
      wireFixedCompany();
    buildYearPanel(conn);
  }

  private void buildCompanyPanel(Connection conn) {
    QueryDialog qd = new QueryDialog(this, "Empresas", conn, "EMPRESAS", "CODIGO");

    qd.addColumn("CODIGO", "", 4, "CODIGO");
    qd.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
    // The filter joins ACCESOS_ULTIMO by company code as P1, and the base filter on P1.ANYO
    // restricts the companies listed.
    qd.setFilter("ACCESOS_ULTIMO(CODIGO) P1");
    qd.setBaseFilter("P1.ANYO<>NULL");

    // Actualizaciones:
    DataRow message = new DataRow();
    message.setColumn("CODIGO", codeField);
    for (String colName : new String [] {"DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL",
            "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO" }) {
      message.setColumn(colName, getRecord().getCellByName(colName));
    }
    showMessage("CODIGO", message, "EMPRESAS");
    // This row ties the code, the year and the name to ACCESOS_ULTIMO through CODIGO.
    DataRow updateRow = new DataRow();
    updateRow.setColumn("CODIGO", codeField);
    updateRow.setColumn("ANYO", new lib.util.FieldValue(yearField));
    updateRow.setColumn("NOMBRE", nameField);
    linkForeignKey("CODIGO", updateRow, "ACCESOS_ULTIMO");

    nameField.setEnabled(false);
    addDependentActionsDefault("CODIGO", updateRow, qd);
  }

  /**
   * Applies the same message and foreign-key wiring as search mode, but adds no lookup dialog or
   * dependent actions for the company.
   */
  private void wireFixedCompany() {
    nameField.setEnabled(false);

    DataRow message = new DataRow();
    message.setColumn("CODIGO", codeField);
    for (String colName : new String [] {"DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2", "CPOSTAL",
            "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO" }) {
      message.setColumn(colName, getRecord().getCellByName(colName));
    }
    showMessage("CODIGO", message, "EMPRESAS");
    DataRow updateRow = new DataRow();
    updateRow.setColumn("CODIGO", codeField);
    updateRow.setColumn("ANYO", new lib.util.FieldValue(yearField));
    updateRow.setColumn("NOMBRE", nameField);
    linkForeignKey("CODIGO", updateRow, "ACCESOS_ULTIMO");
  }

  private void buildYearPanel(Connection conn) throws SQLException {
    DatabaseMetaData metaData = conn.getMetaData();
    // The connection's user name scopes the year list. It is fixed as USUARIO in the update row,
    // while EMPRESA and ANYO follow the fields, and the years are listed newest first within each
    // company.
    String scope = metaData.getUserName();
    QueryDialog qd = new QueryDialog(this, "Años", conn, "ACCESOS", "USUARIO,EMPRESA,ANYO", 2);
    qd.addColumn("ANYO", "", 7, "USUARIO,EMPRESA,ANYO DESC");

    // Actualizaciones:
    DataRow updateRow = new DataRow();
    updateRow.setColumn("USUARIO", new lib.util.ConstantValue(scope));
    updateRow.setColumn("EMPRESA", codeField);
    updateRow.setColumn("ANYO", yearField);
    addDependentActionsDefault("ANYO", updateRow, qd);
  }

  /**
   * Builds the visible form: the company code with its disabled name beside it, and the year with
   * the accept icon.
   */
  private void flushPending() {
    GridFormPanel mainPanel = new GridFormPanel();
    mainPanel.setBorder(new LabeledBorder());
    mainPanel.addFieldWithExtra("Empresa:", codeField, nameField);
    mainPanel.addFieldWithIcon("Año:", yearField, IconRegistry.acceptIcon);
    getContentPane().add(mainPanel, BorderLayout.CENTER);
  }

  @Override
  public void execute() {
    try {
      // isEqual compares the two values even when either is null. For example, if the dialog
      // opened on company 12 and the user picks 15, ULTEMPRESA becomes 15 for the logged-in user
      // and currentCompanyId becomes 15, so a second execute with 15 writes nothing.
      Integer companyId = codeField.getValue();
      if (! lib.util.ObjectUtil.isEqual(companyId, currentCompanyId)) {
        // La empresa ha cambiado. Hay que actualizar su valor para ULTEMPRESA.
        try (PreparedStatement pst =
                       getConnection().prepareStatement("UPDATE USUARIOS SET ULTEMPRESA=? WHERE USUARIO=?")) {
          pst.setObject(1, companyId);
          pst.setObject(2, getMainWindow().getCredentials().getUser());
          pst.executeUpdate();
          currentCompanyId = companyId;
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public void resetAll() {
  }

  // Relanza cualquier excepción sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type variable is not checked at run time, so the original throwable is
    // thrown as it is while Java's checked-exception rule is bypassed. The RuntimeException return
    // type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
