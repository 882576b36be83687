/*
 * Builds the application's whole menu tree once, inside the constructor. A separate top-level
 * "Principal" menu is created first, then the "Menús" root is stored in a field, and each build
 * method hangs one section submenu (accounting, VAT, collections, payments, staff) under that
 * root. CompanySettings.isEnabled() is checked while building, so it decides whether the
 * accounting section and several accounting-related configuration, balance and reconciliation
 * entries exist. The protected add methods let a subclass change parts of the tree, but they run
 * during this constructor, before the subclass's own field initializers have run.
 */
package app.accounting;

import static app.accounting.MenuIcons.EDIT_ICON;
import static app.accounting.MenuIcons.LIST_ICON;

public class MenuBuilder extends MenuBase {

	/**
	 * Root node that every section built after the main menu is attached to; it is final and is
	 * assigned only in the constructor, after buildMainMenu, so any code that reads it must run
	 * after that assignment.
	 */
	protected final MenuNode menus;

	/**
	 * Crea los menús del programa.
	 */
	public MenuBuilder() {
		// Runs before 'menus' is assigned, which works because it only uses createMenu and never
		// reads the field; the main menu is a separate top-level menu, not a child of 'menus'.
		buildMainMenu();
		menus = createMenu("Menús");
		
		// Each of these calls adds its section under 'menus', so they must stay after the
		// assignment above; when accounting is disabled, buildAccountingMenu adds nothing and the
		// other sections are still built.
		buildAccountingMenu();
		buildVatMenu();
		buildCollectionsMenu();
		buildPaymentsMenu();
		buildStaffMenu();
	}

	/**
	 * Construye el menú principal.
	 */
	private void buildMainMenu() {
		MenuNode menu = createMenu("Principal");

		// The main menu mixes the three kinds of entry: process items, plain items for the
		// maintenance tables and report items.
		addProcessItem(menu, "CambioEjercicio", "C. empresa / año");
		MenuNode pay = addSubmenu(menu, "Formas de pago");
		addItem(pay, "FORMASPAGO", "Mantenimiento");
		addItem(pay, "FORMASPAGOT", "Tipos");
		// Goes through the protected addGeneralMenu, so a subclass that overrides it changes the
		// contents of "Otros".
		addGeneralMenu(addSubmenu(menu, "Otros"));
		addItem(menu, "QUERYDEF", "Consultas SQL");
		MenuNode backup = addSubmenu(menu, "Copia de seguridad");
		addProcessItem(backup, "Backup", "Guardar");
		addProcessItem(backup, "Restore", "Restaurar");
		addReportItem(menu, "WalQuery", "Registro de transacción");
		// The optional last argument sets an icon; entries built without it use whatever the
		// shorter overload supplies.
		addProcessItem(menu, "DatosEmpresa", "Datos de la empresa", EDIT_ICON);
	}
	
	/**
	 * Añade los items al menú indicado correspondientes a las tablas
	 * generales.
	 */
	protected void addGeneralMenu(MenuNode menu) {		
		addItem(menu, "LOGOTIPOS", "Logotipos");
		addItem(menu, "MEMBRETES", "Membretes");
		addItem(menu, "PARKEYSTORE", "Certificado digital", EDIT_ICON);
		addItem(menu, "MONEDAS", "Monedas");
		addProcessItem(menu, "CambioFechaMax", "C. fecha máxima", EDIT_ICON);
		addItem(menu, "PAISES", "Países");
		addItem(menu, "TAXTYPES", "Facturae: impuestos");
	}

	/**
	 * Menú destinado a cuentas y asientos.
	 */
	private void buildAccountingMenu() {
		// Si la empresa no es contable no se añade este menú.
		if (!CompanySettings.isEnabled()) {
			// Returns before any node is created, so a company with accounting disabled gets no
			// "Contable" submenu at all, not even an empty one.
			return;
		}

		MenuNode menu = addSubmenu(menus, "Contable");
		MenuNode accounts = addSubmenu(menu, "Cuentas");
		addItem(accounts, "CUENTAS", "Mantenimiento");
		// The key "CUENTAS" is used here with addItem and again two lines down with addReportItem,
		// so a key alone does not identify an entry; the kind of add call tells them apart.
		addItem(accounts, "ApuntesCuentas", "Consulta de apuntes");
		addItem(accounts, "ApuntesRepasar", "Repaso de apuntes");
		addReportItem(accounts, "CUENTAS", "Listado");
		addReportItem(accounts, "SaldosCuentas", "Listado de saldos");
		addReportItem(accounts, "SaldosCuentasMes", "Listado de saldos mensual");
		addReportItem(accounts, "FichasCuentas", "Listado de fichas");
		addReportItem(accounts, "EvolucionCuenta", "Evolución anual");
		addProcessItem(accounts, "CuentasmovCambiar", "C. cuenta de movimiento");
		addProcessItem(accounts, "CambioNivMov", "C. nivel de movimiento", EDIT_ICON);
		addProcessItem(accounts, "ImportarCuentas", "Importación");

		MenuNode entries = addSubmenu(menu, "Asientos");
		addItem(entries, "ASIENTOS", "Mantenimiento");
		addReportItem(entries, "Descuadres", "Descuadres");
		addReportItem(entries, "Diario", "Diario");
		addReportItem(entries, "DiarioMensual", "Diario mensual");
		addReportItem(entries, "AsientosPorNum", "Asientos por número");
		addProcessItem(entries, "AsientosBloquear", "Bloqueo de asientos");
		addProcessItem(entries, "RenumerarAsientos", "Renumeración");
		addProcessItem(entries, "ImportarAsientos", "Importación");
		addProcessItem(entries, "DOCASIENTOS", "Export. documentos");

		MenuNode listas = addSubmenu(menu, "Extractos");
		addReportItem(listas, "ExtractoCuentas", "Extracto de cuentas");
		addReportItem(listas, "SeleccionApuntes", "Selección de apuntes");
		addReportItem(listas, "IngresosGastos", "Ingresos y gastos");
		
		MenuNode balances = addSubmenu(menu, "Balances");
		addReportItem(balances, "BalanceSumasYSaldos", "Sumas y saldos");
		addReportItem(balances, "BalanceComprobacion", "Comprobación");
		addReportItem(balances, "Balance", "Oficiales");
		// Only this entry uses LIST_ICON; the other icon-bearing entries use EDIT_ICON.
		addProcessItem(balances, "LibrosAnuales", "Libros anuales", LIST_ICON);
		addProcessItem(balances, "Modelo200", "Modelo 200");
		addItem(balances, "BALANCES", "Mantenimiento");
		addItem(balances, "BALEPICU", "Cuentas epígrafes");
		addItem(balances, "BALEPISUM", "Sumandos epígrafes");
		addReportItem(balances, "DefBalance", "Definición");
		addReportItem(balances, "CompBalances", "Comprobación bal.");
		
		MenuNode amortiz = addSubmenu(menu, "Amortizaciones");
		addItem(amortiz, "AMORTIZ", "Fichas");
		addItem(amortiz, "AMORTIP", "Tipos");
		addReportItem(amortiz, "AMORTIZ", "Listado");
		addReportItem(amortiz, "AmortizFichas", "Fichas");
		addReportItem(amortiz, "AmortizPrevision", "Previsión");
		addProcessItem(amortiz, "AmortizRealizar", "Realizar");
		addProcessItem(amortiz, "AmortizDeshacer", "Deshacer");
		addProcessItem(amortiz, "AmortizFactor", "Cambio factor");
		addItem(amortiz, "ConfigAmortiz", "Configuración", EDIT_ICON);
		addProcessItem(amortiz, "ImportarAmortiz", "Importación");

		MenuNode invent = addSubmenu(menu, "Inventario");
		addItem(invent, "INVENCAB", "Mantenimiento");		
		addReportItem(invent, "InventarioComprobacion", "Comprobación");
		addReportItem(invent, "InventarioContable", "Inventario contable");
		addItem(invent, "ConfigInven", "Configuración", EDIT_ICON);
		addProcessItem(invent, "ImportarInventario", "Importación");
			
		MenuNode ratios = addSubmenu(menu, "Ratios");
		addReportItem(ratios, "RATIOS", "Informe");
		addItem(ratios, "RATIOS", "Mantenimiento");
		
		MenuNode concep = addSubmenu(menu, "Conceptos");
		addItem(concep, "CONCONT", "Mantenimiento");
		addReportItem(concep, "CONCONT", "Listado");
		
		
		MenuNode imput = addSubmenu(menu, "Imputaciones");
		addItem(imput, "IMPUTACIONES", "Mantenimiento");
		addReportItem(imput, "SumasImputaciones", "Sumas");
		
		// After the submenus, the last two entries are added straight to the "Contable" menu
		// rather than to a submenu.
		addItem(menu, "TDIARIOS", "Tipos de diario");

	
		addItem(menu, "PARCONT", "Configuración", EDIT_ICON);
	}
	
	/**
	 * Menú destinado al IVA.
	 */
	private void buildVatMenu() {
		// Unlike accounting, the VAT section is always built, whatever CompanySettings.isEnabled()
		// returns.
		MenuNode menu = addSubmenu(menus, "IVA");

		MenuNode repercutido = addSubmenu(menu, "Repercutido");
		addItem(repercutido, "IVAREP", "Registro");
		addItem(repercutido, "IVASREP", "Series");
		addReportItem(repercutido, "IVAREP", "Listado");
		addItem(repercutido, "FORIVAREP", "Formatos", EDIT_ICON);
		addProcessItem(repercutido, "DOCIVAREP", "Export. documentos");
		addProcessItem(repercutido, "DepurarIvaRep", "Depuración");		
		addItem(repercutido, "ConfigIvaRep", "Configuración", EDIT_ICON);
		
		MenuNode soportado = addSubmenu(menu, "Soportado");
		addItem(soportado, "IVASOP", "Registro");
		addItem(soportado, "IVASSOP", "Series");
		addReportItem(soportado, "IVASOP", "Listado");
		addReportItem(soportado, "IvaSopProrratas", "Prorratas");
		addReportItem(soportado, "Facturae", "Facturae");
		addProcessItem(soportado, "RenumerarIvaSop", "Renumeración");
		addProcessItem(soportado, "DOCIVASOP", "Export. documentos");
		addProcessItem(soportado, "DepurarIvaSop", "Depuración");
		addItem(soportado, "ConfigIvaSop", "Configuración", EDIT_ICON);

		// A report added directly to the VAT menu, beside the "Repercutido" and "Soportado"
		// submenus that hold the per-side registers.
		addReportItem(menu, "IvaRegistro", "Registro");
		
		MenuNode ivadec = addSubmenu(menu, "Liquidación");
		addProcessItem(ivadec, "Iva340", "Modelo 340");
		addProcessItem(ivadec, "Iva347", "Modelo 347");
		addItem(ivadec, "IVA347MAIL", "Envío e-mail 347");
		addProcessItem(ivadec, "Iva349", "Modelo 349");
		addReportItem(ivadec, "Iva303", "Modelo 303");
		addReportItem(ivadec, "Iva390", "Modelo 390");
		addReportItem(ivadec, "Iva369", "Modelo 369");
		addItem(ivadec, "SIIENVIOS", "Envíos SII");
		// "SIIENVIOS" is added twice with the same label: once as a plain item and once as a
		// process item.
		addProcessItem(ivadec, "SIIENVIOS", "Envíos SII");

		addReportItem(menu, "IvaConsumos", "Consumos");
		addReportItem(menu, "Retenciones", "Retenciones");

		addReportItem(menu, "IvaResumenMensual", "Resumen mensual");
		addReportItem(menu, "IngresosGastosIva", "Ingresos y gastos");
		addReportItem(menu, "EvolucionIva", "Evolución anual");
		addReportItem(menu, "IvaDiferido", "IVA diferido");
		addReportItem(menu, "IvaRequerimiento", "Requerimiento");
		addProcessItem(menu, "IvaBloquear", "Bloqueo IVA");
		addItem(menu, "IVATIPOS", "Tipos de IVA", EDIT_ICON);
		addItem(menu, "TIPOSRET", "Tipos de retención", EDIT_ICON);
		MenuNode importIva = addSubmenu(menu, "Importación");
		addProcessItem(importIva, "ImportarIva", "Realización");
		addProcessItem(importIva, "ImportarIvaBorrar", "Borrado");
		addItem(menu, "ConfigIva", "Configuración", EDIT_ICON);
	}
	
	/**
	 * Menú destinado al cobro de facturas.
	 */
	private void buildCollectionsMenu() {
		MenuNode menu = addSubmenu(menus, "Cobros");

		addItem(menu, "COBROS", "Mantenimiento");
		addProcessItem(menu, "CobrosRealizar", "Realización");

		// Called at this point, so "Remesas" is created within "Cobros" after the maintenance and
		// realization entries and before "Recibos".
		buildRemittancesMenu(menu);

		MenuNode recibos = addSubmenu(menu, "Recibos");
		addItem(recibos, "RECIBOS", "Mantenimiento");
		addReportItem(recibos, "RECIBOS", "Impresión");
		addProcessItem(recibos, "RECIBOS", "Generación");
		addItem(recibos, "FORRECIBOS", "Formatos", EDIT_ICON);

		addReportItem(menu, "CobrosPendientes", "Pendientes");
		addReportItem(menu, "COBROS", "Listado");
		// Entries that depend on the accounting side appear only when CompanySettings.isEnabled()
		// is true; the rest of "Cobros" is built in every case.
		if (CompanySettings.isEnabled()) {
			addReportItem(menu, "SaldosCtasCobros", "Saldos de cuentas");
		}
		addReportItem(menu, "CobrosDesfase", "Desfase");
		addProcessItem(menu, "CobrosAsignar", "Asignación");
		addProcessItem(menu, "CobrosAgrupar", "Agrupación");

		addReportItem(menu, "CobrosCartas", "Impresión de cartas");
		addItem(menu, "FORCOBROSCARTA", "Formatos de cartas", EDIT_ICON);

		addProcessItem(menu, "DepurarCobros", "Depuración");
		if (CompanySettings.isEnabled()) {
			addItem(menu, "ConfigCobros", "Configuración", EDIT_ICON);
		}
	}

	/**
	 * Añade el submenú 'Remesas' al menú indicado.
	 */
	private void buildRemittancesMenu(MenuNode menu) {
		MenuNode remittances = addSubmenu(menu, "Remesas");
		addItem(remittances, "REMESAS", "Mantenimiento");
		addProcessItem(remittances, "RemesasRealizar", "Realización");
		addProcessItem(remittances, "RemesasActRiesgos", "Actualización de riesgos");
		addReportItem(remittances, "HistoricoImpagados", "Histórico de impagados");
		if (CompanySettings.isEnabled()) {
			// Even within the remittances submenu, only the configuration entry depends on whether
			// accounting is enabled.
			addItem(remittances, "ConfigRemesas", "Configuración", EDIT_ICON);
		}
	}

	/**
	 * Menú destinado a los pagos.
	 */
	private void buildPaymentsMenu() {
		MenuNode menu = addSubmenu(menus, "Pagos");

		addItem(menu, "PAGOS", "Mantenimiento");
		addProcessItem(menu, "PagosRealizar", "Realización");
		addProcessItem(menu, "COBROSTAL", "Pagos a clientes");
		
		MenuNode cheques = addSubmenu(menu, "Cheques y pagarés");
		addItem(cheques, "TALONARIO", "Mantenimiento");
		addProcessItem(cheques, "TalonarioCargar", "Cargos");
		addReportItem(cheques, "TALONARIO", "Impresión");
		addReportItem(cheques, "TalonarioCartas", "Impresión de cartas");
		addItem(cheques, "FORTALONARIO", "Formatos", EDIT_ICON);
		addItem(cheques, "FORTALONCARTA", "Formatos de cartas", EDIT_ICON);
		// As in the collections menu, the cheque configuration entry and, further down, the
		// account-balance report and payments configuration appear only when accounting is
		// enabled.
		if (CompanySettings.isEnabled()) {
			addItem(cheques, "ConfigTalonario", "Configuración", EDIT_ICON);
		}
		
		MenuNode paymentOrders = addSubmenu(menu, "Órdenes de pago");
		addItem(paymentOrders, "ORDENESPAGO", "Mantenimiento");
		addProcessItem(paymentOrders, "ORDENESPAGO", "Emisión");

		addItem(menu, "DOMPAGOS", "Domiciliaciones");

		MenuNode menuPrev = addSubmenu(menu, "Previsiones");
		addItem(menuPrev, "PAGOSPREV", "Mantenimiento");
		addReportItem(menuPrev, "PAGOSPREV", "Listado");
		
		addReportItem(menu, "PagosPendientes", "Pendientes");
		addReportItem(menu, "PAGOS", "Listado");
		if (CompanySettings.isEnabled()) {
			addReportItem(menu, "SaldosCtasPagos", "Saldos de cuentas");
		}
		addProcessItem(menu, "DepurarPagos", "Depuración");
		if (CompanySettings.isEnabled()) {
			addItem(menu, "ConfigPagos", "Configuración", EDIT_ICON);
		}
	}

	/**
	 * Menú destinado al personal: socios, contactos y envío de e-mail.
	 */
	private void buildStaffMenu() {
		MenuNode menu = addSubmenu(menus, "Personal");
		// The five partner submenus go directly under "Personal", while contacts and e-mail each
		// get their own submenu below.
		addPartnerMenus(menu);
	
		addContactMenus(addSubmenu(menu, "Contactos"));
		addEmailMenus(addSubmenu(menu, "Envío e-mail"));
	}
	
	/** Añade los menús para trabajar con los socios. */
	protected void addPartnerMenus(MenuNode menu) {
		addCustomerMenus(addSubmenu(menu, "Clientes"));
		addSupplierMenus(addSubmenu(menu, "Proveedores"));
		addCreditorMenus(addSubmenu(menu, "Acreedores"));
		addRepresentativeMenus(addSubmenu(menu, "Representantes"));
		addBankMenus(addSubmenu(menu, "Bancos"));
	}
	
	/** Añade los menús para trabajar con los clientes. */
	protected void addCustomerMenus(MenuNode menu) {
		addItem(menu, "CLIENTES", "Mantenimiento");
		addItem(menu, "TIPOSCLI", "Clasificación");
		addReportItem(menu, "FichasClientes", "Fichas");
	}

	/** Añade los menús para trabajar con los proveedores. */
	protected void addSupplierMenus(MenuNode menu) {
		addItem(menu, "PROVEEDORES", "Mantenimiento");
		addItem(menu, "TIPOSPRO", "Clasificación");
		addReportItem(menu, "FichasProveedores", "Fichas");
	}
	
	/** Añade los menús para trabajar con los acreedores. */
	protected void addCreditorMenus(MenuNode menu) {
		addItem(menu, "ACREEDORES", "Mantenimiento");
		addItem(menu, "TIPOSACR", "Clasificación");
		addReportItem(menu, "FichasAcreedores", "Fichas");
	}
	
	/** Añade los menús para trabajar con los representantes. */
	protected void addRepresentativeMenus(MenuNode menu) {
		addItem(menu, "REPRESENTANTES", "Mantenimiento");
		addReportItem(menu, "FichasRepresentantes", "Fichas");
	}

	/** Añade los menús para trabajar con los bancos. */
	private void addBankMenus(MenuNode menu) {
		addItem(menu, "BANCOS", "Mantenimiento");
		if (CompanySettings.isEnabled()) {
			// Bank reconciliations are offered only when accounting is enabled; maintenance and
			// bank cards are always present.
			addItem(menu, "BANCONCIL", "Conciliaciones");
		}
		addReportItem(menu, "FichasBancos", "Fichas");
	}
	
	/** Añade los menús para trabajar con los contactos. */
	private void addContactMenus(MenuNode menu) {
		addItem(menu, "CONTACTOS", "Mantenimiento");
		addReportItem(menu, "CONTACTOS", "Listado");
		addProcessItem(menu, "ImportarPersonal", "Importación");
	}

	/** Añade los menús para trabajar con el servicio e-mail. */
	private void addEmailMenus(MenuNode menu) {
		// "ENVIOMAIL" backs both the process entry and the register item, which differ only in the
		// add method used.
		addProcessItem(menu, "ENVIOMAIL", "Proceso");
		addItem(menu, "ENVIOMAIL", "Registro");
		addItem(menu, "ConfigEnvioMail", "Configuración", EDIT_ICON);
	}
	

}
