package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * ASIENTOS_RENUMERAR (RenumberEntries, run by JournalRenumberTask from the renumbering window):
 * entries are numbered again from 1 in date order, and their lines follow them.
 */
class JournalRenumberTest {

    @TempDir
    Path base;

    /**
     * Each row becomes its columns joined by spaces and ended by ';'.
     */
    private static String query(Connection c, String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    out.append(i > 1 ? " " : "").append(rs.getObject(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    @Test
    void entriesAreNumberedAgainInDateOrder() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Numeros SL", "B99887766", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                c.commit();
                // Entries typed out of date order: 1 in June, 2 in March, 5 in January.
                int[][] entries = {{1, 6, 10}, {2, 3, 5}, {5, 1, 20}};
                for (int[] e : entries) {
                    XDate date = new XDate(2024, e[1], e[2]);
                    // For example, 5 × 10 = 50 becomes 50.00. The scale of 2 makes it print like
                    // the VALOR column does.
                    BigDecimal amount = BigDecimal.valueOf(e[0] * 10L, 0).setScale(2);
                    call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", e[0], "FECHA", date, "DIARIO", 1));
                    // Unlike the journal window's path, these lines give their LINEA explicitly.
                    call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", e[0], "LINEA", 1, "CUENTA", "5720000000",
                        "ESDEBE", true, "VALOR", amount, "FECHA", date));
                    call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", e[0], "LINEA", 2, "CUENTA", "7000000000",
                        "ESDEBE", false, "VALOR", amount, "FECHA", date));
                }
                c.commit();
                // An output invoice of December posts its entry (6), which the renumbering makes 4.
                call(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS,CUENTA) VALUES ('C',1,'Cliente SA','12345678Z',1,'ES','4300000000')");
                call(c, "INSERT INTO CLIENTES (CODIGO) VALUES (1)");
                call(c, "INSERT INTO IVASREP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,EXENTO) "
                    + "VALUES ('A','Ventas',FALSE,'N','N','V',FALSE,FALSE,FALSE,FALSE)");
                XMap invoice = map("ANYO", 2024, "SERIE", "A", "NUMERO", 1, "FECHAREG", new XDate(2024, 12, 2),
                    "FECHADOC", new XDate(2024, 12, 2), "CONTIP", "C", "CONCOD", 1, "CAMBIO", BigDecimal.ONE);
                // Every amount column the invoice carries starts at zero. Only the first VAT row
                // counts: a base of 100.00 at 21 % gives 21.00.
                for (String col : new String[] {"BASEEX", "GASTOSF", "BASERET", "IMPRET", "PRONPAGO", "PORRET"})
                    invoice.put(col, BigDecimal.ZERO);
                for (int i = 1; i <= 4; i++)
                    for (String col : new String[] {"IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP"})
                        invoice.put(col + i, BigDecimal.ZERO);
                invoice.put("IVABIM1", new BigDecimal("100.00"));
                invoice.put("IVAPOR1", new BigDecimal("21"));
                invoice.put("IVAIMP1", new BigDecimal("21.00"));
                // This local base shadows the temp-folder field. Each base row is {account, null,
                // amount}.
                XArray base = new XArray(), flags = new XArray(), bases = new XArray();
                base.add("7000000000");
                base.add(null);
                base.add(new BigDecimal("100.00"));
                bases.add(base);
                flags.add(true);
                flags.add(false);
                flags.add(false);
                flags.add(bases);
                // Entries 1, 2 and 5 already exist, and the invoice's entry is asserted as 6.
                call(c, "CALL FRM_IVA (?,?,?,?)", "INSERT", "IVAREP", invoice, flags);
                c.commit();
                assertEquals("6;", query(c, "SELECT ASIENTO FROM IVAREP"));

                call(c, "CALL ASIENTOS_RENUMERAR");
                c.commit();
                // In date order: 20 January (was 5), 5 March (was 2), 10 June (was 1) and 2
                // December (was 6) become 1 to 4.
                assertEquals("1 20-01-2024;2 05-03-2024;3 10-06-2024;4 02-12-2024;",
                    query(c, "SELECT CODIGO,FECHA FROM ASIENTOS ORDER BY CODIGO"));
                // The invoice's reference to its entry is renumbered along with the entry.
                assertEquals("4;", query(c, "SELECT ASIENTO FROM IVAREP"));
                // Each entry keeps its own lines under the new number.
                assertEquals("1 1 50.00;1 2 50.00;2 1 20.00;2 2 20.00;3 1 10.00;3 2 10.00;4 1 121.00;4 2 100.00;4 3 21.00;",
                    query(c, "SELECT ASIENTO,LINEA,VALOR FROM APUNTES ORDER BY ASIENTO,LINEA"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
