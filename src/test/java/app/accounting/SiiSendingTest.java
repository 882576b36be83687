package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * An SII round of issued invoices against the stand-in of stubs/sii (started by stubs/sii/start.sh;
 * the JVM gets its hosts file and trust store): the invoices are marked sent, the one with a wrong
 * customer NIF comes back refused, and the error mail goes to PARIVA.MAILTO.
 */
class SiiSendingTest {

    @TempDir
    Path base;

    /**
     * Written by the mail-sink thread and read by the test; every access locks on this builder.
     */
    private final StringBuilder mail = new StringBuilder();

    /** Accepts one SMTP session on loopback and keeps the message text. */
    private int startMailSink() throws Exception {
        // Port 0 lets the system choose a free port. It is returned so PARIVA.MAILPORT can point
        // at it.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Only one connection is accepted; the server socket closes when that session ends.
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = c.getOutputStream();
                // SMTP clients wait for the 220 greeting before sending their first command.
                out.write("220 sink\r\n".getBytes());
                boolean data = false;
                for (String line; (line = in.readLine()) != null; ) {
                    String reply = "250 ok";
                    // Inside DATA, every line up to a lone "." is message text and gets no reply.
                    // The "." itself is answered with 250.
                    if (data) {
                        if (!line.equals(".")) {
                            synchronized (mail) { mail.append(line).append('\n'); }
                            continue;
                        }
                        data = false;
                    } else if (line.equals("DATA")) {
                        data = true;
                        reply = "354 go";
                    } else if (line.equals("QUIT")) {
                        out.write("221 bye\r\n".getBytes());
                        break;
                    }
                    // Any command other than DATA and QUIT is answered with 250.
                    out.write((reply + "\r\n").getBytes());
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a sink that never gets a connection does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private static String rows(Connection c, String sql) throws Exception {
        // A sorted set makes the result independent of row order, and identical rows collapse into
        // one.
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

    private static void run(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            if (sql.startsWith("CALL")) {
                // The caller commits: SII_RUN commits or rolls back each round itself.
                ResultSet rs = ps.executeQuery();
                while (rs.next()) { }
                return;
            }
            ps.executeUpdate();
        }
        // Only statements other than CALL are committed here.
        c.commit();
    }

    /** Enters an output VAT invoice through the register's procedure FRM_IVA (as the VAT import does). */
    static void invoice(Connection c, int number, int customer, BigDecimal... baseRateVat) throws Exception {
        XMap row = new XMap();
        row.put("ANYO", 2025);
        row.put("SERIE", "A");
        row.put("NUMERO", number);
        row.put("FECHAREG", new XDate(2025, 2, number));
        row.put("FECHADOC", new XDate(2025, 2, number));
        row.put("CONTIP", "C");
        row.put("CONCOD", customer);
        row.put("CAMBIO", BigDecimal.ONE);
        for (String col : new String[] {"BASEEX", "GASTOSF", "BASERET", "PORRET", "IMPRET", "PRONPAGO"})
            row.put(col, BigDecimal.ZERO);
        for (int i = 1; i <= 4; i++) {
            // Each VAT bracket takes three values: base, rate and amount. Bracket i is filled only
            // when 3·i values are given. With six values, brackets 1 and 2 are filled and 3 and 4
            // are zero.
            boolean given = i * 3 <= baseRateVat.length;
            row.put("IVABIM" + i, given ? baseRateVat[i * 3 - 3] : BigDecimal.ZERO);
            row.put("IVAPOR" + i, given ? baseRateVat[i * 3 - 2] : BigDecimal.ZERO);
            row.put("IVAIMP" + i, given ? baseRateVat[i * 3 - 1] : BigDecimal.ZERO);
            for (String col : new String[] {"RECBIM", "RECPOR", "RECIMP"})
                row.put(col + i, BigDecimal.ZERO);
        }
        XArray flags = new XArray();
        flags.add(false); // no journal entry
        flags.add(false); // no collections
        flags.add(false); // no duplicate check (received invoices only)
        run(c, "CALL FRM_IVA (?,?,?,?)", "INSERT", "IVAREP", row, flags);
        // Needed because the CALL branch of run does not commit.
        c.commit();
    }

    @Test
    void anSiiRoundMarksInvoicesSentAndRefused() throws Exception {
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "the SII stand-in is not set up (stubs/sii/start.sh)");
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Envios SII SL", "B12345674", new XDate(2025, 1, 1), new XDate(2026, 4, 30));
            Path p12 = base.resolve("cert.p12");
            // The store and key passwords must match the certificate password passed to SII_RUN
            // ("secreto").
            Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sii",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Envios SII SL", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", "secreto", "-keypass", "secreto").inheritIO().start();
            assertEquals(0, kt.waitFor());
            int smtp = startMailSink();
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2025_1", "DBA", "SQL")) {
                // Mail goes to the loopback sink on the port it was given.
                run(c, "UPDATE PARIVA SET SIIPROD=?,SIIAUTO=?,SIIDIAS=?,MAILTO=?,MAILFROM=?,MAILSMTP=?,MAILPORT=? WHERE CODIGO=1",
                    false, false, 0, "fiscal@example.com", "cont@example.com", "127.0.0.1", smtp);
                run(c, "INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE) VALUES (?,?)", 1, Files.readAllBytes(p12));
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "C", 1, "Cliente Bueno SA", "12345678Z", 1, "ES");
                // Invoice 3 goes to this customer. The expected refusal quotes this NIF.
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS) VALUES (?,?,?,?,?,?)",
                    "C", 2, "Cliente Errado SA", "12345678A", 1, "ES");
                run(c, "INSERT INTO IVASREP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS) VALUES (?,?,?,?,?,?,?,?,?)",
                    "A", "Ventas", true, "N", "N", "V", false, false, false);
                BigDecimal b100 = new BigDecimal("100.00"), b21 = new BigDecimal("21"), v21 = new BigDecimal("21.00");
                invoice(c, 1, 1, b100, b21, v21);
                // Two brackets: 200 at 21 % = 42 and 50 at 10 % = 5.
                invoice(c, 2, 1, new BigDecimal("200.00"), b21, new BigDecimal("42.00"), new BigDecimal("50.00"),
                    new BigDecimal("10"), new BigDecimal("5.00"));
                invoice(c, 3, 2, b100, b21, v21);

                // Company name, tax id, certificate password, pre-inclusion, communication, scope, series, keys.
                run(c, "CALL SII_RUN (?,?,?,?,?,?,?,?)", "Envios SII SL", "B12345674", "secreto", false, "A0", "IVAREP", null, null);

                // One send for all three invoices. One refusal makes it "Parcialmente correcto",
                // and the send still gets a CSV.
                assertEquals("Facturas emitidas Parcialmente correcto true;",
                    rows(c, "SELECT NOMBRE,ESTADO,CSV<>NULL FROM SIIENVIOS"));
                assertEquals("2025 A 1 Correcto;2025 A 2 Correcto;2025 A 3 Incorrecto;",
                    rows(c, "SELECT ANYO,SERIE,NUMERO,ESTADO FROM SIIIVAREP"));
                assertTrue(rows(c, "SELECT NUMERO,OBSERV FROM SIIIVAREP").contains("3 El NIF no está identificado. NIF:12345678A;"));
                assertEquals("1 true;2 true;3 true;", rows(c, "SELECT NUMERO,SIIENVIO FROM IVAREP"));
                String text;
                synchronized (mail) { text = mail.toString(); }
                // The body starts after the first blank line and is Base64 under MIME rules.
                String body = text.substring(text.indexOf("\n\n") + 2);
                String decoded = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
                assertTrue(text.contains("fiscal@example.com") && decoded.contains("Factura:  2025-A.3"), text + decoded);

                // A second round finds nothing pending: no invoice is sent again.
                run(c, "CALL SII_RUN (?,?,?,?,?,?,?,?)", "Envios SII SL", "B12345674", "secreto", false, "A0", "IVAREP", null, null);
                // All three rows still belong to send 1, so the second round added none.
                assertEquals("1 2025 A 1 Correcto;1 2025 A 2 Correcto;1 2025 A 3 Incorrecto;",
                    rows(c, "SELECT ENVIO,ANYO,SERIE,NUMERO,ESTADO FROM SIIIVAREP"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
