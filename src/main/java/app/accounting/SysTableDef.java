/*
 * Builds the fixed SYS catalog tables as static final fields, each produced by its own builder
 * when the class is initialised. Every builder declares columns, sets a primary key, optionally
 * adds unique indexes and ends with register. register draws ids from the shared nextObjectId
 * counter and records them in objectIds. Static fields initialise in textual order, so
 * nextObjectId and objectIds are declared first, and the order of the table fields fixes the ids
 * each table gets; reordering them changes the numbering.
 */
package app.accounting;

import java.sql.Types;
import java.util.ArrayList;

public final class SysTableDef {


    /**
     * Starts at 1 and grows by 2, so every id handed out is odd.
     */
    private static int nextObjectId = 1;

    /**
     * Must stay declared above the first table field; if it came later, it would still be null
     * when register runs.
     */
    public static final CounterMap objectIds = new CounterMap();

    public static final TableDefinition sysTables = buildTables();

    private static TableDefinition buildTables() {
        TableDefinition table = new TableDefinition("SYS", "TABLES", "Tablas");

        // Character columns take their length as the third argument; numeric and BIT columns pass
        // 0.
        table.addColumn("CREATOR", Types.CHAR, 40, false);
        table.addColumn("NAME", Types.CHAR, 40, false);
        table.addColumn("REMARKS", Types.CHAR, 128, true);
        table.addColumn("POSITION", Types.INTEGER, 0, false);

        ArrayList list = new ArrayList();
        list.add("CREATOR");
        list.add("NAME");
        // SYS.TABLES is keyed by CREATOR and NAME, so each creator may hold a given table name
        // only once.
        table.setPrimaryKey(list);

        register(table);

        return table;
    }

    public static final TableDefinition sysColumns = buildColumns();

    private static TableDefinition buildColumns() {
        TableDefinition table = new TableDefinition("SYS", "COLUMNS", "Columnas");

        table.addColumn("CREATOR", Types.CHAR, 40, false);
        table.addColumn("TBNAME", Types.CHAR, 40, false);
        table.addColumn("NAME", Types.CHAR, 40, false);
        table.addColumn("COLSEQ", Types.SMALLINT, 0, false);
        table.addColumn("REMARKS", Types.CHAR, 128, true);
        table.addColumn("COLTYPE", Types.SMALLINT, 0, false);
        table.addColumn("LENGTH", Types.INTEGER, 0, false);
        table.addColumn("NULLS", Types.BIT, 0, false);
        // DEFVALUE and REMARKS are the only nullable columns here, so a column without a default
        // or remarks can still be stored.
        table.addColumn("DEFVALUE", Types.CHAR, 40, true);

        ArrayList list = new ArrayList();
        list.add("CREATOR");
        list.add("TBNAME");
        list.add("NAME");
        table.setPrimaryKey(list);

        ArrayList columns = new ArrayList();
        columns.add("CREATOR");
        columns.add("TBNAME");
        columns.add("COLSEQ");
        // Unlike the key, this index omits NAME, so it also forbids two columns of one table from
        // sharing a COLSEQ value.
        table.addUniqueIndex(columns);

        register(table);
        return table;
    }

    public static final TableDefinition sysTrees = buildTrees();

    private static TableDefinition buildTrees() {
        TableDefinition smallTable = new TableDefinition("SYS", "TREES", "Arboles");

        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);
        smallTable.addColumn("TREESEQ", Types.SMALLINT, 0, false);
        smallTable.addColumn("ISUNIQUE", Types.BIT, 0, false);
        smallTable.addColumn("COLCOUNT", Types.SMALLINT, 0, false);
        smallTable.addColumn("POSITION", Types.INTEGER, 0, false);

        ArrayList list = new ArrayList();
        list.add("CREATOR");
        list.add("TBNAME");
        list.add("TREESEQ");
        // Trees of one table are told apart by TREESEQ.
        smallTable.setPrimaryKey(list);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysColumnsOfTrees = buildColumnsOfTrees();

    private static TableDefinition buildColumnsOfTrees() {
        // Each row lists one column of one tree; its key adds COLSEQ to the CREATOR, TBNAME and
        // TREESEQ key used by SYS.TREES.
        TableDefinition smallTable = new TableDefinition("SYS", "COLSTREES", "Columnas de los Arboles");

        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);
        smallTable.addColumn("TREESEQ", Types.SMALLINT, 0, false);
        smallTable.addColumn("COLSEQ", Types.SMALLINT, 0, false);
        smallTable.addColumn("COLNAME", Types.CHAR, 40, false);
        smallTable.addColumn("COLASC", Types.BIT, 0, false);

        ArrayList list = new ArrayList();
        list.add("CREATOR");
        list.add("TBNAME");
        list.add("TREESEQ");
        list.add("COLSEQ");
        smallTable.setPrimaryKey(list);

        ArrayList columns = new ArrayList();
        columns.add("CREATOR");
        columns.add("TBNAME");
        columns.add("TREESEQ");
        columns.add("COLNAME");
        // Within one tree each COLNAME may appear only once, in addition to the key's uniqueness
        // on COLSEQ.
        smallTable.addUniqueIndex(columns);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysIndexes = buildIndexes();

    private static TableDefinition buildIndexes() {
        TableDefinition smallTable = new TableDefinition("SYS", "INDEXES", "Indices");

        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);
        // Index names get 128 characters, wider than the 40 used for table names; the foreign-key
        // NAME below is sized the same way.
        smallTable.addColumn("NAME", Types.CHAR, 128, false);
        smallTable.addColumn("ISUNIQUE", Types.BIT, 0, false);
        smallTable.addColumn("COLCOUNT", Types.SMALLINT, 0, false);
        // Shares the CREATOR, TBNAME and TREESEQ column names with SYS.TREES.
        smallTable.addColumn("TREESEQ", Types.SMALLINT, 0, false);

        ArrayList list = new ArrayList();
        list.add("CREATOR");
        list.add("TBNAME");
        list.add("NAME");
        smallTable.setPrimaryKey(list);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysForeignKeys = buildForeignKeys();

    private static TableDefinition buildForeignKeys() {
        TableDefinition smallTable = new TableDefinition("SYS", "FOREIGNKEYS", "Claves Ajenas");

        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);
        smallTable.addColumn("NAME", Types.CHAR, 128, false);
        smallTable.addColumn("REFCREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("REFTBNAME", Types.CHAR, 40, false);
        // ONDELETE holds a single character.
        smallTable.addColumn("ONDELETE", Types.CHAR, 1, false);
        smallTable.addColumn("COLCOUNT", Types.SMALLINT, 0, false);
        smallTable.addColumn("TREESEQ", Types.SMALLINT, 0, false);

        ArrayList list = new ArrayList();
        list.add("CREATOR");
        list.add("TBNAME");
        list.add("NAME");
        smallTable.setPrimaryKey(list);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysUsers = buildUsers();

    private static TableDefinition buildUsers() {
        TableDefinition smallTable = new TableDefinition("SYS", "USERS", "Usuarios");

        smallTable.addColumn("LOGIN", Types.CHAR, 40, false);
        smallTable.addColumn("PASSWORD", Types.BINARY, 0, true);
        smallTable.addColumn("NAME", Types.CHAR, 40, true);
        smallTable.addColumn("USERGROUP", Types.CHAR, 40, true);
        smallTable.addColumn("MAXCONN", Types.INTEGER, 0, false);

        ArrayList list = new ArrayList();
        list.add("LOGIN");
        smallTable.setPrimaryKey(list);

        ArrayList columns = new ArrayList();
        columns.add("NAME");
        columns.add("LOGIN");
        // This index and the next two all end with LOGIN, the primary key, so they are unique even
        // when NAME or USERGROUP values repeat; they give orderings by name and by group.
        smallTable.addUniqueIndex(columns);

        ArrayList list1 = new ArrayList();
        list1.add("USERGROUP");
        list1.add("LOGIN");
        smallTable.addUniqueIndex(list1);

        ArrayList list2 = new ArrayList();
        list2.add("USERGROUP");
        list2.add("NAME");
        list2.add("LOGIN");
        smallTable.addUniqueIndex(list2);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysTableGrants = buildTableGrants();

    private static TableDefinition buildTableGrants() {
        TableDefinition smallTable = new TableDefinition("SYS", "TABGRANTS", "Permisos de Tablas");

        smallTable.addColumn("LOGIN", Types.CHAR, 40, false);
        // TYPE is a single character and is part of the key, so one login can hold several grant
        // types on the same table.
        smallTable.addColumn("TYPE", Types.CHAR, 1, false);
        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);

        ArrayList list = new ArrayList();
        list.add("LOGIN");
        list.add("TYPE");
        list.add("CREATOR");
        list.add("TBNAME");
        smallTable.setPrimaryKey(list);

        ArrayList columns = new ArrayList();
        columns.add("CREATOR");
        columns.add("TBNAME");
        columns.add("LOGIN");
        columns.add("TYPE");
        // Holds the same four key columns in a different order, sorting rows by table first.
        smallTable.addUniqueIndex(columns);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysColumnGrants = buildColumnGrants();

    private static TableDefinition buildColumnGrants() {
        TableDefinition smallTable = new TableDefinition("SYS", "COLGRANTS", "Permisos de Columnas");

        smallTable.addColumn("LOGIN", Types.CHAR, 40, false);
        smallTable.addColumn("TYPE", Types.CHAR, 1, false);
        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);
        smallTable.addColumn("COLNAME", Types.CHAR, 40, false);

        ArrayList list = new ArrayList();
        list.add("LOGIN");
        list.add("TYPE");
        list.add("CREATOR");
        list.add("TBNAME");
        list.add("COLNAME");
        smallTable.setPrimaryKey(list);

        ArrayList columns = new ArrayList();
        columns.add("CREATOR");
        columns.add("TBNAME");
        columns.add("COLNAME");
        columns.add("LOGIN");
        columns.add("TYPE");
        // The same five key columns reordered, sorting rows by table and column before login and
        // type.
        smallTable.addUniqueIndex(columns);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysProcedures = buildProcedures();

    private static TableDefinition buildProcedures() {
        TableDefinition smallTable = new TableDefinition("SYS", "PROCEDURES", "Procedimientos Almacenados");

        smallTable.addColumn("NAME", Types.CHAR, 40, false);
        // Procedures are keyed by NAME alone and have no CREATOR column.
        smallTable.addColumn("PROSCRIPT", Types.LONGVARCHAR, 0, true);

        ArrayList list = new ArrayList();
        list.add("NAME");
        smallTable.setPrimaryKey(list);

        register(smallTable);
        return smallTable;
    }

    public static final TableDefinition sysViews = buildViews();

    private static TableDefinition buildViews() {
        TableDefinition smallTable = new TableDefinition("SYS", "VIEWS", "Vistas");

        // Views are keyed by LOGIN and NAME and point to a table through CREATOR and TBNAME;
        // COLUMNS and CONDITION may be null.
        smallTable.addColumn("LOGIN", Types.CHAR, 40, false);
        smallTable.addColumn("NAME", Types.CHAR, 40, false);
        smallTable.addColumn("CREATOR", Types.CHAR, 40, false);
        smallTable.addColumn("TBNAME", Types.CHAR, 40, false);
        smallTable.addColumn("COLUMNS", Types.LONGVARCHAR, 0, true);
        smallTable.addColumn("CONDITION", Types.LONGVARCHAR, 0, true);

        ArrayList list = new ArrayList();
        list.add("LOGIN");
        list.add("NAME");
        smallTable.setPrimaryKey(list);

        ArrayList columns = new ArrayList();
        columns.add("CREATOR");
        columns.add("TBNAME");
        columns.add("LOGIN");
        columns.add("NAME");
        // Contains the key columns LOGIN and NAME, so its uniqueness follows from the key; it
        // sorts views by the referenced table first.
        smallTable.addUniqueIndex(columns);

        register(smallTable);
        return smallTable;
    }


    // Assigns consecutive odd ids to the table and then to each of its trees.
    private static void register(TableDefinition table) {

        // Trees are rebuilt first because treeCount() below depends on them.
        table.rebuildTrees();

        // For example, if SYS.TABLES has one tree, the table gets 1 and its tree gets 3, and the
        // next table starts at 5.
        objectIds.setCount(table, nextObjectId);
        nextObjectId += 2;

        for (int i = 0; i < table.treeCount(); i++) {
            objectIds.set(table, i, nextObjectId);
            nextObjectId += 2;
        }
    }

}
