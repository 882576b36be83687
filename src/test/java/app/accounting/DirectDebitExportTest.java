package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;

class DirectDebitExportTest {
    @TempDir
    static Path base;

    /**
     * DomPagosDisco: the SEPA transfer file of a direct debit holds each of its domiciled notes,
     * one batch per due date, paid to the supplier's IBAN from the bank's account.
     */
    @Test
    void directDebitFileHoldsItsNotes() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2031_8", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2031_8", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO BANCOS (CODIGO,IBAN,BIC) VALUES (1,'ES9121000418450200051332','CAIXESBBXXX')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',5,'Suministros SA')");
                s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,CTAIBAN) VALUES (5,'ES7921000813610123456789')");
                // TOTAL 350.50 is the sum of notes 11 (100.50) and 12 (250).
                s.executeUpdate("INSERT INTO DOMPAGOS (CODIGO,BANCO,FECHA,TOTAL) VALUES (3,1,'01-03-2031',350.50)");
                s.executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,DOMPAGO,CONTIP,CONCOD,FECHAVEN,IMPORTE)"
                    + " VALUES ('P',1,'A',11,3,'P',5,'10-03-2031',100.50)");
                s.executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,DOMPAGO,CONTIP,CONCOD,FECHAVEN,IMPORTE)"
                    + " VALUES ('P',1,'A',12,3,'P',5,'10-04-2031',250)");
                // Note 13 has no DOMPAGO, so it belongs to no direct debit and must be left out of
                // debit 3.
                s.executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,CONTIP,CONCOD,FECHAVEN,IMPORTE)"
                    + " VALUES ('P',1,'A',13,'P',5,'10-04-2031',999)");
                c.commit();
                File file = base.resolve("dom3.xml").toFile();
                // The return value is the number of notes written: 11 and 12.
                assertEquals(2, DirectDebitExportForm.writeDebits(c, 3, "Prueba SL", file));
                String xml = java.nio.file.Files.readString(file.toPath());
                assertTrue(xml.contains("<CtrlSum>350.50</CtrlSum>"), xml);
                // EndToEndId is built as TIPO-SERIE-NUMERO of the note.
                assertTrue(xml.contains("<EndToEndId>P-A-11</EndToEndId>"), xml);
                assertTrue(xml.contains("<EndToEndId>P-A-12</EndToEndId>"), xml);
                assertFalse(xml.contains("P-A-13"), xml);
                // The due date stored as 10-03-2031 is written in ISO form, 2031-03-10.
                assertTrue(xml.contains("<ReqdExctnDt>2031-03-10</ReqdExctnDt>"), xml);
                // The payee IBAN is the supplier's CTAIBAN, not the bank's.
                assertTrue(xml.contains("<IBAN>ES7921000813610123456789</IBAN>"), xml);
            }
        } finally {
            // The folder is restored in finally, so a failed assertion does not leave later tests
            // on this folder.
            TestCompany.restore(previous);
        }
    }
}
