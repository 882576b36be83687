/*
 * Runs the VAT stored procedures of a company database through JDBC, plus a Facturae signing round
 * trip. The rows helper renders any query as sorted lines, so a comparison does not depend on row
 * order. The call helper binds the parameters, reads the result of CALL statements, and commits,
 * or rolls back and rethrows. The invoice helper builds the row map and flag list that FRM_IVA
 * takes for an insert. The register test enters customers, a supplier, registers and invoices for
 * fiscal year 2025 in sequence. It checks the breakdown table, a date outside the year, the 303
 * and 347 reports, an update, the withholdings listing and the purge, each step building on the
 * data of the earlier ones. The signing test makes a key with keytool, signs a minimal Facturae
 * document and verifies it with XmlNode.
 */
package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Output VAT invoices entered through the register's procedure FRM_IVA (VatEntry), and the model
 * 303 summary (INF_IVA_303) and the model 347 (INF_IVA_347, yearly threshold) computed from them;
 * input invoices with and without a withholding, and the withholdings listing (INF_RETENCIONES);
 * the purge of an earlier year's invoices (DEPURAR_IVA);
 * a Facturae signed as FacturaeWriter signs it (XAdES, SHA1) is verified by the Facturae viewer.
 */
class VatRegisterTest {

    /**
     * JUnit makes a new directory for each test; it holds the company data, and the keystore and
     * signed XML.
     */
    @TempDir
    Path base;

    private static String rows(Connection c, String sql) throws SQLException {
        // A TreeSet sorts the lines and drops exact duplicates, so two identical rows count once.
        TreeSet<String> lines = new TreeSet<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder line = new StringBuilder();
                // Columns are joined by single spaces, and a null column prints as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    line.append(i > 1 ? " " : "").append(rs.getObject(i));
                lines.add(line.append(';').toString());
            }
        }
        return String.join("", lines);
    }

    private static String call(Connection c, String sql, Object... params) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            // Only statements that start with "CALL" have their result read; any other statement
            // goes through executeUpdate and returns "".
            if (sql.startsWith("CALL")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        out.append(i > 1 ? " " : "").append(rs.getObject(i));
                    out.append(';');
                }
            } else {
                ps.executeUpdate();
            }
            // Each call commits on its own; after a failure the rollback undoes the partial work,
            // and the test goes on using the same connection after the refused 2026 invoice.
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        }
        return out.toString();
    }

    private static BigDecimal d(String s) {
        return new BigDecimal(s);
    }

    /** An output invoice of series A with up to four VAT lines (base, rate, quota each). */
    private static void invoice(Connection c, int number, int customer, XDate date, BigDecimal... lines) throws SQLException {
        // An output invoice: register IVAREP, contact type C and no withholding.
        invoice(c, "IVAREP", "C", number, customer, date, BigDecimal.ZERO, lines);
    }

    /**
     * An invoice of series A in the given register, of its date's year up to 2025; a withholding
     * rate applies to the first base.
     */
    private static void invoice(Connection c, String table, String type, int number, int subject, XDate date,
            BigDecimal withholding, BigDecimal... lines) throws SQLException {
        XMap row = new XMap();
        // The year is capped at 2025, so an invoice dated 2026 is sent with ANYO 2025 but a 2026
        // FECHAREG, which is the case the test expects to be refused.
        row.put("ANYO", Math.min(date.getAnyo(), 2025));
        row.put("SERIE", "A");
        row.put("NUMERO", number);
        row.put("FECHAREG", date);
        row.put("FECHADOC", date);
        row.put("CONTIP", type);
        row.put("CONCOD", subject);
        row.put("CAMBIO", BigDecimal.ONE);
        for (String col : new String[] {"BASEEX", "GASTOSF", "BASERET", "IMPRET", "PRONPAGO"})
            row.put(col, BigDecimal.ZERO);
        row.put("PORRET", withholding);
        // The withholding is applied to the first base: 1000.00 × 15 = 15000.00, movePointLeft(2)
        // gives 150.0000, and setScale(2) gives 150.00.
        if (withholding.signum() != 0) {
            row.put("BASERET", lines[0]);
            row.put("IMPRET", lines[0].multiply(withholding).movePointLeft(2).setScale(2));
        }
        XArray bases = new XArray();
        for (int i = 1; i <= 4; i++) {
            boolean given = i * 3 <= lines.length;
            row.put("IVABIM" + i, given ? lines[i * 3 - 3] : BigDecimal.ZERO);
            row.put("IVAPOR" + i, given ? lines[i * 3 - 2] : BigDecimal.ZERO);
            row.put("IVAIMP" + i, given ? lines[i * 3 - 1] : BigDecimal.ZERO);
            for (String col : new String[] {"RECBIM", "RECPOR", "RECIMP"})
                row.put(col + i, BigDecimal.ZERO);
            if (given) {
                // One breakdown entry per given line, with account "700000000" + i and the line's
                // base; these become the IVADREP rows the test checks.
                XArray b = new XArray();
                b.add("700000000" + i);
                b.add(null);
                b.add(lines[i * 3 - 3]);
                bases.add(b);
            }
        }
        XArray flags = new XArray();
        flags.add(false); // no journal entry
        flags.add(false); // no collections
        flags.add(false); // duplicate check is for input invoices
        flags.add(bases);
        // FRM_IVA is called for an insert with four parameters: the action, the register table,
        // the row map and the flags.
        call(c, "CALL FRM_IVA (?,?,?,?)", "INSERT", table, row, flags);
    }

    @Test
    void invoicesWithSeveralVatLinesMakeModels303And347() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Registro IVA SL", "B12345674", new XDate(2025, 1, 1), new XDate(2026, 4, 30));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2025_1", "DBA", "SQL")) {
                call(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "C", 1, "Cliente SA", "12345678Z", 1, "ES");
                call(c, "INSERT INTO CLIENTES (CODIGO) VALUES (?)", 1);
                call(c, "INSERT INTO IVASREP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,EXENTO) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    "A", "Ventas", false, "N", "N", "V", false, false, false, false);
                // Invoices 1 and 2 fall in the first quarter and invoice 3 in the second, which is
                // what the 303 checks rely on.
                invoice(c, 1, 1, new XDate(2025, 2, 3), d("100.00"), d("21"), d("21.00"));
                invoice(c, 2, 1, new XDate(2025, 2, 10), d("200.00"), d("21"), d("42.00"), d("50.00"), d("10"), d("5.00"));
                invoice(c, 3, 1, new XDate(2025, 5, 6), d("80.00"), d("4"), d("3.20"));
                // Each VAT line given makes one IVADREP row, so invoice 2 has two rows.
                assertEquals("1 1 7000000001 100.00;2 1 7000000001 200.00;2 2 7000000002 50.00;3 1 7000000001 80.00;",
                    rows(c, "SELECT NUMERO,CODIGO,CUENTA,IMPORTE FROM IVADREP"));
                SQLException outside = assertThrows(SQLException.class,
                    () -> invoice(c, 4, 1, new XDate(2026, 2, 3), d("10.00"), d("21"), d("2.10")));
                assertTrue(outside.getMessage().contains("no corresponde al ejercicio 2025"), outside.getMessage());

                // Rows: type, total label, base, rate, quota. The first quarter has invoices 1 and 2 only.
                String q1 = call(c, "CALL INF_IVA_303 (?,?,?)", new XDate(2025, 1, 1), new XDate(2025, 3, 31), false);
                // For the first quarter at 21%, the base is 100 + 200 = 300 and the quota is 21 +
                // 42 = 63; at 10%, they are 50 and 5; the accrued VAT is 63 + 5 = 68.
                assertTrue(q1.contains(";null null 300.00 21 63.00;") && q1.contains(";null null 50.00 10 5.00;"), q1);
                assertTrue(q1.contains("Total  IVA DEVENGADO: null null 68.00;"), q1);
                assertTrue(q1.contains("Total  RESULTADO RÉGIMEN GENERAL: null null 68.00;"), q1);
                String q2 = call(c, "CALL INF_IVA_303 (?,?,?)", new XDate(2025, 4, 1), new XDate(2025, 6, 30), false);
                // Only invoice 3 is in the second quarter, so its quota of 3.20 is the whole
                // total.
                assertTrue(q2.contains(";null null 80.00 4 3.20;") && q2.contains("Total  IVA DEVENGADO: null null 3.20;"), q2);

                // Model 347: only a customer whose yearly operations exceed 3005.06 is declared.
                call(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "C", 2, "Cliente Menor SL", "87654321X", 1, "ES");
                call(c, "INSERT INTO CLIENTES (CODIGO) VALUES (?)", 2);
                // Customer 1's bases now add up to 100 + 250 + 80 + 3000 = 3430, above 3005.06;
                // customer 2 has 1000 in base, or 1210 with VAT, which is below it either way.
                invoice(c, 4, 1, new XDate(2025, 9, 1), d("3000.00"), d("21"), d("630.00"));
                invoice(c, 5, 2, new XDate(2025, 9, 2), d("1000.00"), d("21"), d("210.00"));
                String m347 = call(c, "CALL INF_IVA_347 (?,?,?,?,?,?,?,?,?,?,?)", "Registro IVA SL", "B12345674", 2025, "T",
                    null, 1, null, null, "Contacto", 600000000, false);
                assertTrue(m347.contains("12345678Z") && !m347.contains("87654321X"), m347);

                // An update that leaves the breakdown untouched (no bases, as the register sends it
                // without lines) keeps the stored bases of invoice 5.
                StringBuilder columns = new StringBuilder();
                // stored holds the row as read, and changed holds the same values except OBSERV,
                // in the column order collected in columns.
                XArray stored = new XArray(), changed = new XArray();
                try (Statement s = c.createStatement();
                        ResultSet rs = s.executeQuery("SELECT * FROM IVAREP WHERE ANYO=2025 AND SERIE='A' AND NUMERO=5")) {
                    rs.next();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        String name = rs.getMetaData().getColumnName(i);
                        columns.append(i > 1 ? "," : "").append(name);
                        stored.add(rs.getObject(i));
                        changed.add("OBSERV".equals(name) ? "Revisada" : rs.getObject(i));
                    }
                }
                XArray update = new XArray(), untouched = new XArray();
                // These flags have only three elements, with no bases list as fourth element,
                // unlike the flags that invoice builds.
                for (Object o : new Object[] {false, false, false})
                    untouched.add(o);
                // The new values come before the old ones, and both follow the column list; ANYO,
                // SERIE and NUMERO are the key columns.
                for (Object o : new Object[] {"IVAREP", columns.toString(), "ANYO,SERIE,NUMERO", false, null, changed, stored, false, untouched})
                    update.add(o);
                call(c, "CALL FRM_IVA (?,?)", "UPDATE", update);
                assertTrue(rows(c, "SELECT NUMERO,OBSERV FROM IVAREP").contains("5 Revisada;"));
                // The breakdown row of invoice 5 is still there with its base of 1000.00 after the
                // update.
                assertTrue(rows(c, "SELECT NUMERO,CODIGO,CUENTA,IMPORTE FROM IVADREP").contains("5 1 7000000001 1000.00;"));

                // Withholdings of input invoices: only the one with a rate is listed.
                call(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "P", 1, "Asesor SL", "12345678Z", 1, "ES");
                // Supplier 1 has a 15% withholding and shares its tax id with customer 1.
                call(c, "INSERT INTO PROVEEDORES (CODIGO,TIPO,TIPORET,RETENCION) VALUES (?,?,?,?)", 1, "P", 1, d("15"));
                call(c, "INSERT INTO IVASSOP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,EXENTO) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    "A", "Compras", false, "N", "N", "V", false, false, false, false);
                // Input invoice 1 has a 15% withholding on 1000.00, which gives 150.00; invoice 2
                // has none and must not be listed.
                invoice(c, "IVASOP", "P", 1, 1, new XDate(2025, 3, 3), d("15"), d("1000.00"), d("21"), d("210.00"));
                invoice(c, "IVASOP", "P", 2, 1, new XDate(2025, 3, 4), BigDecimal.ZERO, d("400.00"), d("21"), d("84.00"));
                // The first call gets the register, a flag, the date range and three nulls; the
                // listing is then read by a second call that passes only the register and the
                // flag.
                XArray run = new XArray();
                for (Object o : new Object[] {"IVASOP", true, new XDate(2025, 1, 1), new XDate(2025, 12, 31), null, null, null})
                    run.add(o);
                call(c, "CALL INF_RETENCIONES (?)", run);
                XArray read = new XArray();
                read.add("IVASOP");
                read.add(true);
                // Type header, the supplier's totals, then its one invoice with a withholding.
                String listed = call(c, "CALL INF_RETENCIONES (?)", read).replace("null ", "").replace(" null", "");
                // The nulls are removed before comparing, so the expected text holds only real
                // values; only input invoice 1 appears.
                assertEquals("1 Profesionales;P 1 Asesor SL 12345678Z 1000.00 15.00 150.00;1000.00 15.00 150.00 2025 A 1 03-03-2025 03-03-2025;",
                    listed);

                // The purge up to 2024, as its windows call it (every client; supplier 1), deletes
                // the invoices of 2023 and keeps those of 2025.
                invoice(c, "IVAREP", "C", 1, 1, new XDate(2023, 2, 3), BigDecimal.ZERO, d("100.00"), d("21"), d("21.00"));
                // Both registers now hold an invoice dated 2023, with ANYO 2023 because of the
                // cap, next to the 2025 ones.
                invoice(c, "IVASOP", "P", 1, 1, new XDate(2023, 2, 3), BigDecimal.ZERO, d("100.00"), d("21"), d("21.00"));
                // Calls the purge with year 2024 for type C with a null code, then for type P with
                // supplier 1.
                for (Object[] args : new Object[][] {{2024, "C", null}, {2024, "P", 1}}) {
                    try (PreparedStatement sp = c.prepareStatement("CALL DEPURAR_IVA (?,?,?)")) {
                        for (int i = 0; i < args.length; i++)
                            sp.setObject(i + 1, args[i]);
                        sp.executeUpdate();
                    }
                }
                // Only the 2023 invoices are gone; the 2025 invoices numbered 1 to 5 remain.
                assertEquals("2025 1;2025 2;2025 3;2025 4;2025 5;", rows(c, "SELECT ANYO,NUMERO FROM IVAREP"));
                assertEquals("2025 1;2025 2;", rows(c, "SELECT ANYO,NUMERO FROM IVASOP"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }

    @Test
    void aFacturaeSignedByTheProgramIsVerifiedByTheViewer() throws Exception {
        // The keystore is created inside the test's temporary directory.
        Path p12 = base.resolve("cert.p12");
        // Runs the keytool of the running JDK to make a 2048-bit RSA key valid for 30 days, with
        // the CN that the verification text must show; inheritIO shows its output, and an exit
        // code of 0 is required.
        Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "f",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Registro IVA SL", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", p12.toString(), "-storepass", "secreto", "-keypass", "secreto").inheritIO().start();
        assertEquals(0, kt.waitFor());
        // The signer as FacturaeWriter.loadSigner makes it: Facturae's policy and SHA1.
        XadesSigner signer = new XadesSigner(new KeyStoreCredentials(Files.readAllBytes(p12), "secreto"),
            "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf",
            "Ohixl6upD6av8N7pEvDABhEL6hM=", "SHA1");
        // A minimal Facturae document: the declaration, the root element with its namespace, and
        // one InvoiceNumber.
        RecordWriter xml = new RecordWriter();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.begin("fe:Facturae xmlns:fe=\"http://www.facturae.es/Facturae/2014/v3.2.1/Facturae\"");
        xml.element("InvoiceNumber", "1");
        xml.end("fe:Facturae");
        Path file = base.resolve("factura.xml");
        // sign returns the signed bytes, which are written straight to the file.
        Files.write(file, signer.sign(xml, new XDate(2025, 2, 3), null));
        // XmlNode reads the file back and checks the signature; the result's text names the
        // subject of the signing certificate.
        SignatureResult result = new XmlNode(file.toFile()).verifySignature();
        assertTrue(result.isValid(), result.toString());
        assertEquals("Firmada por: CN=Registro IVA SL", result.toString());
    }
}
