package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lib.util.MailSettings;
import lib.util.MailTransport;
import lib.util.XArray;
import lib.util.XMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * E-mail sending (Personal): the mailing is registered with FRM_ENVIOMAIL as the sending window
 * does, and its stored message goes through the program's SMTP code to the mail server of this
 * machine (port in mail.smtp.port or MAIL_SMTP_PORT, its maildir in mail.dir or MAIL_DIR).
 */
class MailSendTest {
    /**
     * The folder is static, so it is shared by the whole class and can hold the data directory.
     */
    @TempDir
    static Path base;

    private static String setting(String property, String env) {
        // The system property takes precedence over the environment variable. A missing one fails
        // with a message naming both.
        String value = System.getProperty(property, System.getenv(env));
        assertNotNull(value, "Falta " + property + " / " + env + ": el servidor de correo de pruebas");
        return value;
    }

    @Test
    void aMailingReachesTheMailServer() throws Exception {
        int port = Integer.parseInt(setting("mail.smtp.port", "MAIL_SMTP_PORT"));
        Path maildir = Path.of(setting("mail.dir", "MAIL_DIR"), "new");
        // DataDirectory's jarDir is pointed at the temp folder, with a trailing separator, through
        // reflection. It is put back in the finally block.
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        // The driver's procedures are registered process-wide, so FRM_ENVIOMAIL is added only if
        // no earlier test did so.
        if (XDriver.getProcedure("FRM_ENVIOMAIL") == null)
            XDriver.addProcedure("FRM_ENVIOMAIL", MailDispatch.class);
        // A subject unique to this run picks out its messages from whatever else is in the
        // maildir.
        String subject = "Aviso " + System.nanoTime();
        // The header lines end in CRLF, and an empty line separates them from the body.
        String eml = "From: empresa@prueba.es\r\nSubject: " + subject + "\r\n\r\nCierre del ejercicio.\r\n";
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("MAILTEST_2024_1", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://MAILTEST_2024_1", "DBA", "SQL")) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                FiscalYearCreator.runForeignKeyScript(runner, c, runner.schemaScriptPath());
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO PARPERSONAL (CODIGO,MAILFROM,MAILSMTP,MAILPORT,MAILTRUST)"
                        + " VALUES (1,'empresa@prueba.es','127.0.0.1'," + port + ",FALSE)");
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('X',1,'Uno SL','uno@cliente.es')");
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('X',2,'Dos SL','dos@cliente.es')");
                    // Contact 3 has no address and contact 4 has one without '@'. Only contacts 1
                    // and 2 are expected in the mailing.
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('X',3,'Sin correo')");
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,EMAIL) VALUES ('X',4,'Mal','sin-arroba')");
                }
                c.commit();
                Integer code;
                try (PreparedStatement call = c.prepareStatement("CALL FRM_ENVIOMAIL (?,?)")) {
                    // Selección: contactos de tipo "Otros" con dirección válida.
                    XMap filter = new XMap();
                    filter.put("CONTIP", "X");
                    filter.put("OCULTAR", false);
                    // TMP sets up the selection that the NEW call below sends to.
                    call.setObject(1, "TMP");
                    call.setObject(2, filter);
                    call.executeUpdate();
                    // Envío a todos los seleccionados (lista vacía).
                    byte[] bytes = eml.getBytes(StandardCharsets.UTF_8);
                    XMap mailing = new XMap();
                    mailing.put("DESTINOS", new XArray());
                    mailing.put("FILENAME", "aviso.eml");
                    // FILESIZE is the stored message's byte count and matches the stream.
                    mailing.put("FILESIZE", bytes.length);
                    mailing.put("FILEBLOB", new ByteArrayInputStream(bytes));
                    call.setObject(1, "NEW");
                    call.setObject(2, mailing);
                    ResultSet rs = call.executeQuery();
                    assertTrue(rs.next());
                    // The mailing's code returned by NEW is what the GET call needs.
                    code = (Integer) rs.getObject("CODIGO");
                }
                c.commit();
                List<String> addresses = new ArrayList<>();
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT EMAIL FROM ENVIOMAILDIR WHERE NOT ENVIADO ORDER BY CODIGO")) {
                    while (rs.next())
                        addresses.add(rs.getString(1).trim());
                }
                // The addresses are sorted before comparing, so the order of ENVIOMAILDIR's codes
                // is not asserted.
                assertEquals(List.of("dos@cliente.es", "uno@cliente.es"), addresses.stream().sorted().toList());
                // Lo que hace la tarea de envío: la configuración y el mensaje guardado, y el envío.
                File file = base.resolve("envio.eml").toFile();
                MailSettings settings;
                try (PreparedStatement call = c.prepareStatement("CALL FRM_ENVIOMAIL (?,?)")) {
                    XMap get = new XMap();
                    get.put("CODIGO", code);
                    // EMLFILE asks GET to return the stored message in FILEBLOB as well as the
                    // SMTP settings.
                    get.put("EMLFILE", true);
                    call.setObject(1, "GET");
                    call.setObject(2, get);
                    ResultSet rs = call.executeQuery();
                    assertTrue(rs.next());
                    settings = new MailSettings(rs.getString("MAILSMTP"), (Integer) rs.getObject("MAILPORT"),
                        rs.getString("MAILUSER"), (byte[]) rs.getObject("MAILPASS"), rs.getString("MAILSECUR"),
                        rs.getBoolean("MAILTRUST"), rs.getString("MAILFROM"));
                    try (InputStream in = rs.getBinaryStream("FILEBLOB")) {
                        Files.copy(in, file.toPath());
                    }
                }
                // The transport is closed after the last send, even when a send fails.
                try (MailTransport transport = settings.openTransport()) {
                    for (String address : addresses)
                        transport.send(address, file);
                }
            }
            List<String> received = new ArrayList<>();
            // Delivered messages land in the maildir's "new" folder.
            try (Stream<Path> files = Files.list(maildir)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String text = Files.readString(p, StandardCharsets.UTF_8);
                    if (text.contains("Subject: " + subject))
                        received.add(text);
                }
            }
            // Exactly one message per valid contact must carry this run's subject.
            assertEquals(2, received.size());
            assertTrue(received.stream().anyMatch(t -> t.contains("uno@cliente.es")));
            assertTrue(received.stream().anyMatch(t -> t.contains("dos@cliente.es")));
            // Either message will do; both carry the same body.
            assertTrue(received.get(0).contains("Cierre del ejercicio."));
        } finally {
            dir.set(null, previous);
        }
    }
}
