package lib.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Configuración del servidor de correo (columnas MAILSMTP, MAILPORT, MAILUSER, MAILPASS,
 * MAILSECUR, MAILTRUST y MAILFROM) y envío de mensajes con ella.
 * <p>
 * La seguridad es nula (sin cifrar, puerto 25), "T" (STARTTLS, puerto 587) o "S" (SSL, puerto
 * 465); un puerto nulo toma el de la seguridad. La contraseña llega cifrada con ByteXorCodec. Los
 * mensajes se componen aquí en MIME: texto en UTF-8 (HTML si empieza por &lt;html) y los adjuntos
 * en base64. Un corte de conexión (SocketException) o un plazo vencido (InterruptedIOException)
 * llegan tal cual; cualquier otro fallo se da como SQLException.
 */
public class MailSettings {

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final String security;
	private final boolean verifyCert;
	private final String from;

	public MailSettings(String host, Integer port, String user, byte[] password, String security,
		boolean verifyCert, String from)
	{
		this.host = host;
		this.security = security;
		// A null port gives 465 for "S" and 587 for "T". Anything else, including an unknown code,
		// gives 25.
		this.port = port != null ? port : "S".equals(security) ? 465 : "T".equals(security) ? 587 : 25;
		this.user = user;
		this.password = ByteXorCodec.decode(password);
		this.verifyCert = verifyCert;
		this.from = from;
	}

	/** Abre una sesión con el servidor; se cierra con close(). */
	public MailTransport openTransport() throws IOException {
		// A blank host fails before any socket is opened.
		if (host == null || host.trim().isEmpty()) {
			throw new IOException("No se ha definido el servidor de correo.");
		}
		// MAIL FROM gets only the bare address. The From header keeps the full text.
		return new MailTransport(host.trim(), port, security, verifyCert, user, password, addressOf(from));
	}

	/** Comprueba que el servidor acepta la conexión y las credenciales. */
	public void connect() throws SQLException {
		// EHLO, TLS and authentication all happen in the MailTransport constructor, so opening and
		// closing is enough to test the credentials.
		try (MailTransport transport = openTransport()) {
			// Sólo se abre y se cierra.
		} catch (IOException e) {
			throw Diagnostics.toSQLException(e);
		}
	}

	public void send(String to, String subject, String text) throws InterruptedIOException, SocketException, SQLException {
		send(to, subject, text, new FileBase64Encoder[0]);
	}

	/** Envía un mensaje a una o varias direcciones (separadas por comas o puntos y coma). */
	public void send(String to, String subject, String text, FileBase64Encoder[] attachments)
		throws InterruptedIOException, SocketException, SQLException
	{
		List<String> recipients = new ArrayList<>();
		// Empty pieces, as in "a;;b", are skipped. A null or blank to ends with the SQLException
		// below before any connection is made.
		for (String r : (to == null ? "" : to).split("[,;]")) {
			if (r.trim().length() > 0) {
				recipients.add(addressOf(r));
			}
		}
		if (recipients.isEmpty()) {
			throw new SQLException("No se ha indicado la dirección del destinatario.");
		}
		try (MailTransport transport = openTransport()) {
			transport.send(recipients, compose(to, subject, text, attachments));
		} catch (InterruptedIOException | SocketException e) {
			throw e;
		} catch (IOException e) {
			throw Diagnostics.toSQLException(e);
		}
	}

	byte[] compose(String to, String subject, String text, FileBase64Encoder[] attachments) throws IOException {
		StringWriter m = new StringWriter();
		header(m, "Date", ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME));
		header(m, "From", from);
		header(m, "To", to);
		// The Subject uses CRLF plus a space as separator, so long encoded subjects fold onto
		// continuation lines. From and To are written as they are.
		m.write("Subject: " + encodeWord(subject == null ? "" : subject, "\r\n ") + "\r\n");
		header(m, "MIME-Version", "1.0");
		// text must not be null. Leading whitespace is ignored and case does not matter, so "
		// <HTML>" is sent as text/html.
		String type = text.stripLeading().regionMatches(true, 0, "<html", 0, 5) ? "text/html" : "text/plain";
		// The MIME encoder breaks lines at 76 characters with CRLF.
		String body = Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		if (attachments.length == 0) {
			header(m, "Content-Type", type + "; charset=UTF-8");
			header(m, "Content-Transfer-Encoding", "base64");
			m.write("\r\n" + body + "\r\n");
		} else {
			// "=_" cannot occur in base64 text, so the boundary never appears inside an encoded
			// part.
			String boundary = "=_" + UUID.randomUUID();
			header(m, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
			m.write("\r\n--" + boundary + "\r\n");
			header(m, "Content-Type", type + "; charset=UTF-8");
			header(m, "Content-Transfer-Encoding", "base64");
			m.write("\r\n" + body + "\r\n");
			for (FileBase64Encoder a : attachments) {
				// A space separator is used because the name sits inside a quoted parameter, where
				// a line fold does not belong.
				String name = encodeWord(a.getLabel(), " ");
				// The type is guessed from the label's extension. An unknown extension falls back
				// to application/octet-stream.
				String mime = URLConnection.guessContentTypeFromName(a.getLabel());
				m.write("--" + boundary + "\r\n");
				header(m, "Content-Type", (mime != null ? mime : "application/octet-stream") + "; name=\"" + name + "\"");
				header(m, "Content-Transfer-Encoding", "base64");
				m.write("Content-Disposition: attachment; filename=\"" + name + "\"");
				// writeBase64 empieza cada línea con CRLF: la primera cierra la cabecera y deja la
				// línea en blanco que separa el contenido.
				m.write("\r\n");
				a.writeBase64(m);
				m.write("\r\n");
			}
			m.write("--" + boundary + "--\r\n");
		}
		// Everything is ASCII at this point except raw From and To values, which go out as UTF-8
		// bytes.
		return m.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void header(StringWriter m, String name, String value) {
		// Un salto de línea dentro de un valor añadiría cabeceras.
		m.write(name + ": " + (value == null ? "" : value.replaceAll("[\r\n]+", " ")) + "\r\n");
	}

	/**
	 * Texto de cabecera: tal cual si es ASCII imprimible, si no como palabras "=?UTF-8?B?...?="
	 * unidas por separator.
	 */
	static String encodeWord(String text, String separator) {
		// Line breaks are removed even from ASCII text, so the value cannot add header lines.
		text = text.replaceAll("[\r\n]+", " ");
		// Only printable ASCII, 0x20 to 0x7E, is left unencoded.
		if (text.matches("[\\x20-\\x7e]*")) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		int start = 0;
		while (start < text.length()) {
			// Trozos de hasta 45 bytes (60 caracteres en base64) sin partir un carácter.
			int end = start;
			int bytes = 0;
			while (end < text.length()) {
				int cp = text.codePointAt(end);
				int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
				// 45 bytes become 60 base64 characters. With "=?UTF-8?B?" and "?=" that makes 72,
				// within the 75-character limit of RFC 2047. A code point has at most 4 bytes, so
				// each chunk takes at least one and the loop always advances.
				if (bytes + n > 45) {
					break;
				}
				bytes += n;
				end += Character.charCount(cp);
			}
			if (result.length() > 0) {
				result.append(separator);
			}
			result.append("=?UTF-8?B?")
				.append(Base64.getEncoder().encodeToString(text.substring(start, end).getBytes(StandardCharsets.UTF_8)))
				.append("?=");
			start = end;
		}
		return result.toString();
	}

	/** La dirección de "Nombre &lt;usuario@dominio&gt;", o el texto entero si no lleva &lt;&gt;. */
	static String addressOf(String text) {
		if (text == null) {
			return null;
		}
		int open = text.lastIndexOf('<');
		int close = text.lastIndexOf('>');
		return (open >= 0 && close > open ? text.substring(open + 1, close) : text).trim();
	}
}
