package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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

class CompanyImportTest {

    @TempDir
    Path base;

    private static Connection connect(String database) throws Exception {
        return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
    }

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

    private static String rows(Connection c, String sql) throws SQLException {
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

    /** The PDF's text with its page streams inflated. */
    private static String pdfText(byte[] pdf) throws java.io.IOException {
        // ISO-8859-1 maps each byte to one char, so the match offsets are also byte offsets into
        // pdf.
        String text = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder(text);
        // Only streams whose dictionary ends exactly with this text get inflated.
        java.util.regex.Matcher s = java.util.regex.Pattern.compile("/FlateDecode >>\nstream\n").matcher(text);
        while (s.find()) {
            int end = text.indexOf("\nendstream", s.end());
            // The inflated text goes after the raw text, so the contains checks see both.
            out.append(new String(new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(pdf, s.end(),
                end - s.end())).readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return out.toString();
    }

    /**
     * IMPORTAR_BD (admin menu "Importar base de datos") builds CONT_<year>_<company> from the
     * schema script for another company and copies into it the rows of a company-year database;
     * its first opening fills accounts, balances (NIC_CREAR_BALANCES) and ratios, and the ratio
     * report on them is written to PDF.
     */
    @Test
    void importCopiesACompanyYearIntoAnotherCompany() throws Exception {
        Object previous = TestCompany.useFolder(base);
        // Procedure name and class; a class name without a dot is taken from app.accounting.
        String[][] procedures = { { "CREAR_EMPRESA", "CompanyCreator" }, { "IMPORTAR_BD", "CompanyCopier" },
            { "NIC_CREAR_BALANCES", "BalanceCreator" }, { "NIC_CREAR_CUENTAS_RAIZ", "AccountChartLoader" },
            { "NIC_CREAR_RATIOS", "RatioSeeder" },
            { "UTBALANCES", "apl.AccountingBalanceCalculator" }, { "INF_RATIOS", "RatioReport" } };
        for (String[] p : procedures) {
            // Registered only when absent, because the driver's procedure table outlives a single
            // test.
            if (XDriver.getProcedure(p[0]) == null) {
                XDriver.addProcedure(p[0], Class.forName(p[1].contains(".") ? p[1] : "app.accounting." + p[1]));
            }
        }
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Origen SL", "B12345678", "ES",
                    "Calle 1", null, "28001", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                    new XDate(2025, 4, 30));
                // Company 2 starts in 2023, so the import adds its 2024 year rather than
                // overwriting one.
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Destino SL", "B87654321", "ES",
                    "Calle 2", null, "28002", "Madrid", "Madrid", null, 10, new XDate(2023, 1, 1),
                    new XDate(2024, 4, 30));
            }
            try (Connection c = connect("CONT_2024_1"); Statement s = c.createStatement()) {
                // A row that only the source year has, to show the copy reached the target.
                s.executeUpdate("INSERT INTO CONCONT (CODIGO,NOMBRE) VALUES (900,'Pago proveedor')");
                c.commit();
            }
            try (Connection c = connect("CONT")) {
                // Copies CONT_2024_1 into company 2, which gives CONT_2024_2.
                call(c, "CALL IMPORTAR_BD (?,?,?)", "/apl/cont/prog/secuencia.txt", 2, "CONT_2024_1");
                assertEquals("1 2024;2 2023;2 2024;", rows(c, "SELECT EMPRESA,ANYO FROM BDDATOS"));
            }
            try (Connection c = connect("CONT_2024_2")) {
                assertEquals("900 Pago proveedor;", rows(c, "SELECT CODIGO,NOMBRE FROM CONCONT WHERE CODIGO=900"));
                // The copied year keeps the source's first day.
                assertEquals("01-01-2024", rows(c, "SELECT FECHA0 FROM PARCONT").replace(";", ""));
                // The accounting window's first opening: root accounts, NIC_CREAR_BALANCES, ratios.
                DatabaseSetup.initialize(c);
                assertEquals("1 BALANCE PYMES;2 CUENTA DE PÉRDIDAS Y GANANCIAS PYMES;3 BALANCE ABREVIADO;4 CUENTA DE PÉRDIDAS Y GANANCIAS ABREVIADA;",
                    rows(c, "SELECT CODIGO,NOMBRE FROM BALANCES"));
                // Every heading a ratio reads is one of the new balances' headings.
                String ratioRows = rows(c, "SELECT COUNT FROM RATIOSEPI");
                // Guards against the join check below passing with zero ratio headings.
                assertTrue(!ratioRows.equals("0;"), ratioRows);
                // Economic return adds the financial expenses back: heading 15 holds them negative (-G in ratio 25).
                assertEquals("(R - G) / TPNP;", rows(c, "SELECT FORMULA FROM RATIOS WHERE CODIGO=26"));
                // Each ratio heading matches a heading of the new balances, so the joined count
                // equals the total.
                assertEquals(ratioRows, rows(c, "SELECT COUNT FROM RATIOSEPI R,BALANEPI E WHERE R.BALANCE=E.BALANCE"
                    + " AND R.GRUPO=E.GRUPO AND R.EPIGRAFE=E.EPIGRAFE"));
                // Cash counts on the asset side only with a debit balance.
                assertEquals("57 true null;", rows(c, "SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU"
                    + " WHERE BALANCE=3 AND GRUPO='1' AND EPIGRAFE='B.VII' AND CUENTA='57'"));
                // The totals add up over every heading and account of the balance with no error.
                assertEquals("0\n", call(c, "CALL UTBALANCES (?,?,?,?,?,?,?,?)", 3, "1", "·",
                    new XDate(2024, 1, 1), new XDate(2024, 12, 31), false, false, false).replaceAll("\\.0+", ""));

                // The ratio report (INFORME_RATIOS) on these balances, written to PDF page by page.
                RatiosReport report = new RatiosReport();
                report.attach(c);
                lib.util.XMap params = new lib.util.XMap();
                params.put("FECHAINI", new XDate(2024, 1, 1));
                params.put("FECHAFIN", new XDate(2024, 12, 31));
                // Page, margins and printable region as the PDF export (PdfFileExport) sets them.
                java.awt.Dimension size = report.getSize();
                java.awt.Insets margin = report.getMargins();
                // The printable region is the page less its margins.
                PageSource pages = report.buildResult(new java.awt.Rectangle(0, 0, size.width - margin.left - margin.right,
                    size.height - margin.top - margin.bottom), params);
                File pdf = base.resolve("ratios.pdf").toFile();
                int count = 0;
                try (PdfDocument doc = new PdfDocument(pdf, null, null, false)) {
                    doc.setPageSize(size);
                    doc.setMargins(margin);
                    // Pages are 1-based and pageAt returns null past the last, so count ends as
                    // the number of pages.
                    for (InsetBox page; (page = pages.pageAt(count + 1)) != null; count++) {
                        java.awt.Graphics2D g = doc.newPage();
                        Block.paintChild(Orientation.forPdf(), g, page);
                        g.dispose();
                    }
                }
                report.close();
                assertTrue(count > 1, "pages " + count);
                String text = pdfText(java.nio.file.Files.readAllBytes(pdf.toPath()));
                // The page tree's /Count has to equal the number of pages written.
                assertTrue(text.contains("/Count " + count), text);
                assertTrue(text.contains("Liquidez = A / P") && text.contains("Valor del ratio")
                    && text.contains("Deudas a corto plazo"), text);
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
