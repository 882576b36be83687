/*
 * Builds and starts the administration window. start takes the JDBC URL from the arguments, and
 * the constructor logs in behind a busy indicator, calls Diagnostics.exit on any failure and then
 * builds the menus. Each new connection runs the schema upgrade, and reconnect is called if the
 * connection ends up closed. connect admits only the users DBA and ADMIN. Menu entries carry
 * string keys that createForm, createReport, createProcess and createSearch turn into objects,
 * returning null for keys they do not know.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JMenu;

import lib.util.Diagnostics;
import lombok.SneakyThrows;

/**
 * Ventana principal de la aplicación de administración y contabilidad.
 */
public class MainWindow extends ApplicationWindow {
	/**
	 * Stored only to be passed to the company-creation dialog in createProcess; exerciseName goes
	 * likewise to the exercise dialog.
	 */
	private String userRole;
	private String exerciseName;

	public static void start(String[] args) {
		// Exactly one argument is taken as the URL; no arguments or several leave it null.
		String jdbcUrl = args.length == 1 ? args[0] : null;
		// By position these values become password, product, userRole and exerciseName.
		new MainWindow(jdbcUrl, "CONT", "Admin. Contabilidad", "CREAR_EMPRESA", "CREAR_EJERCICIO");
	}

	public MainWindow(String jdbcUrl, String password, String product, String userRole, String exerciseName) {
		super(ProductInfo.identity(product));

		// Window icon images are set on every platform except macOS.
		if (!Diagnostics.isMacOs) {
			setIconImages(IconRegistry.getContImages());
		}
		setHelpIndex(createHelpIndex());
		this.userRole = userRole;
		this.exerciseName = exerciseName;

		BusyIndicator indicator = new BusyIndicator(this);
		indicator.show();

		// Any Exception or AssertionError while setting the database or logging in is logged and
		// Diagnostics.exit is called; the finally block hides the indicator on both paths.
		try {
			setDatabaseName(jdbcUrl);
			setConnection(login(password));
		} catch (AssertionError | Exception ex) {
			logError(ex);
			Diagnostics.exit();
		} finally {
			indicator.hide();
		}

		buildMenus();
		showWindow();
	}

	@Override
	public void setConnection(Connection connection) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.setConnection(connection);
		// The upgrade runs on every connection that is set. The closed check comes after it, so a
		// connection the upgrade left closed is replaced by reconnect.
		createSchemaUpgrade().update(connection);

		if (connection.isClosed()) {
			reconnect();
		}
	}

	@Override
	@SneakyThrows
	public Connection connect(String jdbcUrl, String user, String password) {
		// The check is exact and case-sensitive, and it runs before the base connect. Any other
		// user, "dba" for example, gets an SQLException that @SneakyThrows lets through
		// undeclared.
		if (!"DBA".equals(user) && !"ADMIN".equals(user)) {
			throw new SQLException("Acceso denegado.");
		}
		return super.connect(jdbcUrl, user, password);
	}

	@Override
	protected LoginDialog initialize() {
		LoginDialog dialog = super.initialize();
		// The user defaults to DBA when the dialog has no code and to ADMIN when it has one,
		// matching the two names connect accepts.
		dialog.setUser(dialog.getCode() == null ? "DBA" : "ADMIN");

		return dialog;
	}

	protected HelpBuilder createHelpIndex() {
		return new ContManual();
	}

	protected MenuBase createMenuDescription() {
		return new MenuBuilder();
	}

	protected VersionUpdater createSchemaUpgrade() {
		return new SchemaUpgrade(this);
	}

	protected VersionUpdater createLegacySchemaUpgrade() {
		return new LegacySchemaUpgrade(this);
	}

	protected void buildMenus() {
		installMenuBar();

		JMenu accountingMenu = addMenu("Principal");
		addFormItemLabeled(accountingMenu, "PAISES", "Países");
		addBackupMenu(accountingMenu, "Backup", "Restore");
		// The user-data, users and databases entries appear only when the driver is loaded.
		if (isDriverLoaded()) {
			addProcessEntry(accountingMenu, "DatosUsuario", "Datos del usuario", IconRegistry.CONFIG_ICON);
		}
		addPreferencesItem(accountingMenu);
		accountingMenu.addSeparator();
		addExitItem(accountingMenu);

		JMenu maintenanceMenu = addMenu("Mantenimiento");
		addSearchItem(maintenanceMenu, "CrearEmpresa", "Crear empresa");
		addSearchItem(maintenanceMenu, "CrearEjercicio", "Crear ejercicio");
		maintenanceMenu.addSeparator();
		if (isDriverLoaded()) {
			addFormItemLabeled(maintenanceMenu, "SYSUSERS", "Usuarios");
		}
		addFormItemLabeled(maintenanceMenu, "MENPERMISOS", "Permisos de menús");
		if (isDriverLoaded()) {
			addFormItemLabeled(maintenanceMenu, "BDDATOS", "Bases de datos");
			maintenanceMenu.addSeparator();
		}
		addFormItemLabeled(maintenanceMenu, "EMPRESAS", "Empresas");
		addFormItemLabeled(maintenanceMenu, "GEMPRESAS", "Grupos de empresas");
		// The whole Contabilidad menu is built only when company settings are enabled.
		if (CompanySettings.isEnabled()) {
			buildAccountingMenu();
		}

		String currentRole = getCredentials().getUser();
		// The Utilidades menu exists only for DBA or ADMIN; addDocumentsItem then narrows its
		// entries further.
		if ("DBA".equals(currentRole) || "ADMIN".equals(currentRole)) {
			addDocumentsItem(addMenu("Utilidades"));
		}
		buildHelpMenu();
	}

	protected void buildHelpMenu() {
		JMenu helpMenu = addMenu("Ayuda");
		addHelpItem(helpMenu, "Manual", "administracion");
		addAboutItem(helpMenu, new ProductInfo());
	}

	protected void buildAccountingMenu() {
		JMenu accountingMenu = addMenu("Contabilidad");

		JMenu accountsMenu = addSubMenu(accountingMenu, "Cuentas");
		addFormItemLabeled(accountsMenu, "AdminCuentas", "Mantenimiento");
		addReportEntry(accountsMenu, "CUENTAS", "Listado");

		JMenu balancesMenu = addSubMenu(accountingMenu, "Balances");
		addFormItemLabeled(balancesMenu, "BALANCES", "Mantenimiento");
		addFormItemLabeled(balancesMenu, "BALEPICU", "Cuentas de epígrafes");
		addFormItemLabeled(balancesMenu, "BALEPISUM", "Sumandos de epígrafes");
		balancesMenu.addSeparator();
		addReportEntry(balancesMenu, "DefBalance", "Listado de definición");

		accountingMenu.addSeparator();

		addFormEntry(accountingMenu, "ConfigInven", "Inventario", IconRegistry.CONFIG_ICON);
		addFormItemLabeled(accountingMenu, "RATIOS", "Ratios");
	}

	protected void addDocumentsItem(JMenu utilitiesMenu) {
		// Full backup and update of all databases are offered only to DBA, while import is offered
		// to both roles.
		if ("DBA".equals(getCredentials().getUser())) {
			addSearchItem(utilitiesMenu, "BackupAll", "Copia de seguridad de todo");
			addSearchItem(utilitiesMenu, "UpdateAll", "Actualización de bases de datos");
		}
		addSearchItem(utilitiesMenu, "ImportarBD", "Importar base de datos");
	}

	@Override
	protected FormFrame createForm(String formName) {
		// Keys must match the strings used in buildMenus exactly; a key with no case yields null.
		return switch (formName) {
			case "SYSUSERS" -> new UsersFrame(this);
			case "MENPERMISOS" -> new MenuPermissionsWindow(this, createMenuDescription());
			case "PAISES" -> new CountriesWindow(this);
			case "BDDATOS" -> new DatabaseFrame(this);
			case "EMPRESAS" -> new CompaniesPanel(this);
			case "GEMPRESAS" -> new CompanyGroupsFrame(this);
			case "AdminCuentas" -> new AccountsWindow(this);
			case "BALANCES" -> new BalanceFrame(this);
			case "BALEPICU" -> new BalanceAccountsFrame(this);
			case "BALEPISUM" -> new BalanceSumsFrame(this);
			case "RATIOS" -> new RatiosForm(this);
			case "ConfigInven" -> new InventoryAccountWindow(this);
			default -> null;
		};
	}

	@Override
	protected ReportJob createReport(String reportName) {
		return switch (reportName) {
			case "CUENTAS" -> new AccountListingForm(this);
			case "DefBalance" -> new BalanceDefinitionListingForm(this);
			default -> null;
		};
	}

	@Override
	protected BaseAction createProcess(String processName) {
		return switch (processName) {
			// The call string passed to UserDialog has three placeholders, so the dialog supplies
			// three parameters.
			case "DatosUsuario" -> new UserDialog(this, "CALL USER_ALTER (?,?,?)");
			case "Backup" -> new BackupDialog(this, false);
			case "Restore" -> new RestoreBackupAction(this);
			case "BackupAll" -> new FullBackupAction(this);
			// Unlike setConnection, which uses createSchemaUpgrade, this action is given the
			// legacy upgrader.
			case "UpdateAll" -> new UpdateAllAction(this, createLegacySchemaUpgrade());
			case "CrearEmpresa" -> new CreateCompanyDialog(this, CompanySettings.isEnabled(), userRole);
			case "CrearEjercicio" -> new CreateExerciseDialog(this, CompanySettings.isEnabled(), exerciseName);
			case "ImportarBD" -> new ImportDatabaseAction(this, "/apl/cont/prog/secuencia.txt");
			default -> null;
		};
	}

	@Override
	protected QueryDialog createSearch(String searchName) {
		// Several keys share their names with createForm, for example EMPRESAS, so a form and its
		// search list are found under the same string.
		return switch (searchName) {
			case "SYSUSERS" -> UsersFrame.buildUsersTable(this);
			case "BDDATOS" -> DatabaseFrame.createDatabaseQuery(this);
			case "EMPRESAS" -> CompaniesPanel.buildListing(this);
			case "GEMPRESAS" -> CompanyGroupsFrame.buildDescriptor(this);
			case "MENPERMISOS" -> MenuPermissionsWindow.createDescriptor(this);
			case "PAISES" -> CountriesWindow.createCountriesSearch(this);
			case "CUENTAS" -> AccountsWindow.createAccountsTable(this);
			case "RATIOS" -> RatiosForm.buildRatiosTable(this);
			case "BALANCES" -> BalanceFrame.createBalanceQuery(this);
			case "BalEpiTipo" -> BalanceFrame.createEpigraphQueryWithGroup(this);
			case "BALANEPI" -> BalanceFrame.createEpigraphQuery(this);
			default -> null;
		};
	}
}
