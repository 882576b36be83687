/*
 * Runs the main window of an accounting module. It logs in and, on the first open, checks the
 * database schema version and upgrades it. It then asks for a company and year and swaps the
 * generic login for one scoped to that pair. After that it builds menus whose items are
 * process-name keys. The four factory methods (createForm, createReport, createProcess,
 * createSearch) turn those keys into forms, reports, actions and query dialogs, and each returns
 * null for an unknown key. The shared state is set in order: companyRow is chosen in
 * openConnection, settings is loaded in setConnection, and credentials is built lazily from
 * settings. Because of that order, buildMenus and most factory cases depend on a completed
 * connection.
 */
package app.accounting;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JMenu;

import lib.util.Diagnostics;
import lib.util.ObjectHolder;
import lib.util.XArray;

/******************************
 *
 * Ventana principal de Contabilidad: definición de los menús y creación de
 * formularios, listados, procesos y búsquedas.
 *
 */
public class AccountingFrame extends ApplicationWindow
{
  /**
   * Goes into the window title built in setConnection; it is assigned in the constructor before
   * openConnection can reach that call.
   */
  private String          moduleTitle;  // "Contabilidad"
  /**
   * Prefix of every login name: the generic login uses it alone, and the scoped login appends year
   * and company codes to it.
   */
  private String          moduleCode;   // "CONT"
  /**
   * Null until loadSettings runs in setConnection. While null, buildMenus stops after the main
   * menu, and getSubtitle or getSessionInfo would dereference null.
   */
  protected CompanySettings settings;      // datos de la empresa
  /**
   * Read by column name (CODIGO, ANYO, NOMBRE, EBUSQUEDA). It survives a reopen when the company
   * dialog returns null, so the previous company and year stay selected.
   */
  protected DataRow         companyRow;    // empresa y ejercicio seleccionados
  /**
   * Cached by getSessionInfo and reset to null in setConnection, so switching company makes the
   * next call read that company's key store.
   */
  protected SignatureCredentials credentials; // credenciales del certificado de la empresa

  /**
   * Reads up to three positional arguments, and any that are missing become null. For example,
   * {"db","u"} gives start_mode "db", usr_id "u" and usr_pwd null.
   */
  public static void start (String[] args)
  {
    // The post-increment advances through args only when an element exists, so a short array never
    // throws ArrayIndexOutOfBoundsException.
    int ai=0;
    String start_mode        = args.length>ai? args[ai++]: null;
    String usr_id            = args.length>ai? args[ai++]: null;
    String usr_pwd           = args.length>ai? args[ai++]: null;
    // The constructor does all the work (login, dialogs, display), so the instance is not stored
    // here.
    new AccountingFrame(start_mode, usr_id, usr_pwd);
  }

  /**
   * Uses the default module code and title; subclasses go through the protected constructor to
   * supply their own.
   */
  public AccountingFrame(String base, String usr, String pwd)
  { this(base, usr, pwd, "CONT", "Contabilidad");
  }

  /** Constructor con código y título de módulo propios */
  protected AccountingFrame(String base, String usr, String pwd, String co, String title)
  { super(ProductInfo.identity(title));
    // Window icons are installed on every platform except macOS.
    if (!Diagnostics.isMacOs)
      setIconImages(IconRegistry.getContImages());
    // The help index is set before any connection exists, so help is available even while the
    // login and company dialogs are showing.
    setHelpIndex(createHelpBuilder());
    // The database name and user credentials are stored here so that openConnection and, later,
    // showNow can read them back.
    setDatabaseName(base);
    setCredentials(usr, pwd);
    // Both fields must be set before openConnection, which uses moduleCode for the login names and
    // reaches setTitle, which reads moduleTitle.
    moduleCode  = co;
    moduleTitle = title;
    // Any failure while connecting, including an AssertionError from openConnection, is logged and
    // the window is closed rather than left half built.
    try{
      openConnection();
      // A null connection here means the login was declined or no company was selected, because
      // openConnection returns early in both cases without calling setConnection.
      if (getConnection()==null)
        requestClose(); // if login was declined
      else
        showWindow();
    } catch(AssertionError|Exception ex) // incluyendo SQLException
    { logError(ex);
      // Closing here also covers exceptions thrown after a successful login, such as one from the
      // schema upgrade or the scoped login.
      requestClose();
    }
  }

  /**
   * Opens a second, independent window on the same database with the stored user and password. It
   * goes through the public constructor, so the new window gets the "CONT" code and title even
   * when this instance was built with others.
   */
  @Override protected void showNow()
  { Credentials creds = getCredentials();
    new AccountingFrame(getDatabaseName(), creds.getUser(), creds.getPassword());
  }

  /**
   * Supplies the menu support object that the base window uses.
   */
  @Override
  protected MenuBase createMenuBase()
  { return new MenuBuilder();
  }

  /**
   * Returns a new updater on each call; checkVersionAndUpgrade uses it for the schema step.
   */
  protected VersionUpdater createSchemaUpdater()
  { return new SchemaUpgrade(this);
  }

  /**
   * Also a new instance on each call; setConnection runs it on every connection, and the version
   * upgrade path runs it as well.
   */
  protected VersionUpdater createLegacyUpdater()
  { return new LegacySchemaUpgrade(this);
  }

  /**
   * The help builder passed to setHelpIndex in the constructor.
   */
  protected HelpBuilder createHelpBuilder()
  { return new ContManual();
  }

  /**
   * Reads the company settings through the current connection for companyRow, so both must be in
   * place; setConnection calls this after the legacy update.
   */
  protected void loadSettings() throws SQLException
  { settings = new CompanySettings(getConnection(), companyRow);
  }

  /**
   * Takes one of two paths. When an update is pending, the full upgrade runs with both updaters,
   * after a DBA-only check and a confirmation dialog. Otherwise only the schema updater's update
   * runs on the given connection.
   */
  private void checkVersionAndUpgrade(Connection connection)
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  { if (DatabaseUpdater.hasPendingCommit())
    { // hay que actualizar las bases de datos: sólo el usuario DBA, y tras confirmación
      // Shared prefix for both the exception text and the confirmation prompt that follow.
      String msg="Se ha actualizado la versión del programa y, por tanto, hay que actualizar también las bases de datos.\n\n";
      // The check is an exact, case-sensitive match on the user name. Any other user gets an
      // SQLException, which propagates out of openConnection to the constructor, where it is
      // logged and the window closes.
      if (!"DBA".equals(getCredentials().getUser()))
        throw new SQLException(msg+"Este proceso debe realizarlo el usuario DBA.");
      // Declining ends the whole process with status 0 instead of continuing with a database that
      // has not been upgraded.
      if (!Dialogs.confirm(this,"Actualización de versión",msg+"Este proceso puede tardar unos minutos.\n¿Desea realizarlo ahora?","Sí", "No", Dialogs.QUESTION))
        Diagnostics.exitWith(0);  // si no se confirma, se abandona el programa
      // The version upgrade receives the generic connection from the first login, before any
      // company is chosen.
      DatabaseUpdater.runUpdateOn(this, connection, createSchemaUpdater(), createLegacyUpdater());
    }
    else
      createSchemaUpdater().update(connection);
  }

  /**
   * Closes any current connection and logs in with the module code, upgrading the schema on the
   * first open. It then loops on the company/year dialog until a scoped connection has been
   * installed through setConnection. On success it builds the menus and shows the desktop.
   */
  @Override
  public void openConnection() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  { BusyIndicator busy = new BusyIndicator(this);
    // The busy indicator is hidden in the finally block, so it also disappears on the early
    // returns and on exceptions.
    busy.show();
    try
    { boolean rebooting = getConnection()==null;
      // Remembered so that cancelling the dialog on a reopen restores the current company instead
      // of leaving none.
      DataRow  prevRow  = companyRow;
      // After this, getConnection() returns null, which is the condition the loop below tests
      // until setConnection installs a new connection.
      closeConnection(); // Closes current connection, if open.
      Connection gc = login(moduleCode);
      if (rebooting)
        checkVersionAndUpgrade(gc);
      // Each pass closes gc in the finally block. A pass that fails to install the scoped
      // connection therefore starts the next pass with a closed gc, and the check below logs in
      // again.
      while (getConnection()==null)
      { if (gc.isClosed())
          gc = login(moduleCode);
        try
        { DataRow newRow = CompanyYearDialog.select(this, gc, rebooting);
          // Example: on a reopen the dialog returns null, so companyRow goes back to prevRow and
          // the same company is scoped again.
          companyRow = newRow!=null? newRow: prevRow;  // selected or previous (null means 'keep')
        }
        catch(SQLException ex)
        { gc.close();
          throw ex;
        }
        // Null only when there was neither a new selection nor a previous row. The assertion
        // states that this is expected only on a first open.
        if (companyRow==null) // no se seleccionó empresa
        { assert rebooting;
          gc.close();
          // Returns with no connection installed; the constructor then sees getConnection()==null
          // and closes the window.
          return;
        }
        try
        { final ObjectHolder holder = new ObjectHolder(gc);
          // Checked exceptions thrown inside the block are caught as Throwable and passed to
          // rethrow. Its generic cast is erased, so the original exception leaves the lambda
          // unwrapped and reaches the catch below.
          logTo(() ->                 // ...establecer nuevos valores globales:
          { try
            { Integer cod_emp  = companyRow.getInteger("CODIGO");   // Company's code
              Integer cod_ejer = companyRow.getInteger("ANYO");   // Year's code
              // The revokes are read through the generic connection, so this call must come before
              // that connection is closed on the next line.
              revokeMenuPermissions((Connection)holder.getValue(), cod_emp);
              ((Connection)holder.getValue()).close();  // Connection from 'login'
              // The scoped login name joins the module code, the year and the company. For
              // example, code "CONT", year 7 and company 12 give "CONT_7_12".
              holder.setValue(login(moduleCode+"_"+cod_ejer+"_"+cod_emp)); // permissions limited by company and year
            }
            catch (Throwable t)
            { throw rethrow(t);
            }
          });
          // Installing the connection makes getConnection() non-null, which ends the loop after
          // the finally block closes gc.
          setConnection((Connection)holder.getValue());
        }
        catch(Exception ex)
        {
          // After a failure is logged, the loop normally shows the company dialog again. Meanwhile
          // companyRow keeps the failed selection, which becomes the fallback if the dialog
          // returns null.
          logError(ex);
          // Stops retrying and returns with no connection when the row has a NOMBRE value and
          // EBUSQUEDA is null; every other failing row loops again.
          if (!companyRow.isNullByName("NOMBRE") && companyRow.isNullByName("EBUSQUEDA"))
            return;
        }
        finally
        { gc.close();
        }
      }
      // Reached only after a scoped connection has been installed, so settings has been loaded and
      // all menus that depend on it are built.
      buildMenus();
      showDesktop();
    }
    finally
    { busy.hide();
    }
  } // openConnection

  /**
   * Replaces the permission set with the names returned by the stored procedure for this company
   * and user. Only the first row is read, and its first column must be an XArray of strings. When
   * no row comes back, the set stays empty.
   */
  private void revokeMenuPermissions(Connection gc, Integer cod_emp) throws SQLException
  // Filter permissions according to the selected Year and Company ("MENPERMISOS_GET_REVOKES")
  { getPermissions().clear();
    // When the driver is not loaded, null is passed as the user parameter.
    String user = isDriverLoaded()? getCredentials().getUser(): null;
    String sql = "CALL MENPERMISOS_GET_REVOKES (?,?)";
    // Try-with-resources closes the statement, and closing a JDBC Statement also closes its
    // current ResultSet.
    try (PreparedStatement ps=gc.prepareStatement(sql))
    { ps.setObject(1, cod_emp);
      ps.setObject(2, user);
      ResultSet rs = ps.executeQuery();
      // Extra rows are ignored; only the array in the first row's first column counts.
      if (rs.next())
        for (Object kItem : (XArray)rs.getObject(1))
          getPermissions().add((String)kItem);
    }
  } // revokeMenuPermissions

  /**
   * Installs the connection in the base window and then, in order, runs the legacy updater,
   * reconnects if that left the connection closed, clears the cached credentials and reloads
   * settings. Finally it sets the title from companyRow, so companyRow must already hold the
   * selected row.
   */
  @Override
  public void setConnection(Connection gc) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  {
    // The base class must hold the connection first, because every step below reads it back
    // through getConnection().
    super.setConnection(gc);
    logTo(() ->                 // ...establecer nuevos valores globales:
    { try
      { VersionUpdater updater = createLegacyUpdater();
        // Runs on every connection, not only the first, and uses the scoped connection just
        // installed.
        updater.runUpdateSafely(getConnection());
        // The overridden reconnect also queues a menu rebuild on the event thread.
        if (getConnection().isClosed())
          reconnect();
        // Cleared before the settings change, so getSessionInfo rebuilds credentials from the new
        // company's key store instead of returning the old one.
        credentials = null;
        // Loaded after the update and any reconnect, so it reads through whichever connection is
        // current at that point.
        loadSettings();
      }
      catch (Throwable t)
      { throw rethrow(t);
      }
    });
    // Example: year value 7 and name "X" give the title identity, then " : 7 : X".
    setTitle(ProductInfo.identity(moduleTitle)+" : "+companyRow.getValueByName("ANYO")+" : "+companyRow.getValueByName("NOMBRE"));
  } // setConnection

  /**
   * Reconnects through the base class, then rebuilds the menus and desktop for the new connection.
   */
  @Override public void reconnect() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  {
    super.reconnect();
    // invokeLater runs the rebuild on the Swing event dispatch thread after pending events,
    // whatever thread called reconnect.
    EventQueue.invokeLater(() ->
    { buildMenus();
      showDesktop();
    });
  }

  /** Corresponde a la definición del menú de la aplicación. */
  protected void buildMenus()
  { installMenuBar();

    // Principal
    addMainMenu();
    // Before settings are loaded, only the main menu can be built, because the other menus and
    // their items need the company data.
    if (settings==null)
      return; // los demás menús dependen de los datos del ejercicio
    // The accounting menu is only added when CompanySettings reports it as enabled; the other
    // menus are added regardless.
    if (CompanySettings.isEnabled())
      addAccountingMenu();   // i.e. contable

    // IVA
    addVatMenu();

    // Ingresos y Cobros
    addCollectionsMenu(); // i.e. ingresos y cobros

    // Gastos y Pagos
    addPaymentsMenu();   // i.e. gastos y pagos

    // Personal
    addPersonalMenu();   // i.e. clientes, contactos y envío e-mail
  }

  // permite diferenciar el menú principal redefiniendo este método
  protected void addMainMenu()
  { JMenu mnuBase = addMenu("Principal");
    // Every item is a process-name key. Here "CambioEjercicio" resolves in createProcess to the
    // company/year change dialog.
    addProcessItem(mnuBase, "CambioEjercicio");
    addNewWindowItem(mnuBase);
    // "FORMASPAGO" and "FORMASPAGOT" each resolve in createForm and also have matching cases in
    // createSearch.
    JMenu mnuPayForms = addSubMenu(mnuBase, "Formas de pago");
    addFormItem(mnuPayForms, "FORMASPAGO");
    addFormItem(mnuPayForms, "FORMASPAGOT");
    JMenu mnuOther = addSubMenu(mnuBase, "Otros");
    addDocumentsItem(mnuOther);
    addYearEndItems(mnuOther);
    addFormItem(mnuBase, "QUERYDEF");
    mnuBase.addSeparator();
    // "Backup" and "Restore" match cases in createProcess.
    addBackupMenu(mnuBase, "Backup", "Restore");
    // The transaction log report is offered only when the driver is loaded and the user is an
    // administrator or DBA.
    if (isDriverLoaded() && isAdminOrDba())
      addReportItem(mnuBase, "WalQuery");
    addPreferencesItem(mnuBase);
    // User data editing needs the loaded driver, the same condition under which
    // revokeMenuPermissions passes a user name.
    if (isDriverLoaded())
      addProcessEntry(mnuBase, "DatosUsuario", "Datos del usuario", IconRegistry.userIcon);
    // Company data is limited to administrators or the DBA; its action receives companyRow
    // directly.
    if (isAdminOrDba())
      addProcessItem(mnuBase, "DatosEmpresa");
    // Added unconditionally, after the role-dependent items.
    addDeclarationItem(mnuBase);
    addHelpMenu(mnuBase);
    mnuBase.addSeparator();
    // Exit comes last, after a separator.
    addExitItem(mnuBase);
  }

  /**
   * Shared document and reference tables. The certificate form (PARKEYSTORE) is shown only to an
   * administrator or DBA.
   */
  protected void addDocumentsItem(JMenu menu)
  { addFormItem(menu, "LOGOTIPOS");
    addFormItem(menu, "MEMBRETES");
    // The key store maintained by this form is what getSessionInfo reads through settings.
    if (isAdminOrDba())
      addFormItem(menu, "PARKEYSTORE");
    addFormItem(menu, "MONEDAS");
    addFormItem(menu, "PAISES");
    addFormItem(menu, "TAXTYPES");
  }

  /**
   * Opens a fixed web page in the system browser. Any failure, including the
   * UnsupportedOperationException that Desktop throws on platforms without desktop support, is
   * logged instead of propagated.
   */
  private void addDeclarationItem(JMenu mnuBase)
  // Abre el documento 'Declaración responsable' en el navegador
  { addMenuItem(mnuBase, "Declaración responsable",IconRegistry.linkIcon).addActionListener((ActionEvent ev) ->
    { try
      { Desktop.getDesktop().browse(new URI("https://www.software.example/cont4/declaracion_responsable.html"));
      }
      catch(Exception ex)
      { logError(ex);
      }
    });
  }

  /**
   * The manual opens at the "index" topic.
   */
  protected void addHelpMenu(JMenu mnuHelp)
  { addHelpItem(mnuHelp, "Manual", "index");
    addAboutItem(mnuHelp, new ProductInfo());
  }

  /**
   * The same key can appear as a form, a report and a process, and each factory resolves it
   * separately. For example, "CUENTAS" opens CuentasModule as a form and AccountListingForm as a
   * report.
   */
  protected void addAccountingMenu()
  { // Item: Contabilidad
    JMenu mnu0 = addMenu("Contable");

      // Sub-Menú Cuentas
      JMenu mnu1 = addSubMenu(mnu0, "Cuentas");
        addFormItem(mnu1, "CUENTAS");
        addFormItem(mnu1, "ApuntesCuentas");
        addFormItem(mnu1, "ApuntesRepasar");
        mnu1.addSeparator();
        // This is the report for "CUENTAS", not the form added above.
        addReportItem(mnu1, "CUENTAS");
        addReportItem(mnu1, "SaldosCuentas");
        addReportItem(mnu1, "SaldosCuentasMes");
        addReportItem(mnu1, "FichasCuentas");
        addReportItem(mnu1, "EvolucionCuenta");
        mnu1.addSeparator();
        addProcessItem(mnu1, "CuentasmovCambiar");
        addProcessItem(mnu1, "CambioNivMov");
        addProcessItem(mnu1, "ImportarCuentas");

      // Sub-Menú Asientos
      JMenu mnu2 = addSubMenu(mnu0, "Asientos");
        addFormItem(mnu2, "ASIENTOS");
        addReportItem(mnu2, "Descuadres");
        addReportItem(mnu2, "Diario");
        addReportItem(mnu2, "DiarioMensual");
        addReportItem(mnu2, "AsientosPorNum");
        addProcessItem(mnu2, "AsientosBloquear");
        mnu2.addSeparator();
        addProcessItem(mnu2, "RenumerarAsientos");
        addProcessItem(mnu2, "ImportarAsientos");
        // Entry export is offered only to an administrator or DBA.
        if (isAdminOrDba())
          addProcessItem(mnu2, "DOCASIENTOS");

      // Sub-Menú Extractos
      JMenu mnu3 = addSubMenu(mnu0, "Extractos");
        addReportItem(mnu3, "ExtractoCuentas");
        addReportItem(mnu3, "SeleccionApuntes");
        mnu3.addSeparator();
        addReportItem(mnu3, "IngresosGastos");

      // Sub-Menú Balances
      JMenu mnu4 = addSubMenu(mnu0, "Balances");
        addReportItem(mnu4, "BalanceSumasYSaldos");
        addReportItem(mnu4, "BalanceComprobacion");
        addReportItem(mnu4, "Balance");
        addProcessItem(mnu4, "LibrosAnuales");
        addProcessItem(mnu4, "Modelo200");
        mnu4.addSeparator();
        addFormItem(mnu4, "BALANCES");
        addFormItem(mnu4, "BALEPICU");
        addFormItem(mnu4, "BALEPISUM");
        mnu4.addSeparator();
        addReportItem(mnu4, "DefBalance");
        addReportItem(mnu4, "CompBalances");

    // Separates account, entry, extract and balance work from depreciation, inventory and ratios.
    mnu0.addSeparator();

      // Sub-Menú Amortizaciones
      JMenu mnu5 = addSubMenu(mnu0, "Amortizaciones");
        addFormItem(mnu5, "AMORTIZ");
        addFormItem(mnu5, "AMORTIP");
        mnu5.addSeparator();
        addReportItem(mnu5, "AMORTIZ");
        addReportItem(mnu5, "AmortizFichas");
        addReportItem(mnu5, "AmortizPrevision");
        mnu5.addSeparator();
        addProcessItem(mnu5, "AmortizRealizar");
        addProcessItem(mnu5, "AmortizDeshacer");
        addProcessItem(mnu5, "AmortizFactor");
        mnu5.addSeparator();
        addFormItem(mnu5, "ConfigAmortiz");
        addProcessItem(mnu5, "ImportarAmortiz");

      // Sub-Menú Inventario
      JMenu mnu6 = addSubMenu(mnu0, "Inventario");
        addFormItem(mnu6, "INVENCAB");
        addReportItem(mnu6, "InventarioComprobacion");
        addReportItem(mnu6, "InventarioContable");
        mnu6.addSeparator();
        addFormItem(mnu6, "ConfigInven");
        addProcessItem(mnu6, "ImportarInventario");

      // Sub-Menú ratios
      JMenu mnuRatios = addSubMenu(mnu0, "Ratios");
        // "RATIOS" is both a report (RatiosMenu) and a form (RatiosForm).
        addReportItem(mnuRatios, "RATIOS");
        addFormItem(mnuRatios, "RATIOS");

    // Separates the analysis submenus from concepts, allocations and the journal and parameter
    // tables.
    mnu0.addSeparator();

      // Sub-Menú conceptos
      JMenu mnuConceptos = addSubMenu(mnu0, "Conceptos");
        addFormItem(mnuConceptos, "CONCONT");
        addReportItem(mnuConceptos, "CONCONT");

      // Sub-Menú imputaciones
      JMenu mnuImputaciones = addSubMenu(mnu0, "Imputaciones");
        addFormItem(mnuImputaciones, "IMPUTACIONES");
        addReportItem(mnuImputaciones, "SumasImputaciones");

      addFormItem(mnu0, "TDIARIOS");
      addFormItem(mnu0, "PARCONT");
  }

  /**
   * Builds the VAT menu with output and input registers, settlement returns, VAT reports, tax type
   * tables and imports.
   */
  protected void addVatMenu()
  { // Item: IVA
    JMenu mnuIVA = addMenu("IVA");

      // Sub-Menú Repercutido
      JMenu mnuIvaRep = addSubMenu(mnuIVA, "Repercutido");
        addFormItem(mnuIvaRep, "IVAREP");
        addFormItem(mnuIvaRep, "IVASREP");
        addReportItem(mnuIvaRep, "IVAREP");
        mnuIvaRep.addSeparator();
        addFormItem(mnuIvaRep, "FORIVAREP");
        // Each admin-only item is guarded by its own check; export and purge share the same
        // condition.
        if (isAdminOrDba())
          addProcessItem(mnuIvaRep, "DOCIVAREP");
        if (isAdminOrDba())
          addProcessItem(mnuIvaRep, "DepurarIvaRep");
        addFormItem(mnuIvaRep, "ConfigIvaRep");

      // Sub-Menú Soportado
      JMenu mnuIvaSop = addSubMenu(mnuIVA, "Soportado");
        // The form, the report and the search each have their own "IVASOP" case.
        addFormItem(mnuIvaSop, "IVASOP");
        addFormItem(mnuIvaSop, "IVASSOP");
        addReportItem(mnuIvaSop, "IVASOP");
        addReportItem(mnuIvaSop, "IvaSopProrratas");
        addReportItem(mnuIvaSop, "Facturae");
        mnuIvaSop.addSeparator();
        addProcessItem(mnuIvaSop, "RenumerarIvaSop");
        if (isAdminOrDba())
          addProcessItem(mnuIvaSop, "DOCIVASOP");
        if (isAdminOrDba())
          addProcessItem(mnuIvaSop, "DepurarIvaSop");
        addFormItem(mnuIvaSop, "ConfigIvaSop");

      addReportItem(mnuIVA, "IvaRegistro");
      mnuIVA.addSeparator();

      // Sub-Menú Liquidación
      JMenu mnuLiquidar = addSubMenu(mnuIVA, "Liquidación");
        // Example: "Iva347" is a process (Iva347Dialog), while "IVA347MAIL" on the next line is a
        // form.
        addProcessItem(mnuLiquidar, "Iva340");
        addProcessItem(mnuLiquidar, "Iva347");
        addFormItem(mnuLiquidar, "IVA347MAIL");
        addProcessItem(mnuLiquidar, "Iva349");
        addReportItem(mnuLiquidar, "Iva303");
        addReportItem(mnuLiquidar, "Iva390");
        addReportItem(mnuLiquidar, "Iva369");
        mnuLiquidar.addSeparator();
        // "SIIENVIOS" appears twice, once as a form (SiiWindow) and once as a process
        // (SiiSendWindow).
        addFormItem(mnuLiquidar, "SIIENVIOS");
        addProcessItem(mnuLiquidar, "SIIENVIOS");

      addReportItem(mnuIVA, "IvaConsumos");
      addReportItem(mnuIVA, "Retenciones");
      addReportItem(mnuIVA, "IvaResumenMensual");
      addReportItem(mnuIVA, "IngresosGastosIva");
      addReportItem(mnuIVA, "EvolucionIva");
      addReportItem(mnuIVA, "IvaDiferido");
      addReportItem(mnuIVA, "IvaRequerimiento");
      addProcessItem(mnuIVA, "IvaBloquear");
      mnuIVA.addSeparator();
      addFormItem(mnuIVA, "IVATIPOS");
      addFormItem(mnuIVA, "TIPOSRET");
      // Both import items are processes.
      JMenu mnuImport = addSubMenu(mnuIVA, "Importación");
      addProcessItem(mnuImport, "ImportarIva");
      addProcessItem(mnuImport, "ImportarIvaBorrar");
      mnuIVA.addSeparator();
      addFormItem(mnuIVA, "ConfigIva");
  }

  /**
   * Builds the collections menu: collection forms, remittances, receipts, reports and letters. The
   * items that depend on the role or on CompanySettings are added last.
   */
  protected void addCollectionsMenu()
  { // Item: Ingresos y Cobros
    JMenu mnuIngCob = addMenu("Cobros");

      addFormItem(mnuIngCob, "COBROS");
      addProcessItem(mnuIngCob, "CobrosRealizar");
      addRemittanceMenu(mnuIngCob);

      // Sub-Menú Recibos
      JMenu mnuRecibos = addSubMenu(mnuIngCob, "Recibos");
        addFormItem(mnuRecibos, "RECIBOS");
        addReportItem(mnuRecibos, "RECIBOS");
        mnuRecibos.addSeparator();
        // "RECIBOS" is added here as a process, after the form and the report with the same key.
        addProcessItem(mnuRecibos, "RECIBOS");
        addFormItem(mnuRecibos, "FORRECIBOS");
      mnuIngCob.addSeparator();

      addReportItem(mnuIngCob, "CobrosPendientes");
      addReportItem(mnuIngCob, "COBROS");
      // The collections balance report is offered only when CompanySettings reports the feature as
      // enabled.
      if (CompanySettings.isEnabled())
        addReportItem(mnuIngCob, "SaldosCtasCobros");
      addReportItem(mnuIngCob, "CobrosDesfase");
      addProcessItem(mnuIngCob, "CobrosAsignar");
      addProcessItem(mnuIngCob, "CobrosAgrupar");
      mnuIngCob.addSeparator();
      addReportItem(mnuIngCob, "CobrosCartas");
      addFormItem(mnuIngCob, "FORCOBROSCARTA");
      // The separator is added only when at least one of the two guarded items below will follow
      // it, so the menu never ends in a bare separator.
      if (isAdminOrDba() || CompanySettings.isEnabled())
        mnuIngCob.addSeparator();
      if (isAdminOrDba())
        addProcessItem(mnuIngCob, "DepurarCobros");
      if (CompanySettings.isEnabled())
        addFormItem(mnuIngCob, "ConfigCobros");
  }

  /**
   * The remittance configuration and its separator are added together, so the separator appears
   * only when the item does.
   */
  private void addRemittanceMenu(JMenu mnuIngCob)
  { JMenu mnRemesas = addSubMenu(mnuIngCob, "Remesas");
      addFormItem(mnRemesas, "REMESAS");
      addProcessItem(mnRemesas, "RemesasRealizar");
      addProcessItem(mnRemesas, "RemesasActRiesgos");
      addReportItem(mnRemesas, "HistoricoImpagados");
      if (CompanySettings.isEnabled())
      { mnRemesas.addSeparator();
        addFormItem(mnRemesas, "ConfigRemesas");
      }
  }

  /**
   * Builds the payments menu with the same layout as the collections menu: main form and actions,
   * submenus, reports, then guarded items.
   */
  protected void addPaymentsMenu()
  { // Item: Gastos y Pagos
    JMenu mnuGPag = addMenu("Pagos");
      addFormItem(mnuGPag, "PAGOS");
      addProcessItem(mnuGPag, "PagosRealizar");
      // "COBROSTAL" is a process resolved to CustomerPaymentWindow.
      addProcessItem(mnuGPag, "COBROSTAL");

      // Sub-Menú Cheques y Pagarés
      JMenu mnuEfectosRecibos = addSubMenu(mnuGPag, "Cheques y Pagarés");
        addFormItem(mnuEfectosRecibos, "TALONARIO");
        addProcessItem(mnuEfectosRecibos, "TalonarioCargar");
        addReportItem(mnuEfectosRecibos, "TALONARIO");
        addReportItem(mnuEfectosRecibos, "TalonarioCartas");
        mnuEfectosRecibos.addSeparator();
        addFormItem(mnuEfectosRecibos, "FORTALONARIO");
        addFormItem(mnuEfectosRecibos, "FORTALONCARTA");
        // The cheque configuration is added only when CompanySettings reports the feature as
        // enabled.
        if (CompanySettings.isEnabled())
          addFormItem(mnuEfectosRecibos, "ConfigTalonario");

      // Sub-Menú Órdenes de pago
      JMenu mnuOrdenesPagos = addSubMenu(mnuGPag, "Órdenes de pago");
        addFormItem(mnuOrdenesPagos, "ORDENESPAGO");
        addProcessItem(mnuOrdenesPagos, "ORDENESPAGO");
      addFormItem(mnuGPag, "DOMPAGOS");

      // Sub-Menú Previsiones
      JMenu mnuPagosPrev = addSubMenu(mnuGPag, "Previsiones");
        addFormItem(mnuPagosPrev, "PAGOSPREV");
        addReportItem(mnuPagosPrev, "PAGOSPREV");
      mnuGPag.addSeparator();

      addReportItem(mnuGPag, "PagosPendientes");
      addReportItem(mnuGPag, "PAGOS");
      if (CompanySettings.isEnabled())
        addReportItem(mnuGPag, "SaldosCtasPagos");
      // Same rule as in the collections menu: the separator is added only if a guarded item
      // follows it.
      if (isAdminOrDba() || CompanySettings.isEnabled())
        mnuGPag.addSeparator();
      if (isAdminOrDba())
        addProcessItem(mnuGPag, "DepurarPagos");
      if (CompanySettings.isEnabled())
        addFormItem(mnuGPag, "ConfigPagos");
  }

  /**
   * The party submenus come first, then contacts and e-mail after a separator.
   */
  protected void addPersonalMenu()
  { // Item: Personal
    JMenu mnuPersonal = addMenu("Personal");
      addPartyMenus(mnuPersonal);
      mnuPersonal.addSeparator();
      addContactMenu(addSubMenu(mnuPersonal, "Contactos"));
      addEmailMenu(addSubMenu(mnuPersonal, "Envío e-mail"));
  }

  /**
   * Protected so that a subclass can change the party submenus; bank and contact builders stay
   * private.
   */
  protected void addPartyMenus(JMenu mnuPersonal)
  { addClientMenu(addSubMenu(mnuPersonal, "Clientes"));
    addSupplierMenu(addSubMenu(mnuPersonal, "Proveedores"));
    addCreditorMenu(addSubMenu(mnuPersonal, "Acreedores"));
    addRepresentativeMenu(addSubMenu(mnuPersonal, "Representantes"));
    addBankMenu(addSubMenu(mnuPersonal, "Bancos"));
  }

  /**
   * Each party type uses a form, a classification form and a card report. Classification keys pass
   * the party table name to ClassificationTypesFrame.
   */
  protected void addClientMenu(JMenu mntClientes)
  { addFormItem(mntClientes, "CLIENTES");
    addFormItem(mntClientes, "TIPOSCLI");
    addReportItem(mntClientes, "FichasClientes");
  }  // addClientMenu

  protected void addSupplierMenu(JMenu mntProveedores)
  { addFormItem(mntProveedores, "PROVEEDORES");
    addFormItem(mntProveedores, "TIPOSPRO");
    addReportItem(mntProveedores, "FichasProveedores");
  }  // addSupplierMenu

  protected void addCreditorMenu(JMenu mntAcreedores)
  { addFormItem(mntAcreedores, "ACREEDORES");
    addFormItem(mntAcreedores, "TIPOSACR");
    addReportItem(mntAcreedores, "FichasAcreedores");
  }  // addCreditorMenu

  protected void addRepresentativeMenu(JMenu mntRepresentantes)
  { addFormItem(mntRepresentantes, "REPRESENTANTES");
    addReportItem(mntRepresentantes, "FichasRepresentantes");
  }  // addRepresentativeMenu

  /**
   * Bank reconciliation is added only when CompanySettings reports the feature as enabled.
   */
  private void addBankMenu(JMenu mntBancos)
  { addFormItem(mntBancos, "BANCOS");
    if (CompanySettings.isEnabled())
      addFormItem(mntBancos, "BANCONCIL");
    addReportItem(mntBancos, "FichasBancos");
  }  // addBankMenu

  /**
   * "CONTACTOS" is both a form and a report; the report is created with a false flag.
   */
  private void addContactMenu(JMenu mntContactos)
  { addFormItem(mntContactos, "CONTACTOS");
    addReportItem(mntContactos, "CONTACTOS");
    addProcessItem(mntContactos, "ImportarPersonal");
  }  // addContactMenu

  /**
   * The send process and the log form share the "ENVIOMAIL" key.
   */
  private void addEmailMenu(JMenu mntEmail)
  { addProcessItem(mntEmail, "ENVIOMAIL");
    addFormItem(mntEmail, "ENVIOMAIL");
    addFormItem(mntEmail, "ConfigEnvioMail");
  }  // addEmailMenu

  /**
   * Adds year-end items to "Otros" after a separator. The closing item and, when enabled, the two
   * reports need the administrator or DBA role.
   */
  protected void addYearEndItems(JMenu mnuOther)
  { mnuOther.addSeparator();
    addProcessItem(mnuOther, "CambioFechaMax");
    if (isAdminOrDba())
    { addSearchItem(mnuOther, "CierreEjercicio", "Cierre del ejercicio");
      if (CompanySettings.isEnabled())
      { addProcessEntry(mnuOther, "MemoriaPymes", "Memoria de PYMES", IconRegistry.documentIcon);
        addProcessEntry(mnuOther, "MemoriaAbreviada", "Memoria abreviada", IconRegistry.documentIcon);
      }
    }
  } // addYearEndItems

  // --------------------------------------------------------------------------
  // métodos heredados:
  // --------------------------------------------------------------------------

  @Override
  public String getSubtitle()
  { return settings.getName();  // sólo se puede usar una vez cargado el ejercicio
  }

  /**
   * Builds the signature credentials from the company key store on the first call after each
   * reset. With no key store it returns null and checks again on the next call, because
   * credentials stays null.
   */
  @Override
  public SignatureCredentials getSessionInfo()
  { // create credentials based on company's certificate
    if (credentials==null)
    { byte[] keyStore = settings.getKeyStore();
      byte[] keyPwd   = settings.getKeyStorePassword();
      if (keyStore!=null)
        credentials = new SignatureCredentials(this, keyStore, keyPwd);
    }
    // May be null when the company has no key store.
    return credentials;
  }

  /**
   * Null until the first setConnection has loaded the settings.
   */
  @Override
  public CompanySettings getSettings()
  { return settings;
  }

  // --------------------------------------------------------------------------
  // formularios, listados, procesos y búsquedas por nombre de proceso:
  // --------------------------------------------------------------------------

    @Override
    protected FormFrame createForm(String processName)
    { FormFrame form;
      // Keys are case-sensitive and must match the strings passed to addFormItem. Any other key
      // goes to the default branch and yields null.
      switch (processName)
      { case "LOGOTIPOS":     form = new LogoFrame(this); break;        // Logos de la empresa
        case "MEMBRETES":     form = new LetterheadFrame(this); break;  // Membretes de la empresa
        case "PARKEYSTORE":   form = new CertificateWindow(this); break;
        case "MONEDAS":       form = new CurrencyFrame(this); break;
        case "PAISES":        form = new CountriesWindow(this); break;
        case "TAXTYPES":      form = new TaxTypesFrame(this); break;
        case "QUERYDEF":      form = new SqlQueryWindow(this); break;
        case "RATIOS":        form = new RatiosForm(this); break;
        case "FORMASPAGO":    form = new PaymentMethodsFrame(this); break;
        case "FORMASPAGOT":   form = new PaymentTypesFrame(this);   break;
        case "TDIARIOS":      form = new JournalTypesFrame(this); break;
        // Forms that take settings receive the object current at creation, so a form opened before
        // a company change keeps the earlier company's settings.
        case "ASIENTOS":      form = new JournalEntryFrame(this, settings); break;
        case "INVENCAB":      form = new InventoryWindow(this, settings); break;
        case "BALANCES":      form = new BalanceFrame(this); break;
        case "BALEPICU":      form = new BalanceAccountsFrame(this); break;
        case "BALEPISUM":     form = new BalanceSumsFrame(this); break;
        case "CONCONT":       form = new ConceptosContablesModule(this); break;
        case "IMPUTACIONES":  form = new AllocationFrame(this, settings);  break;
        //
        case "IVATIPOS":      form = new IvaTypesFrame(this, settings); break;
        case "TIPOSRET":      form = new WithholdingTypesFrame(this, settings); break;
        case "CUENTAS":       form = new CuentasModule(this, settings); break;
        case "ApuntesCuentas":form = new EntryWindow(this, settings); break;
        case "ApuntesRepasar":form = new EntryReviewFrame(this, settings); break;
        case "BANCOS":        form = new BankListPage(this, settings); break;
        case "BANCONCIL":     form = new BankReconciliationFrame(this, settings); break;
        case "CLIENTES":      form = new CustomerPage(this, settings); break;
        // One class serves clients, suppliers and creditors; the table name passed in selects
        // which one.
        case "TIPOSCLI":      form = new ClassificationTypesFrame(this, "CLIENTES", settings); break;
        case "PROVEEDORES":   form = new SupplierWindow(this, settings); break;
        case "TIPOSPRO":      form = new ClassificationTypesFrame(this, "PROVEEDORES", settings); break;
        case "CONTACTOS":     form = new ContactosBaseForm(this, settings); break;
        case "ACREEDORES":    form = new CreditorsForm(this, settings); break;
        case "TIPOSACR":      form = new ClassificationTypesFrame(this, "ACREEDORES", settings); break;
        case "REPRESENTANTES":form = new SalesRepForm(this, settings); break;
        case "COBROS":        form = new CollectionsWindow(this, settings); break;
        case "PAGOS":         form = new PaymentWindow(this, settings); break;
        case "DOMPAGOS":      form = new DirectDebitDialog(this, settings); break;
          // Cheques y Pagarés:
        case "TALONARIO":     form = new ChequeBookFrame(this, settings); break;
        case "FORTALONARIO":  form = new ChequeFormatsFrame(this); break;
        case "FORTALONCARTA": form = new ChequeLetterFrame(this); break;
          // Órdenes de pago:
        case "ORDENESPAGO":   form = new PaymentOrderWindow(this, settings); break;
          // Previsiones de pago:
        case "PAGOSPREV":     form = new PaymentForecastWindow(this, settings); break;
          // Documentos:
        case "FORRECIBOS":    form = new ReceiptFormatsFrame(this, settings); break;
        case "FORIVAREP":     form = new VatOutputWindow(this); break;
        case "RECIBOS":       form = new ReceiptWindow(this, settings); break;
        case "REMESAS":       form = new RemittanceWindow(this, settings); break;
        case "FORCOBROSCARTA":  form = new CollectionLetterWindow(this); break;         // Cartas notificación impago
          // Talonarios y remesas:
        case "ConfigCobros":  form = new CashBankAccountFrame(this, settings, "cobros"); break;
        case "ConfigPagos":   form = new CashBankAccountFrame(this, settings, "pagos");  break;
        case "ConfigTalonario": form = new PaymentSettingsDialog(this, settings); break;
        case "ConfigRemesas": form = new DaysDialog(this, settings); break;
        case "IVASREP":
        // The two keys share a case, and the title is derived from the key. For example, "IVASREP"
        // gives "Series de IVA repercutido" and "IVASSOP" gives "Series de IVA soportado".
        case "IVASSOP":       form = new IvaRegistryDialog(this, settings, processName, "Series de IVA "+(processName.equals("IVASREP")? "repercutido": "soportado")); break;
        case "IVAREP":        form = new IvaOutputPanel(this, settings); break;
        case "IVASOP":        form = new SupportedVatRegister(this, settings); break;
        case "ConfigIva":     form = new SiiConfigDialog(this, settings); break;
        case "ConfigIvaRep":  form = new OutputVatDialog(this, settings); break;
        case "ConfigIvaSop":  form = new InputVatDialog(this, settings); break;
        case "AMORTIZ":       form = new AmortizationForm(this, settings); break;
        case "AMORTIP":       form = new AmortizationTypesForm(this, settings); break;
        case "ConfigAmortiz": form = new DepreciationFrame(this); break;
        case "ConfigInven":    form = new InventoryAccountWindow(this); break;
        case "PARCONT":        form = new AccountingConfigWindow(this); break;
        case "ConfigEnvioMail": form = new EmailConfigFrame(this); break;
        case "ENVIOMAIL":     form = new EmailLogWindow(this, settings); break;
          // Declaración 347:
        case "IVA347MAIL":    form = new Mail347Panel(this, settings); break;
          // SII:
          case "SIIENVIOS":   form = new SiiWindow(this); break;
        // A null result means the key has no form.
        default:              form = null;
      }
      return form;
    }

    @Override
    protected ReportJob createReport(String processName)
    { ReportJob paginator;
      // Report keys form a separate namespace from form keys, so "CUENTAS" here creates a listing,
      // not the account form.
      switch (processName)
      { case "WalQuery":              paginator = new TransactionLog(this); break;

        // Contabilidad:
        case "CUENTAS":               paginator = new AccountListingForm(this, settings); break;
        case "Diario":                paginator = new JournalReport(this, settings); break;
        case "DiarioMensual":         paginator = new MonthlyJournalReport(this, settings); break;
        case "Descuadres":            paginator = new UnbalancedEntriesReport(this); break;
        case "ExtractoCuentas":       paginator = new AccountStatementReport(this, settings); break;
        case "IngresosGastos":        paginator = new IncomeExpenseReport(this, settings); break;
        case "SaldosCuentas":         paginator = new AccountBalanceListing(this, settings); break;
        case "SaldosCuentasMes":      paginator = new MonthlyBalanceReport(this, settings); break;
        case "FichasCuentas":         paginator = new AccountSheetReport(this, settings); break;
        case "EvolucionCuenta":       paginator = new AccountEvolutionReport(this, settings); break;
        case "InventarioComprobacion":paginator = new InventoryCheckReport(this, settings); break;
        case "InventarioContable":    paginator = new InventoryAccountingReport(this, settings); break;
        case "CompBalances":          paginator = new BalanceCheckReport(this); break;
        case "BalanceComprobacion":   paginator = new TrialBalanceReport(this, settings); break;
        case "BalanceSumasYSaldos":   paginator = new SumsAndBalancesReport(this, settings); break;
        case "Balance":               paginator = new OfficialBalanceReport(this, settings); break;
        case "AsientosPorNum":        paginator = new EntryListingReport(this, settings); break;
        case "SeleccionApuntes":      paginator = new EntrySelectionReport(this, settings); break;
          // Ratios financieros:
        case "RATIOS":                paginator = new RatiosMenu(this, settings); break;
        case "DefBalance":            paginator = new BalanceDefinitionListingForm(this); break;
        // Concept listings use the generic ListReport with a title and the process name as the
        // key.
        case "CONCONT":               paginator = new ListReport(this, "Conceptos contables", processName, 3, 20, 3); break;
        case "SumasImputaciones":     paginator = new ImputationSumsReport(this, settings); break;
        // Clientes:
        case "FichasClientes":        paginator = new ClientsForm(this, settings); break;
        case "TALONARIO":             paginator = new CheckPrintForm(this, settings); break;
        case "TalonarioCartas":       paginator = new CardPrintForm(this, settings); break;
        // Proveedores:
        case "FichasProveedores":     paginator = new SuppliersReport(this, settings); break;
        // The output and input registers share one report class; the process name and the label
        // "repercutido" or "soportado" tell them apart.
        case "IVAREP":                paginator = new PresetVatRegisterReport(this, settings, processName, "repercutido"); break;
        case "IvaRepFacturas":        paginator = new VatInvoicePrint(this); break;
        case "IvaConsumos":           paginator = new ConsumptionReport(this, settings); break;
        case "IVASOP":                paginator = new PresetVatRegisterReport(this, settings, processName, "soportado"); break;
        case "Retenciones":           paginator = new WithholdingListing(this, settings); break;
        // Acreedores:
        case "FichasAcreedores":      paginator = new CreditorsReport(this, settings); break;
        // Bancos y representantes:
        case "FichasBancos":          paginator = new BanksForm(this, settings); break;
        case "FichasRepresentantes":  paginator = new RepresentativesReport(this, settings); break;
        // Referencias cruzadas
        case "CONTACTOS":             paginator = new ContactListing(this, settings, false); break;
        case "IngresosGastosIva":     paginator = new VatIncomeExpenseReport(this, settings); break;
        case "IvaResumenMensual":     paginator = new MonthlyVatSummary(this, settings); break;
        case "IvaSopProrratas":       paginator = new ProrataReport(this); break;
        case "IvaRegistro":           paginator = new VatRegisterReport(this, settings); break;  // Registro IVA
        case "EvolucionIva":          paginator = new VatEvolutionReport(this, settings); break;
        case "Facturae":              paginator = new FacturaeViewer(this); break;
        case "Iva390":                paginator = new Modelo390Report(this, settings); break;
        case "Iva303":                paginator = new VatReturn303Report(this, settings); break;
        case "Iva369":                paginator = new Model369Report(this); break;
        case "IvaDiferido":           paginator = new DeferredVatReport(this, settings); break;
        case "IvaRequerimiento":      paginator = new IvaRequirementReport(this, settings); break;
        case "MemoriaAbreviada":      paginator = new AbbreviatedMemory(this, settings); break;
        case "MemoriaPymes":          paginator = new PymesMemory(this, settings); break;
        // Cobros:
        case "COBROS":                paginator = new CollectionListing(this, settings); break;
        case "HistoricoImpagados":    paginator = new UnpaidHistoryReport(this, settings); break;
        case "CobrosPendientes":      paginator = new PendingCollectionsReport(this, settings); break;
        case "CobrosDesfase":         paginator = new OffsetCollectionsReport(this, settings); break;
        case "CobrosCartas":          paginator = new CollectionLetterReport(this, settings); break;
        case "SaldosCtasCobros":      paginator = new CollectionsBalanceReport(this, settings); break;
        // Remesas:
        case "REMESAS":               paginator = new RemittanceReport(this, settings); break;
        // Pagos:
        case "PAGOS":                 paginator = new PaymentListing(this, settings); break;
        case "PAGOSPREV":             paginator = new PaymentForecastReport(this, settings); break;
        case "PagosPendientes":       paginator = new PendingPaymentsReport(this, settings); break;
        case "SaldosCtasPagos":       paginator = new PaymentsBalanceReport(this, settings); break;
        // Recibos
        case "RECIBOS":               paginator = new ReceiptPrintMenu(this, settings); break;
        // Amortizaciones:
        case "AMORTIZ":               paginator = new AmortizationReport(this, settings); break;
        case "AmortizFichas":         paginator = new AmortizationCardReport(this, settings); break;
        case "AmortizPrevision":      paginator = new AmortizationForecastReport(this, settings); break;
        // A null result means the key has no report.
        default:                      paginator = null;
      }
      return paginator;
    } // createReport

    @Override
    protected BaseAction createProcess(String processName)
    { BaseAction action;
      // Process keys are resolved separately from forms and reports. For example, "RECIBOS" here
      // creates ReceiptGenerationModule.
      switch (processName)
      { case "MailTest":           action = new MailTestAction(this); break;
        case "Backup":             action = new BackupDialog(this, false); break;
        case "Restore":            action = new RestoreBackupAction(this); break;
        case "LibrosAnuales":      action = new AnnualBooksItem(this, settings); break;
        case "MemoriaPymes":       action = new PymesMemoryItem(this, settings); break;
        case "MemoriaAbreviada":   action = new ShortMemoryItem(this, settings); break;
        // The user dialog is given the stored procedure call it uses, with three parameters.
        case "DatosUsuario":       action = new UserDialog(this, "CALL USER_ALTER (?,?,?)"); break;
        // Receives the selected company row itself, not the settings loaded from it.
        case "DatosEmpresa":       action = new CompanyDataWindow(this, companyRow); break;
        case "CambioEjercicio":    action = new CompanyYearChangeDialog(this); break;
        case "CambioFechaMax":     action = new MaxDateChangeDialog(this, settings); break;
        case "CambioNivMov":       action = new MovementLevelWindow(this, settings); break;
        // The closing window is parameterised with the operation name "CERRAR_EJERCICIO".
        case "CierreEjercicio":    action = new ClosingWindow(this, settings, "CERRAR_EJERCICIO"); break;
        case "ImportarPersonal"    : action = new PayrollImportDialog(this, settings); break;
        // Contabilidad:
        case "AmortizRealizar":    action = new AmortizationRunWindow(this); break;
        case "AmortizDeshacer":    action = new UndoAmortizationWindow(this); break;
        case "AmortizFactor":      action = new ChangeAmortizationFactorWindow(this, settings); break;
        case "AsientosBloquear":   action = new AccountLockWindow(this, settings); break;
        case "CuentasmovCambiar":  action = new AccountChangeWindow(this, settings); break;
        case "RenumerarAsientos":  action = new JournalRenumberWindow(this); break;
        case "ImportarAsientos"  : action = new EntriesImportItem(this, settings); break;
        case "ImportarCuentas"   : action = new AccountImportFrame(this, settings); break;
        //
        case "DOCASIENTOS":        action = new JournalEntryExport(this); break;
        case "RenumerarIvaSop":    action = new IvaRenumberWindow(this, settings); break;
        // Impuestos:
        case "DOCIVAREP":          action = new VatOutputExport(this, settings); break;
        case "DOCIVASOP":          action = new VatInputExport(this, settings); break;
        case "DepurarIvaRep":      action = new VatOutputPurgeWindow(this, settings); break;
        case "DepurarIvaSop":      action = new VatInputPurgeWindow(this, settings); break;
        case "Iva340":             action = new VatSettlementWindow(this, settings); break;
        case "Modelo200":          action = new Model200Frame(this, settings); break;
        case "Iva347":             action = new Iva347Dialog(this, settings); break;
        case "Iva349":             action = new Iva349Dialog(this, settings); break;
        case "IvaBloquear":        action = new IvaLockDialog(this, settings); break;
        case "ImportarIva":        action = new VatImportFrame(this, settings); break;
        case "ImportarIvaBorrar":  action = new IvaDeleteDialog(this); break;
        case "SIIENVIOS":          action = new SiiSendWindow(this, settings); break;
        // Amortización:
        case "ImportarAmortiz":    action = new AmortizationImportItem(this, settings); break;
        // Inventario:
        case "ImportarInventario": action = new InventoryImportFrame(this, settings); break;
        // Documentos:
        case "RemesasRealizar":    action = new RemittanceTask(this, settings); break;
        // The key has a case here, although none of the menu builders above adds it.
        case "RemesasDisco":       action = new RemittanceExport(this, settings); break;
        case "RemesasActRiesgos":  action = new RiskUpdateFrame(this, settings); break;
        case "RECIBOS":            action = new ReceiptGenerationModule(this, settings); break;
        case "COBROSTAL":          action = new CustomerPaymentWindow(this, settings); break;
        case "DepurarCobros":      action = new ReceiptPurgeWindow(this, settings); break;
        case "CobrosRealizar":     action = new CobroRealizacionDialog(this, settings); break;
        case "CobrosAsignar":      action = new CollectionAssignmentDialog(this, settings); break;
        case "CobrosAgrupar":      action = new GroupWindow(this, settings); break;
        case "PagosRealizar":      action = new PaymentRealizationModule(this, settings); break;
        case "DepurarPagos":       action = new PaymentDebugForm(this, settings); break;
        case "ORDENESPAGO":        action = new PaymentOrdersFrame(this, settings); break;
        case "OrdenesPagoDisco":   action = new PaymentOrderDiskDialog(this, settings); break;
        case "DomPagosDisco":      action = new DirectDebitExportForm(this, settings); break;
        case "TalonarioCargar":    action = new ChequeChargeWindow(this, settings); break;
        case "ENVIOMAIL":          action = new EmailSendWindow(this, settings, false); break;
        // A null result means the key has no process.
        default:                   action = null;
      }
      return action;
    }

  // definiciones de búsqueda
  @Override
  protected QueryDialog createSearch(String processName)
  { QueryDialog qd;
    // Several keys resolve to the same contact search. ACREEDORES, BANCOS, CLIENTES,
    // ContactosPorTipo and PROVEEDORES all call ContactsPanel.createContactSearch with the same
    // arguments.
    switch (processName)
    { case "ACREEDORES":       qd = ContactsPanel.createContactSearch(this, settings); break;
      case "AMORMET":          qd = AmortizationTypesForm.createAmortMethodsTable(this); break;
      case "AMORTIP":          qd = AmortizationTypesForm.createAmortTypesTable(this); break;
      case "AMORTIZ":          qd = AmortizationForm.createListWindow(this, settings); break;
      case "ASIENTOS":         qd = JournalEntryFrame.createEntriesTable(this); break;
      case "BANCOS":           qd = ContactsPanel.createContactSearch(this, settings); break;
      case "BancosRiesgos":    qd = BankListPage.buildColumns(this, settings); break;
      case "BANCONCIL":        qd = BankReconciliationFrame.createBankReconciliation(this, settings); break;
      case "BALANCES":         qd = BalanceFrame.createBalanceQuery(this); break;
      case "BALANEPI":         qd = BalanceFrame.createEpigraphQuery(this); break;
      case "BalEpiTipo":       qd = BalanceFrame.createEpigraphQueryWithGroup(this); break;
      case "CLIENTES":         qd = ContactsPanel.createContactSearch(this, settings); break;
      case "COBROS":           qd = CollectionsWindow.createCollectionsGrid(this, settings); break;
      case "CONCONT":          qd = ConceptosContablesModule.createConceptosDefinition(this); break;
      case "CONTACTOS":        qd = ContactosBaseForm.createContactosDefinition(this, settings); break;
      case "ContactosPorTipo": qd = ContactsPanel.createContactSearch(this, settings); break;
      case "CUENTAS":          qd = CuentasModule.createCuentas(this, settings); break;
      case "CUENTASMOV":       qd = CuentasModule.createCuentasMovimiento(this, settings); break;
      case "CuentasNivel4":    qd = CuentasModule.createCuentasNivel4(this); break;
      case "DOMPAGOS":         qd = DirectDebitDialog.buildDebitList(this, settings); break;
      case "ENVIOMAIL":        qd = EmailLogWindow.buildListDefinition(this); break;
      case "FORCOBROSCARTA":   qd = CollectionLetterWindow.buildListDefinition(this); break;
      case "FORIVAREP":        qd = VatOutputWindow.buildListDefinition(this); break;
      case "FORMASPAGO":       qd = PaymentMethodsFrame.describe(this); break;
      case "FORMASPAGOT":      qd = PaymentTypesFrame.describe(this); break;
      case "FORRECIBOS":       qd = ReceiptFormatsFrame.describe(this); break;
      case "FacturaeVendedor": qd = FacturaeViewer.createSupplierList(this, settings); break;
      case "FORTALONARIO":     qd = ChequeFormatsFrame.describe(this); break;
      case "FORTALONCARTA":    qd = ChequeLetterFrame.createDescriptor(this); break;
      case "IMPUTACIONES":     qd = AllocationFrame.createDescriptor(this); break;
      case "INVENCAB":         qd = InventoryWindow.createReport(this, settings); break;
      case "IVA347MAIL":       qd = Mail347Panel.buildListing(this); break;
      case "IvaSopDua":        qd = SupportedVatRegister.buildDuaRegister(this, settings); break;
      case "LOGOTIPOS":        qd = LogoFrame.buildTable(this); break;
      case "MEMBRETES":        qd = LetterheadFrame.buildTable(this); break;
      case "MONEDAS":          qd = CurrencyFrame.buildTable(this); break;
      case "ORDENESPAGO":      qd = PaymentOrderWindow.buildList(this, settings); break;
      case "PAGOS":            qd = PaymentWindow.buildList(this, settings); break;
      case "PAGOSPREV":        qd = PaymentForecastWindow.buildList(this); break;
      case "PAISES":           qd = CountriesWindow.createCountriesSearch(this); break;
      case "PROVEEDORES":      qd = ContactsPanel.createContactSearch(this, settings); break;
      case "QUERYDEF":         qd = SqlQueryWindow.createQueryList(this); break;
      case "RATIOS":           qd = RatiosForm.buildRatiosTable(this); break;
      case "RECIBOS":          qd = ReceiptWindow.buildReceiptList(this, settings); break;
      case "REMESAS":          qd = RemittanceWindow.buildRemittanceList(this, settings); break;
      case "REPRESENTANTES":   qd = SalesRepForm.buildRepGrid(this, settings); break;
      case "SIIENVIOS":        qd = SiiWindow.createSiiGrid(this); break;
      case "SYS.USERS":        qd = UsersFrame.buildUsersTable(this); break;
      // Tax types have no builder method; a QueryDialog is created directly with the table name,
      // the key and two numeric arguments.
      case "TAXTYPES":         qd = new QueryDialog(this, "TAXTYPES", processName, -2, 30); break;
      case "TALONARIO":        qd = ChequeBookFrame.createChequeList(this, settings); break;
      case "TDIARIOS":         qd = JournalTypesFrame.createTypeList(this); break;
      // The classification lists pass the same table names that createForm passes for the matching
      // forms.
      case "TIPOSCLI":         qd = ClassificationTypesFrame.createTypeList(this, "CLIENTES", settings); break;
      case "TIPOSPRO":         qd = ClassificationTypesFrame.createTypeList(this, "PROVEEDORES", settings); break;
      case "TIPOSACR":         qd = ClassificationTypesFrame.createTypeList(this, "ACREEDORES", settings); break;
      case "TIPOSRET":         qd = WithholdingTypesFrame.createTypeList(this); break;
      case "IVATIPOS":         qd = IvaTypesFrame.buildTable(this); break;
      case "IVAREP":           qd = IvaOutputPanel.buildListing(this, settings); break;
      case "IVASOP":           qd = SupportedVatRegister.buildSupportedRegister(this, settings); break;
      case "IVASREP":
      // Mirrors the shared IVASREP/IVASSOP case in createForm, with the title derived from the key
      // in the same way.
      case "IVASSOP":          qd = IvaRegistryDialog.createSelector(this, processName, "Series de IVA "+(processName.equals("IVASREP")? "repercutido": "soportado")); break;
      default:                 qd = null;
    }
    // A null result means the key has no search definition.
    return qd;
  }

  // relanza excepciones comprobadas desde las lambdas sin declararlas
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  { throw (T) thrown;
  }

} // AccountingFrame
