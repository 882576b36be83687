package lib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sesión SMTP abierta con un servidor (ver {@link MailSettings#openTransport()}): saludo EHLO,
 * STARTTLS o SSL según la seguridad configurada, autenticación PLAIN o LOGIN, y después tantos
 * envíos (MAIL/RCPT/DATA) como se quiera hasta close() (QUIT).
 * <p>
 * Los fallos son IOException: un destinatario que el servidor rechaza de forma definitiva da
 * "Invalid address: ...", un corte de la conexión da SocketException y un plazo vencido
 * InterruptedIOException. Tras un envío fallido la sesión se deja lista (RSET) para el siguiente.
 */
public class MailTransport implements AutoCloseable {

	/**
	 * 60 seconds, applied to the connect and to every read.
	 */
	private static final int TIMEOUT = 60000;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private final String from;
	private String extensions = "";

	MailTransport(String host, int port, String security, boolean verifyCert, String user, String password,
		String from) throws IOException
	{
		this.from = from;
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			// "S" speaks TLS from the first byte, so the 220 greeting is read through TLS. "T"
			// upgrades only after EHLO.
			if ("S".equals(security)) {
				startTls(host, port, verifyCert);
			} else {
				open(socket);
			}
			reply(220);
			hello();
			if ("T".equals(security)) {
				if (!hasExtension("STARTTLS")) {
					throw new IOException("El servidor de correo no admite STARTTLS.");
				}
				// EHLO is repeated after STARTTLS because the list of extensions, including AUTH,
				// must be read again over TLS.
				command("STARTTLS", 220);
				startTls(host, port, verifyCert);
				hello();
			}
			// No AUTH is sent when the user is empty.
			if (user != null && user.length() > 0) {
				authenticate(user, password == null ? "" : password);
			}
		} catch (IOException | RuntimeException e) {
			// The caller never receives this object to close, so the socket must be closed here.
			// After open() it may be the TLS socket.
			socket.close();
			throw e;
		}
	}

	/**
	 * Envía un mensaje ya compuesto (un fichero .eml) a una dirección. Cada destinatario lo recibe
	 * dirigido a él: las cabeceras To, Cc y Bcc del fichero se sustituyen por "To: address".
	 */
	public void send(String address, File message) throws IOException {
		send(List.of(address), readdress(Files.readAllBytes(message.toPath()), address));
	}

	/** Envía un mensaje MIME completo a los destinatarios. */
	void send(List<String> recipients, byte[] message) throws IOException {
		// Every address is checked before any command is sent, so a bad one leaves the session
		// untouched.
		if (from == null || !isValidAddress(from)) {
			throw new IOException("No se ha definido un remitente válido: " + from);
		}
		for (String r : recipients) {
			if (!isValidAddress(r)) {
				throw new IOException("Invalid address: " + r);
			}
		}
		try {
			command("MAIL FROM:<" + from + ">", 250);
			for (String r : recipients) {
				String reply = command("RCPT TO:<" + r + ">");
				// A 5xx reply is permanent and is reported as an invalid address. A 4xx reply
				// falls through to check and fails with the reply text.
				if (reply.startsWith("5")) {
					throw new IOException("Invalid address: " + r + " (" + reply + ")");
				}
				// 251 means the server will forward the message, which also counts as accepted.
				check(reply, 250, 251);
			}
			command("DATA", 354);
			writeData(message);
			reply(250);
		} catch (SocketException | InterruptedIOException e) {
			throw e;
		} catch (IOException e) {
			try {
				command("RSET", 250);
			} catch (IOException ignored) {
				// El fallo original es el que importa.
			}
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		// socket is null after the first close, so a second call does nothing.
		if (socket == null) {
			return;
		}
		try {
			command("QUIT");
		} catch (IOException ignored) {
			// La sesión se cierra igualmente.
		} finally {
			socket.close();
			socket = null;
		}
	}

	/** Una dirección simple (usuario@dominio), sin espacios ni caracteres que rompan la orden SMTP. */
	static boolean isValidAddress(String address) {
		return address != null && address.matches("[^\\s<>@,;\"]+@[^\\s<>@,;\"]+");
	}

	private void open(Socket s) throws IOException {
		socket = s;
		in = new BufferedInputStream(s.getInputStream());
		out = new BufferedOutputStream(s.getOutputStream());
	}

	private void startTls(String host, int port, boolean verifyCert) throws IOException {
		// Layered on the open socket with autoClose set to true, so closing the TLS socket also
		// closes the plain one. host is used for the handshake.
		SSLSocket ssl = (SSLSocket)sslFactory(verifyCert).createSocket(socket, host, port, true);
		if (verifyCert) {
			SSLParameters params = ssl.getSSLParameters();
			// "HTTPS" makes the handshake check the certificate's host name against host.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
		}
		ssl.startHandshake();
		open(ssl);
	}

	private static SSLSocketFactory sslFactory(boolean verifyCert) throws IOException {
		if (verifyCert) {
			return (SSLSocketFactory)SSLSocketFactory.getDefault();
		}
		// "Verificar certificado" desmarcado: se acepta cualquier certificado del servidor.
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void hello() throws IOException {
		InetAddress local = socket.getLocalAddress();
		String domain = local instanceof Inet6Address ? "[IPv6:" + local.getHostAddress() + "]" : "[" + local.getHostAddress() + "]";
		String reply = command("EHLO " + domain);
		if (reply.startsWith("250")) {
			// Upper-cased so that extension names match regardless of the server's case.
			extensions = reply.toUpperCase(Locale.ROOT);
		} else {
			// After HELO there are no extensions. STARTTLS then fails and authentication uses
			// PLAIN.
			command("HELO " + domain, 250);
			extensions = "";
		}
	}

	private boolean hasExtension(String name) {
		for (String line : extensions.split("\n")) {
			// Skips the "250-" or "250 " prefix. The keyword ends at a space or '=', so
			// "250-AUTH=LOGIN" gives "AUTH".
			String[] words = line.substring(Math.min(4, line.length())).split("[ =]");
			if (words[0].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void authenticate(String user, String password) throws IOException {
		Base64.Encoder b64 = Base64.getEncoder();
		String authLine = "";
		for (String line : extensions.split("\n")) {
			if (line.length() > 4 && line.substring(4).matches("AUTH[ =].*")) {
				// 9 characters skip "250-AUTH ". The padding lets mechanisms match as whole words:
				// "250-AUTH PLAIN LOGIN" gives " PLAIN LOGIN ". The last AUTH line wins.
				authLine = " " + line.substring(9) + " ";
			}
		}
		// LOGIN is used only when it is offered without PLAIN. Otherwise PLAIN is used, even when
		// no AUTH line was sent.
		if (authLine.contains(" LOGIN ") && !authLine.contains(" PLAIN ")) {
			command("AUTH LOGIN", 334);
			command(b64.encodeToString(user.getBytes(StandardCharsets.UTF_8)), 334);
			command(b64.encodeToString(password.getBytes(StandardCharsets.UTF_8)), 235);
		} else {
			// The PLAIN token of RFC 4616 is an empty authorisation id, NUL, the user, NUL, the
			// password.
			String token = "\0" + user + "\0" + password;
			command("AUTH PLAIN " + b64.encodeToString(token.getBytes(StandardCharsets.UTF_8)), 235);
		}
	}

	private String command(String line, int... expected) throws IOException {
		// A CR or LF inside an argument would start a further command.
		if (line.indexOf('\r') >= 0 || line.indexOf('\n') >= 0) {
			throw new IOException("Orden SMTP no válida.");
		}
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		// With no expected codes the reply comes back unchecked, for callers that inspect it
		// themselves.
		return expected.length == 0 ? readReply() : check(readReply(), expected);
	}

	private String reply(int... expected) throws IOException {
		return check(readReply(), expected);
	}

	private static String check(String reply, int... expected) throws IOException {
		int code = Integer.parseInt(reply.substring(0, 3));
		for (int e : expected) {
			if (code == e) {
				return reply;
			}
		}
		throw new IOException(reply);
	}

	/** Lee una respuesta completa; las líneas de una respuesta multilínea se unen con "\n". */
	private String readReply() throws IOException {
		StringBuilder reply = new StringBuilder();
		while (true) {
			String line = readLine();
			// This check guarantees three digits, so parseInt in check cannot fail.
			if (line.length() < 3 || !line.substring(0, 3).matches("[2-5][0-9][0-9]")) {
				throw new IOException("Respuesta SMTP no válida: " + line);
			}
			if (reply.length() > 0) {
				reply.append('\n');
			}
			reply.append(line);
			// "250-" continues the reply. "250 " or a bare "250" ends it.
			if (line.length() == 3 || line.charAt(3) != '-') {
				return reply.toString();
			}
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			// End of stream in the middle of a reply is reported like a dropped connection.
			if (b < 0) {
				throw new SocketException("El servidor de correo ha cerrado la conexión.");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Escribe los datos con finales de línea CRLF, doblando el punto inicial de cada línea, y el punto final. */
	private void writeData(byte[] message) throws IOException {
		boolean lineStart = true;
		for (int i = 0; i < message.length; i++) {
			byte b = message[i];
			if (b == '\r' || b == '\n') {
				// CRLF, a bare CR and a bare LF each become a single CRLF. "\r\r" gives two.
				if (b == '\r' && i + 1 < message.length && message[i + 1] == '\n') {
					i++;
				}
				out.write('\r');
				out.write('\n');
				lineStart = true;
				continue;
			}
			// A leading dot is doubled (".x" is sent as "..x"), so a line holding only "." cannot
			// end the data early.
			if (lineStart && b == '.') {
				out.write('.');
			}
			out.write(b);
			lineStart = false;
		}
		// A last line without an ending gets CRLF before the terminating "." line.
		if (!lineStart) {
			out.write('\r');
			out.write('\n');
		}
		out.write(".\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static byte[] readdress(byte[] message, String address) {
		// ISO-8859-1 maps each byte to one char and back, so the body bytes survive whatever their
		// encoding.
		String text = new String(message, StandardCharsets.ISO_8859_1);
		StringBuilder result = new StringBuilder("To: ").append(address).append("\r\n");
		int pos = 0;
		boolean skipping = false;
		while (pos < text.length()) {
			int eol = text.indexOf('\n', pos);
			int next = eol < 0 ? text.length() : eol + 1;
			String line = text.substring(pos, next);
			// pos stays on the blank line, so that line and the body are copied unchanged below.
			if (line.trim().isEmpty()) {
				break;	// fin de las cabeceras
			}
			// Folded continuation lines follow their header's state, so a Cc spread over two lines
			// is dropped whole.
			if (line.charAt(0) != ' ' && line.charAt(0) != '\t') {
				String name = line.toLowerCase(Locale.ROOT);
				// Lower-cased, so "TO:" or "BCC:" are dropped as well. The new To line was already
				// put first.
				skipping = name.startsWith("to:") || name.startsWith("cc:") || name.startsWith("bcc:");
			}
			if (!skipping) {
				result.append(line);
			}
			pos = next;
		}
		result.append(text, pos, text.length());
		return result.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
