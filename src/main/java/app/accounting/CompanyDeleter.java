/*
 * Deletes a company completely, while temporarily switched to the ADMIN identity. First it
 * collects the names of the company's per-year databases and deletes its BDDATOS and EMPRESAS
 * rows. Then it drops those databases and removes the company's folder under the jar's files
 * directory. sudoEndFor runs in a finally block, so the identity switch is undone even when a step
 * throws.
 */
package app.accounting;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import client.jdbc.SqlSession;
import lib.util.XArray;

public class CompanyDeleter extends SqlSession {
	
	@Override
	public void processArray(final XArray arr) throws SQLException {
		
		// The array holds only the Integer company code.
		assert arr.size() == 1;
		final Integer companyId = (Integer)arr.get(0);
		
		grantAccess();
		sudoBeginFor("ADMIN");
		try {
			// The database names have to be read before the BDDATOS rows are deleted, because
			// those rows are their only source here.
			final List bdatos = deleteCompanyRecords(companyId);
			dropDatabases(bdatos);
			deleteCompanyFiles(companyId.intValue());
		} finally {
			sudoEndFor("ADMIN");
		}
		
	}
	
	// Borra la empresa y devuelve los nombres de las bases de datos de sus ejercicios
	private List deleteCompanyRecords(Integer companyId) throws SQLException {
		
		final List list = new ArrayList();
		final String url = getConnection().getMetaData().getURL();
		// The base name is the last path segment of the connection URL. For a URL ending in /main,
		// a row with year value Y and company 7 gives the name main_Y_7.
		final String baseDatos = url.substring(url.lastIndexOf('/') + 1);
		
		try (PreparedStatement stmt1 = prepare("SELECT ANYO FROM BDDATOS WHERE EMPRESA=?")) {
		
			try (PreparedStatement stmt2 = prepare("DELETE FROM BDDATOS WHERE EMPRESA=?")) {
		
				try (PreparedStatement stmt3 = prepare("DELETE FROM EMPRESAS WHERE CODIGO=?")) {
					
					stmt1.setObject(1, companyId);
					final ResultSet rset = stmt1.executeQuery();
					while (rset.next())
						list.add(baseDatos + '_' + rset.getInt("ANYO") + '_' + companyId);
					
					stmt2.setObject(1, companyId);
					// The affected row count is not checked, so a company with no year databases
					// still deletes cleanly. The EMPRESAS delete below, however, must remove a row
					// or the method throws.
					stmt2.executeUpdate();
					
					stmt3.setObject(1, companyId);
					if (stmt3.executeUpdate() == 0)
						throw new SQLException("No se ha podido borrar la empresa.");
					
				}
				
			}
			
		}
		
		return list;
		
	}
	
	private void dropDatabases(final List bdatos) throws SQLException {
		
		try (Statement stmt = createStatement()) {
			
			for (final Iterator it = bdatos.iterator(); it.hasNext(); ) {
				final String bd = (String)it.next();
				// Each DROP failure is printed and skipped, so one missing database does not stop
				// the others from being dropped.
				try {
					stmt.executeUpdate("DROP DATABASE " + bd);
				} catch (SQLException ex) {
					System.out.println(ex);
				}
			}
			
		}
		
	}
	
	private void deleteCompanyFiles(int companyId) throws SQLException {
		final File folder = companyFolder(companyId);
		if (folder.exists())
			deleteRecursively(folder);
	}
	
	private void deleteRecursively(final File f) throws SQLException {
		
		// Children are deleted first because File.delete only removes empty directories. The first
		// file that cannot be deleted aborts the walk with its path in the message.
		if (f.isDirectory()) {
			final File[] kids = f.listFiles();
			for (int i = 0; i < kids.length; i++)
				deleteRecursively(kids[i]);
		}
		
		if (!f.delete())
			throw new SQLException("No se ha podido borrar: " + f.getPath());
		
	}
	
	private File companyFolder(int companyId) throws SQLException {
		final String dbName = databaseName();
		// For a database name db and company 7, the folder is db_7 inside the jar directory plus
		// "files".
		return new File(DataDirectory.getJarDir() + "files", dbName + '_' + companyId);
	}
	
	private String databaseName() throws SQLException {
		final String url = getConnection().getMetaData().getURL();
		// Slashes in the parsed name become the platform separator so that the name can be used as
		// a folder path.
		return DatabasePaths.parseDatabaseName(url).replace('/', File.separatorChar);
	}

}
