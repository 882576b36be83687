package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;

class ReceiptPrintTest {

    @TempDir
    Path base;

    /**
     * Cobros › Recibos › Impresión reads the chosen receipt format with its letterhead before the
     * page is laid out; a format that does not exist is refused with the program's message.
     */
    @Test
    void theReceiptFormatIsReadWithItsLetterhead() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2032_4", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2032_4", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO MEMBRETES (CODIGO,MEMBRETN,MEMBRETR) VALUES (2,'Cobros SL','Calle 1')");
                // MEMBRETE 2 points at the letterhead inserted above.
                s.executeUpdate("INSERT INTO FORRECIBOS (CODIGO,NOMBRE,DOCUMENTO,MEMBRETE,PAGANCHURA) VALUES (1,'Normal','Recibo Nº',2,2100)");
                c.commit();

                DataRow format = ReceiptPrintMenu.loadFormat(c, 1);
                assertEquals("Recibo Nº", format.getStringByName("DOCUMENTO").trim());
                assertEquals(2100, format.getIntByName("PAGANCHURA"));
                // The letterhead's columns come back under the M. prefix.
                assertEquals("Cobros SL", format.getStringByName("M.MEMBRETN").trim());
                assertEquals("Calle 1", format.getStringByName("M.MEMBRETR").trim());
                // Nothing here supplies L.IMAGEN, so it reads null.
                assertEquals(null, format.getValueByName("L.IMAGEN"));

                // No format has code 9.
                SQLException none = assertThrows(SQLException.class, () -> ReceiptPrintMenu.loadFormat(c, 9));
                assertEquals("No se ha definido el formato de recibos.", none.getMessage());
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
