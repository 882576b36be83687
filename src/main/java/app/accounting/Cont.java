/*
 * Entry point that registers the named launch options and, once one is chosen, sends its header
 * text to the matching tool. Procedures and actions are registered before any tool runs, and the
 * update option is offered only outside the Mac app sandbox.
 */
package app.accounting;

import java.io.IOException;
import java.sql.SQLException;

public class Cont extends AppLauncher {

  public static void main(String[] args) {
    new Cont().run(args);
  }

  private Cont() {
    super(new ProductInfo());
    // Both prog and cont carry the same header, so either one opens the accounting window.
    addOption("prog", "Contabilidad", true);
    addOption("cont", "Contabilidad");
    addOption("xls", "Consultar hacia archivo xls");
    addOption("csvq", "Consultar hacia archivo csv");
    addOption("csvu", "Actualizar tabla desde csv");
    addOption("csvd", "Borrar en tabla desde csv");
    addOption("recover", "Recuperador");
    addOption("admin", "Administración", true);
    if (!isMacAppSandbox()) {
      addOption("update", "Actualización", true);
    }
    addOption("bd4", "Servidor");
    addOption("sync", "Réplica");
  }

  @Override
  protected void execute(String header, String[] args) throws IOException, SQLException {
    // Runs first for every header, so the procedure and action registries are filled before any
    // branch below.
    printHelp();
    if (header.equals("Contabilidad")) {
      AccountingFrame.start(args);
    } else if (header.equals("Administración")) {
      MainWindow.start(args);
    } else if (header.equals("Consultar hacia archivo xls")) {
      XlsQueryExporter.exportQueryToXls(args);
    } else if (header.equals("Consultar hacia archivo csv")) {
      CsvQueryExporter.exportQueryToCsv(args);
    } else if (header.equals("Actualizar tabla desde csv")) {
      CsvTableImporter.importCsv(args);
    } else if (header.equals("Borrar en tabla desde csv")) {
      CsvDeleter.deleteFromCsv(args);
    } else if (header.equals("Actualización")) {
      Launcher.main(args);
    } else if (header.equals("Recuperador")) {
      RecoveryRunner.main(args);
    } else if (header.equals("Réplica")) {
      ReplicaServer.main(args);
    } else {
      // Servidor is the only header left here, since the header of every other option is matched
      // above.
      assert header.equals("Servidor");
      // With no argument, or only a port, the server starts; anything else goes to the tools.
      if (args.length == 0 || args.length == 1 && args[0].matches("\\d+")) {
        MonitorServer.main(args);
      } else {
        CommandLine.runCommand(args);
      }
    }
  }
    
  private void printHelp() {
    ProcedureRegistry.registerProcedures();
    ActionRegistry.registerActions();
  }
  
}
