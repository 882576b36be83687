package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XArray;

/**
 * The base folder is static, so JUnit creates it once for the whole class.
 */
class ClassificationTypesTest {
    @TempDir
    static Path base;

    /**
     * A company-year database built by the shipped script holds the classification types of
     * clients (TIPOSCLI, named by CLITIPOS.TIPO) and the payment forecasts (PAGOSPREV); the type
     * filter of the listings (TIPOS_COMPROBAR) asks for all or any of the chosen types.
     */
    @Test
    void clientTypesFilterTheClients() throws Exception {
        // The previous folder is put back in the finally block, so later tests see the same
        // company folder as before.
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2031_7", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2031_7", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                // The tables come from the schema script, so it has to run before any INSERT.
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('MAY','Mayoristas')");
                s.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('EXP','Exportacion')");
                s.executeUpdate("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (7,'MAY')");
                s.executeUpdate("INSERT INTO PAGOSPREV (CODIGO,NOMBRE,TIPO,PERIODO,IMPORTE) VALUES (1,'Alquiler','M',1,850.00)");
                c.commit();
                ResultSet r = s.executeQuery("SELECT T.NOMBRE FROM CLITIPOS,TIPOSCLI T WHERE TIPO=T.CODIGO");
                assertTrue(r.next());
                assertEquals("Mayoristas", r.getString(1).trim());

                ExistenceChecker check = new ExistenceChecker();
                check.attach(c);
                XArray may = new XArray();
                may.add("MAY");
                XArray both = new XArray();
                both.add("MAY");
                both.add("EXP");
                // Client 7 has only MAY. With true every chosen type is required, so MAY alone
                // passes and MAY plus EXP fails for lack of EXP.
                assertTrue(check.exists("CLITIPOS", "CLIENTE", 7, true, may));
                assertFalse(check.exists("CLITIPOS", "CLIENTE", 7, true, both));
                // With false any chosen type is enough, so MAY matches; client 8 has no type row
                // at all.
                assertTrue(check.exists("CLITIPOS", "CLIENTE", 7, false, both));
                assertFalse(check.exists("CLITIPOS", "CLIENTE", 8, false, both));
                check.close();
            }
        } finally {
            TestCompany.restore(previous);
        }
    }

    /** IBAN check of bank account fields: ISO 13616 mod 97, country letters and length. */
    @Test
    void ibanCheckDigits() {
        assertTrue(IbanFieldHandler.isValid("ES9121000418450200051332"));
        // The same IBAN with the last digit changed fails the mod 97 check.
        assertFalse(IbanFieldHandler.isValid("ES9121000418450200051333"));
        // Without the country letters the IBAN is refused.
        assertFalse(IbanFieldHandler.isValid("9121000418450200051332"));
    }
}
