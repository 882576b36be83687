/*
 * Sets up a CONT admin database with one company and two fiscal years, then rolls the 2024 year's
 * schema and data back to 8.2.3 by hand. It runs the admin window's UpdateAll process on the event
 * thread and checks that both years read 8.3.1 and that the older year's data were converted. The
 * steps must go in this order: register the procedures, create the databases, alter the older
 * year, run the upgrade, query each year.
 */
package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
import lib.util.XDate;

/**
 * Administración › Utilidades › Actualización de bases de datos (UpdateAllAction with
 * LegacySchemaUpgrade, through DatabaseUpdater) over the two company-year databases of CONT: the
 * one left at 8.2.3 gets the steps from 8.2.4 (a Facturae centre's three-letter country becomes its
 * two-letter PAISES key) to 8.3 (IVAREPLIN's amount becomes units and price, FORIVAREP gets their
 * columns) and both end at the program's 8.3.1. Needs a display (the admin window).
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class DatabaseUpgradeTest {

  @TempDir
  Path base;

  /**
   * Every database is opened through the bd4 JDBC URL with the DBA and SQL credentials.
   */
  private static Connection connect(String database) throws Exception {
    return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
  }

  /**
   * Turns a result set into text: columns joined by a space, each row ended by ';'.
   */
  private static String query(Connection c, String sql) throws Exception {
    StringBuilder out = new StringBuilder();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      while (rs.next()) {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          out.append(i > 1 ? " " : "").append(rs.getObject(i));
        }
        out.append(';');
      }
    }
    return out.toString();
  }

  /** The columns of a table among the given names. */
  private static String columns(Connection c, String table, String... names) throws Exception {
    // Returns the given names that are columns of the table, sorted by the TreeSet and joined by
    // commas. A name that is not a column is left out, so "PRECIO,UNIDADES" for IMPORTE, PRECIO
    // and UNIDADES means IMPORTE is gone.
    TreeSet<String> found = new TreeSet<>();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + table)) {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        for (String name : names) {
          if (name.equals(md.getColumnName(i))) {
            found.add(name);
          }
        }
      }
    }
    return String.join(",", found);
  }

  /**
   * Reads the first column of each row to step through the result, then commits.
   */
  private static void call(Connection c, String sql, Object... params) throws Exception {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        rs.getString(1);
      }
      c.commit();
    }
  }

  @Test
  void updateAllRaisesAnOlderCompanyYear() throws Exception {
    // Points DataDirectory's static jarDir at the temporary folder, with a trailing separator,
    // before any database is made.
    Field dir = DataDirectory.class.getDeclaredField("jarDir");
    dir.setAccessible(true);
    dir.set(null, base.toString() + File.separator);
    ProcedureRegistry.registerProcedures();
    // Each procedure is added only when it is not already registered, so the test also works after
    // another test has added it.
    if (XDriver.getProcedure("CREAR_EMPRESA") == null) {
      XDriver.addProcedure("CREAR_EMPRESA", CompanyCreator.class);
    }
    if (XDriver.getProcedure("CREAR_EJERCICIO") == null) {
      XDriver.addProcedure("CREAR_EJERCICIO", FiscalYearCreator.class);
    }
    DatabaseCreator.createDatabase("CONT", false);
    try (Connection c = connect("CONT")) {
      FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
      try (Statement s = c.createStatement()) {
        s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
        s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
      }
      c.commit();
      // Creates company 1 with a year from 2024-01-01 to 2025-04-30, opened below as CONT_2024_1.
      // CREAR_EJERCICIO then adds the year that starts on 2025-01-01, CONT_2025_1.
      call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Prueba SL", "B12345678", "ES",
          "Calle 1", null, "28001", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
          new XDate(2025, 4, 30));
      call(c, "CALL CREAR_EJERCICIO (?,?,?,?)", 1, 8, new XDate(2025, 1, 1), new XDate(2026, 4, 30));
    }
    // CONT_2024_1 back as it was before 8.2.4: an amount per invoice line, no units and price, a
    // centre in Portugal by its three-letter code
    try (Connection c = connect("CONT_2024_1"); Statement s = c.createStatement()) {
      // The schema changes are made between SET EXCLUSIVE MODE and SET SHARED MODE.
      s.executeUpdate("SET EXCLUSIVE MODE");
      // IVAREPLIN gets back a single IMPORTE, so the line with 50 must come out as UNIDADES 1 and
      // PRECIO 50.
      s.executeUpdate("ALTER TABLE IVAREPLIN (ADD IMPORTE DECIMAL, DROP UNIDADES, DROP PRECIO)");
      s.executeUpdate("ALTER TABLE FORIVAREP (DROP XUNIDADES, DROP XPRECIO, DROP UNIDADES, DROP PRECIO,"
          + " DROP XIVAPOR, DROP XREFERENCIA, DROP REFERENCIA)");
      s.executeUpdate("ALTER TABLE CUENTAS (DROP UNIQUE (IMPUTACION,CODIGO), DROP IMPUTACION)");
      s.executeUpdate("ALTER TABLE APUNTES (DROP INDEX (CUENTA,IMPUTACION,FECHA), ADD INDEX (IMPUTACION,FECHA))");
      s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO) VALUES (2024,'A',1)");
      s.executeUpdate("INSERT INTO IVAREPLIN (ANYO,SERIE,NUMERO,LINEA,IMPORTE) VALUES (2024,'A',1,1,50)");
      // Puerto Rico's key PR is the first two letters of PRT, so the expected PT shows the
      // centre's code is looked up by ALFA3 and not cut short.
      s.executeUpdate("INSERT INTO PAISES (CODIGO,ALFA3,NOMBRE) VALUES ('PT','PRT','Portugal')");
      s.executeUpdate("INSERT INTO PAISES (CODIGO,ALFA3,NOMBRE) VALUES ('PR','PRI','Puerto Rico')");
      s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO) VALUES (1,'C')");
      s.executeUpdate("INSERT INTO CLIFACEROL (CLIENTE,ROL,CENTRO,NOMBRE,DOMICILIO,CPOSTAL,POBLACION,PROVINCIA,"
          + "CODPAIS) VALUES (1,'01','C1','Centro','Rua 1','1000','Lisboa','Lisboa','PRT')");
      // Marking this year 8.2.3 is what leaves the steps from 8.2.4 on to run.
      s.executeUpdate("UPDATE VERSION SET NOMBRE='8.2.3' WHERE CODIGO=1");
      s.executeUpdate("SET SHARED MODE");
      c.commit();
    }

    MainWindow[] window = new MainWindow[1];
    // A Runnable cannot throw a checked exception, so the process's exception is kept here and
    // rethrown on the test thread, which fails the test.
    Exception[] failure = new Exception[1];
    EventQueue.invokeAndWait(() -> {
      window[0] = new MainWindow(null, "CONT", "Admin. Contabilidad", "CREAR_EMPRESA", "CREAR_EJERCICIO");
      try {
        // what the menu entry and its Aceptar do
        window[0].getProcess("UpdateAll").run(null);
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }

    try (Connection c = connect("CONT_2024_1")) {
      assertEquals("8.3.1;", query(c, "SELECT NOMBRE FROM VERSION"));
      assertEquals("PRECIO,UNIDADES", columns(c, "IVAREPLIN", "IMPORTE", "PRECIO", "UNIDADES"));
      // The old amount 50 becomes one unit at price 50.
      assertEquals("1 50;", query(c, "SELECT UNIDADES,PRECIO FROM IVAREPLIN"));
      assertEquals("PT;", query(c, "SELECT CODPAIS FROM CLIFACEROL"));
      assertEquals("PRECIO,UNIDADES,XPRECIO,XUNIDADES",
          columns(c, "FORIVAREP", "PRECIO", "UNIDADES", "XPRECIO", "XUNIDADES"));
    }
    // The newer year, never rolled back, also ends at 8.3.1 with units and price.
    try (Connection c = connect("CONT_2025_1")) {
      assertEquals("8.3.1;", query(c, "SELECT NOMBRE FROM VERSION"));
      assertEquals("PRECIO,UNIDADES", columns(c, "IVAREPLIN", "IMPORTE", "PRECIO", "UNIDADES"));
    }
  }
}
