package client.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lib.util.Diagnostics;
import lib.util.XArray;

/**
 * Sesión base que copia bases de datos y publica mensajes de progreso.
 */
public abstract class DatabaseCopier extends RowTypedSession {

	private DatabaseCopier parent;

	private Future future;            // task submitted by the client (null or pending)
	private Throwable error;          // error captured on the worker side
	private long lastMessageTime = 0;
	private boolean rowReady;         // reader may read
	private boolean forceMessages;
	private StackTraceElement[] creationStack;
	private String prefix;

	/*
	 * Synchronization object.
	 */
	private final lib.util.Mutex lock = new lib.util.Mutex();

	private final SQLRow messageRow = new SQLRow(messageType);

	/**
	 * Tipo de las filas de este session.
	 */
	public static final SQLRowType messageType = new SQLRowType();

	static {
		messageType.add("MESSAGE",Types.CHAR);
	}

	@Override
	public void attach(SqlSession session) {
		super.attach(session);
		parent = (DatabaseCopier)session;
	}

	@Override
	public final void runArray(XArray array) throws SQLException {
		// Wait for the previous submitted task to complete
		awaitTask();
		// Prepare the row type
		this.setRowType(this.rowType(array));
		if (!this.isWorker()) {
			this.creationStack = null;
			// Run in stand-alone mode
			this.processArray(array);
		} else {
			// Delegate array analysis to a background task
			final lib.util.Mutex localLock = new lib.util.Mutex();
			// The task spins on localLock until the field future is non-null, so processArray
			// never starts before submit's return value is stored; its finally block then clears
			// future, which is what isRunning uses to detect completion.
			this.future = this.submit(() -> {
				try {
					// Wait until the future has been stored
					try (lib.util.MonitorGuard g = localLock.acquire()) {
						while (future == null)
							g.pause();
					}
					processArray(array);
				} catch (AssertionError | LinkageError | Exception e) {
					// Only the first failure is kept; later errors from the same task do not
					// overwrite it until rethrowError or awaitTask clears the field.
					if (error == null)
						error = e;
				} finally {
					// Synchronize future references
					try (lib.util.MonitorGuard g = lock.acquire()) {
						// Clearing future under lock makes isRunning false, and the signal wakes a
						// reader or publisher paused on the same lock so it can stop waiting.
						future = null;
						g.signal();
					}
				}
			});
			// Notify to start processing
			try (lib.util.MonitorGuard g = localLock.acquire()) {
				// Wakes the task if it is already paused in its wait loop; if it has not reached
				// the loop yet, it will see future set and skip the pause.
				g.signal();
			}
			// Store construction stack trace for later use
			creationStack = new Exception().getStackTrace();
		}
	}

	/**
	 * Calcula el rowType completo de las filas del array.
	 * @param array un array.
	 * @return el rowType asociado al array dado.
	 */
	public SQLRowType rowType(XArray array) {
		return messageType;
	}

	/* is running stand-alone */
	private boolean isStandalone() {
		// True only for a root session without a row type; in that state every report method
		// returns without publishing.
		return (parent == null && this.getRowType() == null);
	}

	public final boolean isWorker() {
		// A root session is a worker only when its row type is messageType, which is what runArray
		// sets when rowType returns the default; child sessions always take the answer from their
		// parent.
		return (parent == null 
				? this.getRowType() == messageType 
				: parent.isWorker());
	}

	/* check if the root worker is running */
	private boolean isRunning() {
		// Only the root owns the future, so children ask the parent whether the background task is
		// still in progress.
		return (parent == null 
				? future != null && !future.isDone()
				: parent.isRunning());
	}

	private void rethrowError() throws SQLException {
		if (error != null) {
			// Non-SQL errors are wrapped using only their toString, so their cause chain is not
			// kept; the combined stack trace below is what carries the origin.
			final SQLException e = (error instanceof SQLException)
					? (SQLException)error
					: new SQLException(error.toString());
			final StackTraceElement[] stackTrace = error.getStackTrace();
			final StackTraceElement[] finalStackTrace = new StackTraceElement[
			                        stackTrace.length + creationStack.length];
			System.arraycopy(stackTrace, 0,
					finalStackTrace, 0, stackTrace.length);
			System.arraycopy(creationStack,0,
					finalStackTrace, stackTrace.length, creationStack.length);
			e.setStackTrace(finalStackTrace);
			// Cleared before throwing so the same error is reported to the reader only once.
			error = null;
			throw e;
		}
	}

	/**
	 * Copia el contenido de una tabla en otra tabla en otra base de datos.
	 * @param title título del progreso.
	 * @param dstConnection conexión de la base de datos destino.
	 * @param dstTableName nombre de la tabla destino.
	 * @param orderByCols columnas a usar en <code>'ORDER BY'</code>.
	 */

	public final void copyTable(String title, Connection dstConnection, String dstTableName, String orderByCols) throws SQLException {
		copyTable(title, getConnection(), dstConnection, dstTableName, orderByCols);
	}


	public final void copyTable(String title, Connection srcConnection, Connection dstConnection, String dstTableName, String orderByCols) throws SQLException {
		copyTable(title, srcConnection, dstConnection, dstTableName, orderByCols, null);
	}


	public final void copyTable(String title, Connection srcConnection, Connection dstConnection, String dstTableName, String orderByCols, String excludingColumns) throws SQLException {
		copyTable(title, srcConnection, dstConnection, dstTableName, orderByCols, excludingColumns, null);
	}


	public final void copyTable(String title, Connection srcConnection, Connection dstConnection, String dstTableName, String orderByCols, String excludingColumns,
			String whereCols) throws SQLException {
		copyTable(title, srcConnection, dstConnection, dstTableName, orderByCols, excludingColumns, whereCols, null);
	}

	/**
	 * Copia el contenido de una tabla en otra tabla en otra base de datos.
	 * @param title título del progreso.
	 * @param srcConnection conexión de la base de datos origen.
	 * @param dstConnection conexión de la base de datos destino.
	 * @param dstTableName nombre de la tabla destino.
	 * @param orderByCols columnas a usar en <code>'ORDER BY'</code>.
	 * @param excludingColumns columnas a excluir.
	 * @param whereCols condición <code>'WHERE'</code>.
	 * @param variables columnas adicionales a insertar en destino (un array de pares de strings: nombre y expresión SQL del valor).
	 */

	public final void copyTable(String title, Connection srcConnection, Connection dstConnection, String dstTableName, String orderByCols, String excludingColumns,
			String whereCols, String[][] variables) throws SQLException {
		reportCount(title,-1);

		// Source and destination must be different databases, compared by connection URL; this
		// check runs only when assertions are enabled.
		assert (!srcConnection.getMetaData().getURL().equals(dstConnection.getMetaData().getURL()));

		// -1 means the total is unknown
		int count = -1;

		try (Statement srcStmt = srcConnection.createStatement()) {

			// The row count is requested only when there is no WHERE filter and the ORDER BY text
			// does not contain " INDEX "; otherwise count stays -1 and progress shows only the row
			// number.
			if (orderByCols == null || !orderByCols.contains(" INDEX ")) {

				if (whereCols == null) {
					final ResultSet rs = srcStmt.executeQuery("SELECT COUNT FROM " + dstTableName);
					rs.next();
					count = rs.getInt(1);
				}
			}

			final StringBuilder bld = new StringBuilder();

			bld.append("SELECT * FROM " + dstTableName);

			if (whereCols != null) {
				bld.append(" WHERE " + whereCols);
			}

			if (orderByCols != null) {
				bld.append(" ORDER BY ");
				bld.append(orderByCols);
			}

			final ResultSet rs = srcStmt.executeQuery(bld.toString());
			// Column order comes from the source result set, so the INSERT column list and the
			// placeholders stay in the same order as the values bound below.
			final String[] columns = getColumnNames(rs.getMetaData(), excludingColumns);
			final int[] indices = new int[columns.length];

			for (int i = 0; i < columns.length; i++) {
				indices[i] = rs.findColumn(columns[i]);
			}

			bld.setLength(0);
			bld.append("INSERT INTO " + dstTableName + " (");
			bld.append(joinText(columns));

			// Extra destination columns get a literal SQL expression instead of a placeholder, so
			// only the first columns.length parameters are bound per row.
			for (int i = 0; variables != null && i < variables.length; i++) {
				bld.append("," + variables[i][0]);
			}

			// The first placeholder is written here and the loop adds the rest; with zero copied
			// columns the statement still contains one placeholder.
			bld.append(") VALUES (?");

			for (int i = 1; i < columns.length; i++) {
				bld.append(",?");
			}

			for (int i = 0; variables != null && i < variables.length; i++) {
				bld.append("," + variables[i][1]);
			}

			bld.append(")");

			try (PreparedStatement dstStmt = dstConnection.prepareStatement(bld.toString())) {
				int row = 1;

				while (rs.next()) {
					// Reported before inserting, so the shown number is the row in progress,
					// starting at 1.
					reportProgress(title,row,count);

					for (int i = 0; i < indices.length; i++) {
						dstStmt.setObject(i + 1, rs.getObject(indices[i]));
					}

					dstStmt.executeUpdate();
					row++;
				}
			}
		}
	}

	/* get column names from a SQL ResultSetMetaData (excluding listed columns) */
	private String[] getColumnNames(ResultSetMetaData metaData, String excludingColumns) throws SQLException {
		final HashSet excluding = new HashSet();

		if (excludingColumns != null) {
			for (final String col : splitText(excludingColumns)) {
				// A column named twice in the exclusion list raises an SQLException, because the
				// size arithmetic below assumes distinct names.
				if (!excluding.add(col))
					throw new SQLException();
			}
		}

		final int columnCount = metaData.getColumnCount();
		final String[] columns = new String[columnCount - excluding.size()];
		int k = 0;

		for (int j = 1; j <= columnCount; j++) {
			final String name = metaData.getColumnName(j);

			if (!excluding.contains(name)) {
				columns[k++]=name;
			}
		}

		// Fails when an excluded name does not exist in the source: the array was sized assuming
		// every excluded name matches one column.
		if (k!=columns.length)
			throw new SQLException();

		return columns;
	}

	/**
	 * Copia los usuarios, permisos, vistas y procedimientos de la base de
	 * datos actual a otra base de datos.
	 *
	 * @param dstConnection la conexión destino.
	 * @throws SQLException en caso de error.
	 */
	public void copyDatabase(Connection dstConnection) throws SQLException {
		copySchema(getConnection(), dstConnection);
	}

	/*
	 * Copia usuarios, permisos, vistas y procedimientos de una base de
	 * datos en otra base de datos.
	 */
	private void copySchema(Connection srcConnection, Connection dstConnection) throws SQLException {
		// Users are created first so the grants, views and procedures that follow can refer to
		// their logins.
		createUsers(dstConnection,loadUsers(srcConnection));
		copyTableGrants(srcConnection,dstConnection);
		copyColumnGrants(srcConnection,dstConnection);
		copyViews(srcConnection,dstConnection);
		copyProcedures(srcConnection,dstConnection);
	}

	/**
	 * Lee los usuarios de una base de datos (excepto <code>DBA</code>).
	 *
	 * @param conn conexion a la base de datos.
	 * @param params columnas adicionales a seleccionar.
	 * @param cond condición adicional.
	 * @return los registros en memoria.
	 * @throws SQLException en caso de error.
	 */
	public List queryUsers(Connection conn, String params, String cond) throws SQLException {
		final ArrayList rows = new ArrayList();
		final SQLRowType userType = new SQLRowType();

		userType.add("LOGIN");
		userType.add("PASSWORD");
		userType.add("NAME");
		userType.add("USERGROUP");

		try (Statement stmt = conn.createStatement()) {
			final StringBuilder bld = new StringBuilder();

			bld.append("SELECT LOGIN,NAME,USERGROUP FROM SYS.USERS");

			if (params != null) {
				bld.append("," + params);
			}

			bld.append(" WHERE ");

			if (cond != null) {
				bld.append(cond + " AND ");
			}

			// The WHERE clause always ends with the DBA exclusion, so a caller's cond is joined
			// with AND and must be a complete condition on its own.
			bld.append("LOGIN<>'DBA' ORDER BY LOGIN");

			final ResultSet rs = stmt.executeQuery(bld.toString());

			while (rs.next()) {
				final SQLRow row = new SQLRow(userType);
				final String login = rs.getString("LOGIN");
				row.set("LOGIN",login);
				row.set("PASSWORD",getUserHash(conn,login));
				row.set("NAME",rs);
				row.set("USERGROUP",rs);
				rows.add(row);
			}

			return rows;
		}
	}

	public List loadUsers(Connection conn) throws SQLException {
		return queryUsers(conn,null,null);
	}

	/**
	 * Crea los usuarios indicados sobre otra base de datos.
	 * <p>
	 * Las columnas del array de registros dado son <code>"LOGIN"</code>,
	 * <code>"PASSWORD"</code>, <code>"NAME"</code>, <code>"USERGROUP"</code>.
	 * <p>
	 * @param dstConnection el objeto para acceder a la base de datos destino.
	 * @param users los registros en memoria.
	 * @throws SQLException en caso de error.
	 */
	public void createUsers(Connection dstConnection, List users) throws SQLException {

		for (Iterator it = users.iterator(); it.hasNext();) { // lista de registros
			final SQLRow userRow = (SQLRow)it.next();

			try (PreparedStatement stmt = dstConnection.prepareStatement(
					"CREATE USER "+userRow.get("LOGIN")+",? SET NAME=?,USERGROUP=?")) {
				String strType = userRow.getString("USERGROUP");

				// Only the DBA group is assigned while creating; other groups are set in a second
				// pass, after every user exists.
				if (!"DBA".equals(strType)) {
					strType = null;
				}

				stmt.setObject(1,userRow.get("PASSWORD"));
				stmt.setObject(2,userRow.get("NAME"));
				stmt.setObject(3,strType);
				stmt.executeUpdate();
			}
		}

		// asignar los demás grupos después de crear todos los usuarios

		for (Iterator it = users.iterator(); it.hasNext();) { // lista de registros
			final SQLRow userRow = (SQLRow)it.next();
			final String strType = userRow.getString("USERGROUP");

			// Rows with a null group or the DBA group were already handled when the users were
			// created.
			if (strType != null && !strType.equals("DBA")) {
				try (PreparedStatement stmt = dstConnection.prepareStatement(
						"ALTER USER "+userRow.get("LOGIN")+" SET USERGROUP=?")) {
					stmt.setObject(1,strType);
					stmt.executeUpdate();
				}
			}
		}
	}

	/**
	 * Copia todos los grants de tablas de una base de datos en otra
	 * base de datos.
	 * @param srcConnection la conexión origen.
	 * @param dstConnection la conexión destino.
	 * @throws SQLException en caso de error.
	 */
	private void copyTableGrants(Connection srcConnection, Connection dstConnection) throws SQLException {

		try (Statement srcStmt = srcConnection.createStatement()) {

			try (Statement dstStmt = dstConnection.createStatement()) {
				final StringBuilder bld = new StringBuilder();
				String type;
				String creator;

				final ResultSet rs = srcStmt.executeQuery("SELECT * FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE");

				while (rs.next()) {
					type = rs.getString("TYPE");
					creator = rs.getString("CREATOR");

					bld.setLength(0);
					bld.append("GRANT ");

					if ("I".equals(type)) {
						bld.append("INSERT");
					} else if ("S".equals(type)) {
						bld.append("SELECT");
					} else if ("U".equals(type)) {
						bld.append("UPDATE");
					} else if ("D".equals(type)) {
						bld.append("DELETE");
					} else {
						// Any grant type other than I, S, U or D stops the copy instead of
						// emitting an incomplete GRANT.
						throw new AssertionError();
					}

					bld.append(" ON ");

					// Objects owned by DBA are referred to without a qualifier; all others are
					// prefixed with their creator.
					if (!"DBA".equals(creator)) {
						bld.append(creator + ".");
					}

					bld.append(rs.getString("TBNAME"));
					bld.append(" TO ");
					bld.append(rs.getString("LOGIN"));

					dstStmt.executeUpdate(bld.toString());
				}
			}
		}
	}

	/**
	 * Copia todos los grants de columnas de una base de datos en otra
	 * base de datos.
	 * @param srcConnection la conexión origen.
	 * @param dstConnection la conexión destino.
	 * @throws SQLException en caso de error.
	 */
	private void copyColumnGrants(Connection srcConnection, Connection dstConnection) throws SQLException {

		try (Statement srcStmt = srcConnection.createStatement()) {

			try (Statement dstStmt = dstConnection.createStatement()) {
				final StringBuilder bld = new StringBuilder();
				String type;
				String creator;

				final ResultSet rs = srcStmt.executeQuery("SELECT * FROM SYS.COLGRANTS ORDER BY LOGIN,TYPE");

				while (rs.next()) {
					type = rs.getString("TYPE");
					creator = rs.getString("CREATOR");

					bld.setLength(0);
					bld.append("GRANT ");

					if ("S".equals(type)) {
						bld.append("SELECT");
					} else if ("U".equals(type)) {
						bld.append("UPDATE");
					} else {
						throw new AssertionError();
					}

					bld.append("(" + rs.getString("COLNAME") + ")");
					bld.append(" ON ");

					if (!"DBA".equals(creator)) {
						bld.append(creator + ".");
					}

					bld.append(rs.getString("TBNAME"));
					bld.append(" TO ");
					bld.append(rs.getString("LOGIN"));

					dstStmt.executeUpdate(bld.toString());
				}
			}
		}
	}

	/**
	 * Crea todas las vistas existentes en una base de datos en otra
	 * base de datos.
	 * @param srcConnection la conexión origen.
	 * @param dstConnection la conexión destino.
	 * @throws SQLException en caso de error.
	 */
	private void copyViews(Connection srcConnection, Connection dstConnection) throws SQLException {

		try (Statement srcStmt = srcConnection.createStatement()) {

			try (Statement dstStmt = dstConnection.createStatement()) {
				final StringBuilder bld = new StringBuilder();

				final ResultSet rs = srcStmt.executeQuery("SELECT * FROM SYS.VIEWS ORDER BY LOGIN,NAME");

				while (rs.next()) {
					final String login = rs.getString("LOGIN");
					final String name = rs.getString("NAME");
					final String columns = rs.getString("COLUMNS");
					final String creator = rs.getString("CREATOR");
					final String condition = rs.getString("CONDITION");

					reportStep("Creando vista... "+login+"."+name);

					bld.setLength(0);

					bld.append("CREATE VIEW ");

					if (!"DBA".equals(login)) {
						bld.append(login + ".");
					}

					bld.append(name);
					bld.append(" AS SELECT ");
					// A null COLUMNS value means the view selects every column.
					bld.append(columns == null?"*":columns);
					bld.append(" FROM ");

					if (!"DBA".equals(creator)) {
						bld.append(creator + ".");
					}

					bld.append(rs.getString("TBNAME"));

					if (condition != null) {
						bld.append(" WHERE " + condition);
					}

					dstStmt.executeUpdate(bld.toString());
				}
			}
		}
	}

	/**
	 * Almacena todos los procedimientos existentes en una base de datos
	 * en otra base de datos.
	 * @param srcConnection la conexión origen.
	 * @param dstConnection la conexión destino.
	 * @throws SQLException en caso de error.
	 */
	private void copyProcedures(Connection srcConnection, Connection dstConnection) throws SQLException {

		try (Statement srcStmt = srcConnection.createStatement()) {

			final ResultSet rs = srcStmt.executeQuery("SELECT NAME,PROSCRIPT FROM SYS.PROCEDURES ORDER BY NAME");

			while (rs.next()) {
				final String name = rs.getString(1);

				reportStep("Almacenando... "+name);

				try (PreparedStatement dstStmt = dstConnection.prepareStatement("CREATE PROCEDURE "+name+",?")) {
					dstStmt.setObject(1,rs.getObject(2));
					dstStmt.executeUpdate();
				}
			}
		}
	}

	/**
	 * Reinicia el tiempo del último mensaje reportado.
	 */
	public final void resetMessageTime() {
		lastMessageTime = 0;
	}

	/**
	 * Reporta una nueva fase de la tarea.
	 * @param title título del progreso.
	 * @param value valor actual (durante la fase).
	 * @throws SQLException si se cancela el proceso o hay un error particular.
	 */
	public final void reportCount(String title, int value) throws SQLException {
		reportProgress(title, value, -1);
	}

	/**
	 * Reporta una nueva fase de la tarea.
	 * @param title título del progreso.
	 * @param value valor actual (durante la fase).
	 * @param count valor máximo (durante la fase).
	 * @throws SQLException si se cancela el proceso o hay un error particular.
	 */
	public final void reportProgress(String title, int value, int count) throws SQLException {

		if (!isStandalone()) {
			try (lib.util.MonitorGuard g = lock.acquire()) {

				// A message is still waiting to be read, so this progress update is dropped rather
				// than overwriting it.
				if (rowReady) {
					// Exit without modifying any valid message.
					return;
				}

				final long time = System.currentTimeMillis();

				// Progress text is built at most once per second; publishMessage checks the same
				// limit again under the lock.
				if (time-lastMessageTime < 1000)
					return;
			}
			// The text is built outside the lock; the result looks like "Copiando... 5 / 120" when
			// both value and count are known.
			final StringBuilder bld = new StringBuilder(title);

			if (!title.endsWith("..."))
				bld.append("...");

			if (value != -1) {
				bld.append(" ");
				bld.append(value);

				if (count != -1) {
					bld.append(" / ");
					bld.append(count);
				}
			}

			publishMessage(bld.toString(), false);
		}
	}

	/**
	 * Reporta una nueva fase de la tarea.
	 * @param title título del progreso.
	 * @throws SQLException si se cancela el proceso o hay un error particular.
	 */
	public final void reportStep(String title) throws SQLException {

		if (!this.isStandalone()) {
			publishMessage(title, this.forceMessages);
		}
	}

	/**
	 * Fuerza a incluir los mensajes reportados con <code>reportStep</code>.
	 */
	public final void forceNextMessage(){
		this.forceMessages = true;
	}

	/**
	 * Publica un mensaje forzado que debe ser leido por el cliente,
	 * precedido por el prefijo asignado (si existe).
	 * @param message mensaje leído en el cliente.
	 * @throws SQLException si se cancela el proceso o hay un error particular.
	 */
	public final void reportMessage(String message) throws SQLException {

		if (!isStandalone()) {
			// The prefix is added only to forced messages sent through this method, not to
			// reportStep or progress text.
			publishMessage(this.prefix!=null ? (this.prefix+ message) : message, true);
		}
	}

	/**
	 * Asigna una etiqueta a las próximas publicaciones.
	 * @param prefix prefijo a colocar delante de cada mensaje.
	 */
	public final void setPrefix(String prefix){
		this.prefix = prefix;
	}

	protected void publishMessage(String message, boolean force) throws SQLException {

		if (parent != null) {
			parent.publishMessage(message, force);
		} else {
			if (!this.isWorker()) {
				throw new SQLException("Las funciones 'setNext' y 'error' s\u00f3lo se pueden llamar en modo 'worker'.");
			}

			try (lib.util.MonitorGuard g = lock.acquire()) {

				if (!isRunning()) {
					throw new SQLException("Se ha cancelado el proceso.");
				}

				// A non-forced message never replaces an unread one; the lastMessageTime check
				// lets the very first message after a reset through.
				if (!force && rowReady && lastMessageTime > 0) {
					// The call is not forced and a message is still pending.
					// Exit without modifying the message buffer and without updating
					// the reporting time.
					return;
				}

				final long time = System.currentTimeMillis();

				if (!force && time-lastMessageTime < 1000) {
					// The call is attempting to set a message (not force it) and
					// the reporting time limit has not yet been reached.
					// Exit without modifying the message buffer and without updating
					// the reporting time.
					return;
				}

				try {
					// Waits until the reader has taken the pending row, or the task has finished;
					// the one-second timeout makes the loop check isRunning again.
					while (isRunning() && rowReady) {
						g.pause(1000);
					}
				} catch (InterruptedException e) {
					throw Diagnostics.toSQLException(e);
				}

				// Forced messages leave the time stamp alone, so they do not delay the next
				// progress message.
				if (!force) { // there can be multiple forced rows consecutively
					lastMessageTime = time;
				}
				messageRow.set("MESSAGE",message);
				rowReady = true;
				g.signal();
			}
		}
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		return null;
	}

	@Override
	public final SQLRow readRow() throws SQLException {

		if (!isWorker()) {
			return fetchRow();
		} else {
			try (lib.util.MonitorGuard g = lock.acquire()) {
				try {
					// Blocks until the worker publishes a row or the task ends; on completion the
					// row is null.
					while (isRunning() && !rowReady) {
						g.pause(1000);
					}
				} catch (InterruptedException e) {
					throw Diagnostics.toSQLException(e);
				}

				// A worker failure is raised here, on the reader's thread, before any pending row
				// is returned.
				rethrowError();
				// A copy is returned because messageRow is reused for the next message.
				final SQLRow retVal = (rowReady? new SQLRow(messageRow): null);
				rowReady = false;
				g.signal();
				return retVal;
			}
		}
	}

	@Override
	public final void closeSession() throws SQLException {
		awaitTask();
		close();
	}

	private void awaitTask() throws SQLException {

		// Only the root session owns the task; calling this on a child session is an error.
		if (parent != null)
			throw new SQLException();

		final Future task;

		// Synchronize future references
		try (lib.util.MonitorGuard g = lock.acquire()) {
			// The field is taken and cleared under lock, so the task's own finally block and a
			// later runArray never see a stale future; waiting on get happens outside the lock so
			// the task can take it.
			task = future;
			future = null;
			error = null;
		}
		try {
			if (task != null) {
				task.get();
			}
		} catch (ExecutionException | InterruptedException e) {
			throw Diagnostics.toSQLException(e);
		}
	}
}
