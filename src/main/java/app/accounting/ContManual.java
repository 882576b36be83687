/*
 * Describes the Cont4 help manual as a tree of topics, registered through inherited HelpBuilder
 * calls where each addTopic names its parent's alias and then its own alias. The constructor sets
 * four topic names. Unless told not to, it then adds the root page cont/index through addPage, a
 * Documentos page and the Otros branch. addPage fans out into one builder method per area: general
 * handling, administration, accounting, VAT, collections, payments and staff. Each builder passes
 * down the alias it has just created, so children hang below it, and every parent is added before
 * its children. The accounting pages depend on CompanySettings.isEnabled() at build time, so the
 * shape of the tree can differ between instances.
 */
package app.accounting;

// ------------------------------------------------------------------------------
// MANUAL DE CONT4
// ------------------------------------------------------------------------------

public class ContManual extends HelpBuilder {

  // --------------------------------------------
  // Construcción de ContManual
  // --------------------------------------------

  public ContManual() {
    // Delegates with true, so a manual built through the public constructor always gets the root
    // page cont/index, its Documentos page and the Otros branch.
    this(true);
    }
    
  /**
   * Protected so that a subclass can pass false, which skips the root, Documentos and Otros pages.
   * It can then attach the shared sections elsewhere by calling addPage with a non-null parent.
   * The super call has to come first in Java, and the four topic names are set before any page is
   * added.
   */
  protected ContManual(boolean createRootPages) {
    // Crea el manual de cont4 compuesto por ciertos temas.
    // Si <createRootPages> es false no se crean la página raíz ni sus secciones.
    super("Manual de Cont4");
    // Definición de tópicos.
    setFormTopic("formularios");
    // Like the form topic above, these names equal alias suffixes of pages added under
    // cont/manejo: cont/procesos, cont/configuracion and cont/informes. Renaming one side without
    // the other breaks that match.
    setProcessTopic("procesos");
    // The strings carry no "cont/" prefix, unlike every alias passed to addTopic in this class.
    setConfigTopic("configuracion");
    setReportTopic("informes");
    // Documentos and Otros are added only in root mode, and addPage never adds them, so a page
    // hung under another parent lacks both. addPage runs first and builds every common branch
    // below cont/index, so these two become the last children of the root.
    if (createRootPages) {
      // El alias de la página raíz es cont/index para acceder también desde la opción de ayuda general de la aplicación.
      String rootAlias = "cont/index";
      // Crea la página principal del manual.
      addPage(null,rootAlias); 
      // Documentos.
      addTopic(rootAlias,"cont/documentos","Documentos","Gestión de documentos");
      // Crea el resto de secciones.
      addOtherSections(rootAlias);
      }
    }
    
  /**
   * With a null parent the page becomes a root topic with only a title; otherwise it gets a short
   * text and a longer description. The child aliases below are fixed strings, not derived from
   * pageAlias, so calling this for a second page adds the same aliases again.
   */
  protected void addPage(String parentAlias, String pageAlias) {
    // Crea la página del manual y sus secciones.
    if (parentAlias == null) {
      // Página raíz con su título.
      addTopic(null, pageAlias, "Manual de Cont4");
      }
    else {
      // Página colgada de otra, con texto breve y texto descriptivo.
      addTopic(parentAlias,pageAlias,"Cont4","Manual de Cont4");
      }
    // Crea las secciones comunes.
    addGeneralSections(pageAlias);
    // The accounting branch is left out entirely while CompanySettings.isEnabled() is false. The
    // same check guards the accounting part of the Administration menu, so both stay consistent.
    if (CompanySettings.isEnabled()) {
      // Only the Contable subtree depends on the setting; the administration accounting node is
      // checked separately in addAdminSections.
      addAccountingSections(pageAlias);
      }
    // These four branches are added whatever the setting, and in this fixed order, which is the
    // order in which they are passed to addTopic as children of pageAlias.
    addTaxSections(pageAlias);
    addCollectionSections(pageAlias);
    addPaymentSections(pageAlias);
    addStaffSections(pageAlias);
    }
    
  // --------------------------------------------
  // Construcción de tópicos comunes
  // --------------------------------------------
    
  private void addGeneralSections(String parentAlias) {
    // Crea las páginas de los tópicos generales.
    // Introducción.
    addTopic(parentAlias,"cont/introduccion","Introducción");
    // Manejo de la aplicación.
    String iconConfig = "../img/configurar.png"; 
    // Manejo is the parent of the pages whose suffixes the constructor set as form, process,
    // configuration and report topics.
    String manejoAlias = "cont/manejo";
    // Three-argument calls give only a short text; four-argument calls add a longer description,
    // as with Manejo and "Manejo de la aplicación".
    addTopic(parentAlias,manejoAlias,"Manejo","Manejo de la aplicación");
    addTopic(manejoAlias,"cont/iconos","Iconos");
    addTopic(manejoAlias,"cont/teclado","Teclado","Manejo del teclado");
    addTopic(manejoAlias,"cont/bases_de_datos","Bases de datos");
    // The three table pages share the "Tablas / " prefix in their short text but are direct
    // children of Manejo, with no separate Tablas node.
    addTopic(manejoAlias,"cont/tablas_busqueda","Tablas / Búsqueda","Tablas de búsqueda");
    addTopic(manejoAlias,"cont/tablas_edicion","Tablas / Edición","Tablas de edición");
    addTopic(manejoAlias,"cont/tablas_update","Tablas / Actualización","Tablas de actualización");
    addTopic(manejoAlias,"cont/formularios","Formularios","Formularios de mantenimiento de datos");
    addTopic(manejoAlias,"cont/procesos","Procesos","Procesos de actualización de datos");
    addTopic(manejoAlias,"cont/configuracion","Configuración","Diálogos de configuración");
    addTopic(manejoAlias,"cont/informes","Informes","Informes y listados");
    // The suffix of cont/formatos is the value that several format pages in other branches pass as
    // their last addTopic argument.
    addTopic(manejoAlias,"cont/formatos","Formatos","Formatos de impresión");
    // Páginas del menú principal.
    String principalAlias = "cont/principal";
    // Uses the literal "cont/principal" instead of principalAlias. The two have to stay equal,
    // because the seven pages that follow are attached through principalAlias.
    addTopic(manejoAlias,"cont/principal","Menú principal");
    addTopic(principalAlias,"cont/Pro_CambioEjercicio","C. empresa/año","Cambio de empresa/año");
    addTopic(principalAlias,"cont/Frm_QUERYDEF","Consultas SQL","Consultas SQL en Excel o CSV");
    // The sixth argument equals the suffix of cont/bases_de_datos under Manejo. null fills the
    // icon position so that the sixth argument can be passed.
    addTopic(principalAlias,"cont/Pro_Backup","Copia seguridad / Guardar","Guardar copia de seguridad",null,"bases_de_datos");
    addTopic(principalAlias,"cont/Pro_Restore","Copia seguridad / Restaurar","Restaurar copia de seguridad",null,"bases_de_datos");
    addTopic(principalAlias,"cont/Inf_WalQuery","Registro de transacción");
    // These two data pages carry the iconConfig path as fifth argument; the other pages in this
    // menu pass no icon.
    addTopic(principalAlias,"cont/Pro_DatosUsuario","Datos usuario","Datos del usuario",iconConfig);
    addTopic(principalAlias,"cont/Pro_DatosEmpresa","Datos empresa","Datos de la empresa",iconConfig);
    // First steps and Administración hang from the page itself, not from Manejo, and are added
    // after the whole Manejo subtree. addFirstStepsPage is protected, so a subclass can replace
    // this single page.
    addFirstStepsPage(parentAlias);
    // Menú de Administración.
    addAdminSections(parentAlias);
    }
    
  /**
   * Adds one page directly below parentAlias. In this class it is called only from
   * addGeneralSections, between the main-menu pages and the administration branch.
   */
  protected void addFirstStepsPage(String parentAlias) {
    // Crea la página para los primeros pasos 
    // Página Primeros Pasos.
    addTopic(parentAlias,"cont/primeros_pasos","Primeros pasos");
    }
    
  // --------------------------------------------
  // Administración
  // --------------------------------------------

  private void addAdminSections(String parentAlias) {
    // Crea las páginas del menú de Administración.
    // Administración.
    String adminAlias = "cont/administracion";
    // Administración receives up to three child nodes, in this order: Mantenimiento, the optional
    // Contabilidad node and Utilidades.
    addTopic(parentAlias,adminAlias,"Administración","Administración de Cont4");
    // Mantenimiento.
    String maintenanceAlias = "cont/admin_mantenimiento";
    // The maintenance pages cover companies, fiscal years, users, menu permissions, database
    // access and company groups. All of them are direct children of Mantenimiento.
    addTopic(adminAlias,maintenanceAlias,"Mantenimiento","Mantenimiento de empresas y usuarios");
    addTopic(maintenanceAlias,"cont/Pro_CrearEmpresa","Crear empresa");
    addTopic(maintenanceAlias,"cont/Pro_CrearEjercicio","Crear ejercicio");
    addTopic(maintenanceAlias,"cont/Frm_SYSUSERS","Usuarios","Mantenimiento de usuarios");
    addTopic(maintenanceAlias,"cont/Frm_MENPERMISOS","Permisos de menús");
    addTopic(maintenanceAlias,"cont/Frm_BDDATOS","Bases de datos","Bases de datos - Accesos");
    addTopic(maintenanceAlias,"cont/Frm_EMPRESAS","Empresas","Mantenimiento de empresas");
    addTopic(maintenanceAlias,"cont/Frm_GEMPRESAS","Grupos de empresas","Mantenimiento de grupos de empresas");
    // Contabilidad.
    if (CompanySettings.isEnabled()) { 
      // This check is evaluated independently of the one in addPage. When it is false,
      // Administración keeps only Mantenimiento and Utilidades.
      String accountingAlias = "cont/admin_contabilidad";
      addTopic(adminAlias,accountingAlias,"Contabilidad");
      // cont/Frm_AdminCuentas is a different alias from cont/Frm_CUENTAS in the Contable branch,
      // although both carry the long text "Mantenimiento de cuentas".
      addTopic(accountingAlias,"cont/Frm_AdminCuentas","Cuentas","Mantenimiento de cuentas");
      }
    // Utilidades.
    String utilitiesAlias = "cont/admin_utilidades";
    addTopic(adminAlias,utilitiesAlias,"Utilidades");
    // The utilities pages act on all databases: global backup, global update and database import.
    // They are distinct from the per-company backup pages under the main menu.
    addTopic(utilitiesAlias,"cont/Pro_BackupAll","Copia seguridad","Copia de seguridad de todo");
    addTopic(utilitiesAlias,"cont/Pro_UpdateAll","Actualización","Actualización de bases de datos");
    addTopic(utilitiesAlias,"cont/Pro_ImportarBD","Importación","Importar base de datos");
    }
  
  // --------------------------------------------
  // Manejo contable.
  // --------------------------------------------
  
  private void addAccountingSections(String parentAlias) {
    // Crea las páginas de tópicos contables.
    
    // Iconos.
    String iconConfig = "../img/configurar.png";
    // iconReport is used once, for Libros anuales. iconConfig marks the configuration-style pages
    // of this branch.
    String iconReport = "../img/informe.png";
    // Contable.
    String contableAlias = "cont/contable";
    // Contable is the only node this method adds to parentAlias; every other page here sits
    // somewhere below it.
    addTopic(parentAlias,contableAlias,"Contable");
    // Cuentas.
    String cuentasAlias = "cont/cuentas";
    // Short texts such as Mantenimiento, Listado or Importación repeat across sub-branches. Only
    // the alias tells them apart, and the long text supplies the context.
    addTopic(contableAlias,cuentasAlias,"Cuentas");
    addTopic(cuentasAlias,"cont/Frm_CUENTAS","Mantenimiento","Mantenimiento de cuentas");
    addTopic(cuentasAlias,"cont/Frm_ApuntesCuentas","Consulta de apuntes","Consulta de apuntes por cuenta");
    addTopic(cuentasAlias,"cont/Frm_ApuntesRepasar","Repaso de apuntes","Repaso de apuntes por cuenta");
    addTopic(cuentasAlias,"cont/Inf_CUENTAS","Listado","Listado de cuentas");
    addTopic(cuentasAlias,"cont/Inf_SaldosCuentas","Saldos","Listado de saldos de cuentas");
    addTopic(cuentasAlias,"cont/Inf_SaldosCuentasMes","Saldo mensual","Listado de saldos de cuentas mensual");
    addTopic(cuentasAlias,"cont/Inf_FichasCuentas","Fichas","Listado de fichas de cuentas");
    addTopic(cuentasAlias,"cont/Inf_EvolucionCuenta","Evolución anual","Evolución anual de una cuenta");
    addTopic(cuentasAlias,"cont/Pro_CuentasmovCambiar","C. cuenta movimiento","Cambio de cuenta de movimiento");
    addTopic(cuentasAlias,"cont/Pro_CambioNivMov","C. nivel movimiento","Cambio de nivel de movimiento",iconConfig);
    addTopic(cuentasAlias,"cont/Pro_ImportarCuentas","Importación","Importación de cuentas");
    // Asientos.
    String asientosAlias = "cont/asientos";
    // Asientos covers entry maintenance, reports, locking, renumbering, import and document
    // export, all as direct children of cont/asientos.
    addTopic(contableAlias,asientosAlias,"Asientos");
    addTopic(asientosAlias,"cont/Frm_ASIENTOS","Mantenimiento","Mantenimiento de asientos");
    addTopic(asientosAlias,"cont/Inf_Descuadres","Descuadres","Listado de descuadres");
    addTopic(asientosAlias,"cont/Inf_Diario","Diario","Listado de diario");
    addTopic(asientosAlias,"cont/Inf_DiarioMensual","Diario mensual","Listado de diario mensual");
    addTopic(asientosAlias,"cont/Inf_AsientosPorNum","Asientos por número","Listado de asientos por número");
    addTopic(asientosAlias,"cont/Pro_AsientosBloquear","Bloqueo","Bloqueo de asientos");
    addTopic(asientosAlias,"cont/Pro_RenumerarAsientos","Renumerador","Renumerador de asientos");
    addTopic(asientosAlias,"cont/Pro_ImportarAsientos","Importación","Importación de asientos");
    addTopic(asientosAlias,"cont/Pro_DOCASIENTOS","Exportación de documentos","Asientos - Exportación de documentos");
    // Extracto de cuenta.
    addTopic(contableAlias,"cont/Inf_ExtractoCuentas","Extracto de cuentas");
    // Selección de apuntes contables.
    addTopic(contableAlias,"cont/Inf_SeleccionApuntes","Selección de apuntes");
    // Ingresos y gastos contables.
    addTopic(contableAlias,"cont/Inf_IngresosGastos","Ingresos y gastos");
   
    // Balances.
    String balancesAlias = "cont/balances";
    addTopic(contableAlias,balancesAlias,"Balances");
    addTopic(balancesAlias,"cont/Inf_BalanceSumasYSaldos","Sumas y saldos","Balance de sumas y saldos");
    addTopic(balancesAlias,"cont/Inf_BalanceComprobacion","Comprobación","Balance de comprobación");
    addTopic(balancesAlias,"cont/Inf_Balance","Oficiales","Balances oficiales");
    addTopic(balancesAlias,"cont/Pro_LibrosAnuales","Libros anuales","Libros anuales",iconReport);
    addTopic(balancesAlias,"cont/Pro_Modelo200","Modelo 200");
    // Short texts with " / ", such as "Definición / Mantenimiento", group the balance definition
    // pages visually. They remain direct children of cont/balances, with no extra Definición node.
    addTopic(balancesAlias,"cont/Frm_BALANCES","Definición / Mantenimiento","Mantenimiento de balances");
    addTopic(balancesAlias,"cont/Frm_BALEPICU","Definición / Cuentas de epígrafes","Cuentas de epígrafes de balances");
    addTopic(balancesAlias,"cont/Frm_BALEPISUM","Definición / Sumandos de epígrafes","Sumandos de epígrafes de balances");
    addTopic(balancesAlias,"cont/Inf_DefBalance","Definición / Listado","Listado de definición de balances");
    addTopic(balancesAlias,"cont/Inf_CompBalances","Definición / Listado de comprobación","Listado de comprobación de balances");
  
    // Amortizaciones.
    String amortizAlias = "cont/amortiz";
    // Amortizaciones starts with a methods page, followed by the forms, reports, processes,
    // configuration and import pages.
    addTopic(contableAlias,amortizAlias,"Amortizaciones");
    addTopic(amortizAlias,"cont/amormet","Métodos","Métodos de amortización");
    addTopic(amortizAlias,"cont/Frm_AMORTIZ","Fichas","Fichas de amortización");
    addTopic(amortizAlias,"cont/Frm_AMORTIP","Tipos","Tipos de amortización");
    addTopic(amortizAlias,"cont/Inf_AMORTIZ","Listado","Listado de amortizaciones");
    addTopic(amortizAlias,"cont/Inf_AmortizFichas","Listado de fichas","Listado de fichas de amortización");
    addTopic(amortizAlias,"cont/Inf_AmortizPrevision","Listado de previsión","Listado de previsión de amortización");
    addTopic(amortizAlias,"cont/Pro_AmortizRealizar","Realizar","Realizar amortización");
    addTopic(amortizAlias,"cont/Pro_AmortizDeshacer","Deshacer","Deshacer amortización");
    addTopic(amortizAlias,"cont/Pro_AmortizFactor","Cambio factor","Cambio del factor de amortizaciones");
    addTopic(amortizAlias,"cont/Frm_ConfigAmortiz","Configuración","Configuración de amortizaciones",iconConfig);
    addTopic(amortizAlias,"cont/Pro_ImportarAmortiz","Importación","Importación de fichas de amortización");
  
    // Inventario contable.
    String inventarioAlias = "cont/inventario";
    // Inventario follows the same pattern of maintenance, reports, configuration with iconConfig,
    // and import.
    addTopic(contableAlias,inventarioAlias,"Inventario");
    addTopic(inventarioAlias,"cont/Frm_INVENCAB","Mantenimiento","Mantenimiento de inventario");
    addTopic(inventarioAlias,"cont/Inf_InventarioComprobacion","Comprobación","Listado de comprobación de inventario");
    addTopic(inventarioAlias,"cont/Inf_InventarioContable","I. contable","Inventario contable");
    addTopic(inventarioAlias,"cont/Frm_ConfigInven","Configuración","Configuración de inventario contable",iconConfig);
    addTopic(inventarioAlias,"cont/Pro_ImportarInventario","Importación","Importación de inventario contable");
  
    // Ratios
    addTopic(contableAlias,"cont/Inf_RATIOS","Ratios / Informe","Informe de ratios");
    // The ratio, concept and imputation pages use the same " / " grouping but hang directly from
    // Contable, with no Ratios, Conceptos or Imputaciones node.
    addTopic(contableAlias,"cont/Frm_RATIOS","Ratios / Mantenimiento","Mantenimiento de ratios");
    addTopic(contableAlias,"cont/Frm_CONCONT","Conceptos contables / Mantenimiento","Mantenimiento de conceptos contables");
    addTopic(contableAlias,"cont/Inf_CONCONT","Conceptos contables / Listado","Listado de conceptos contables");
    addTopic(contableAlias,"cont/Frm_IMPUTACIONES","Imputaciones / Mantenimiento","Mantenimiento de imputaciones");
    addTopic(contableAlias,"cont/Inf_SumasImputaciones","Imputaciones / Sumas","Listado de sumas de imputaciones");
    addTopic(contableAlias,"cont/Frm_TDIARIOS","Tipos de diario");
    // This Configuración page is a direct child of Contable. Amortizaciones and Inventario have
    // their own configuration pages under different aliases.
    addTopic(contableAlias,"cont/Frm_PARCONT","Configuración","Configuración de contabilidad",iconConfig);
    }

  // --------------------------------------------
  // IVA.
  // --------------------------------------------
  
  private void addTaxSections(String parentAlias) {
    // Crea las páginas de tópicos sobre IVA.
    
    // Iconos.
    String iconConfig = "../img/configurar.png";
    // IVA.
    String ivaAlias = "cont/iva";
    // IVA is the only node this method adds to parentAlias, and it is added whatever
    // CompanySettings.isEnabled() returns.
    addTopic(parentAlias,ivaAlias,"IVA");
    // IVA Repercutido.
    String ivaRepAlias = "cont/iva_rep";
    addTopic(ivaAlias,ivaRepAlias,"Repercutido","IVA repercutido");
    addTopic(ivaRepAlias,"cont/Frm_IVAREP","Registro","Registro de IVA repercutido");
    addTopic(ivaRepAlias,"cont/Frm_IVASREP","Series","Series de IVA repercutido");
    addTopic(ivaRepAlias,"cont/Inf_IVAREP","Listado","Listado de IVA repercutido");
    // Passes iconConfig and "formatos", the suffix of cont/formatos under Manejo. The receipt and
    // cheque format pages pass the same pair.
    addTopic(ivaRepAlias,"cont/Frm_FORIVAREP","Formatos","Formatos de IVA repercutido",iconConfig,"formatos");
    addTopic(ivaRepAlias,"cont/Pro_DOCIVAREP","Exportación de documentos","IVA repercutido - Exportación de documentos");
    addTopic(ivaRepAlias,"cont/Pro_DepurarIvaRep","Depuración","Depuración de IVA repercutido");
    addTopic(ivaRepAlias,"cont/Frm_ConfigIvaRep","Configuración","Configuración de IVA repercutido",iconConfig);
    // IVA Soportado.
    String ivaSopAlias = "cont/iva_sop";
    // Soportado mirrors Repercutido but has no Formatos page, and it adds pages for prorrata
    // reports, Facturae viewing and renumbering.
    addTopic(ivaAlias,ivaSopAlias,"Soportado","IVA soportado");
    addTopic(ivaSopAlias,"cont/Frm_IVASOP","Registro","Registro de IVA soportado");
    addTopic(ivaSopAlias,"cont/Frm_IVASSOP","Series","Series de IVA soportado");
    addTopic(ivaSopAlias,"cont/Inf_IVASOP","Listado","Listado de IVA soportado");
    addTopic(ivaSopAlias,"cont/Inf_IvaSopProrratas","Informe de prorratas","Informe de prorratas de IVA soportado");
    addTopic(ivaSopAlias,"cont/Inf_Facturae","Visualización de Facturae");
    addTopic(ivaSopAlias,"cont/Pro_RenumerarIvaSop","Renumerador","Renumerador de IVA soportado");
    addTopic(ivaSopAlias,"cont/Pro_DOCIVASOP","Exportación de documentos","IVA soportado - Exportación de documentos");
    addTopic(ivaSopAlias,"cont/Pro_DepurarIvaSop","Depuración","Depuración de IVA soportado");
    addTopic(ivaSopAlias,"cont/Frm_ConfigIvaSop","Configuración","Configuración de IVA soportado",iconConfig);
    // Páginas comunes de IVA.
    addTopic(ivaAlias,"cont/Inf_IvaRegistro","Listado del registro","Listado del registro de IVA");
    // The liquidation pages share the "Liquidación / " prefix and are direct children of IVA, with
    // no Liquidación node.
    addTopic(ivaAlias,"cont/Pro_Iva340","Liquidación / Modelo 340","Liquidación de IVA - Modelo 340");
    addTopic(ivaAlias,"cont/Pro_Iva347","Liquidación / Modelo 347","Liquidación de IVA - Modelo 347");
    addTopic(ivaAlias,"cont/Frm_IVA347MAIL","Liquidación / Envio e-mail 347","Liquidación de IVA - Envío de e-mail para 347");
    addTopic(ivaAlias,"cont/Pro_Iva349","Liquidación / Modelo 349","Liquidación de IVA - Modelo 349");
    addTopic(ivaAlias,"cont/Inf_Iva303","Liquidación / Modelo 303","Informe de liquidación de IVA - Modelo 303");
    addTopic(ivaAlias,"cont/Inf_Iva390","Liquidación / Modelo 390","Informe de liquidación de IVA - Modelo 390");
    addTopic(ivaAlias,"cont/Inf_Iva369","Liquidación / Modelo 369","Informe de liquidación de IVA - Modelo 369");
    addTopic(ivaAlias,"cont/Frm_SIIENVIOS","Liquidación / Envíos SII","Liquidación de IVA - Consulta de envíos SII");
    // This page has the same short text as the previous one. Only the alias and the long text
    // (consultation versus process) distinguish the two.
    addTopic(ivaAlias,"cont/Pro_SIIENVIOS","Liquidación / Envíos SII","Liquidación de IVA - Proceso de envíos SII");
    addTopic(ivaAlias,"cont/Inf_IvaConsumos","Consumos","Informe de consumos");
    addTopic(ivaAlias,"cont/Inf_Retenciones","Retenciones","Listado de retenciones");
    addTopic(ivaAlias,"cont/Inf_IvaResumenMensual","Resumen mensual","Resumen mensual de IVA");
    addTopic(ivaAlias,"cont/Inf_IngresosGastosIva","Ingresos y gastos","IVA - Ingresos y gastos");
    addTopic(ivaAlias,"cont/Inf_EvolucionIva","Evolución anual","IVA - Evolución anual");
    addTopic(ivaAlias,"cont/Inf_IvaDiferido","IVA diferido","Listado de IVA diferido");
    addTopic(ivaAlias,"cont/Inf_IvaRequerimiento","Requerimiento","IVA - requerimiento de gestión tributaria");
    addTopic(ivaAlias,"cont/Pro_IvaBloquear","Bloqueo","Proceso de bloqueo de IVA");
  
    // IVA general.
    addTopic(ivaAlias,"cont/Frm_IVATIPOS","Tipos de IVA","Tipos de IVA",iconConfig);
    addTopic(ivaAlias,"cont/Frm_TIPOSRET","Tipos de retención","Tipos de retención",iconConfig);
    addTopic(ivaAlias,"cont/Pro_ImportarIva","Importación","Importación de IVA");
    addTopic(ivaAlias,"cont/Pro_ImportarIvaBorrar","Borrado importación","Borrado de una importación de IVA");
    addTopic(ivaAlias,"cont/Frm_ConfigIva","Configuración","Configuración de IVA",iconConfig);
    }    
    
  // --------------------------------------------
  // Cobros
  // --------------------------------------------

  private void addCollectionSections(String parentAlias) {
    // Crea las páginas de tópicos sobre cobros.
    
    // Iconos.
    String iconConfig = "../img/configurar.png";
  
    String cobrosAlias = "cont/cobros";
    // Cobros gets two sub-branches, Remesas and Recibos, before its flat pages, so both precede
    // those pages among its children.
    addTopic(parentAlias,cobrosAlias,"Cobros");
    addTopic(cobrosAlias,"cont/Frm_COBROS","Mantenimiento","Mantenimiento de cobros");
    addTopic(cobrosAlias,"cont/Pro_CobrosRealizar","Realización","Realización de cobros");
    // Remesas.
    String remesasAlias = "cont/remesas";
    addTopic(cobrosAlias,remesasAlias,"Remesas");
    addTopic(remesasAlias,"cont/Frm_REMESAS","Mantenimiento","Mantenimiento de remesas");
    addTopic(remesasAlias,"cont/Pro_RemesasRealizar","Realización","Realización de remesas");
    addTopic(remesasAlias,"cont/Pro_RemesasActRiesgos","Actualización de riesgos");
    addTopic(remesasAlias,"cont/Inf_HistoricoImpagados","Histórico de impagados");
    addTopic(remesasAlias,"cont/Frm_ConfigRemesas","Configuración","Configuración de remesas",iconConfig);
    // Recibos.
    String recibosAlias = "cont/recibos";
    addTopic(cobrosAlias,recibosAlias,"Recibos");
    addTopic(recibosAlias,"cont/Frm_RECIBOS","Mantenimiento","Mantenimiento de recibos");
    addTopic(recibosAlias,"cont/Inf_RECIBOS","Impresión","Impresión de recibos");
    addTopic(recibosAlias,"cont/Pro_RECIBOS","Generación","Generación de recibos desde facturas");
    // The receipt formats page passes the "formatos" suffix as its sixth argument, like the VAT
    // and cheque format pages.
    addTopic(recibosAlias,"cont/Frm_FORRECIBOS","Formatos","Formatos de recibos",iconConfig,"formatos");
    // Páginas siguientes.
    addTopic(cobrosAlias,"cont/Inf_CobrosPendientes","Pendientes","Listado de cobros pendientes");
    addTopic(cobrosAlias,"cont/Inf_COBROS","Listado","Listado de cobros");
    addTopic(cobrosAlias,"cont/Inf_SaldosCtasCobros","Saldos de cuentas","Cobros - Comprobación de saldos de cuentas");
    addTopic(cobrosAlias,"cont/Inf_CobrosDesfase","Desfase","Listado de desfase de cobros");
    addTopic(cobrosAlias,"cont/Pro_CobrosAsignar","Asignación","Asignación de cobros");
    addTopic(cobrosAlias,"cont/Pro_CobrosAgrupar","Agrupación","Agrupación de cobros pendientes");
    addTopic(cobrosAlias,"cont/Inf_CobrosCartas","Impresión de cartas","Impresión de cartas de cobros");
    // This letters format page passes iconConfig without the "formatos" argument, unlike the
    // receipt format page above.
    addTopic(cobrosAlias,"cont/Frm_FORCOBROSCARTA","Formatos de cartas","Formatos de cartas de cobros",iconConfig);
    addTopic(cobrosAlias,"cont/Pro_DepurarCobros","Depuración","Depuración de cobros");
    addTopic(cobrosAlias,"cont/Frm_ConfigCobros","Configuración","Configuración de cobros",iconConfig);
    }
    
  // --------------------------------------------
  // Pagos
  // --------------------------------------------
    
  private void addPaymentSections(String parentAlias) {
    // Crea las páginas de tópicos sobre pagos.
    
    // Iconos.
    String iconConfig = "../img/configurar.png";
  
    String pagosAlias = "cont/pagos";
    // Pagos has no sub-branches. Cheques, payment orders, direct debits and forecasts are grouped
    // only through " / " prefixes in their short texts.
    addTopic(parentAlias,pagosAlias,"Pagos");
    addTopic(pagosAlias,"cont/Frm_PAGOS","Mantenimiento","Mantenimiento de pagos");
    addTopic(pagosAlias,"cont/Pro_PagosRealizar","Realización","Realización de pagos");
    addTopic(pagosAlias,"cont/Pro_COBROSTAL","Pagos a alientes","Realización de pagos a clientes");
    // Cheques y pagarés.
    addTopic(pagosAlias,"cont/Frm_TALONARIO","Cheques y pagarés / Mantenimiento","Mantenimiento de cheques y pagarés");
    addTopic(pagosAlias,"cont/Pro_TalonarioCargar","Cheques y pagarés / Cargos","Cargos de cheques y pagarés");
    addTopic(pagosAlias,"cont/Inf_TALONARIO","Cheques y pagarés / Impresión","Impresión de cheques y pagarés");
    addTopic(pagosAlias,"cont/Inf_TalonarioCartas","Cheques y pagarés / Impresión de cartas","Impresión de cartas de cheques y pagarés");
    // Both cheque format pages pass iconConfig and "formatos", matching the other format pages
    // that take that argument.
    addTopic(pagosAlias,"cont/Frm_FORTALONARIO","Cheques y pagarés / Formatos","Formatos de cheques y pagarés",iconConfig,"formatos");
    addTopic(pagosAlias,"cont/Frm_FORTALONCARTA","Cheques y pagarés / Formatos de cartas","Formatos de cartas de cheques y pagarés",iconConfig,"formatos");
    addTopic(pagosAlias,"cont/Frm_ConfigTalonario","Cheques y pagarés / Configuración","Configuración de cheques y pagarés",iconConfig);
    // Órdenes de pago.
    addTopic(pagosAlias,"cont/Frm_ORDENESPAGO","Órdenes de pago / Mantenimiento","Mantenimiento de órdenes de pago");
    addTopic(pagosAlias,"cont/Pro_ORDENESPAGO","Órdenes de pago / Emisión","Emisión de órdenes de pago");
    // Domiciliaciones.
    addTopic(pagosAlias,"cont/Frm_DOMPAGOS","Domiciliaciones","Mantenimiento de domiciliaciones de pagos");
    // Previsiones de pago.
    addTopic(pagosAlias,"cont/Frm_PAGOSPREV","Previsiones de pagos / Mantenimiento","Mantenimiento de previsiones de pago");
    addTopic(pagosAlias,"cont/Inf_PAGOSPREV","Previsiones de pagos / Listado","Listado de previsiones de pago");
    // Resto de páginas.
    addTopic(pagosAlias,"cont/Inf_PagosPendientes","Pendientes","Listado de pagos pendientes");
    addTopic(pagosAlias,"cont/Inf_PAGOS","Listado","Listado de pagos");
    addTopic(pagosAlias,"cont/Inf_SaldosCtasPagos","Saldos de cuentas","Pagos - Comprobación de saldos de cuentas");
    addTopic(pagosAlias,"cont/Pro_DepurarPagos","Depuración","Depuración de pagos");
    addTopic(pagosAlias,"cont/Frm_ConfigPagos","Configuración","Configuración de pagos",iconConfig);
    }

  // --------------------------------------------
  // Personal
  // --------------------------------------------
    
  protected void addStaffSections(String parentAlias) {
    // Crea las páginas de tópicos de personal.
    String personalAlias = "cont/personal";
    // Personal is the only node added here. The seven helpers each put their pages directly under
    // it in this fixed order, and each helper is protected, so a subclass can override one area
    // without rebuilding the rest.
    addTopic(parentAlias,personalAlias,"Personal");
    addClientSections(personalAlias);
    addSupplierSections(personalAlias);
    addCreditorSections(personalAlias);
    addRepresentativeSections(personalAlias);
    addBankSections(personalAlias);
    addContactSections(personalAlias);
    addEmailSections(personalAlias);
    }
  
  /**
   * The client, supplier and creditor helpers share one three-page pattern: maintenance,
   * classification types and cards. The later pages are grouped under the first through a " / "
   * prefix, not through nesting.
   */
  protected void addClientSections(String parentAlias) {
    // Crea las páginas de manejo de clientes.
    addTopic(parentAlias,"cont/Frm_CLIENTES","Clientes","Mantenimiento de clientes");
    addTopic(parentAlias,"cont/Frm_TIPOSCLI","Clientes / Tipos Clasificación","Tipos de clasificación de clientes");
    addTopic(parentAlias,"cont/Inf_FichasClientes","Clientes / Fichas","Fichas de clientes");
    }

  protected void addSupplierSections(String parentAlias) {
    // Crea las páginas de manejo de proveedores.
    addTopic(parentAlias,"cont/Frm_PROVEEDORES","Proveedores","Mantenimiento de proveedores");
    addTopic(parentAlias,"cont/Frm_TIPOSPRO","Proveedores / Tipos Clasificación","Tipos de clasificación de proveedores");
    addTopic(parentAlias,"cont/Inf_FichasProveedores","Proveedores / Fichas","Fichas de proveedores");
    }
  
  protected void addCreditorSections(String parentAlias) {
    // Crea las páginas de manejo de acreedores.
    addTopic(parentAlias,"cont/Frm_ACREEDORES","Acreedores","Mantenimiento de acreedores");
    addTopic(parentAlias,"cont/Frm_TIPOSACR","Acreedores / Tipos Clasificación","Tipos de clasificación de acreedores");
    addTopic(parentAlias,"cont/Inf_FichasAcreedores","Acreedores / Fichas","Fichas de acreedores");
    }
  
  /**
   * Representatives get only maintenance and cards, with no classification types page.
   */
  protected void addRepresentativeSections(String parentAlias) {
    // Crea las páginas de manejo de representantes.
    addTopic(parentAlias,"cont/Frm_REPRESENTANTES","Representantes","Mantenimiento de representantes");
    addTopic(parentAlias,"cont/Inf_FichasRepresentantes","Representantes / Fichas","Fichas de representantes");
    }
  
  protected void addBankSections(String parentAlias) {
    // Crea las páginas de manejo de bancos.
    addTopic(parentAlias,"cont/Frm_BANCOS","Bancos","Mantenimiento de bancos");
    // The bank reconciliation page sits beside the bank maintenance page under Personal, grouped
    // only by the "Bancos / " prefix.
    addTopic(parentAlias,"cont/Frm_BANCONCIL","Bancos / Conciliaciones bancarias","Conciliaciones bancarias");
    addTopic(parentAlias,"cont/Inf_FichasBancos","Bancos / Fichas","Fichas de bancos");
    }
  
  protected void addContactSections(String parentAlias) {
    // Crea las páginas de manejo de contactos.
    addTopic(parentAlias,"cont/Frm_CONTACTOS","Contactos");
    addTopic(parentAlias,"cont/Inf_CONTACTOS","Listado","Listado de contactos");
    addTopic(parentAlias,"cont/Pro_ImportarPersonal","Importación","Importación de personal");
    }
  
  protected void addEmailSections(String parentAlias) {
    // Crea las páginas de envío de e-mail.
    addTopic(parentAlias,"cont/Pro_ENVIOMAIL","Envío e-mail / Proceso","Personal - Proceso de envío de e-mail");
    addTopic(parentAlias,"cont/Frm_ENVIOMAIL","Envío e-mail / Registro","Personal - Registro de envíos por e-mail");
    addTopic(parentAlias,"cont/Frm_ConfigEnvioMail","Envío e-mail / Configuración","Personal - Configuración del envío de e-mail");
    }

  /**
   * In this class it is called only from the constructor in root mode, after addPage, so Otros is
   * the last child of cont/index. Icon paths here are written as literals instead of local
   * variables.
   */
  protected void addOtherSections(String parentAlias) {
    // Crea las páginas de manejo de otros conceptos.
    String alias = "cont/otros";
    addTopic(parentAlias,alias,"Otros");
    addTopic(alias,"cont/Frm_FORMASPAGO","Formas de pago");
    addTopic(alias,"cont/Frm_FORMASPAGOT","Tipos de formas de pago");
    addTopic(alias,"cont/Frm_LOGOTIPOS","Logotipos");
    addTopic(alias,"cont/Frm_MEMBRETES","Membretes");
    addTopic(alias,"cont/Frm_MONEDAS","Monedas");
    addTopic(alias,"cont/Frm_PAISES","Países");
    addTopic(alias,"cont/Frm_TAXTYPES","Facturae: impuestos","Facturae: tipos de impuestos");
    // The certificate and maximum-date pages carry the configuration icon. The two memoria pages
    // use ../img/formulario.png, which no other method in this class passes.
    addTopic(alias,"cont/Frm_PARKEYSTORE","Certificado digital","Certificado digital","../img/configurar.png");
    addTopic(alias,"cont/Pro_CambioFechaMax","C. Fecha Máxima","Cambio de fecha máxima","../img/configurar.png");
    // Cierre del ejercicio uses the three-argument form, so it has only a short text and no icon.
    addTopic(alias,"cont/Pro_CierreEjercicio","Cierre del ejercicio");
    addTopic(alias,"cont/Pro_MemoriaPymes","Memoria de PYMES","Memoria de PYMES","../img/formulario.png");
    addTopic(alias,"cont/Pro_MemoriaAbreviada","Memoria abreviada","Memoria abreviada","../img/formulario.png");
    }

}
