package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cuentas › C. nivel de movimiento (MovementLevelUpdater) renames each account with
 * "UPDATE CASCADE CUENTAS SET CODIGO=? WHERE CODIGO=?": the journal lines follow through the
 * foreign keys of APUNTES (CUENTA, CONTRAP) on CUENTAS in the company-year schema.
 */
class MovementLevelChangeTest {

    @TempDir
    Path base;

    @AfterEach
    void restoreDataDirectory() throws Exception {
        // openYear saved the previous data folder statically, and this puts it back.
        JournalPostingTest.restore();
    }

    @Test
    void renamedAccountsCarryTheirJournalLines() throws Exception {
        try (Connection c = JournalPostingTest.openYear(base);
             PreparedStatement cascade = c.prepareStatement("UPDATE CASCADE CUENTAS SET CODIGO=? WHERE CODIGO=?")) {
            // Level 10 to 8: the two zeros after the fourth digit go.
            for (String code : new String[] {"5720000000", "7000000000"}) {
                // For example, "5720000000" becomes "5720" + "0000" = "57200000".
                cascade.setObject(1, code.substring(0, 4) + code.substring(6));
                cascade.setObject(2, code);
                cascade.executeUpdate();
            }
            c.commit();
            // Both CUENTA and CONTRAP follow the rename. 4300000000 was not renamed, and lines
            // without a counterpart keep null.
            assertEquals("1 57200000 70000000;2 70000000 57200000;3 4300000000 null;4 70000000 null;",
                JournalPostingTest.query(c, "SELECT LINEA,CUENTA,CONTRAP FROM APUNTES ORDER BY ASIENTO,LINEA"));
        }
    }
}
