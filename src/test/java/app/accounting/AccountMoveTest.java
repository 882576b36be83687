package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;

/**
 * CUENTASMOV_CAMBIAR (AccountBalanceMove, behind Cuentas › C. cuenta de movimiento) on the entry
 * that JournalPostingTest posts: it reads each table by its account column, so those columns need
 * an index in the company-year schema. CUENTAS_REGISTRAR (AccountLedger, behind Cuentas ›
 * Mantenimiento) on the same entry's accounts.
 */
class AccountMoveTest {

    @TempDir
    static Path base;
    private static Connection c;

    @BeforeAll
    static void year() throws Exception {
        // The connection and the company year come from JournalPostingTest, so these tests work on
        // the entry that class posts.
        c = JournalPostingTest.openYear(base);
    }

    @AfterAll
    static void close() throws Exception {
        c.close();
        // Closed before the restore so that restore runs after this class's last use of the year.
        JournalPostingTest.restore();
    }

    /** The lines, counterparts and sums of one account pass to another. */
    @Test
    void aMovementAccountChangeMovesLinesAndSums() throws Exception {
        TestCompany.call(c, "CALL CUENTASMOV_CAMBIAR (?,?)", "7000000000", "7050000000");
        c.commit();
        assertEquals("1 5720000000 7050000000;2 7050000000 5720000000;3 4300000000 null;4 7050000000 null;",
            JournalPostingTest.query(c, "SELECT LINEA,CUENTA,CONTRAP FROM APUNTES ORDER BY ASIENTO,LINEA"));
        // The March sums of 700 pass whole to 705, leaving 700 at zero.
        assertEquals("700 0.00 0.00;705 0.00 150.00;",
            JournalPostingTest.query(c, "SELECT CODIGO,DEBE3,HABER3 FROM CUENTAS WHERE CODIGO='700' OR CODIGO='705' ORDER BY CODIGO"));
    }

    /** An account saved between existing ones takes over the accounts below it and their sums. */
    @Test
    void anIntermediateAccountTakesOverTheSumsBelowIt() throws Exception {
        // The form's row in AccountLedger's column order: code, name, four more, then the amounts.
        XArray values = new XArray();
        values.add("57200");
        values.add("Bancos");
        // Columns 3 to 40 give 38 values, so the row has 40 in all: four nulls (3 to 6), then 34
        // zero amounts.
        for (int i = 3; i <= 40; i++) {
            values.add(i < 7 ? null : BigDecimal.ZERO);
        }
        TestCompany.call(c, "CALL CUENTAS_REGISTRAR (?,?)", "INSERT", values);
        c.commit();
        // 57200 accumulates into 5720, and 5720000000 now accumulates into 57200, whose March
        // debit equals that account's 120.00.
        assertEquals("57200 5720 120.00;5720000000 57200 120.00;",
            JournalPostingTest.query(c, "SELECT CODIGO,CACUM,DEBE3 FROM CUENTAS WHERE CODIGO='57200' OR CODIGO='5720000000' ORDER BY CODIGO"));
    }
}
