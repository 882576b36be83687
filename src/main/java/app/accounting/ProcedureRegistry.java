/*
 * Registers the procedure names callable through XDriver, each mapped to the class that implements
 * it. registerProcedures only forwards each name and class pair to addProcedure, so adding a
 * procedure means adding one line here.
 */
package app.accounting;

import client.jdbc.XDriver;

public class ProcedureRegistry {
   public static void registerProcedures() {
      // This is the DatabaseCopier in this package, not client.jdbc.DatabaseCopier, which
      // TableSynchronizer extends.
      addProcedure("COPY_DATABASE", DatabaseCopier.class);
      addProcedure("COPY_TABLE", TableSynchronizer.class);
      addProcedure("DIFFERENT", DistinctResult.class);
      addProcedure("DISK_USAGE", DiskUsage.class);
      addProcedure("EXISTS", ExistsQuery.class);
      addProcedure("FILES", FileStore.class);
      addProcedure("FILES_DEBUG", FileDebugger.class);
      addProcedure("FRM_DOCS", FileTableRow.class);
      addProcedure("FRM_TABLE", TableForm.class);
      addProcedure("GET_COLAUTO", NumberSequence.class);
      addProcedure("GET_SELECT", ParameterizedQuery.class);
      addProcedure("GET_WINDOW", PagedQuery.class);
      addProcedure("IMAGE_ADJUST", ImageMigration.class);
      addProcedure("INF_WALQUERY", WalChangeReader.class);
      addProcedure("INFORME", ReportBuilder.class);
      addProcedure("INFORMEMAIL", ReportMailer.class);
      addProcedure("INFORMEPDF", SignedPdfExport.class);
      addProcedure("INFORMESPDF", PdfFileExport.class);
      addProcedure("LINE_DELETE", DeleteShiftStatement.class);
      addProcedure("LINE_INSERT", OrderedInsert.class);
      addProcedure("LINE_UPDATE", MoveRow.class);
      addProcedure("MULTI_DELETE", BatchDelete.class);
      addProcedure("MULTI_INSERT", BatchInsert.class);
      addProcedure("MULTI_UPDATE", BatchUpdate.class);
      addProcedure("QUERY", QueryRow.class);
      addProcedure("QUERYDEF", QueryRunner.class);
      addProcedure("QUERYTMP", TempTableLoader.class);
      addProcedure("QUERYX", RowCounter.class);
      addProcedure("RECOVER", RecoveryRunner.class);
      addProcedure("SAVEDATA", SaveDataTable.class);
   }

   /**
    * Delegates directly to XDriver.addProcedure with the same name and class.
    */
   protected static void addProcedure(String name, Class procedureClass) {
      XDriver.addProcedure(name, procedureClass);
   }

   /**
    * Uses XDriver's separate task registration with the same name and class form as addProcedure.
    */
   protected static void addProcedureTask(String name, Class procedureClass) {
      XDriver.addProcedureTask(name, procedureClass);
   }
}
