package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
import lib.util.XDate;

class CompanyCreationTest {

    @TempDir
    Path base;

    private static Connection connect(String database) throws Exception {
        return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
    }

    /**
     * Parameters are 1-based; one line per row holds its first column. The commit is skipped if
     * the call throws, so the caller rolls back.
     */
    private static String call(Connection c, String sql, Object... params) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                out.append(rs.getString(1)).append('\n');
            }
            c.commit();
        }
        return out.toString();
    }

    /** Rows as "a b;" in sorted order, so the test does not depend on the index used. */
    private static String rows(Connection c, String sql) throws SQLException {
        // The TreeSet sorts the rows and merges identical ones into one line.
        java.util.TreeSet<String> lines = new java.util.TreeSet<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    line.append(i > 1 ? " " : "").append(rs.getObject(i));
                }
                lines.add(line.append(';').toString());
            }
        }
        return String.join("", lines);
    }

    /**
     * The admin window's CREAR_EMPRESA registers the company and its first year in CONT and builds
     * CONT_<year>_<company>; CREAR_EJERCICIO adds a later year and refuses one that exists.
     */
    @Test
    void proceduresCreateACompanyAndItsYears() throws Exception {
        Object previous = TestCompany.useFolder(base);
        // Registered only when absent, because the driver's procedure table outlives a single
        // test.
        if (XDriver.getProcedure("CREAR_EMPRESA") == null) {
            XDriver.addProcedure("CREAR_EMPRESA", CompanyCreator.class);
        }
        if (XDriver.getProcedure("CREAR_EJERCICIO") == null) {
            XDriver.addProcedure("CREAR_EJERCICIO", FiscalYearCreator.class);
        }
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    // CREAR_EMPRESA below is given country 'ES', which this row provides.
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                String out = call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Prueba SL",
                    "B12345678", "ES", "Calle 1", null, "28001", "Madrid", "Madrid", null, 10,
                    new XDate(2024, 1, 1), new XDate(2025, 4, 30));
                assertTrue(out.contains("Se ha creado la empresa 'Prueba SL' con el código 1."), out);
                // Adds year 2025 for company 1 with level 8, which PARCONT.NIVMOV shows below.
                call(c, "CALL CREAR_EJERCICIO (?,?,?,?)", 1, 8, new XDate(2025, 1, 1),
                    new XDate(2026, 4, 30));
                // The same year a second time is refused.
                SQLException twice = assertThrows(SQLException.class, () -> call(c,
                    "CALL CREAR_EJERCICIO (?,?,?,?)", 1, 8, new XDate(2025, 1, 1), new XDate(2026, 4, 30)));
                assertTrue(twice.getMessage().contains("Ya existe el ejercicio 2025 en la empresa 1."));
                // Undoes the refused call before the checks read CONT.
                c.rollback();

                assertEquals("1 Prueba SL J;", rows(c, "SELECT CODIGO,NOMBRE,FACETIPO FROM EMPRESAS"));
                assertEquals("1 2024;1 2025;", rows(c, "SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA"));
                assertEquals("1 2024 DBA;1 2025 DBA;",
                    rows(c, "SELECT EMPRESA,ANYO,USUARIO FROM ACCESOS"));
            }
            try (Connection c = connect("CONT_2025_1")) {
                // FECHA0 is the first day, FECHA12 the end of the twelfth month (31-12-2025) and
                // FECHA13 the end date passed, 30-04-2026.
                assertEquals("8 01-01-2025 31-12-2025 30-04-2026;",
                    rows(c, "SELECT NIVMOV,FECHA0,FECHA12,FECHA13 FROM PARCONT"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
