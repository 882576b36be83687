package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;

/** A grid's addTextColumn cell follows the SQL type the query gives the column. */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class DataGridColumnTypeTest {
    @TempDir
    static Path base;

    /** An account code (CHAR) shows as text in a text column; an INTEGER column keeps its number. */
    @Test
    void textColumnOnCharacterColumnShowsTheText() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the grid needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        ProcedureRegistry.registerProcedures();
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2034_6", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2034_6", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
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
        } finally {
            TestCompany.restore(previous);
        }
    }
}
