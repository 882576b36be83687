/*
 * Sends one stored mailing to its pending recipients in the background. loadMailSettings fetches
 * the SMTP settings with a "GET" call and, when no file was given, the stored .eml.
 * loadPendingRecipients reads the unsent addresses and the single contact type they share.
 * runProcess then sends in passes over one connection per pass, marking each delivered row as sent
 * at once. Failures collect in a map that saveErrors writes to the mailing and raises as an
 * exception.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.MailSettings;
import lib.util.MailTransport;
import lib.util.XMap;

class MailSendTask extends ProgressFrame {

	final EmailSendWindow app;

	private Integer envioCode;
	private String contactType;
	/**
	 * May be null; loadMailSettings then replaces it with a temporary file holding the stored
	 * attachment.
	 */
	private File file;


	MailSendTask(EmailSendWindow parent, Integer envioCode, File file) {
		super(parent);
		app = parent;
		this.envioCode = envioCode;
		this.file = file;
	}

	@Override
	public void runProcess() throws IOException, SQLException {
		Connection con = getConnection();
		// Auto-commit makes each ENVIADO update permanent as soon as it runs, so a stopped or
		// failed run leaves only the undelivered rows for the next load.
		con.setAutoCommit(true);
		MailSettings currentSettings = loadMailSettings();
		// A TreeMap keeps the error lines sorted by contact code in the final message.
		Map errTable = new TreeMap();
		// Must run before contactType is bound to pst1 below, because this call sets it.
		Map inTable = loadPendingRecipients();
		try (PreparedStatement pst1 = con.prepareStatement("UPDATE ENVIOMAILDIR SET ENVIADO=TRUE"
				+ " WHERE CODIGO=? AND CONTIP=? AND CONCOD=?")) {
			try (PreparedStatement pst2 = con.prepareStatement("UPDATE ENVIOMAIL SET ERRORES=? WHERE CODIGO=?")) {
				// Valores fijos de consultas.
				pst2.setObject(2, envioCode);
				pst1.setObject(1, envioCode);
				pst1.setObject(2, contactType);
				// Env\u00edo: se reintenta mientras la pasada anterior haya enviado o descartado direcciones.
				int nTry = 0;
				int total = 0;
				// total starts at 0, so a first pass always runs when addresses are pending.
				// Example: 10 pending, 7 sent, 3 fail with a plain IOException, so 3 != 10 and
				// another pass runs. If those 3 fail again, size stays 3, equals total, and the
				// loop ends.
				while (isRunning() && !inTable.isEmpty() && inTable.size() != total) {
					setMessage("Conectando...");
					try (MailTransport transport = currentSettings.openTransport()) {
						nTry++;
						int i = 0;
						total = inTable.size();
						for (Iterator<Map.Entry<Integer, String>> it = inTable.entrySet().iterator();
						isRunning() && it.hasNext();) {
							i++;
							Map.Entry<Integer, String> entry = it.next();
							Integer contactCode = entry.getKey();
							String address = entry.getValue();
							try {
								setMessage("Enviando... " + nTry + " : " + i + " / " + total);
								transport.send(address, file);
								// A later success removes any error recorded for that contact in
								// an earlier pass.
								errTable.remove(contactCode);
								it.remove();
								pst1.setObject(3, contactCode);
								// Zero updated rows means the mailing row was not found, and the
								// run stops with an SQLException.
								if (pst1.executeUpdate() == 0)
									throw new SQLException();
							} catch (SocketException ex) {
								// A socket error ends the pass but keeps the address, so the next
								// pass opens a new connection. The addresses still pending keep an
								// error entry until a later pass sends them.
								String cause = ex.toString();
								errTable.put(contactCode, address + " : " + cause);
								while (it.hasNext()) {
									Map.Entry<Integer, String> rest = it.next();
									errTable.put(rest.getKey(), rest.getValue() + " : " + cause);
								}
								break;
							} catch (IOException ex) {
								String text = ex.getMessage();
								// Only an invalid address is dropped from later passes; every
								// other IOException keeps it pending for retry. Either way the
								// error stays recorded.
								if (text != null && text.startsWith("Invalid address: ")) {
									it.remove();
								}
								String cause = ex.toString();
								errTable.put(contactCode, address + " : " + cause);
							}
						}
					}
				}
				// Almacenar errores.
				saveErrors(pst2, errTable);
			}
		}
	}

	private MailSettings loadMailSettings() throws IOException, SQLException {
		try (PreparedStatement pst = getConnection().prepareStatement("CALL FRM_ENVIOMAIL (?,?)")) {
			XMap out = new XMap();
			out.put("CODIGO", envioCode);
			// EMLFILE is true only when no file was passed in, asking the procedure to return the
			// stored file in the result row.
			out.put("EMLFILE", file == null);
			pst.setObject(1, "GET");
			pst.setObject(2, out);
			ResultSet rs = pst.executeQuery();
			rs.next();
			String smtpHost = rs.getString("MAILSMTP");
			Integer port = (Integer) rs.getObject("MAILPORT");
			String user = rs.getString("MAILUSER");
			byte[] password = (byte[]) rs.getObject("MAILPASS");
			String security = rs.getString("MAILSECUR");
			boolean trust = rs.getBoolean("MAILTRUST");
			String from = rs.getString("MAILFROM");
			if (file == null) {
				file = EmailSendWindow.makeTempFile(rs.getString("FILENAME"));
				EmailSendWindow.writeBlobToFile(rs, file);
			}
			// The password column is read as raw bytes and passed to MailSettings unchanged.
			return new MailSettings(smtpHost, port, user, password, security, trust, from);
		}
	}

	private Map loadPendingRecipients() throws SQLException {
		contactType = null;
		// A LinkedHashMap keeps the query's CODIGO order for sending. A repeated CONCOD keeps only
		// its last e-mail.
		Map table = new LinkedHashMap();
		try (PreparedStatement pst = getConnection().prepareStatement("SELECT CONTIP,CONCOD,EMAIL"
				+ " FROM ENVIOMAILDIR WHERE NOT ENVIADO ORDER BY CODIGO INDEX CODIGO=?")) {
			pst.setObject(1, envioCode);
			ResultSet rs = pst.executeQuery();
			while (rs.next()) {
				// All pending rows must share one CONTIP because pst1 binds a single contact type;
				// a mix raises AssertionError.
				if (contactType == null)
					contactType = rs.getString("CONTIP");
				else if (!contactType.equals(rs.getString("CONTIP")))
					throw new AssertionError();
				table.put((Integer) rs.getObject("CONCOD"), rs.getString("EMAIL"));
			}
		}
		return table;
	}

	private void saveErrors(PreparedStatement pst, Map table) throws SQLException {
		String err = buildErrorMessage(table);
		pst.setObject(1, err);
		if (pst.executeUpdate() == 0)
			throw new SQLException();
		// The error text is saved first, then also raised, so the caller sees the failure after it
		// is stored.
		if (err != null)
			throw new SQLException(err);
	}

	/**
	 * Returns null for an empty map; otherwise one line per contact as code, address and exception
	 * text.
	 */
	private String buildErrorMessage(Map M) {
		if (M.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append("No se ha podido enviar el e-mail ");
		sb.append("a las siguientes direcciones:\n");
		for (Iterator it = M.entrySet().iterator(); it.hasNext();) {
			Map.Entry register = (Map.Entry) it.next();
			sb.append(register.getKey() + " : " + (String) register.getValue() + "\n");
		}
		return sb.toString();
	}
}
