package app.accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import client.jdbc.ClientConnection;
import client.jdbc.ConnectionFactory;
import lib.util.Diagnostics;
import lib.util.XDate;

public final class DatabaseBackup {

	private final Connection connection;
	private final boolean compact;
	private String progressPrefix;
	private File outputFile;
	private File walDir;
	private boolean checkpoint;
	private GrowableByteOutput buffer = new GrowableByteOutput(256 * 1024);
	private ArrayList<TableDefinition> tables;
	private long lastReport;
	private volatile boolean running = true;
	private boolean verbose = true;

	public static void backupDatabase(String[] args) throws IOException, SQLException {
		// Requires exactly the database and the output file.
		if (args.length != 2) {
			System.out.println("bd4.Backup\n" + "PARAMETROS:  baseDeDatos nombreFicheroComprimido");
			System.exit(0);
		}
		int n = 0;
		String prefix = "";
		String username = "DBA";
		String password = "SQL";
		if (args.length > 2) {
		}
		String db = args[n++];
		File targetFile = new File(args[n++]);
		try (var con = ConnectionFactory.connect("jdbc:bd4://" + prefix + db, username, password)) {
			con.setAutoCommit(false);

			new DatabaseBackup(con, targetFile).run();
		}
	}

	/**
	 * Create a backup for a database.
	 *
	 * @param con        database which will be exported
	 * @param outputFile result file
	 */
	public DatabaseBackup(Connection con, File outputFile) {
		this(con, outputFile, null);
	}

	/**
	 * @see DatabaseBackup
	 * @param con        database which will be exported
	 * @param outputFile result file
	 * @param walDir     directory of the transaction log files, cleaned by
	 *                   {@link #cleanWal(Integer)}
	 */
	public DatabaseBackup(Connection con, File outputFile, File walDir) {
		this.connection = con;
		// Ready client connections enable the block-aligned flushing in writeTable.
		this.compact = ((ClientConnection)con).isReady();
		this.outputFile = outputFile;
		this.walDir = walDir;
	}

	/**
	 * Log to stdout
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * When false, the database is put into checkpoint mode at the start of the
	 * export. When true, a checkpoint is requested first; if it returns 0, the
	 * tables are locked instead.
	 */
	public void setCheckpoint(boolean noCheckpoint) {
		this.checkpoint = !noCheckpoint;
	}

	/**
	 * Start the exporting process
	 * @throws IOException in case of IO error
	 * @throws SQLException in case of database error
	 */
	public void run() throws IOException, SQLException {
		// The output file is removed unless every section was written and the export was not
		// cancelled.
		boolean fail = true;
		try (var out = openOutput()) {
			checkpointDatabase();
			writeHeader(out);
			writeScript(out);
			writeUsers(out);
			writeProcedures(out);
			writeTables(out);
			if (!running) {
				throw new SQLException("Se ha cancelado el proceso de copia de seguridad.");
			}
			fail = false;
		} finally {
			if (fail) {
				FileUtils.delete(outputFile);
			}
		}
	}

	/**
	 * Returns null when the export is already cancelled. Try-with-resources accepts a null
	 * resource.
	 */
	private StreamDataWriter openOutput() throws IOException, SQLException {
		if (!running) {
			return null;
		}
		String url = connection.getMetaData().getURL();
		progressPrefix = url.substring(url.lastIndexOf('/') + 1);
		progressPrefix = "Salvando: " + progressPrefix + " - ";
		return new StreamDataWriter(new BufferedOutputStream(new CompressedOutput(outputFile)));
	}

	private void checkpointDatabase() throws IOException, SQLException {
		if (!running) {
			return;
		}
		try (var stmt = connection.createStatement()) {
			if (!checkpoint) {
				// force checkpoint
				logProgress("Check Point...");
				// A zero result from CHECKPOINT falls back to locking the tables.
				checkpoint = stmt.executeUpdate("CHECKPOINT") != 0;
			}
			if (checkpoint) {
				logProgress("Check Point Mode...");
				stmt.executeUpdate("SET CHECKPOINT MODE");
			} else {
				logProgress("Bloqueando tablas...");
				stmt.executeUpdate("LOCK TABLE * IN SHARED MODE");
				// Under table locks the logs are left alone, and cleanWal does nothing.
				walDir = null; // tables locked: transaction logs are not cleaned
			}
			// The table list is read after the database is held in checkpoint mode or locked.
			tables = SchemaExporter.readTables(connection, new CounterMap());
		}
	}

	private void writeHeader(StreamDataWriter out) throws IOException {
		if (!running) {
			return;
		}
		// File signature and format version. Readers rely on this exact start.
		out.writeString("BD4_BACKUP");
		out.writeInt(5);
	}

	private void writeScript(StreamDataWriter out) throws IOException, SQLException {
		if (!running) {
			return;
		}
		String msg = progressPrefix + "BD4_SCRIPT" + "... ";
		logProgress(msg);
		try (var stmt = connection.createStatement()) {

			var rs = stmt.executeQuery("GET DATABASE SCRIPT");
			int rows = 0;
			while (running && rs.next()) {
				buffer.writeString(rs.getString(1));
				rows++;
				final int rows_final = rows;
				maybeReport(() -> msg + rows_final);
			}
			// Script lines are collected in the buffer first, because the section header needs the
			// row count before the data.
			writeSection(out, "BD4_SCRIPT", rows);
		}
	}

	private void writeUsers(StreamDataWriter out) throws IOException, SQLException {
		if (!running) {
			return;
		}
		var metaData = connection.getMetaData();
		String jdbcUrl = metaData.getURL();
		String jdbcBase = "jdbc:bd4://";
		boolean isOwner = "DBA".equals(metaData.getUserName())
				&& jdbcUrl.startsWith(jdbcBase)
				// no ':' after the jdbc prefix
				&& jdbcUrl.indexOf(':', jdbcBase.length()) == -1;
		if (isOwner) {
			String msg = progressPrefix + "BD4_USERS" + "... ";
			logProgress(msg);
			int cntUsers = SchemaExporter.dumpSchema(connection, buffer);
			if (cntUsers > 0) {
				writeSection(out, "BD4_USERS", cntUsers);
			}
		}
	}

	/**
	 * Writes the name, the entry count and the buffered bytes, then empties the buffer for the
	 * next section.
	 */
	private void writeSection(StreamDataWriter out, String sect, int entries) throws IOException {
		out.writeString(sect);
		out.writeInt(entries);
		out.writeRawBytes(buffer.getBuffer(), 0, buffer.getCount());
		buffer.reset();
	}

	private void writeProcedures(StreamDataWriter out) throws IOException, SQLException {
		if (!running) {
			return;
		}
		String msg = progressPrefix + "SYS.PROCEDURES" + "... ";
		logProgress(msg);
		try (var stmt = connection.createStatement()) {
			var rs = stmt.executeQuery("SELECT COUNT FROM SYS.PROCEDURES");
			rs.next();
			int total = rs.getInt(1);
			// When there are no procedures, the section is omitted entirely.
			if (total == 0) {
				return;
			}
			int rows = 0;
			out.writeString("SYS.PROCEDURES");
			out.writeInt(total);
			rs = stmt.executeQuery("SELECT NAME,PROSCRIPT FROM SYS.PROCEDURES ORDER BY NAME");
			while (running && rs.next()) {
				rows++;
				final int rows_final = rows;
				maybeReport(() -> msg + rows_final + " / " + total);
				out.writeString(rs.getString("NAME"));
				out.writeString(rs.getString("PROSCRIPT"));
			}
			// The count was taken before the rows were read. A difference means procedures changed
			// during the export. A cancelled run skips this check.
			if (running && total != rows) {
				throw new SQLException(
						"Durante la realización de la copia de seguridad se han modificado los procedimientos almacenados");
			}
		}
	}

	private void writeTables(StreamDataWriter out) throws IOException, SQLException {
		if (!running) {
			return;
		}
		out.writeString("SYS.TABLES");
		// Every table's name and count are written, even if the run is cancelled part way.
		out.writeInt(tables.size());
		for (var table : tables) {
			if (!running) {
				break;
			}
			writeTable(out, table);
		}
	}

	private void writeTable(StreamDataWriter out, TableDefinition table) throws IOException, SQLException {
		var key = new Row(table);
		String tablename = table.getFullName();
		String msg = progressPrefix + tablename + "... ";
		logProgress(msg);
		try (var stmt = connection.createStatement()) {
			var rs = stmt.executeQuery("SELECT COUNT FROM " + tablename);
			rs.next();
			final int total = rs.getInt(1);
			int rows = 0;
			int rows_full_block = 0;
			final int block_size = 256;
			int rows_block = block_size;
			out.writeString(tablename);
			// The count is written ahead of the rows, and the row loop must produce exactly this
			// many.
			out.writeInt(total);
			out.flush();

			out.flush();

			int columns = table.getColumnCount();
			rs = stmt.executeQuery("SELECT * FROM " + tablename);
			while (running && rs.next()) {
				rows++;
				final int rows_final = rows;
				maybeReport(() -> msg + rows_final + " / " + total);
				// compact connections: after at least 128 rows, a new block starts past the next multiple of the block size
				if (compact && rows_full_block >= 128) {
					int row = rs.getRow();
					assert (row >= rows);
					if (row > rows_block) {
						out.flush();
						rows_full_block = 0;
						rows_block = ((rs.getRow() - 1) / block_size + 1) * block_size;
					}
				}
				for (int col = 0; col < columns; ++col) {
					Object value = rs.getObject(col + 1);
					// Values of type 7 (CHAR(1)) arrive as a Character or a one-character string and
					// are written as a Character.
					if (value != null && table.getColumnBaseType(col) == 7) {
						String str = value.toString();
						assert (str.length() == 1);
						value = Character.valueOf(str.charAt(0));
					}
					key.setValue(col, value, false);
				}
				key.writeTo(out);
				rows_full_block++;
			}
			// The final check catches rows added or removed between COUNT and SELECT.
			if (running && total != rows) {
				throw new SQLException("Error copiando la tabla " + tablename + "\n"
						+ "Comprobación nº filas: " + total + " != " + rows);
			}
		}
	}

	public boolean isCheckpoint() {
		return checkpoint;
	}

	/**
	 * Delete or compress transaction logs in the WAL directory, if there is one.
	 * Logs older than the given days are deleted and the remaining .dat files are
	 * compressed.
	 *
	 * @param backupDays age in days of the logs to keep, or null to only limit the
	 *                   number of log files
	 */
	public void cleanWal(Integer backupDays) throws IOException {
		if (walDir == null || !walDir.isDirectory()) {
			return;
		}
		// The parent directory's name only labels the progress messages.
		var artifact = walDir.getParentFile().getName();
		long bytes = 0;
		String old_wal = null;
		if (backupDays != null) {
			var today = new GregorianCalendar();
			today.add(GregorianCalendar.DATE, -backupDays);
			// Names that sort before this prefix belong to logs older than backupDays.
			old_wal = "WAL_" + new XDate(today).getInt() + "_";
		}
		int n = 0;
		var files = walDir.listFiles();
		// keep at most 2048 log files: the oldest extra ones are deleted
		if (files.length > 2048) {
			// Sorting by name puts the oldest logs first, so the leading extras are deleted. n
			// then skips them.
			Arrays.sort(files, (f1, f2) -> f1.getName().compareTo(f2.getName()));
			for (int i = 0; i < files.length - 2048; ++i) {
				FileUtils.delete(files[n++]);
			}
		}
		if (old_wal == null) {
			return;
		}

		// Logs older than the cutoff are deleted, and newer .dat logs are replaced by .gz files.
		for (; n < files.length; ++n) {
			var file = files[n];

			final int n_ = n;
			if (file.getName().compareTo(old_wal) < 0) {
				FileUtils.delete(file);
			} else if (file.getName().endsWith(".dat")) {
				bytes = compressWal(artifact, file, bytes);
			}
			maybeReport(() -> "Depurando WAL en " + artifact + ": " + n_);
		}
	}

	/**
	 * bytes is a running total across files, used only for progress. For example, 3,500,000 bytes
	 * shows as 3 MB.
	 */
	private long compressWal(String artifact, File file, long bytes) throws IOException {
		final String suffix = ".dat";
		var path = file.getPath();
		assert (path.endsWith(suffix));
		String name = path.substring(0, path.length() - suffix.length());
		var out = new File(name + ".gz");
		try (var in = new FileInputStream(file)) {
			try (var cout = new GZIPOutputStream(new FileOutputStream(out))) {
				int len;
				final int size = 8192;
				byte buf[] = new byte[size];
				while ((len = in.read(buf)) != -1) {
					cout.write(buf, 0, len);
					bytes += len;
					final long bytes_final = bytes;
					maybeReport(() -> {
						String unit = " KB";
						long val = bytes_final / 1024;
						if (val > 1024) {
							unit = " MB";
							val = val / 1024;
						}
						return "Comprimiendo WAL en " + artifact + ": " + val + unit;
					});
				}
			}
		}
		// The .dat file is deleted only once its compression has completed.
		FileUtils.delete(file);
		return bytes;
	}

	private void maybeReport(Supplier<String> msg) throws IOException {
		// Throttles progress to at most one message per second, measured from the last logProgress
		// call.
		if (System.currentTimeMillis() - lastReport > 1000L) {
			logProgress(msg.get());
		}
	}

	private void logProgress(String message) throws IOException {
		if (Diagnostics.isSafeStdout()) {
			throw new IOException("Se ha cancelado el proceso.");
		}
		// Every message resets the throttle clock, even when verbose output is off.
		lastReport = System.currentTimeMillis();
		if (verbose) {
			System.out.println(message);
		}
	}

	/**
	 * Cancel export. Run will finish executing ASAP and will delete result file in
	 * the finally clause
	 */
	public void cancel() {
		// The flag is volatile, so another thread can set it. Each step checks it, and run deletes
		// the partial file.
		this.running = false;
	}
}
