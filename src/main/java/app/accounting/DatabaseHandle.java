/*
 * Keeps the shared in-memory state of one database: the page file, table handles, catalog schema,
 * views and recovery log that its sessions use. connect builds this state in a fixed order: it
 * opens the pager, registers handles for the system catalog tables, and reads their rows into a
 * Schema and a view map. It then may swap in a caller-supplied equal Schema and rebuilds table
 * handles for every catalogued table. The read mutex guards the public getters, and
 * write-ahead-log recovery runs after loading unless the directory carries an OK marker.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.util.Mutex;
import lib.util.XArray;

/**
 * Administra los objetos que componen una base de datos dentro del servidor.
 */
public final class DatabaseHandle {

	/**
	 * Kept from construction; the shown code stores it without using it.
	 */
	final ExecutorService executor;

	final StorageHost storage;

	/** Nombre de la base de datos. */
	final String name;

	/** Directorio donde se encuentran los archivos de la base de datos. */
	final String directory;

	/**
	 * May be null; DbRegistry builds handles with a null value here.
	 */
	UserRegistry catalog;

	/**
	 * Block cache with a capacity of 64, shared by every TableHandle this class creates.
	 */
	final BoundedCache cache;

	PermissionManager permissions;

	/**
	 * Single lock table passed to every TableHandle, so all tables of this database share it.
	 */
	final LockManager lockTable = new LockManager();

	/**
	 * Null until startRecovery creates it, and reset to null on each full reload in connect.
	 */
	DurableWal recovery;

	final AtomicBoolean closed = new AtomicBoolean();

	/** Número de conexiones que están accediendo a la base de datos. */
	int openCount;

	int flags;

	/**
	 * False while connect is loading and set to true only after loading and recovery finish
	 * without an exception.
	 */
	boolean connected;

	/**
	 * When set, connect refuses new loads and createConnection refuses sessions whose exec is
	 * "sync".
	 */
	boolean exclusive;

	/**
	 * Both flags are read from DatabaseVersion during a full reload in connect.
	 */
	boolean jdbcEnabled;

	boolean adminEnabled;

	/**
	 * Created by openPager; every TableHandle reads its pages through this instance.
	 */
	FileFactory pager;

	/** Table handles objects. */
	Map tables;

	/** Descripciones de views objects. */
	HashMap views;

	final Mutex readLock;

	final Mutex writeLock;

	{
		cache = new BoundedCache(64);
		readLock = new Mutex();
		writeLock = new Mutex();
	}

	/**
	 * Replaced on each full reload; updateSchema may swap it for the caller's equal catalog.
	 */
	Schema schema;

	/** La última petición del catálogo coincidió y utilizó una copia de caché. */
	boolean schemaCached;

	/**
	 * The directory is derived from the name alone, so two handles with the same name point at the
	 * same files.
	 */
	public DatabaseHandle(ExecutorService executor, StorageHost storage, String name, UserRegistry catalog) throws IOException {
		this.executor = executor;

		this.storage = storage;
		this.name = name;
		this.catalog = catalog;

		directory = DatabasePaths.getDatabaseDirectory(name);
	}

	private void openPager() throws IOException {
		var dataFile = new File(directory, "PAGES.dat");
		var mapFile = new File(directory, "PAGES.map");
		var walFile = new File(directory, "WAL.dat");
		// Con un WAL pendiente, el mapa de páginas se borra antes de la recuperación.
		if (walFile.exists() && mapFile.exists() && !FileUtils.delete(mapFile)) {
			throw new IOException("No se puede borrar '" + mapFile + "' para preparar la recuperación.");
		}
		this.pager = new FileFactory(dataFile, 0, mapFile);
	}

	// Registers the handles of the system catalog tables.
	private void createSystemTables(CounterMap loader) throws IOException {
		addTable(loader, SysTableDef.sysTables);
		addTable(loader, SysTableDef.sysColumns);
		addTable(loader, SysTableDef.sysTrees);
		addTable(loader, SysTableDef.sysColumnsOfTrees);
		addTable(loader, SysTableDef.sysIndexes);
		addTable(loader, SysTableDef.sysForeignKeys);
		addTable(loader, SysTableDef.sysUsers);
		addTable(loader, SysTableDef.sysTableGrants);
		addTable(loader, SysTableDef.sysColumnGrants);
		addTable(loader, SysTableDef.sysProcedures);
		addTable(loader, SysTableDef.sysViews);
	}

	/**
	 * Uses the positions collected in loader for this table; for system tables these come from
	 * SysTableDef.objectIds, since no catalog rows have been read yet.
	 */
	private void addTable(CounterMap loader, TableDefinition table) throws IOException {
		var handle = new TableHandle(this.pager, this.cache, table, loader.getList(table), this.lockTable);
		this.tables.put(table.getFullName(), handle);
	}

	/**
	 * The tables are read in dependency order: tables first, because every later section looks up
	 * its owner with schema.get; then columns and trees, which index columns need through
	 * getColumn and getTree; indexes and foreign keys come after trees.
	 */
	private void loadCatalog(CounterMap loader, Schema catalog) throws IOException {
		// Tables.
		try (var cursor = ((TableHandle) this.tables.get("SYS.TABLES")).openCursor()) {
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var sCreator1 = table.getColumnPosition("CREATOR");
			var sName1 = table.getColumnPosition("NAME");
			var sRemarks = table.getColumnPosition("REMARKS");
			var sPosition1 = table.getColumnPosition("POSITION");

			// The iterator starts with first and then steps with next; the same pattern is
			// used for every catalog table below.
			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				var x = new TableDefinition(
						(String) fila.getValue(sCreator1),
						(String) fila.getValue(sName1),
						(String) fila.getValue(sRemarks));
				this.schema.add(x);

				// Stores the row's POSITION against the new definition so the TableHandle built
				// later receives it through loader.getList.
				loader.setCount(x, (Integer) fila.getValue(sPosition1));
			}
		}

		// Columns.
		try (var cursor = ((TableHandle) this.tables.get("SYS.COLUMNS")).openCursor()) {
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var sCreator2 = table.getColumnPosition("CREATOR");
			var sTbname3 = table.getColumnPosition("TBNAME");
			var sName4 = table.getColumnPosition("NAME");
			var seqcol = table.getColumnPosition("COLSEQ");
			var sRemarks1 = table.getColumnPosition("REMARKS");
			var stypecol = table.getColumnPosition("COLTYPE");
			var slength = table.getColumnPosition("LENGTH");
			var snulls = table.getColumnPosition("NULLS");
			var sdefault = table.getColumnPosition("DEFVALUE");

			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				String creator = (String) fila.getValue(sCreator2);
				String tbname = (String) fila.getValue(sTbname3);

				this.schema.get(creator + '.' + tbname).addColumn(
						(String) fila.getValue(sName4),
						(Short) fila.getValue(seqcol),
						(String) fila.getValue(sRemarks1),
						(Short) fila.getValue(stypecol),
						(Integer) fila.getValue(slength),
						(Boolean) fila.getValue(snulls),
						(String) fila.getValue(sdefault));
			}
		}

		// Trees.
		try (var cursor = ((TableHandle) this.tables.get("SYS.TREES")).openCursor()) {
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var sCreator3 = table.getColumnPosition("CREATOR");
			var sTbname5 = table.getColumnPosition("TBNAME");
			var sName6 = table.getColumnPosition("TREESEQ");
			var sUnique = table.getColumnPosition("ISUNIQUE");
			var sColcount = table.getColumnPosition("COLCOUNT");
			var sPosition2 = table.getColumnPosition("POSITION");

			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				String creator = (String) fila.getValue(sCreator3);
				String tbname = (String) fila.getValue(sTbname5);
				short name = (Short) fila.getValue(sName6);
				int position2 = (Integer) fila.getValue(sPosition2);

				var tabla = this.schema.get(creator + '.' + tbname);
				tabla.addTree(new IndexDefinition(name,
						(Boolean) fila.getValue(sUnique),
						(Short) fila.getValue(sColcount)));

				// Records the tree's POSITION under its table and tree number for the TableHandle
				// created at the end of this method.
				loader.set(tabla, name, position2);
			}
		}

		// Index columns.
		try (var cursor = ((TableHandle) this.tables.get("SYS.COLSTREES")).openCursor()) {
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var sCreator4 = table.getColumnPosition("CREATOR");
			var sTbname6 = table.getColumnPosition("TBNAME");
			var sName7 = table.getColumnPosition("TREESEQ");
			var sColName = table.getColumnPosition("COLNAME");
			var sColseq = table.getColumnPosition("COLSEQ");
			var sColAsc = table.getColumnPosition("COLASC");

			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				var creator = (String) fila.getValue(sCreator4);
				var tbname = (String) fila.getValue(sTbname6);
				var treeseq = (Short) fila.getValue(sName7);
				var colname = (String) fila.getValue(sColName);
				var colasc = (Boolean) fila.getValue(sColAsc);
				var colseq = (Short) fila.getValue(sColseq);

				var table1 = this.schema.get(creator + '.' + tbname);
				var tree = table1.getTree(treeseq);
				var indice = new IndexColumn(table1.getColumn(colname), colasc);
				// colseq places each column at its slot within the tree, so rows may arrive in any
				// order.
				tree.setColumn(colseq, indice);
			}
		}

		// Indices existentes.
		try (var cursor = ((TableHandle) this.tables.get("SYS.INDEXES")).openCursor()) {
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var sCreator5 = table.getColumnPosition("CREATOR");
			var sTbname7 = table.getColumnPosition("TBNAME");
			var sName8 = table.getColumnPosition("NAME");
			var sUnique1 = table.getColumnPosition("ISUNIQUE");
			var sColcount1 = table.getColumnPosition("COLCOUNT");
			var stree1 = table.getColumnPosition("TREESEQ");

			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				String creator = (String) fila.getValue(sCreator5);
				String tbname = (String) fila.getValue(sTbname7);
				short treeseq = (Short) fila.getValue(stree1);
				String name = (String) fila.getValue(sName8);
				short colcount = (Short) fila.getValue(sColcount1);
				var unique = (Boolean) fila.getValue(sUnique1);

				var table1 = this.schema.get(creator + '.' + tbname);
				// The index reuses the tree already attached under TREESEQ rather than creating a
				// new one.
				table1.addIndex(table1.getTree(treeseq), name, colcount, unique);
			}
		}

		// Llaves foraneas existentes.
		try (var cursor = ((TableHandle) this.tables.get("SYS.FOREIGNKEYS")).openCursor()) {
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var sCreator6 = table.getColumnPosition("CREATOR");
			var sTbname8 = table.getColumnPosition("TBNAME");
			var sName9 = table.getColumnPosition("NAME");
			var rCreator = table.getColumnPosition("REFCREATOR");
			var rTbname = table.getColumnPosition("REFTBNAME");
			var sDelete = table.getColumnPosition("ONDELETE");
			var sColcount2 = table.getColumnPosition("COLCOUNT");
			var stree2 = table.getColumnPosition("TREESEQ");

			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				String creator = (String) fila.getValue(sCreator6);
				String tbname = (String) fila.getValue(sTbname8);
				String name = (String) fila.getValue(sName9);
				String refcreator = (String) fila.getValue(rCreator);
				String reftbname = (String) fila.getValue(rTbname);
				var ondelete = (Character) fila.getValue(sDelete);
				var colcount2 = (Short) fila.getValue(sColcount2);
				var treeseq2 = (Short) fila.getValue(stree2);

				var table1 = this.schema.get(creator + '.' + tbname);
				table1.addForeignKey(table1.getTree(treeseq2), name, colcount2,
						refcreator, reftbname, ondelete);
			}
		}

		// Existing views.
		try (var cursor = ((TableHandle) this.tables.get("SYS.VIEWS")).openCursor()) {
			var parser = new SqlParser();
			var table = cursor.getTable();
			var position = cursor.newRowIterator();

			var colLogin = table.getColumnPosition("LOGIN");
			var colVista = table.getColumnPosition("NAME");
			var colCreator = table.getColumnPosition("CREATOR");
			var colTbname = table.getColumnPosition("TBNAME");
			var colColumns = table.getColumnPosition("COLUMNS");
			var colCondition = table.getColumnPosition("CONDITION");

			for (position.first(); position.isPositioned(); position.next()) {
				var fila = cursor.readRowById(position.getPosition());

				String login = (String) fila.getValue(colLogin);
				String nombre = (String) fila.getValue(colVista);
				String creator = (String) fila.getValue(colCreator);
				String tbname = (String) fila.getValue(colTbname);
				String columns = (String) fila.getValue(colColumns);
				String condicion = (String) fila.getValue(colCondition);
				Options expresion = null;
				// A view with no condition keeps a null expression; otherwise the text is parsed
				// and bound to the view's base table.
				if (condicion != null) {
					var table1 = this.schema.get(creator + '.' + tbname);
					XArray xa = parser.parseList(condicion);
					expresion = new Options(table1, xa);
				}

				var vista = new ViewDefinition(login, nombre, creator, tbname, columns, expresion);
				this.views.put(vista.getFullName(), vista);
			}
		}

		// Must run after every section above has filled the schema, because it compares the full
		// catalog read from disk.
		updateSchema(catalog);
		for (TableDefinition table : (Collection<TableDefinition>) this.schema.getTables()) {
			// When the schema was swapped for the supplied catalog, these two steps are skipped
			// and only run on a schema just read from disk.
			if (!schemaCached) {
				table.markUniqueTrees();
				table.registerForeignKeys(this.schema);
			}
			// put replaces any handle already stored under the same full name, including one
			// created by createSystemTables, so each name maps to one handle.
			var entrada = new TableHandle(this.pager, this.cache, table, loader.getList(table), this.lockTable);
			this.tables.put(table.getFullName(), entrada);
		}
	}

	/**
	 * Si el catálogo de tablas proporcionado coincide
	 * con el que se obtuvo de la base de datos,
	 * se utiliza el proporcionado en lugar del obtenido.
	 */
	private void updateSchema(Schema catalog) {
		// Records the comparison in schemaCached; on a match the caller's object replaces the one
		// just read, so sessions share one Schema instance.
		if ((this.schemaCached = this.schema.equals(catalog))) {
			this.schema = catalog;
		}
	}

	/**
	 * Obtiene el catálogo de la base de datos
	 * para que se pueda utilizar en la conexión local.
	 */
	public Schema getSchema() {
		try (var l = readLock.enter()) {
			// Marks the schema as handed out, under the read mutex.
			schemaCached = true;
			return schema;
		}
	}

	private void startRecovery(DatabaseSession conn) throws IOException {
		// An OK marker or a missing storage host means no log is replayed and recovery stays null.
		if (DatabasePaths.hasOkMarker(directory) || this.storage == null) {
			this.recovery = null;
			return;
		}
		// Replays the log only once per load; a later call with recovery already set does nothing.
		if (recovery == null) {
			this.recovery = new DurableWal(this.storage, name, directory);
			this.recovery.recover(conn);
		}
	}

	void connect(DatabaseSession session, Schema catalog) throws IOException {
		// If there's an exclusive access, a new connection cannot open.
		if (this.exclusive) {
			throw new DbException("No es posible conectar a la base de datos '" + name + "' porque hay un acceso exclusivo.");
		}
		// With sessions already counted, the loaded state is reused and nothing is reloaded; this
		// method does not change openCount.
		if (openCount > 0) {
			System.out.println("Nuevo acceso a '" + name + "'");
			return;
		}

		this.connected = false;
		// A full reload happens when the directory is writable or nothing has been loaded yet; a
		// read-only database already loaded only has its pager recovered.
		if (!DatabasePaths.isReadOnly(directory) || this.tables == null || this.schema == null) {
			this.tables = new LinkedHashMap<>();

			this.schema = new Schema();
			this.views = new HashMap<>();
			this.permissions = null;
			this.recovery = null;

			// This local, holding version information, shadows the directory path field;
			// this.directory is passed explicitly.
			var directory = new DatabaseVersion(this.directory);
			this.jdbcEnabled = directory.isJdbcEnabled();
			this.adminEnabled = directory.isAdminEnabled();
			// An out-of-date database is checkpointed through the session before the pager is
			// opened.
			if (!directory.isUpToDate()) {
				session.checkpointAll();
			}

			// Open the pager that will contain the database records.
			openPager();

			var loader = new CounterMap(SysTableDef.objectIds);
			// System tables must be registered before loadCatalog, which opens cursors on them by
			// name.
			createSystemTables(loader);

			loadCatalog(loader, catalog);
		} else {
			pager.recover();
		}

		startRecovery(session);
		System.out.println("Acceso a '" + name + '\'' + (this.schemaCached ? ", caché" : ""));

		this.connected = true;
	}

	/**
	 * Obtiene el nombre de la base de datos asignada al motor.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Obtiene el número de conexiones que han accedido a la base de datos.
	 */
	public int getOpenCount() {
		try (var l = readLock.enter()) {
			return this.openCount;
		}
	}

	/**
	 * Crea un nuevo acceso a la base de datos
	 * para el usuario que proporcionó los datos de la conexión.
	 */
	public DatabaseSession createConnection(Schema catalog, String login, PageAction pageAction, BooleanTask writeAction, String exec) throws IOException {
		// Returns null only when exclusive is set and exec is "sync"; for example exclusive with
		// exec "async" still yields a session, and without exclusive every call yields one.
		try (var l = readLock.enter()) {
			return (!this.exclusive || !"sync".equals(exec))
					? new DatabaseSession(this, catalog, login, pageAction, writeAction, exec)
					: null;
		}
	}

}
