package app.accounting;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;

/**
 * A grid's addTextColumn cell follows the SQL type the query gives the column; a reload drops the
 * ticks made on the rows read before.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class DataGridColumnTypeTest {
    @TempDir
    static Path base;

    private Object previous;

    @BeforeEach
    void useFolder() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the grid needs a display (Xvfb)");
        previous = TestCompany.useFolder(base);
        if (XDriver.getProcedure("QUERY") == null)
            ProcedureRegistry.registerProcedures();
    }

    @AfterEach
    void restoreFolder() throws Exception {
        TestCompany.restore(previous);
    }

    /** A company-year database with the tables that Crear ejercicio makes. */
    private static Connection schemaDatabase(String name) throws Exception {
        FiscalYearCreator runner = new FiscalYearCreator();
        DatabaseCreator.createDatabase(name, false);
        Connection c = ConnectionFactory.connect("jdbc:bd4://" + name, "DBA", "SQL");
        FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
        return c;
    }

    /** An account code (CHAR) shows as text in a text column; an INTEGER column keeps its number. */
    @Test
    void textColumnOnCharacterColumnShowsTheText() throws Exception {
        try (Connection c = schemaDatabase("CONT_2034_6"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES ('4751000000',10,'HP acreedora por retenciones')");
            c.commit();
            DataGrid[] grid = new DataGrid[1];
            EventQueue.invokeAndWait(() -> {
                grid[0] = new DataGrid(5, c, "CUENTAS", "CODIGO", false);
                grid[0].addTextColumn("CODIGO", "Cuenta", 10, "CODIGO");
                grid[0].addTextColumn("NIVEL", "Nivel", 2);
                grid[0].initColumns();
                grid[0].fillRows(null);
            });
            assertEquals("4751000000", grid[0].getCell(0, 0).getObject());
            assertEquals(10, grid[0].getCell(1, 0).getObject());
            // The "M" (material) column of the amortization types lookup is a mark, not "true".
            s.executeUpdate("INSERT INTO AMORTIP (CODIGO,NOMBRE,MATERIAL) VALUES (1,'Maquinaria',TRUE)");
            c.commit();
            EventQueue.invokeAndWait(() -> {
                grid[0] = new DataGrid(5, c, "AMORTIP", "CODIGO", false);
                grid[0].addFixedColumn("MATERIAL", "M");
                grid[0].initColumns();
                grid[0].fillRows(null);
            });
            assertEquals(Boolean.TRUE, grid[0].getCell(0, 0).getObject());
        }
    }

    /**
     * Cobros › Realización: collection 5 ticked and paid leaves the list when the grid reloads, and
     * its tick goes with it, so ticking collection 6 selects (and totals) 6 alone.
     */
    @Test
    void aReloadDropsTheTicksOfTheRowsReadBefore() throws Exception {
        try (Connection c = schemaDatabase("CONT_2034_7"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO COBROS (CODIGO,IMPORTE,SITUACION) VALUES (5,100,'0')");
            s.executeUpdate("INSERT INTO COBROS (CODIGO,IMPORTE,SITUACION) VALUES (6,200,'0')");
            c.commit();
            Method toggle = DataGrid.class.getDeclaredMethod("toggleChecked", int.class);
            toggle.setAccessible(true);
            DataGrid[] grid = new DataGrid[1];
            EventQueue.invokeAndWait(() -> {
                grid[0] = new DataGrid(5, c, "COBROS", "CODIGO", true);
                grid[0].addTextColumn("CODIGO", "Cobro", 5, "CODIGO");
                grid[0].addNumberColumn("IMPORTE", "Importe", 9, 2);
                grid[0].setFilter("SITUACION='0'");
                grid[0].initColumns();
                grid[0].fillRows(null);
                assertDoesNotThrow(() -> toggle.invoke(grid[0], 0));
            });
            s.executeUpdate("UPDATE COBROS SET SITUACION='2' WHERE CODIGO=5");
            c.commit();
            EventQueue.invokeAndWait(() -> {
                grid[0].reloadDefault();
                assertDoesNotThrow(() -> toggle.invoke(grid[0], 0));
            });
            DataRow ticked = grid[0].getCheckedRows().get(0);
            assertEquals("1 6 200.00", grid[0].getCheckedCount() + " " + ticked.getValueByName("CODIGO") + " " + ticked.getDecimal("IMPORTE"));
        }
    }

    /** The row marked below the top one stays the marked row after a reload, not the top row. */
    @Test
    void aReloadKeepsTheMarkOnTheMarkedRow() throws Exception {
        try (Connection c = schemaDatabase("CONT_2034_8"); Statement s = c.createStatement()) {
            for (int i = 1; i <= 3; i++)
                s.executeUpdate("INSERT INTO COBROS (CODIGO,IMPORTE,SITUACION) VALUES (" + i + ",100,'0')");
            c.commit();
            DataGrid[] grid = new DataGrid[1];
            EventQueue.invokeAndWait(() -> {
                grid[0] = new DataGrid(5, c, "COBROS", "CODIGO", false);
                grid[0].addTextColumn("CODIGO", "Cobro", 5, "CODIGO");
                grid[0].initColumns();
                grid[0].fillRows(null);
                grid[0].currentRow = 1;
                grid[0].markCurrentRow();
                grid[0].reload();
            });
            assertEquals(2, grid[0].getCurrentRow().getValueByName("CODIGO"));
        }
    }

    /**
     * Búsqueda avanzada (NOMBRE LIKE ?), then the list read again without it, as the search does
     * when it is opened again: the rows are read with no LIKE value left over.
     */
    @Test
    void aFilterSetAgainLeavesNoValueOfTheFilterBefore() throws Exception {
        try (Connection c = schemaDatabase("CONT_2034_9"); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO TIPOSRET (CODIGO,NOMBRE) VALUES (1,'Alquileres')");
            s.executeUpdate("INSERT INTO TIPOSRET (CODIGO,NOMBRE) VALUES (2,'Premios')");
            c.commit();
            DataGrid[] grid = new DataGrid[1];
            EventQueue.invokeAndWait(() -> {
                grid[0] = new DataGrid(5, c, "TIPOSRET", "CODIGO", false);
                grid[0].addColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
                grid[0].setFilter("NOMBRE LIKE ?");
                grid[0].setParam(1, "%PREMIOS%");
                grid[0].initColumns();
                grid[0].fillRows(null);
                DataRow first = new DataRow("CODIGO", "NOMBRE");
                first.setValueByName("CODIGO", 1);
                first.setValueByName("NOMBRE", "Alquileres");
                grid[0].setFilter(null);
                grid[0].loadSorted("NOMBRE", first);
            });
            assertEquals(2, grid[0].getRowCount());
        }
    }
}
