package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * Administración › Mantenimiento › Empresas, tab Ejercicios: deleting a year drops its database
 * (BORRAR_EJERCICIO) and its BDDATOS row, and the tab, which proposes no new year, stays on the
 * company's other years. Needs a display (the admin window); no dialog is opened.
 */
class CompanyYearDeletionTest {

  @TempDir
  Path base;

  private static Connection connect(String database) throws Exception {
    return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
  }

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
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void aDeletedYearLeavesNoReference() throws Exception {
    // The test stops before any database is built when there is no display.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the admin window needs a display (Xvfb)");
    TestCompany.useFolder(base);
    TestCompany.create("Prueba SL", "B12345678", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
    try (Connection c = connect("CONT")) {
      // Adds year 2025 to delete, so company 1 keeps its 2024 year.
      call(c, "CALL CREAR_EJERCICIO (?,?,?,?)", 1, 10, new XDate(2025, 1, 1), new XDate(2026, 4, 30));
    }

    CompaniesPanel[] form = new CompaniesPanel[1];
    // The admin window is built on the event thread.
    EventQueue.invokeAndWait(() -> {
      MainWindow window = new MainWindow(null, "CONT", "Admin. Contabilidad", "CREAR_EMPRESA", "CREAR_EJERCICIO");
      form[0] = (CompaniesPanel) window.getForm("EMPRESAS");
      form[0].edit(null);
    });
    CompaniesPanel companies = form[0];
    DeleteExerciseDialog years = companies.detailPanel;
    // Exceptions are kept and rethrown on the test thread, because invokeAndWait would wrap them.
    Exception[] failure = new Exception[1];
    EventQueue.invokeAndWait(() -> {
      try {
        companies.companyCodeField.setObject(1);
        companies.listPanel.reloadAll();
        // Switches to the Ejercicios tab for company 1.
        companies.setCurrentTable(years);
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    EventQueue.invokeAndWait(() -> {
      // what the tab's delete button does once the question is answered
      try {
        // Selects 2025 and copies the stored row into the record, so the delete acts on the saved
        // row.
        years.getRecord().setValueByName("ANYO", 2025);
        years.reloadAll();
        years.getRecord().copyFrom(years.getSavedData());
        years.requestDelete();
        years.commitChanges();
        years.refreshAfterUndo();
      } catch (Exception e) {
        failure[0] = e;
      } finally {
        // Runs after a failure as well, so no change is left pending.
        years.rollbackChanges();
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    // The year's database folder is gone.
    assertFalse(new File(base.toFile(), "CONT_2025_1").exists());
    try (Connection c = connect("CONT"); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS")) {
      StringBuilder rows = new StringBuilder();
      while (rs.next()) {
        rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(';');
      }
      // Only the 2024 row is left; the deleted year is not proposed again.
      assertEquals("1 2024;", rows.toString());
    }
  }
}
