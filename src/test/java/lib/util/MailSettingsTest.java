package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailSettingsTest {

	/** Servidor SMTP mínimo: anota las órdenes y los mensajes, y rechaza RCPT a bad@x.es. */
	static class SmtpServer extends Thread {
		final ServerSocket server;
		final String ehlo;
		final List<String> commands = Collections.synchronizedList(new ArrayList<>());
		final List<String> messages = Collections.synchronizedList(new ArrayList<>());

		SmtpServer(String ehlo) throws IOException {
			this.ehlo = ehlo;
			// Port 0 picks a free port. Only the loopback address is bound.
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			// The thread is a daemon so a failing test cannot keep the JVM alive.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					try (Socket s = server.accept()) {
						serve(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)),
							s.getOutputStream());
					}
				}
			} catch (IOException closed) {
			}
		}

		private void serve(BufferedReader in, OutputStream out) throws IOException {
			reply(out, "220 prueba ESMTP");
			for (String line; (line = in.readLine()) != null;) {
				commands.add(line);
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO")) {
					reply(out, ehlo);
				} else if (cmd.startsWith("AUTH PLAIN")) {
					// substring(11) skips "AUTH PLAIN ". The token is an empty authorization
					// identity, then user and password, each after a NUL.
					String token = new String(Base64.getDecoder().decode(line.substring(11)), StandardCharsets.UTF_8);
					reply(out, token.equals("\0usuario\0secreto") ? "235 ok" : "535 no");
				} else if (cmd.startsWith("RCPT") && line.contains("bad@x.es")) {
					reply(out, "550 no existe");
				} else if (cmd.equals("DATA")) {
					reply(out, "354 adelante");
					StringBuilder data = new StringBuilder();
					// Reads up to the lone "." that ends DATA. Dot-stuffed lines are kept as sent,
					// which the message checks rely on.
					for (String d; !(d = in.readLine()).equals(".");) {
						data.append(d).append('\n');
					}
					messages.add(data.toString());
					reply(out, "250 aceptado");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 adios");
					return;
				} else {
					reply(out, "250 ok");
				}
			}
		}

		private static void reply(OutputStream out, String text) throws IOException {
			// Multi-line replies are written with \n and sent as CRLF lines.
			out.write((text.replace("\n", "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	@Test
	void sendsThroughTheSmtpDialogue(@TempDir Path dir) throws Exception {
		// In the EHLO reply "250-" continues a multi-line reply and "250 " ends it.
		SmtpServer smtp = new SmtpServer("250-prueba\n250-AUTH LOGIN PLAIN\n250 8BITMIME");
		MailSettings settings = new MailSettings("127.0.0.1", smtp.server.getLocalPort(), "usuario",
			ByteXorCodec.encode("secreto"), null, false, "Empresa <yo@x.es>");

		File eml = dir.resolve("m.eml").toFile();
		Files.writeString(eml.toPath(), "To: otro@x.es\nCc: copia@x.es\nSubject: Hola\n\n.linea con punto\nfin\n");
		try (MailTransport t = settings.openTransport()) {
			// A refused RCPT surfaces as an IOException starting with "Invalid address: ".
			IOException e = assertThrows(IOException.class, () -> t.send("bad@x.es", eml));
			assertTrue(e.getMessage().startsWith("Invalid address: "), e.getMessage());
			// La sesión sigue sirviendo tras el rechazo.
			t.send("ok@x.es", eml);
		}
		// RSET shows the session was reset after the rejected recipient.
		assertTrue(smtp.commands.contains("RSET"));
		assertTrue(smtp.commands.contains("MAIL FROM:<yo@x.es>"));
		// The To header becomes the actual recipient, Cc is dropped, and the body line starting
		// with a dot is doubled.
		assertEquals("To: ok@x.es\nSubject: Hola\n\n..linea con punto\nfin\n", smtp.messages.get(0));

		File pdf = dir.resolve("informe.pdf").toFile();
		Files.write(pdf.toPath(), new byte[] { 1, 2, 3 });
		// Recipients are separated by "; ". Each gets its own RCPT TO.
		settings.send("ok@x.es; dos@x.es", "Año 2024", "texto",
			new FileBase64Encoder[] { new FileBase64Encoder(pdf, "Año.pdf") });
		String m = smtp.messages.get(1);
		assertTrue(smtp.commands.contains("RCPT TO:<dos@x.es>"));
		// The non-ASCII subject goes out as a UTF-8 Base64 encoded word.
		assertTrue(m.contains("Subject: =?UTF-8?B?" + Base64.getEncoder().encodeToString("Año 2024".getBytes(StandardCharsets.UTF_8)) + "?="), m);
		assertTrue(m.contains("Content-Type: application/pdf; name=\"=?UTF-8?B?"), m);
		// Bytes 1, 2, 3 are 000000 010000 001000 000011 in 6-bit groups, which is "AQID".
		assertTrue(m.contains("\n\nAQID\n--"), m);

		smtp.server.close();
	}

	@Test
	void refusesToAuthenticateWithoutStartTls() throws Exception {
		SmtpServer smtp = new SmtpServer("250-prueba\n250 AUTH PLAIN");
		MailSettings settings = new MailSettings("127.0.0.1", smtp.server.getLocalPort(), "usuario",
			ByteXorCodec.encode("secreto"), "T", true, "yo@x.es");
		IOException e = assertThrows(IOException.class, settings::openTransport);
		assertTrue(e.getMessage().contains("STARTTLS"));
		// The server never offered STARTTLS, so no AUTH was sent over the plain connection.
		assertTrue(smtp.commands.stream().noneMatch(c -> c.startsWith("AUTH")));
		smtp.server.close();
	}
}
