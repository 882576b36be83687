package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * The VAT import (menu ImportarIva): a CSV in the csvu layout (types, then register column names)
 * whose lines IvaImportTask turns into FRM_IVA calls, output and input invoices chosen by CONTIP.
 */
class VatImportTest {

    @TempDir
    Path base;

    private static String rows(Connection c, String sql) throws SQLException {
        TreeSet<String> lines = new TreeSet<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    line.append(i > 1 ? " " : "").append(rs.getObject(i));
                lines.add(line.append(';').toString());
            }
        }
        return String.join("", lines);
    }

    private static void call(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
            c.commit();
        } catch (SQLException e) {
            // A failed statement is rolled back, so the next call starts with no pending work.
            c.rollback();
            throw e;
        }
    }

    /** Reads the file as the import task does and enters each line; returns the lines entered. */
    private static int importFile(Connection c, Path file) throws IOException, SQLException {
        XDate yearStart;
        // The fiscal year start from PARCONT code 1 is passed to invoiceCall.
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1")) {
            rs.next();
            yearStart = (XDate) rs.getObject(1);
        }
        int count = 0;
        // Arguments: ';' separates fields, '"' quotes, ',' is the decimal mark ("100,00" is
        // 100.00), and dates are dd/MM/yyyy.
        try (CsvReader csv = new CsvReader(file.toString(), false, ';', '"', ',', "dd/MM/yyyy")) {
            ArrayList types = new ArrayList();
            ArrayList<String> names = new ArrayList<>();
            CsvTableImporter.readHeader(csv, types, names, new HashSet<>());
            Object[] values = new Object[names.size()];
            // A blank line has no column, so it is skipped. nextLine still runs, and the count
            // leaves it out.
            while (csv.hasChar()) {
                if (csv.hasColumn()) {
                    CsvTableImporter.readRow(csv, types, values);
                    // A line with more columns than the header throws here.
                    csv.checkNoMoreColumns();
                    call(c, "CALL FRM_IVA (?,?,?,?)", IvaImportTask.invoiceCall(names, values, 10, yearStart));
                    count++;
                }
                csv.nextLine();
            }
        }
        return count;
    }

    @Test
    void importedInvoicesEnterBothRegistersWithTheirBases() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Importa IVA SL", "B12345674", new XDate(2025, 1, 1), new XDate(2026, 4, 30));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2025_1", "DBA", "SQL")) {
                // The customer and the supplier with CONCOD 1 must exist before the invoices name
                // them.
                call(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "C", 1, "Cliente SA", "12345678Z", 1, "ES");
                call(c, "INSERT INTO CLIENTES (CODIGO) VALUES (?)", 1);
                call(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "P", 1, "Proveedor SL", "87654321X", 1, "ES");
                call(c, "INSERT INTO PROVEEDORES (CODIGO) VALUES (?)", 1);
                // Series A is an output register and B an input one. Each CSV line's CONTIP
                // chooses between them.
                call(c, "INSERT INTO IVASREP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,EXENTO) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    "A", "Ventas", false, "N", "N", "V", false, false, false, false);
                call(c, "INSERT INTO IVASSOP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,EXENTO,DUA) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                    "B", "Compras", false, "N", "N", "V", false, false, false, false, false);

                Path file = base.resolve("iva.csv");
                // The trailing "" ends the file with a newline.
                Files.writeString(file, String.join("\n",
                    "CHAR;INTEGER;DATE;DATE;CHAR;INTEGER;DECIMAL;DECIMAL;DECIMAL;DECIMAL;DECIMAL;DECIMAL;CHAR;CHAR",
                    "SERIE;NUMERO;FECHAREG;FECHADOC;CONTIP;CONCOD;IVABIM1;IVAPOR1;IVAIMP1;IVABIM2;IVAPOR2;IVAIMP2;CUENTA1;CUENTA2",
                    "A;1;03/02/2025;03/02/2025;C;1;100,00;21;21,00;;;;700.1;",
                    "A;2;10/02/2025;;C;1;200,00;21;42,00;50,00;10;5,00;700.1;705.2",
                    "B;7;12/02/2025;11/02/2025;P;1;300,00;21;63,00;;;;600.1;", ""));
                assertEquals(3, importFile(c, file));
                // an invoice without document date takes the registration date
                assertEquals("2025 A 1 C 1 03-02-2025 100.00 0.00 21.00 0.00;2025 A 2 C 1 10-02-2025 200.00 50.00 42.00 5.00;",
                    rows(c, "SELECT ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHADOC,IVABIM1,IVABIM2,IVAIMP1,IVAIMP2 FROM IVAREP"));
                // A dot in the account fills with zeros to ten digits: 700.1 becomes 7000000001
                // and 705.2 becomes 7050000002.
                assertEquals("1 1 7000000001 100.00;2 1 7000000001 200.00;2 2 7050000002 50.00;",
                    rows(c, "SELECT NUMERO,CODIGO,CUENTA,IMPORTE FROM IVADREP"));
                // The supplier line reaches only the input register and its detail.
                assertEquals("2025 B 7 P 300.00 63.00;", rows(c, "SELECT ANYO,SERIE,NUMERO,CONTIP,IVABIM1,IVAIMP1 FROM IVASOP"));
                assertEquals("7 1 6000000001 300.00;", rows(c, "SELECT NUMERO,CODIGO,CUENTA,IMPORTE FROM IVADSOP"));

                // A line whose subject type is neither customer nor supplier is refused before the
                // register is touched; one dated after the fiscal year is refused by the register.
                Path wrong = base.resolve("mal.csv");
                Files.writeString(wrong, "CHAR;INTEGER;DATE;DATE;CHAR;INTEGER\nSERIE;NUMERO;FECHAREG;FECHADOC;CONTIP;CONCOD\nA;3;03/03/2025;03/03/2025;X;1\n");
                IOException type = assertThrows(IOException.class, () -> importFile(c, wrong));
                assertTrue(type.getMessage().contains("Tipo de sujeto erróneo"), type.getMessage());
                Path late = base.resolve("tarde.csv");
                // ANYO says 2025 while the dates fall in 2026.
                Files.writeString(late, "CHAR;INTEGER;INTEGER;DATE;DATE;CHAR;INTEGER;DECIMAL;DECIMAL;DECIMAL\n"
                    + "SERIE;NUMERO;ANYO;FECHAREG;FECHADOC;CONTIP;CONCOD;IVABIM1;IVAPOR1;IVAIMP1\nA;3;2025;03/02/2026;03/02/2026;C;1;10,00;21;2,10\n");
                SQLException outside = assertThrows(SQLException.class, () -> importFile(c, late));
                assertTrue(outside.getMessage().contains("no corresponde al ejercicio 2025"), outside.getMessage());

                // A file with Windows line ends and a blank line before the rows: the blank line is no row.
                Path crlf = base.resolve("crlf.csv");
                // CRLF line ends, with a blank line between the header and the single row.
                Files.writeString(crlf, "CHAR;INTEGER;DATE;DATE;CHAR;INTEGER;DECIMAL;DECIMAL;DECIMAL;CHAR\r\n"
                    + "SERIE;NUMERO;FECHAREG;FECHADOC;CONTIP;CONCOD;IVABIM1;IVAPOR1;IVAIMP1;CUENTA1\r\n\r\n"
                    + "A;3;15/02/2025;15/02/2025;C;1;10,00;21;2,10;700.1\r\n");
                assertEquals(1, importFile(c, crlf));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
