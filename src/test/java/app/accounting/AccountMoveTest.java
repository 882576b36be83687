package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CUENTASMOV_CAMBIAR (AccountBalanceMove, behind Cuentas › C. cuenta de movimiento) on the entry
 * that JournalPostingTest posts: it reads each table by its account column, so those columns need
 * an index in the company-year schema.
 */
class AccountMoveTest {

    @TempDir
    Path base;

    @AfterEach
    void restoreDataDirectory() throws Exception {
        JournalPostingTest.restore();
    }

    /** The lines, counterparts and sums of one account pass to another. */
    @Test
    void aMovementAccountChangeMovesLinesAndSums() throws Exception {
        try (Connection c = JournalPostingTest.openYear(base)) {
            TestCompany.call(c, "CALL CUENTASMOV_CAMBIAR (?,?)", "7000000000", "7050000000");
            c.commit();
            assertEquals("1 5720000000 7050000000;2 7050000000 5720000000;3 4300000000 null;4 7050000000 null;",
                JournalPostingTest.query(c, "SELECT LINEA,CUENTA,CONTRAP FROM APUNTES ORDER BY ASIENTO,LINEA"));
            assertEquals("700 0.00 0.00;705 0.00 150.00;",
                JournalPostingTest.query(c, "SELECT CODIGO,DEBE3,HABER3 FROM CUENTAS WHERE CODIGO='700' OR CODIGO='705' ORDER BY CODIGO"));
        }
    }
}
