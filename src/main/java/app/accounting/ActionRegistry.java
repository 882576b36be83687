/*
 * Fills the procedure registry inherited from ProcedureRegistry, pairing each upper-case procedure
 * name with the session class that carries it out, and then adds one named task. All the work
 * happens in the static registerActions, which keeps no state of its own and only calls the
 * inherited addProcedure and addProcedureTask. The mappings therefore exist only after that method
 * has run. Related names share a prefix and sit next to each other, so operations on one table or
 * report family are grouped together.
 */
package app.accounting;

import apl.AccountingBalanceCalculator;

/**
 * Maps the names of the application procedures to the session classes that
 * implement them.
 */
public class ActionRegistry extends ProcedureRegistry {

    /**
     * Registers the procedure classes by name.
     */
    public static void registerActions () {
        // Each call passes the name as a string constant and the class as a class literal. A
        // missing or renamed class breaks compilation, but a misspelt name string is not caught by
        // the compiler.
        addProcedure("ACCESOS_ULTIMO", AccessYearLoader.class);
        addProcedure("AMORLIN_MODIFICAR", AmortizationUpdater.class);
        addProcedure("AMORTIZ_CALCULAR", AmortizationScheduleReader.class);
        addProcedure("AMORTIZ_DELETE", AmortizationDeleter.class);
        addProcedure("AMORTIZ_DESHACER", AmortizationRecalculator.class);
        addProcedure("AMORTIZ_INSERT", AmortizationCreator.class);
        addProcedure("AMORTIZ_MODIFICAR", AmortizationSheetUpdate.class);
        addProcedure("AMORTIZ_REALIZAR", AmortizationPosting.class);
        addProcedure("AMORTIZ_SELECT", DepreciationLoader.class);
        // APUNTE_ACUMULAR maps to EntryAccumulator. Its accumulate method adds one line's amount
        // to the entry totals in ASIENTOS. Unless the concept is 2 or 3, it also adds the amount
        // to the period columns of the account and of each ancestor, found through CACUM or by
        // dropping the last digit. Finally it adds the amount to the ACUMDIA row for the account's
        // first four characters.
        addProcedure("APUNTE_ACUMULAR", EntryAccumulator.class);
        addProcedure("APUNTES_IMPORTAR", JournalEntryWriter.class);
        addProcedure("APUNTES_ORDENAR", EntryLineRenumberer.class);
        addProcedure("APUNTES_REPASAR", LineReviewer.class);
        // ASIENTOS_DOCUMENTO maps to EntryDocumentLookup. It takes a single entry code and yields
        // at most one row, giving the first source table found, the key column names and the key
        // values.
        addProcedure("ASIENTOS_DOCUMENTO", EntryDocumentLookup.class);
        // ASIENTOS_RENUMERAR maps to RenumberEntries. It takes no arguments and renumbers ASIENTOS
        // from 1 in date and code order, returning a progress row after roughly each second of
        // work.
        addProcedure("ASIENTOS_RENUMERAR", RenumberEntries.class);
        addProcedure("BANCO_CONCILIAR", BankReconciliation.class);
        // BORRAR_EJERCICIO maps to DeleteFiscalYear. It reads the company code and the year as
        // Integers and, between sudoBeginFor and sudoEndFor for ADMIN, drops the database whose
        // name is the connection URL's last path segment followed by _company_year. For example,
        // base name acc with company 3 and year Y gives acc_3_Y.
        addProcedure("BORRAR_EJERCICIO", DeleteFiscalYear.class);
        addProcedure("BORRAR_EMPRESA", CompanyDeleter.class);
        addProcedure("CERRAR_EJERCICIO", YearClosing.class);
        addProcedure("COBRO_FRACCIONAR", ReceiptSplitter.class);
        addProcedure("COBROS_A_PENDIENTE", ReceiptCanceller.class);
        addProcedure("COBROS_AGRUPAR", CollectionGrouper.class);
        addProcedure("COBROS_ASIGNAR", ReceiptManagementUpdater.class);
        addProcedure("COBROS_CALCULAR", VatReceiptPoster.class);
        addProcedure("COBROS_REALIZAR", RemittanceCollectionPoster.class);
        addProcedure("CUENTAS_REGISTRAR", AccountLedger.class);
        addProcedure("CUENTASMOV_CAMBIAR", AccountBalanceMove.class);
        addProcedure("CUENTASMOV_DISPONER", AccountCodeResolver.class);
        addProcedure("CUENTASMOV_IMPORTAR", AccountImporter.class);
        addProcedure("CREAR_EJERCICIO", FiscalYearCreator.class);
        addProcedure("CREAR_EMPRESA", CompanyCreator.class);
        addProcedure("DEPURAR_COBROS", ReceiptPurge.class);
        addProcedure("DEPURAR_IVA", VatPurgeTask.class);
        addProcedure("DEPURAR_PAGOS", PaymentPurgeTask.class);
        addProcedure("DLG_EMPRESA_ANYO", CompanyLoader.class);
        addProcedure("DOMPAGOS_DELETE", DomPagoPurgeTask.class);
        addProcedure("DOMPAGOS_DISCO", DebitRemittanceCursor.class);
        addProcedure("FRM_APUNTES", JournalLineEditor.class);
        addProcedure("FRM_ASIENTOS", JournalEntryEditor.class);
        addProcedure("FRM_COBROS", ReceiptEditor.class);
        addProcedure("FRM_ENVIOMAIL", MailDispatch.class);
        addProcedure("FRM_IVA", VatEntry.class);
        addProcedure("FRM_MENPERMISOS", MenuLines.class);
        addProcedure("FRM_PAGOS", Payment.class);
        addProcedure("FRM_PERSONAL", ContactRecord.class);
        addProcedure("GEMPRESAS", CompanyGroupConnections.class);
        addProcedure("GET_DOCASIENTOS", JournalFileList.class);
        addProcedure("GET_DOCIVA", VatFileList.class);
        addProcedure("GET_EJERCICIO", FiscalYearCalculator.class);
        addProcedure("GET_EMPRESA", ConnectedCompanyLoader.class);
        addProcedure("IMPORTAR_BD", CompanyCopier.class);
        addProcedure("IMPORTAR_IVA_BORRAR", InvoiceDeleter.class);
        addProcedure("IMPORTAR_PERSONAL", ContactImporter.class);
        addProcedure("INF_AMORTIZ", DepreciationQuery.class);
        addProcedure("INF_AMORTIZ_FICHAS", AssetDepreciation.class);
        addProcedure("INF_ASIENTOS_POR_NUM", JournalEntries.class);
        addProcedure("INF_BALANCE", BalanceReport.class);
        addProcedure("INF_BALANCE_COMPROBACION", TrialBalance.class);
        addProcedure("INF_BALANCE_SUMAS_Y_SALDOS", SumsAndBalancesQuery.class);
        addProcedure("INF_COBROS_CARTAS", ReceivablesReport.class);
        addProcedure("INF_COBROS_DESFASE", ClientDelayReport.class);
        addProcedure("INF_COMP_BALANCES", AccountUsageReport.class);
        addProcedure("INF_DEF_BALANCE", BalanceDefinitionQuery.class);
        addProcedure("INF_DIARIO", JournalEntryReport.class);
        addProcedure("INF_DIARIO_MENSUAL", AccountMovementReport.class);
        addProcedure("INF_EVOLUCION_IVA", SeriesBalanceReport.class);
        addProcedure("INF_EVOLUCION_CUENTA", AccountBalanceReport.class);
        addProcedure("INF_EXTRACTO_CUENTAS", LedgerReport.class);
        addProcedure("INF_FICHAS_ACREEDORES", CreditorAccount.class);
        addProcedure("INF_FICHAS_BANCOS", BankAccount.class);
        addProcedure("INF_FICHAS_CLIENTES", ClientRecord.class);
        addProcedure("INF_FICHAS_PROVEEDORES", SupplierRecord.class);
        addProcedure("INF_FICHAS_REPRESENTANTES", RepresentativeRecord.class);
        addProcedure("INF_IMPUTACIONES", ImputationTrialBalance.class);
        addProcedure("INF_INGRESOS_GASTOS", MonthlySummary.class);
        addProcedure("INF_INGRESOS_GASTOS_IVA", MonthlyIncomeExpense.class);
        addProcedure("INF_INVENTARIO_CONTABLE", BalanceSheetReport.class);
        addProcedure("INF_IVA", VatBookQuery.class);
        addProcedure("INF_IVA_303_390", AbstractVatReport.class);
        addProcedure("INF_IVA_303", VatSummaryReport.class);
        addProcedure("INF_IVA_340", VatPeriodDeclaration.class);
        addProcedure("INF_IVA_347", ThirdPartyOperations.class);
        addProcedure("INF_IVA_349", SummaryRecordReader.class);
        addProcedure("INF_IVA_369", VatRegimeRowReader.class);
        addProcedure("INF_IVA_390", VatReport.class);
        addProcedure("INF_IVA_CONSUMOS", TaxModelReport.class);
        addProcedure("INF_IVA_DIFERIDO", VatInvoiceRows.class);
        addProcedure("INF_IVA_REGISTRO", VatBookReport.class);
        addProcedure("INF_IVA_REQUERIMIENTO", VatBookReader.class);
        addProcedure("INF_IVA_RESUMEN_MENSUAL", MonthlySeriesVatReport.class);
        addProcedure("INF_IVAREP_FACTURAS", InvoicePrintQuery.class);
        addProcedure("INF_IVASOP_PRORRATAS", VatDeductibleQuery.class);
        addProcedure("INF_PAGOSPREV", PaymentForecast.class);
        addProcedure("INF_RATIOS", RatioReport.class);
        addProcedure("INF_RETENCIONES", RetentionReport.class);
        addProcedure("INF_SALDOS_CTAS_COBROS", ClientBalanceCheck.class);
        addProcedure("INF_SALDOS_CTAS_PAGOS", SupplierBalanceCheck.class);
        addProcedure("INF_SALDOS_CUENTAS", TrialBalanceQuery.class);
        addProcedure("INF_SELECCION_APUNTES", LedgerEntryCursor.class);
        addProcedure("INF_TALONARIO_CARTAS", ReceiptRows.class);
        addProcedure("INFORME_BALANCE", OfficialBalanceSpec.class);
        addProcedure("INFORME_BALANCE_SUMAS_Y_SALDOS", SumsAndBalancesSpec.class);
        addProcedure("INFORME_EXTRACTO_CUENTAS", AccountStatementSpec.class);
        addProcedure("INFORME_INGRESOS_GASTOS", IncomeExpenseSpec.class);
        addProcedure("INFORME_INGRESOS_GASTOS_IVA", VatIncomeExpenseBuilder.class);
        addProcedure("INFORME_INVENTARIO_CONTABLE", InventoryAccountingModel.class);
        addProcedure("INFORME_RATIOS", RatiosReport.class);
        addProcedure("IVA_347_MAIL", Vat347MailSender.class);
        addProcedure("IVA_BLOQUEAR", VatLockUpdater.class);
        addProcedure("IVA_DIFERIDO", VatDeferral.class);
        addProcedure("IVA_SELECT", VatRecordDetails.class);
        addProcedure("IVA_UTIL", CashBasisVatPayments.class);
        addProcedure("IVAREP_ANULAR", VatAnnulment.class);
        addProcedure("IVAREP_XML", VatBreakdown.class);
        addProcedure("IVASOP_RENUMERAR", VatPostingRows.class);
        addProcedure("MEMORIA_ABREVIADA", BalanceSheetEntries.class);
        addProcedure("MEMORIA_PYMES", BalanceFormDefinition.class);
        addProcedure("MENPERMISOS_GET_REVOKES", MenuRevokes.class);
        addProcedure("MODELO_200", BalanceReportBuilder.class);
        addProcedure("NIC_CERRAR_EJERCICIO", AccountSetup.class);
        addProcedure("NIC_CREAR_BALANCES", BalanceCreator.class);
        addProcedure("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        addProcedure("NIC_CREAR_RATIOS", RatioSeeder.class);
        addProcedure("NIC_EQUIV_CUENTAS", AccountEquivalence.class);
        addProcedure("ORDENESPAGO_REALIZAR", PaymentOrderBuilder.class);
        addProcedure("ORDENESPAGO_DELETE", PaymentOrderCanceller.class);
        addProcedure("PAGO_FRACCIONAR", PaymentSplitter.class);
        addProcedure("PAGOS_A_PENDIENTE", PaymentReverter.class);
        addProcedure("PAGOS_CALCULAR", PaymentWriter.class);
        addProcedure("PAGOS_REALIZAR", PaymentBatch.class);
        addProcedure("PAGOSPDT_ACTUALIZAR", AccountBalanceUpdater.class);
        // PARCONT maps to PeriodCalendar. EntryAccumulator also creates and attaches its own
        // PeriodCalendar to read the movement level, periods, period dates and lock date, so this
        // class serves both as a named procedure and as a helper.
        addProcedure("PARCONT", PeriodCalendar.class);
        addProcedure("RECIBOS_GENERAR", ReciboRebuilder.class);
        addProcedure("RECOVER_CONT", LedgerChecker.class);
        addProcedure("REMESAS_ACT_RIESGOS", DueBillReader.class);
        addProcedure("REMESAS_DELETE", RemittanceDeleter.class);
        addProcedure("REMESAS_EF_ALCOBRO", BillStatusReverter.class);
        addProcedure("REMESAS_EF_IMPREC", UnpaidReceiptPosting.class);
        addProcedure("REMESAS_REALIZAR", RemittanceJob.class);
        addProcedure("SUMAS_CUENTA", AccountBalanceQuery.class);
        addProcedure("TALONARIO_ANULAR_CARGO", ChequeCancellation.class);
        addProcedure("TALONARIO_CARGAR", ChequePosting.class);
        addProcedure("TALONARIO_DELETE", ChequeDeleter.class);
        addProcedure("TIPOS_COMPROBAR", ExistenceChecker.class);
        addProcedure("USER_ADMIN", UserAdminCommand.class);
        addProcedure("USER_ALTER", PasswordChangeCommand.class);
        // UTBALANCES is the only entry whose class comes from the imported apl package; every
        // other class named here is resolved in app.accounting.
        addProcedure("UTBALANCES", AccountingBalanceCalculator.class);
        addProcedure("UTBALANCES_SALDO", AccountBalance.class);
        // SII_RUN is the last addProcedure call. The SII_TASK line that follows goes through
        // addProcedureTask instead and is the only task registered here.
        addProcedure("SII_RUN", SiiInvoiceSender.class);

        //Tareas
        addProcedureTask("SII_TASK", SiiTask.class);
        
    }
}
