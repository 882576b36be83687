/*
 * Checks or prepares the on-disk format of a database directory when it is opened. If the
 * directory exists, its BD4.version properties file is read and the database is accepted at
 * version 6, upgraded in place from version 5, or refused otherwise; if not, a legacy .bd4 archive
 * beside it is restored and then deleted. The upToDate flag tells callers whether the data was
 * already current, and the JDBC and ADMIN flags read from the file are exposed through getters and
 * kept across an upgrade.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import lib.util.Diagnostics;

public final
class DatabaseVersion
{
	/**
	 * Defaults apply when the version file is absent: version stays 1, which checkVersion then
	 * refuses as older than 5.
	 */
	private int version = 1;
	private boolean jdbcEnabled = true;
	private boolean adminEnabled = false;
	private boolean upToDate;
	
	public
	DatabaseVersion(String dbPath)
	throws IOException
	{
		File dbDir = new File(dbPath);
		boolean exists = dbDir.exists();
		if( exists )
			checkVersion(dbPath);
		else
			importLegacy(dbPath);
	}
	
	public boolean isUpToDate() { return upToDate; }
	public boolean isJdbcEnabled() { return jdbcEnabled; }
	public boolean isAdminEnabled() { return adminEnabled; }
	
	private void
	importLegacy(String dbPath)
	throws IOException
	{
		// dbPath must end with a separator and lie under the base directory; for example base +
		// "shop/" gives the archive base + "shop.bd4" and the restore name "shop", with separators
		// turned into '/'.
		if( !dbPath.endsWith(File.separator) )
			throw new AssertionError();
		dbPath = dbPath.substring(0, dbPath.length() - 1);
		String baseDir = DatabasePaths.getBaseDirectory();
		if( !dbPath.startsWith(baseDir) )
			throw new AssertionError();
		String dbName = dbPath.substring( baseDir.length() );
		dbName = dbName.replace(File.separatorChar, '/');
		File srcZip = new File(dbPath + ".bd4");
		if( !srcZip.exists() )
			throw new FileNotFoundException(dbPath);
		importLegacyFile(dbName, srcZip);
		upToDate = false;
	}
	
	private static void
	importLegacyFile(String dbName, File srcZip)
	throws IOException
	{
		try
		{
			BackupRestorer.restoreInto(dbName,srcZip);
			// The archive is deleted only after a successful restore; any failure is converted by
			// Diagnostics.toIOException and a failed restore skips the delete.
			FileUtils.delete(srcZip);
		}
		catch(Exception e)
		{
			throw Diagnostics.toIOException(e);
		}
	}
	
	private void
	checkVersion(String dbPath)
	throws IOException
	{
		File file = new File(dbPath, "BD4.version");
		readVersion(file);
		// 6 is the only number this class writes; a higher number is refused, as is anything below
		// 5.
		if( 6 == version )
			upToDate = true;
		else if( 6 < version )
		{
			String msg =
				"La versión del servidor BD4 (6) es inferior a la de la base de datos "
				+ dbPath + " (" + version + ")";
			System.out.println("ERROR:\n" + msg);
			throw new IOException(msg);
		}
		else if( version < 5 )
		{
			String msg = "La versión de la base de datos es anterior a 5.";
			System.out.println("ERROR:\n" + msg);
			throw new IOException(msg);
		}
		else
		{
			assert version == 5;
			upgradeFromV5(dbPath);
			// After the upgrade the file is rewritten as version 6 with the JDBC and ADMIN values
			// read before; upToDate stays false so the caller knows the data changed.
			writeProperties(file,jdbcEnabled,adminEnabled);
			upToDate = false;
		}
	}

	private void
	readVersion(File file)
	throws IOException
	{
		if( !file.exists() )
			return;
		Properties metadata = new Properties();
		try( InputStream input = new BufferedInputStream(new FileInputStream(file)) )
		{
			metadata.load(input);
		}
		String ver = metadata.getProperty("VERSION");
		// A file without VERSION makes parseInt throw NumberFormatException. JDBC counts as
		// enabled when absent and otherwise only when it reads true in any case; ADMIN only when
		// it reads true.
		version = Integer.parseInt(ver);
		String jdbc = metadata.getProperty("JDBC");
		jdbcEnabled = jdbc == null || Boolean.parseBoolean(jdbc);
		String admin = metadata.getProperty("ADMIN");
		adminEnabled = admin != null && Boolean.parseBoolean(admin);
	}

	public static void
	writeVersion(String dbPath)
	throws IOException
	{
		File file = new File(dbPath, "BD4.version");
		writeProperties(file, true, false);
	}

	private static void
	writeProperties(File file, boolean jdbc, boolean admin)
	throws IOException
	{
		Properties metadata = new Properties();
		String ver = Integer.toString(6);
		metadata.setProperty("VERSION", ver);
		// Only non-default flags are written, so readVersion reads back the same values: JDBC
		// appears only as false, ADMIN only as true.
		if( !jdbc )
			metadata.setProperty("JDBC", Boolean.toString(jdbc));
		if( admin )
			metadata.setProperty("ADMIN", Boolean.toString(admin));
		try( OutputStream output = new BufferedOutputStream(new FileOutputStream(file)) )
		{
			metadata.store(output, null);
		}
	}

	private void
	upgradeFromV5(String dbPath)
	throws IOException
	{
		File pageMapFile = new File(dbPath, "PAGES.map");
		File walFile = new File(dbPath, "WAL.dat");
		// A page map or log file still present means the database needs a checkpoint, and the
		// upgrade refuses to touch PAGES.dat until then.
		if( pageMapFile.exists() || walFile.exists() )
			throw new IOException("La base de datos necesita checkpoint.");
		File pageFile = new File(dbPath, "PAGES.dat");
		FileFactory pageSys = new FileFactory(pageFile,0);
		BoundedCache cache = new BoundedCache(64);
		// The table is opened with the old four-column users layout and then altered to the
		// current SysTableDef.sysUsers layout, whose MAXCONN column is filled in below.
		TableDefinition sysUsers = buildUsersTable();
		CounterMap objectIds = new CounterMap(SysTableDef.objectIds);
		Table table = new Table(pageSys, cache, sysUsers, objectIds.getList(sysUsers));
		table.alter(SysTableDef.sysUsers);
		try(TableCursor users=table.openCursor())
		{
			RowIterator it = users.newRowIterator();
			int login = SysTableDef.sysUsers.getColumnPosition("LOGIN");
			int group = SysTableDef.sysUsers.getColumnPosition("USERGROUP");
			int maxConn = SysTableDef.sysUsers.getColumnPosition("MAXCONN");
			// The row iterator is stepped with first once and then next, visiting each user
			// row once and giving each a connection limit: 0 for DBA, 5 or 50 otherwise.
			it.first();
			while( it.isPositioned() )
			{
				int pos = it.getPosition();
				Row oldRow = users.readRowById(pos);
				Row newRow = new Row(oldRow);
				String user = (String)oldRow.getValue(login);
				switch( user )
				{
				case "DBA":
					newRow.setConvertedValue(maxConn, 0);
					break;
				case "HORAS":
					// HORAS and WEBUSER also lose their group besides getting a limit.
					newRow.setConvertedValue(group, null);
					newRow.setConvertedValue(maxConn, 5);
					break;
				case "WEBUSER":
					newRow.setConvertedValue(group, null);
					newRow.setConvertedValue(maxConn, 50);
					break;
				default:
					newRow.setConvertedValue(maxConn, 5);
					break;
				}
				users.updateRow(pos, oldRow, newRow);
				it.next();
			}
		}
	}

	private static TableDefinition
	buildUsersTable()
	{
		TableDefinition sysUsers = new TableDefinition("SYS", "USERS", "Usuarios");
		
		sysUsers.addColumn("LOGIN",1, 40, false);
		sysUsers.addColumn("PASSWORD", -2, 0, true);
		sysUsers.addColumn("NAME", 1, 40, true);
		sysUsers.addColumn("USERGROUP", 1, 40, true);
		ArrayList columns = new ArrayList();
		columns.add("LOGIN");
		sysUsers.setPrimaryKey(columns);
		
		columns = new ArrayList();
		columns.add("NAME");
		columns.add("LOGIN");
		sysUsers.addUniqueIndex(columns);
		
		columns = new ArrayList();
		columns.add("USERGROUP");
		columns.add("LOGIN");
		sysUsers.addUniqueIndex(columns);
		
		columns = new ArrayList();
		columns.add("USERGROUP");
		columns.add("NAME");
		columns.add("LOGIN");
		sysUsers.addUniqueIndex(columns);
		
		sysUsers.markUniqueTrees();
		return sysUsers;
	}
}
