/*
 * Runs a recovery stored procedure in two ways. main reads command-line arguments, connects
 * through ConnectionFactory and calls RECOVER_<proc> with the mode and optional subprocess. It
 * then prints the first column of each returned row and commits. As a DatabaseCopier, processArray
 * parses the same mode and subprocess from an XArray, records them in fields and hands control to
 * runSubprocess.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.Diagnostics;
import lib.util.XArray;
import client.jdbc.ConnectionFactory;
import client.jdbc.DatabaseCopier;

public class RecoveryRunner extends DatabaseCopier {
	
	public static void main(String[] params) {
		try {
			if (params.length < 2) {
				System.out.println("PARAMETROS:  RECUPERADOR  [IP:PUERTO/]BD  [login password]  [SELECT/UPDATE [SUBPROCESO]]");
				System.exit(0);
			}
			int idx=0;
			final String proc = params[idx++];
			final String db = params[idx++];
			// A third argument other than SELECT or UPDATE is taken as the login, followed by the
			// password; missing ones fall back to built-in defaults, and the mode falls back to
			// SELECT.
			final boolean hasLogin = idx<params.length && !"SELECT".equals(params[idx]) && !"UPDATE".equals(params[idx]);
			final String user = hasLogin&&idx<params.length ? params[idx++] : "DBA";
			final String pass = hasLogin&&idx<params.length ? params[idx++] : "SQL";
			final String mode = idx<params.length ? params[idx++] : "SELECT";
			final String subproc = idx<params.length ? params[idx++] : null;
			final String url = "jdbc:bd4://"+db;
			System.out.println("Conectando con "+url);
			try (Connection cn = ConnectionFactory.connect(url, user, pass);
					PreparedStatement pst = cn.prepareStatement("CALL RECOVER_"+proc+" (?,?)")) {
				cn.setAutoCommit(false);
				System.out.println("Comprobando...");
				pst.setObject(1, mode);
				pst.setObject(2, subproc);
				ResultSet rs = pst.executeQuery();
				while (rs.next()) {
					System.out.println(rs.getObject(1));
				}
				cn.commit();
				System.out.println("¡¡ Fin !!");
			}
		} catch (Throwable e) {
			Diagnostics.printError(e);
		} finally {
			// The process exits with status 0 even after an error has been printed.
			System.exit(0);
		}
	}
	
	private boolean update;
	private String subprocess;
	
	public RecoveryRunner() {
		setPrefix("¡¡ ERROR !!  ");
	}
	
	// 
	// CALL RECOVER_proceso( oper, subproceso )
	// 
	
	@Override
	public void processArray(XArray params) throws SQLException {
		Iterator<Object> i = params.iterator();
		final String operation = (String) i.next();
		if ("SELECT".equals(operation)) {
			this.update = false;
		} else if ("UPDATE".equals(operation)) {
			this.update = true;
		} else {
			throw new SQLException();
		}
		this.subprocess = i.hasNext() ? (String) i.next() : null;
		assert !i.hasNext();
		runSubprocess();
	}

	public boolean isRepairing() {
		return update;
	}
	
	public void runSubprocess() throws SQLException {
		runSubprocess(subprocess);
	}
	
	/**
	 * This version always throws SQLException, so processArray ends in an exception unless this
	 * method is overridden.
	 */
	public void runSubprocess(String subprocess) throws SQLException {
		throw new SQLException("No implementado");
	}

}
