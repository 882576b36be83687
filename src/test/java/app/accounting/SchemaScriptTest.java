package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaScriptTest {
    @TempDir
    static Path base;

    /**
     * The shipped scripts build CONT and a company-year database through the program's own script
     * runner; the foreign keys of the second pass make a deleted invoice take its lines with it.
     */
    @Test
    void scriptsBuildBothDatabases() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL")) {
                FiscalYearCreator.runSchemaScript(runner, c, "/apl/cont/prog/cont.txt");
                // After cont.txt, CONT holds exactly 19 tables. A table added to or removed from
                // the script changes this number.
                assertEquals(19, count(c, "SYS.TABLES"));
                // the balance epigraph screens look their rows up by type first (index BalEpiTipo)
                count(c, "BALANEPI WHERE TIPO='C' AND BALANCE=3 AND GRUPO='1' AND EPIGRAFE='A.I'");
            }
            DatabaseCreator.createDatabase("CONT_2024_1", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2024_1", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                // Tax types go in between the schema pass and the foreign-key pass of the same
                // script.
                FiscalYearCreator.insertTaxTypes(c);
                // The second pass over the same script adds the foreign keys that the deletes and
                // the UPDATE CASCADE below depend on.
                FiscalYearCreator.runForeignKeyScript(runner, c, runner.schemaScriptPath());
                assertEquals(29, count(c, "TAXTYPES"));
                count(c, "BALANEPI WHERE TIPO='C' AND BALANCE=3 AND GRUPO='1' AND EPIGRAFE='A.I'");
                // the collections listing reaches a collection's invoice through COBROSIVA (one per collection)
                count(c, "COBROS,COBROSIVA CI,IVAREP I WHERE CODIGO*=CI.COBRO AND CI.ANYO=I.ANYO AND CI.SERIE=I.SERIE AND CI.NUMERO=I.NUMERO");
                s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO) VALUES (2024,'V',1)");
                s.executeUpdate("INSERT INTO IVAREPLIN (ANYO,SERIE,NUMERO,LINEA) VALUES (2024,'V',1,1)");
                s.executeUpdate("INSERT INTO IVADREP (ANYO,SERIE,NUMERO,CODIGO) VALUES (2024,'V',1,1)");
                s.executeUpdate("DELETE FROM IVAREP WHERE ANYO=2024 AND SERIE='V' AND NUMERO=1");
                // Deleting the IVAREP header removed both its lines and its IVADREP rows.
                assertEquals(0, count(c, "IVAREPLIN") + count(c, "IVADREP"));
                // a receipt cancelled with its invoice takes its COBROSIVA link along, so re-entering the invoice can link again
                s.executeUpdate("INSERT INTO COBROS (CODIGO) VALUES (1)");
                s.executeUpdate("INSERT INTO COBROSIVA (ANYO,SERIE,NUMERO,COBRO) VALUES (2024,'V',1,1)");
                s.executeUpdate("DELETE FROM COBROS WHERE CODIGO=1");
                assertEquals(0, count(c, "COBROSIVA"));
                // renumbering an input invoice (UPDATE CASCADE) carries its payment link along
                s.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO) VALUES (2024,'C',1)");
                s.executeUpdate("INSERT INTO PAGOS (CODIGO) VALUES (1)");
                s.executeUpdate("INSERT INTO PAGOSIVA (ANYO,SERIE,NUMERO,PAGO) VALUES (2024,'C',1,1)");
                s.executeUpdate("UPDATE CASCADE IVASOP SET NUMERO=2 WHERE NUMERO=1 AND SERIE='C' AND ANYO=2024");
                assertEquals(1, count(c, "PAGOSIVA WHERE ANYO=2024 AND SERIE='C' AND NUMERO=2"));
                c.commit();
            }
        } finally {
            TestCompany.restore(previous);
        }
    }

    /**
     * Cont bd4 fdebug DB TRUE: a document that an entry uses (DOCASIENTOS, through the script's
     * foreign key to FILES) keeps its row and file; one that nothing uses is deleted. The document
     * delete of Asientos › Documentos (the document row, then its file) still goes through.
     */
    @Test
    void fdebugKeepsTheDocumentsThatEntriesUse() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2024_2", false);
            try (Connection c = TestCompany.connect("CONT_2024_2")) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                FiscalYearCreator.runForeignKeyScript(runner, c, runner.schemaScriptPath());
                FileStore files = new FileStore();
                files.attach(c);
                int used = files.saveFile("usado.txt", 1, new ByteArrayInputStream(new byte[1]));
                int spare = files.saveFile("libre.txt", 1, new ByteArrayInputStream(new byte[1]));
                TestCompany.run(c, "INSERT INTO DOCASIENTOS (CODIGO,FILE,NOMBRE) VALUES (1,?,'Factura')", used);
                XDriver.addProcedure("FILES_DEBUG", FileDebugger.class);
                // FILES_DEBUG takes the first argument as true here and null as the second.
                TestCompany.run(c, "CALL FILES_DEBUG (?,?)", true, null);
                // The unused file's row stays with its code negated and NAME null, while the used
                // one keeps its code and name. Rows sort by CODE, so the negative code comes
                // first.
                assertEquals("-" + spare + " null;" + used + " usado.txt;",
                    TestCompany.rows(c, "SELECT CODE,NAME FROM FILES ORDER BY CODE"));
                assertTrue(files.getFile(used, "usado.txt").exists());
                assertFalse(files.getFile(spare, "libre.txt").exists());
                // Same order as Asientos › Documentos: the DOCASIENTOS row that references the
                // file goes first, then the file itself.
                TestCompany.call(c, "DELETE FROM DOCASIENTOS WHERE CODIGO=1");
                files.deleteFile(used);
                c.commit();
                assertFalse(files.getFile(used, "usado.txt").exists());
            }
        } finally {
            TestCompany.restore(previous);
        }
    }

    /**
     * "table" may carry a join list and a WHERE clause after the table name. The dialect's COUNT
     * takes no "(*)".
     */
    private static int count(Connection c, String table) throws SQLException {
        try (Statement s = c.createStatement()) {
            ResultSet r = s.executeQuery("SELECT COUNT FROM " + table);
            r.next();
            return r.getInt(1);
        }
    }
}
