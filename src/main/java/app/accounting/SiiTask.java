/*
 * Runs the SII submission over every company database found under the base directory, logging to
 * sii.log in the jar directory. initialize truncates the log and scans the directory in name
 * order. For each database, it opens a DBA connection and reads the companies and each company's
 * latest year. It then calls submitCompany on the database named db_year_company, which passes the
 * company's NOMBRE and DNICIF to SiiInvoiceSender. Failures are logged per database and do not
 * stop the scan.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;

import lib.util.XArray;

public class SiiTask extends SqlSession {
	@Override
	public void processArray(XArray array)
			throws SQLException {
		// Manual entry point: only a DBA may call it, and no arguments are expected.
		requireDba();
		assert (array.isEmpty());
		System.out.println("Llamada manual a SII.");
		initialize();
	}

	@Override
	public void initialize() {
		System.out.println("Ejecutando SII_TASK...");
		
		try {
			logStart();
			FileFilter filter = databaseFilter();
			
			// A non-numeric top-level entry is a database. A numeric directory is searched one
			// level deeper, and its non-numeric children are named dir/base.
			for (File rootEntry : listSorted(new java.io.File(resolveDirectory()),
					filter)) {
				if (!isNumericDir(rootEntry)) {
					processDatabase(baseName(rootEntry));
					continue;
				}
				for (File child : listSorted(rootEntry, filter)) {
					if (!isNumericDir(child)) {
						processDatabase(
								rootEntry.getName() + "/" + baseName(child));
					}
				}
			}
		} finally {
			logEnd();
		}
	}

	/**
	 * Databases without a BDDATOS table are skipped. For each company, ordered by code, the
	 * indexed query ordered by ANYO DESC yields the latest year first, and only that row is used;
	 * companies with no year rows are skipped.
	 */
	private void processDatabase(String dbName) {
		try {
			Connection conn = openConnectionWithCredentials(dbName, "DBA");
			Throwable t1 = null;
			try {
				if (!tableExistsIn(conn, "BDDATOS")) {
					return;
				}
			
				Statement stmt = conn.createStatement();
				Throwable t3 = null;
				
				try {
					PreparedStatement pstmt = conn.prepareStatement(
							"SELECT ANYO FROM BDDATOS ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=?");
					Throwable t5 = null;
					try {
						java.sql.ResultSet rs = stmt.executeQuery(
								"SELECT CODIGO,NOMBRE,DNICIF FROM EMPRESAS ORDER BY CODIGO");
						pstmt.setFetchSize(1);
						while (rs.next()) {
							Integer empresa = (Integer) rs.getObject("CODIGO");
							String nombre = rs.getString("NOMBRE");
							String dnicif = rs.getString("DNICIF");
							pstmt.setObject(1, empresa);
							ResultSet rsb = pstmt.executeQuery();
							if (rsb.next()) {
								Integer anyo = (Integer) rsb.getObject("ANYO");
								submitCompany(dbName + "_" + anyo + "_" + empresa,
										nombre, dnicif);
							}
						}
					  } catch (Throwable t6) {
				      t5 = t6;
				      throw t6;
				    } finally {
				      // Resources close in reverse order of opening; a close failure during a
				      // pending exception is attached to it as suppressed.
				      if (pstmt != null) if (t5 != null) try {pstmt.close();} catch (Throwable localThrowable3) { t5.addSuppressed(localThrowable3);} else pstmt.close(); 
				    } 
				} catch (Throwable t4) {
			      t3 = t4;
			      throw t4;
			    } finally {
			      if (stmt != null) if (t3 != null) try {stmt.close();} catch (Throwable localThrowable1) { t3.addSuppressed(localThrowable1);} else stmt.close();
				}
			} 
			catch (Throwable t2) {
		      t1 = t2;
		      throw t2;
		    } finally {
          if (conn != null)
            if (t1 != null)
              try { conn.close(); } 
              catch (Throwable localThrowable1) { t1.addSuppressed(localThrowable1); }
            else {conn.close();}
          }
		}	
		catch (AssertionError | Exception e) {
			// Any exception or assertion failure for this database is logged and swallowed, so the
			// scan goes on with the next entry.
			logError(dbName, e);
		}
	}

	/**
	 * Opens the company database with auto-commit off and runs SiiInvoiceSender on it; the name is
	 * logged only when submit returns true, and errors are logged under that name.
	 */
	private void submitCompany(String dbName, String nombre, String dnicif) {
		try {
			Connection conn = openConnectionWithCredentials(dbName, "DBA");
			Throwable t1 = null;
			try {
				conn.setAutoCommit(false);
				SiiInvoiceSender server = new SiiInvoiceSender();
				Throwable t2 = null;
				try {
					server.attach(conn);
					if (server.submit(nombre, dnicif)) {
						logDatabase(dbName);
					}
				} catch (Throwable t3) {
			      t2 = t3;
			      throw t3;
			    } finally {
			          if (server != null)
			            if (t2 != null)
			              try { server.close(); }
			              catch (Throwable localThrowable3) { t2.addSuppressed(localThrowable3); }
			            else {
			          
			              server.close();
			            }  
				}
			}
			catch (Throwable t4) {
		      t1 = t4;
		      throw t4;
		    } finally {
				if (conn != null) {
					if (t1 != null)
				      try {conn.close();}
				      catch (Throwable localThrowable2) {t1.addSuppressed(localThrowable2);}
					else
						conn.close();
				}
		    }
		} catch (AssertionError | Exception e) {
			logError(dbName, e);
		}
	}

	/**
	 * An empty base directory means the current directory.
	 */
	private String resolveDirectory() {
		String dir = DatabasePaths.getBaseDirectory();
		return (dir.length() == 0) ? ("." + File.separator) : dir;
	}

	/**
	 * Sorts by name in case-sensitive String order.
	 */
	private static java.io.File[] listSorted(java.io.File dir, FileFilter filter) {
		java.io.File[] files = dir.listFiles(filter);
		Arrays.sort(files,
				(a, b) -> a.getName().compareTo(b.getName()));
		return files;
	}

	/**
	 * Accepts numeric directories and database files. A .LNK shortcut is judged by its target, and
	 * one that cannot be resolved is rejected. The condition groups as (directory and numeric) or
	 * database file.
	 */
	private FileFilter databaseFilter() {
		return candidate -> {
			try {
				File file = candidate;
				if (file.getName().toUpperCase().endsWith(".LNK")) {
					file = new File(ShortcutResolver.resolveShortcut(file));
				}
				return file.isDirectory() && (isNumericDir(file)) || isDatabaseFile(file);
			} catch (IOException e) {
				return false;
			}
		};
	}

	/**
	 * True only for digit names in canonical integer form: 123 and 0 pass, while 007 fails because
	 * parseInt gives 7.
	 */
	private boolean isNumericDir(java.io.File file) {
		String name = file.getName();
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) {
				return false;
			}
		}
		return name.equals(
				Integer.toString(Integer.parseInt(name)));
	}

	/**
	 * Names with an underscore, such as the db_year_company form, are rejected. .BD4 files pass
	 * and other dotted names fail; a bare name passes only if a PAGES.dat exists inside it.
	 */
	private boolean isDatabaseFile(java.io.File file) {
		String name = file.getName().toUpperCase();
		if (name.indexOf('_') != -1) {
			return false;
		}
		if (name.endsWith(".BD4")) {
			return true;
		}
		if (name.indexOf('.') != -1) {
			return false;
		}
		return new File(file, "PAGES.dat").exists();
	}

	/**
	 * Cuts at the first dot: ACME.BD4 gives ACME, and a.b.c gives a.
	 */
	private String baseName(java.io.File file) {
		String name = file.getName();
		int dot = name.indexOf('.');
		if (dot != -1) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * Opens sii.log in the jar directory and truncates it when append is false.
	 */
	private PrintWriter openLogWriter(boolean append)
			throws FileNotFoundException {
		return new PrintWriter(
				new FileOutputStream(DataDirectory.getJarDir() + "sii.log", append));
	}

	/**
	 * Truncates the log and writes the start time; log I/O errors only reach the console.
	 */
	private void logStart() {
		try {
			PrintWriter w = openLogWriter(false);
			Throwable t1 = null;
			try {
				w.println("INICIO  " + new Date() + "\n");
			} catch (Throwable t3) {
			      t1 = t3;
			      throw t3;
			    } finally {
			        if (w != null)
			          if (t1 != null)
			            try { w.close(); }
			            catch (Throwable localThrowable2) { t1.addSuppressed(localThrowable2); }
			          else {w.close();}
		        }
		         
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	private void logEnd() {
		try {
			PrintWriter w = openLogWriter(true);
			Throwable t0 = null;
			try {
				w.println("\nFIN  " + new Date());
			} catch (Throwable t2) {
			      t0 = t2;
			      throw t2;
			    } finally {
			          if (w != null)
			            if (t0 != null)
			              try { w.close(); }
			              catch (Throwable localThrowable2) { t0.addSuppressed(localThrowable2); }
			            else {w.close();}
			    }
			         
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	private void logDatabase(String dbName) {
		try {
			PrintWriter w = openLogWriter(true);
			Throwable t0 = null;
			try {w.println(dbName);} 
			catch (Throwable t2) {
			      t0 = t2;
			      throw t2;
			    } finally {
			          if (w != null)
			            if (t0 != null)
			              try { w.close(); }
			              catch (Throwable localThrowable2) { t0.addSuppressed(localThrowable2); }
			            else {w.close();}
			    }
			         
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/**
	 * Prints the error to the console, then appends the time, database name and stack trace to the
	 * log.
	 */
	private void logError(String dbName, Throwable e) {
		try {
			System.out.println(e);
			PrintWriter w = openLogWriter(true);
			Throwable t1 = null;
			try {
				w.println();
				w.println(new Date());
				w.print("Base de datos: ");
				w.println(dbName);
				e.printStackTrace(w);
				w.println();
				w.println();
			} catch (Throwable t3) {
			      t1 = t3;
			      throw t3;
			    } finally {
			          if (w != null)
			            if (t1 != null)
			              try { w.close(); }
			              catch (Throwable localThrowable3) { t1.addSuppressed(localThrowable3); }
			            else {w.close();}
		        }

		} catch (IOException e2) {
			System.out.println(e2);
		}
	}
}
