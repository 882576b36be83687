package app.accounting;

/// Formulario compacto para mantenimiento de los tipos de clasificación de
/// acreedores, clientes o proveedores y los distintos tipos posibles en cada
/// uno de esos.
///
public class ClassificationTypesFrame extends FormFrame {

  ClassificationTypeEditor typeEditor;
  ClassificationItemsPanel itemEditor;


  public ClassificationTypesFrame(final ApplicationWindow mainWindow, final String tableName, final CompanySettings config) {
    super(mainWindow);
    setResizable(true);

    // Inicializar editores.
    typeEditor = new ClassificationTypeEditor(this, tableName);
    // The type editor must exist first, because the items panel uses it as its parent table.
    itemEditor = new ClassificationItemsPanel(this, tableName);

    // Configurar formularios.
    typeEditor.executeAction(tableName);
  }

  //------------------------------------------------------------------
  // Configuración de las listas de consulta.

  /// Crea y devuelve una lista para consulta de los tipos de clasificación
  /// de acreedores, clientes o proveedores.
  ///
  /// @param mainWindow La ventana de edición principal.
  /// @param tableName La tabla que contiene los datos de origen.
  /// @param config Los datos de configuración de la aplicación correspondiente
  ///     a la base de datos seleccionada.
  /// @return Un objeto que consulta los datos dados.
  ///
  public static QueryDialog createTypeList(final ApplicationWindow mainWindow, final String tableName, final CompanySettings config) {
    // The type table name comes from the child table, for example CLIENTES gives TIPOSCLI.
    final QueryDialog typeList = new QueryDialog(mainWindow, buildTitle(tableName), buildTableName(tableName), -10, 40);
    return typeList;
  }


  //------------------------------------------------------------------
  // Fórmulas comunes.

  /// Devuelve el nombre de la tabla de tipos de clasificación a partir del
  /// nombre de la tabla hija.
  ///
  static String buildTableName(final String tableName) {
    // The name needs at least three characters; ACREEDORES gives TIPOSACR.
    return "TIPOS" + tableName.substring(0, 3);
  }


  /// Devuelve el nombre del subnivel de clasificaciones relacionado con cada
  /// tabla padre.
  ///
  static String buildSuffixedName(final String tableName) {
    // PROVEEDORES gives PROTIPOS.
    return tableName.substring(0, 3) + "TIPOS";
  }


  /// Devuelve el tipo de contacto asociado con la tabla indicada.
  ///
  static String getSubjectType(final String tableName) {
    if (tableName.equals("ACREEDORES")) {
      return "ACREEDOR";
    } else if (tableName.equals("CLIENTES")) {
      return "CLIENTE";
    } else if (tableName.equals("PROVEEDORES")) {
      return "PROVEEDOR";
    } else {
      // Only the three contact tables are accepted; any other name throws.
      throw new AssertionError();
    }
  }


  /// Devuelve el tipo de contacto asociado con la tabla indicada, en
  /// minúsculas.
  ///
  static String getSingularName(final String tableName) {
    return getSubjectType(tableName).toLowerCase();
  }


  /// Devuelve el título de este formulario.
  ///
  static String buildTitle(final String tableName) {
    // CLIENTES gives "Tipos de clasificación de clientes".
    return "Tipos de clasificación de " + tableName.toLowerCase();
  }
}
