/*
 * Calls the SII_RUN procedure with the company name, tax id, password and the send options chosen
 * in SiiSendFrame. It shows the first column of each returned row as progress, then schedules a
 * reload of the owner's grids.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class SiiSendTask extends ProgressFrame {

	private char[] password;
	private boolean firstSend;
	private String typeCode;
	private String fieldName;
	private String series;
	private XArray keys;

	/**
	 * Ventana de envíos SII.
	 */
	final SiiSendWindow owner;

	SiiSendTask(SiiSendWindow parent, char[] password, boolean firstSend, String typeCode, String fieldName, String series, XArray keys) {
		super(parent);
		owner = parent;
		this.firstSend = firstSend;
		this.typeCode = typeCode;
		this.fieldName = fieldName;
		this.series = series;
		this.keys = keys;
		this.password = password;
	}

	@Override
	public void runProcess() throws SQLException {
		// The finally block clears sendingFlag even when the call fails, so the frame can start
		// another send.
		try {
			java.sql.Connection rs = getConnection();
			String ins = "CALL SII_RUN (?,?,?,?,?,?,?,?)";
			try (PreparedStatement st = rs.prepareStatement(ins)) {
				int ix = 1;
				st.setObject(ix++, owner.company.getName());
				st.setObject(ix++, owner.company.getTaxId());
				st.setObject(ix++, new String(password));
				st.setObject(ix++, firstSend);
				st.setObject(ix++, typeCode);
				st.setObject(ix++, fieldName);
				st.setObject(ix++, series);
				st.setObject(ix++, keys);
				ResultSet nfact = st.executeQuery();
				// Reading stops early once the task is no longer running, but the grids are still
				// refreshed afterwards.
				while (isRunning() && nfact.next()) {
					setMessage(nfact.getString(1));
				}
				owner.refreshTables();
			}
		} finally {
			owner.sendingFlag = false;
		}
	}

}
