package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.XDriver;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The account and journal imports (menus ImportarCuentas and ImportarAsientos): the rows their
 * tasks read from the CSV go in blocks to CUENTASMOV_IMPORTAR (AccountImporter) and
 * APUNTES_IMPORTAR (JournalEntryWriter).
 */
class AccountJournalImportTest {

    @TempDir
    Path base;

    @AfterEach
    void restoreDataDirectory() throws Exception {
        // Puts back the data directory that openYear changed, even when the test fails.
        JournalPostingTest.restore();
    }

    private static XArray list(Object... values) {
        XArray a = new XArray();
        for (Object v : values)
            a.add(v);
        return a;
    }

    private static BigDecimal amount(String value) {
        return value == null ? null : new BigDecimal(value);
    }

    /** One block as AccountMovementImportTask sends it: rows of code, name and four amounts. */
    private static void importAccounts(Connection c, boolean createParents, XArray... rows) throws SQLException {
        // Registers the procedure only if no procedure is registered under that name yet.
        if (XDriver.getProcedure("CUENTASMOV_IMPORTAR") == null)
            XDriver.addProcedure("CUENTASMOV_IMPORTAR", AccountImporter.class);
        try (PreparedStatement ps = c.prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?)")) {
            // The whole block goes as one XArray parameter; the second says whether missing groups
            // are created.
            ps.setObject(1, list((Object[]) rows));
            ps.setObject(2, createParents);
            ps.executeUpdate();
            c.commit();
        } catch (SQLException e) {
            // Rolled back so a rejected block leaves no rows and the connection stays usable for
            // the next checks.
            c.rollback();
            throw e;
        }
    }

    private static XArray account(String code, String name, String debit, String credit) {
        // Code, name, debit, credit and two amounts left null.
        return list(code, name, amount(debit), amount(credit), null, null);
    }

    /** The calls JournalImportTask makes: first with null (table locks), then one block of lines. */
    private static void importLines(Connection c, XArray... lines) throws SQLException {
        if (XDriver.getProcedure("APUNTES_IMPORTAR") == null)
            XDriver.addProcedure("APUNTES_IMPORTAR", JournalEntryWriter.class);
        try (PreparedStatement ps = c.prepareStatement("CALL APUNTES_IMPORTAR (?)")) {
            // The first call, with null, only takes the table locks.
            ps.setObject(1, null);
            ps.executeUpdate();
            ps.setObject(1, list((Object[]) lines));
            ps.executeUpdate();
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        }
    }

    private static XArray line(int entry, XDate date, String account, String side, String value, String counterpart) {
        // Entry, date, account, side (D or H), amount, counterpart and four null columns.
        return list(entry, date, account, side, amount(value), counterpart, null, null, null, null);
    }

    @Test
    void importedAccountsAndEntriesShowInTheAccountsAndTheJournal() throws Exception {
        try (Connection c = JournalPostingTest.openYear(base)) {
            // Null amounts are stored as 0.00, as the later query shows.
            importAccounts(c, false, account("4300000001", "Cliente Uno", "100.50", "0.00"),
                account("4300000002", "Cliente Dos", null, null));
            // A second import replaces the amounts and the name; a new group is made on request.
            importAccounts(c, true, account("4300000001", "Cliente Uno SA", "150.50", "0.00"),
                account("9999000007", "Cuenta nueva", "1.00", "2.00"));
            // Group 43 shows the sum of its accounts after the second import. 9999 exists only
            // because the second call asked for missing groups.
            assertEquals("43 CLIENTES 150.50 0.00;4300000001 Cliente Uno SA 150.50 0.00;4300000002 Cliente Dos 0.00 0.00;"
                    + "9999 Importación de Cuentas 1.00 2.00;9999000007 Cuenta nueva 1.00 2.00;",
                JournalPostingTest.query(c, "SELECT CODIGO,NOMBRE,DEBEANT,HABERANT FROM CUENTAS WHERE CODIGO='43'"
                    + " OR CODIGO='4300000001' OR CODIGO='4300000002' OR CODIGO='9999' OR CODIGO='9999000007' ORDER BY CODIGO"));
            // A two-digit code is a group, not a movement account, and is refused.
            SQLException shortCode = assertThrows(SQLException.class, () -> importAccounts(c, false, account("43", "Corta", null, null)));
            assertTrue(shortCode.getMessage().contains("La cuenta 43 no es de movimiento."), shortCode.getMessage());
            // Without creating groups, a code whose level-4 group is missing is refused.
            SQLException noParent = assertThrows(SQLException.class,
                () -> importAccounts(c, false, account("9998000001", "Sin grupo", null, null)));
            assertTrue(noParent.getMessage().contains("No existe una cuenta acumuladora de nivel 4"), noParent.getMessage());

            // Two entries of two lines in one block, each with its own header.
            XDate first = new XDate(2024, 4, 2), second = new XDate(2024, 4, 3);
            // Entry numbers from the file are not kept: 7 and 8 become entries 2 and 3.
            importLines(c, line(7, first, "4300000001", "D", "121.00", "7000000000"),
                line(7, first, "7000000000", "H", "121.00", "9990000009"),
                line(8, second, "5720000000", "D", "50.25", "4300000000"),
                line(8, second, "4300000000", "H", "50.25", null));
            // Each entry header holds the debit and credit totals of its lines.
            assertEquals("2 02-04-2024 121.00 121.00;3 03-04-2024 50.25 50.25;",
                JournalPostingTest.query(c, "SELECT CODIGO,FECHA,DEBE,HABER FROM ASIENTOS WHERE CODIGO>1 ORDER BY CODIGO"));
            // A counterpart missing from the accounts is dropped.
            assertEquals("2 1 4300000001 true 7000000000;2 2 7000000000 false null;3 1 5720000000 true 4300000000;"
                    + "3 2 4300000000 false null;",
                JournalPostingTest.query(c, "SELECT ASIENTO,LINEA,CUENTA,ESDEBE,CONTRAP FROM APUNTES WHERE ASIENTO>1 ORDER BY ASIENTO,LINEA"));
            // Lines with the same entry number must share one date.
            SQLException dates = assertThrows(SQLException.class, () -> importLines(c,
                line(9, first, "4300000000", "D", "1.00", null), line(9, second, "7000000000", "H", "1.00", null)));
            assertTrue(dates.getMessage().contains("El asiento 9 tiene apuntes con fechas distintas."), dates.getMessage());
        }
    }
}
