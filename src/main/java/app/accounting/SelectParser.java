/*
 * Turns a tokenized SELECT into a row cursor. The private constructor parses the modifiers, FROM
 * list, select list and the WHERE, ORDER BY and INDEX clauses into fields, and chooseIndex then
 * picks an index tree on the first FROM table. parse builds a parser and returns the result of
 * createCursor. FROM entries may be plain tables or procedure calls; a procedure call is wrapped
 * as a ParamBinder over a table definition built from the procedure's row type. Column privileges
 * are checked while the select list is parsed.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRowType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;

public final class SelectParser {

    /**
     * On each use get() is called and cast to DatabaseSession; the reference itself is also passed
     * on to the scan cursors.
     */
    private final WeakReference connRef;
    private final boolean       updatable;

    /**
     * Holds the tables in FROM order. Index 0 resolves undotted columns, supplies the alias
     * stripped from ORDER BY, is the table * expands and is where the index is chosen.
     */
    private final FromClause     tableList    = new FromClause();
    /**
     * Alias of the first plain table in FROM; procedure entries never set it.
     */
    private String              defaultAlias;
    /**
     * chooseIndex reassigns this on every path. True selects FunctionScan or MergeScan in
     * createCursor, and false selects IndexCursor.
     */
    private boolean             useIndexScan;
    /**
     * EXCLUSIVE sets both this and noDuplicates, and SHARED sets only this; both flags are passed
     * through to the cursor.
     */
    private boolean             forUpdate;
    private boolean             noDuplicates;
    /**
     * True when the select list is a single COUNT expression. It yields a RowCountCursor only with
     * one table, no WHERE and no chosen index.
     */
    private boolean             aggregateOnly;
    private Options          whereClause;

    private ArrayList   columns;
    /**
     * Built from WHERE terms X = Y whose right side is an identifier, keyed by that identifier's
     * text, with the left token as the value.
     */
    private HashMap     equalities;
    /**
     * Holds undotted column = expression terms from WHERE, keyed by column name. It stays null
     * when there are none or when WHERE extraction returned early, for example on OR.
     */
    private HashMap     rangeFilters;

    /**
     * Index bounds keyed by column name, filled from the INDEX clause or copied from rangeFilters
     * by chooseIndex.
     */
    private HashMap     eqIndexValues;
    private HashMap     gtIndexValues;
    private HashMap     ltIndexValues;
    /**
     * Position of the chosen index tree on the first table; -1 while none is chosen.
     */
    private int         indexPos;
    /**
     * ORDER BY column names with the first table's alias prefix removed; null without ORDER BY.
     * indexDesc holds true for ASC or no direction and false for DESC. chooseIndex flips every
     * entry and clears ascending when only the reversed order matches a tree.
     */
    private String[]    indexColumns;
    private boolean[]   indexDesc;
    private boolean     ascending;

    /**
     * Order matters here: chooseIndex reads the fields that the clause parsers fill.
     */
    private SelectParser(WeakReference connRef,
                         boolean updatable, Iterator it) throws IOException
    {
        this.connRef = connRef;
        this.updatable = updatable;
        useIndexScan = false;
        forUpdate = false;
        noDuplicates = false;
        aggregateOnly = false;
        indexPos = -1;
        ascending = true;
        eqIndexValues = new HashMap();
        gtIndexValues = new HashMap();
        ltIndexValues = new HashMap();
        parseClauses(it);
        chooseIndex();
    }

    /**
     * Expected tokens: an optional EXCLUSIVE or SHARED, the select list XArray, FROM, the FROM
     * list XArray, then any number of INDEX, ORDER BY or WHERE keywords, each followed by its
     * XArray (ORDER also needs BY).
     */
    private void parseClauses(Iterator it) throws IOException {
        
        Object  o = it.next();

        if (o instanceof SqlToken) {
            switch (((SqlToken)o).getCode()) {
            case SqlToken.EXCLUSIVE:
                forUpdate = true;
                noDuplicates = true;
                o = it.next();
                break;
            case SqlToken.SHARED:
                forUpdate = true;
                o = it.next();
                break;
            }

            // No se permite otro modificador, p. ej. DISTINCT.
            
            if (o instanceof SqlToken) {
                // Any other leading token reaches failDistinct, which throws on every path, with a
                // specific message for DISTINCT.
                failDistinct((SqlToken)o);
                o = it.next();
            }
        }

        // FROM
        if (((SqlToken)it.next()).getCode() != SqlToken.FROM) {
            throw new StatementExecException();
        }

        // The FROM list is parsed before the select list, even though it comes later in the
        // stream, because parseColumns needs tableList and defaultAlias to resolve and
        // privilege-check columns.
        parseFromList((XArray)it.next());
        parseColumns((XArray)o);

        // parseIndexClause iterates indexColumns, which only parseOrderBy sets, so an INDEX clause
        // relies on ORDER BY having been parsed before it.
        while (it.hasNext()) {
            switch (((SqlToken)it.next()).getCode()) {
            case SqlToken.GROUP:
                throw new StatementExecException("no es posible usar la cláusula GROUP BY");
            case SqlToken.HAVING:
                throw new StatementExecException("no es posible usar la cláusula HAVING");
            case SqlToken.INDEX:
                parseIndexClause((XArray)it.next());
                break;
            case SqlToken.ORDER:
                if (((SqlToken)it.next()).getCode() != SqlToken.BY) {
                    throw new StatementExecException();
                }
                parseOrderBy((XArray)it.next());
                break;
            case SqlToken.WHERE:
                parseWhere((XArray)it.next());
                break;
            default:
                throw new StatementExecException();
            }
        }
        
        if (whereClause == null) {
            useIndexScan = true;
        }
    }

    /**
     * Each FROM entry is an XArray. A table is [name] or [name, alias], and a procedure is [name,
     * params] or [name, params, alias]; the two are told apart by whether element 1 is an XArray.
     */
    private void parseFromList(XArray arr) throws IOException {
        
        DatabaseSession session = (DatabaseSession)connRef.get();
        
        for (XArray table: (Iterable<XArray>)arr) {
            if (table.size() == 1 || !(table.get(1) instanceof XArray)) {
                String name = table.get(0).toString(), alias;
                TableDefinition tableDef;
                TableCursor cursor;
                
                switch (table.size()) {
                case 1:
                    alias = name;
                    break;
                case 2:
                    alias = table.get(1).toString();
                    break;
                default:
                    throw new StatementExecException();
                }

                // The first plain table's alias becomes the default that later Options receive.
                if (defaultAlias == null) {
                    defaultAlias = alias;
                }
                tableDef = session.getTableDefinition(name);
                cursor = session.openTable(name);
                
                // A plain table is registered with its open cursor and the session's resolution of
                // its name.
                tableList.addTable(alias, tableDef, cursor, session.resolveAlias(name));
            } else {
                String name = table.get(0).toString(), alias;
                switch (table.size()) {
                case 2:
                    alias = name;
                    break;
                case 3:
                    alias = table.get(2).toString();
                    break;
                default:
                    throw new StatementExecException();
                }
                // A procedure entry becomes a synthetic table. Its definition comes from the row
                // type, whose columns are numbered from 1 and all nullable, and its rows come from
                // a ParamBinder holding the procedure session and one Options per parameter.
                RowTypedSession spSession = (RowTypedSession)session.findProcedure(name);
                SQLRowType rowType = resolveRowType(spSession, name, (XArray)table.get(1));

                // Definición de la tabla.

                TableDefinition tableDef = new TableDefinition();
                
                for(int i = 1, colCount = rowType.getColumnCount(); i <= colCount; i++) {
                    String colName = rowType.getName(i);
                    int colType = rowType.getType(i);

                    // Todas las columnas aceptan nulos.
                    
                    tableDef.addColumn(colName, colType,
                                       SqlTypes.scaleFor(colType), true);
                }

                // Parámetros de la proyección.

                XArray params = (XArray)table.get(1);
                int evalCount = params.size();
                ArrayList evalList = new ArrayList(evalCount);
                
                for (int i = 0; i < evalCount; i++) {
                    XArray eval = (XArray)params.get(i);
                    // Parameters get defaultAlias as it stands now, which is null if no plain
                    // table came earlier in FROM.
                    evalList.add(new Options(defaultAlias, this.tableList, eval));
                }
                
                // Cursor fantasma.

                ParamBinder cursor = new ParamBinder(tableDef, spSession, evalList);
                    
                // No resolved alias is registered for a procedure table.
                tableList.addTable(alias, tableDef, cursor, null);
            }
        }
    }

    /**
     * Prefers a row type the procedure already has. Otherwise, if the first parameter is a single
     * token holding a String, that string goes to defineRowTypes and the row type is read again.
     * If neither yields a row type, it throws an error naming the procedure.
     */
    private SQLRowType resolveRowType(RowTypedSession spSession, String name,
                                      XArray params)
    {
        SQLRowType rowType = spSession.getRowType();
        if (rowType != null) {
            return rowType;
        }
        
        if (params.get(0) instanceof XArray) {
            XArray arr = (XArray)params.get(0);
            if (arr.size() == 1) {
                Object paramObj = ((SqlToken)arr.get(0)).getObject();
                if (paramObj instanceof String) {
                    spSession.defineRowTypes((String)paramObj);
                    rowType = spSession.getRowType();
                }
            }
        }

        if (rowType == null) {
            throw new StatementExecException
                ("No se ha definido el tipo de retorno en el procedimiento '" + name + "'.");
        }
        return rowType;
    }
    
    private void failDistinct(SqlToken token) {
        if (token.getCode() == SqlToken.DISTINCT) {
            throw new StatementExecException("no es posible usar la cláusula DISTINCT");
        }
        throw new StatementExecException();
    }
    
    /**
     * A one-element list is either the * token, where any other lone token is an error, or, when
     * it is a one-token expression whose token is COUNT, an aggregate-only select. * is allowed
     * only with a single table and is expanded into one expression per column.
     */
    private void parseColumns(XArray cols) {

        boolean selectStar = false;
        DatabaseSession session = (DatabaseSession)connRef.get();

        if (cols.size() == 1) {
            Object arg = cols.get(0);
            if (arg instanceof SqlToken) {
                if (!((SqlToken)arg).toString().equals("*")) {
                    throw new DbException("No he podido analizar las columnas de la selección");
                }
                selectStar = true;
            } else {
                if (((XArray)arg).size() == 1 &&
                    ((XArray)arg).get(0) instanceof SqlToken &&
                    ((SqlToken)((XArray)arg).get(0)).getCode() == SqlToken.COUNT)
                {
                    aggregateOnly = true;
                }
            }
        }

        if (selectStar) {
            if (tableList.size() > 1) {
                throw new DbException("No se permite utilizar el asterisco " +
                                      "en consultas multitabla");
            }
            cols = expandStar();
        }

        columns = new ArrayList();
        // Each expression becomes an Options, and each identifier in it is checked. A view checks
        // column access for the session user, a table with a schema needs the S privilege on the
        // column, and a table without a schema gets no check here.
        for (XArray select: (Iterable<XArray>)cols) {
            columns.add(new Options(this.defaultAlias, this.tableList, select));
            for (Object o: select) {
                if (!(o instanceof SqlToken)) {
                    continue;
                }
                SqlToken arg = (SqlToken)o;
                if (arg.getCode() != SqlToken.IDENTIFICE) {
                    continue;
                }
                
                String columnRef = arg.toString();
                TableDefinition table;
                ViewDefinition viewDef;
                String columnName;
                
                // The alias is everything before the last dot, so t.col resolves col in table t.
                // An undotted name always resolves in the first FROM table, not through
                // defaultAlias.
                int ptPos = columnRef.lastIndexOf('.');
                if (ptPos == -1) {
                    PlanNode node = tableList.getTable(0);
                    table = node.table;
                    viewDef = node.view;
                    columnName = columnRef;
                } else {
                    String alias = columnRef.substring(0, ptPos);
                    PlanNode node = tableList.findTable(alias);
                    table = node.table;
                    viewDef = node.view;
                    columnName = columnRef.substring(ptPos + 1);
                }

                if (viewDef != null) {
                    viewDef.checkColumnAccess(session.getUser(), columnName);
                } else {
                    if (table.hasSchema()) {
                        session.checkColumnPrivilege
                            ("S", table.getSchema(), table.getTableName(),
                             columnName);
                    }
                }
            }
        }
    }
    
    /**
     * Builds the shape parseColumns expects: one single-identifier XArray per column. A view with
     * a non-zero column count supplies its own names; otherwise the table definition's columns are
     * used.
     */
    private XArray expandStar() {
        XArray selectArr;
        
        PlanNode firstTable = tableList.getTable(0);
        if (firstTable.view != null && firstTable.view.getColumnCount() != 0) {
            int count = firstTable.view.getColumnCount();
            selectArr = new XArray(count);
            for (int i = 0; i < count; i++) {
                String name = firstTable.view.getColumn(i);
                XArray eval = new XArray();
                eval.add(SqlToken.of(SqlToken.IDENTIFICE, name));
                selectArr.add(eval);
            }
        } else {
            int count = firstTable.table.getColumnCount();
            selectArr = new XArray(count);
            for (int i = 0; i < count; i++) {
                String name = firstTable.table.getColumn(i).getName();
                XArray eval = new XArray();
                eval.add(SqlToken.of(SqlToken.IDENTIFICE, name));
                selectArr.add(eval);
            }
        }
        return selectArr;
    }

    /**
     * WHERE tokens come in postfix form: the first term is left, right, operator, and each later
     * term adds a connector. whereClause always keeps the whole condition, and this method only
     * extracts simple equalities from the leading AND-joined run. For example, a 1 = b 2 = AND
     * yields rangeFilters {a: 1, b: 2}, while a 1 = b 2 = OR returns early and sets no filters.
     */
    private void parseWhere(XArray restrict) {
        
        whereClause = new Options(defaultAlias, this.tableList, restrict);
        equalities = new HashMap();
        // This local map shadows the field and is copied into it only at the end, so every early
        // return leaves the field unchanged.
        HashMap rangeFilters = new HashMap();
        
        Iterator it = restrict.iterator();
        SqlToken arg;

        // Primera condición: X Y comparador

        if (!it.hasNext()) { return; }
        SqlToken left = (SqlToken)it.next();
        if (!it.hasNext()) { return; }
        SqlToken right = (SqlToken)it.next();
        if (!it.hasNext()) { return; }
        arg = (SqlToken)it.next();

        if (!parseCondition(left, right, arg, rangeFilters)) {
            return;
        }

        // Siguientes condiciones: X Y comparador [AND|OR]

        while (it.hasNext()) {
            left = (SqlToken)it.next();
            if (!it.hasNext()) { return; }
            right = (SqlToken)it.next();
            if (!it.hasNext()) { return; }
            arg = (SqlToken)it.next();
            if (!it.hasNext()) { return; }
            SqlToken conj = (SqlToken)it.next();
            
            // A connector other than AND ends extraction. OR discards everything gathered; any
            // other connector keeps it only if the whole token list ends with AND. In both cases
            // the term read just before that connector is not added.
            if (conj.getCode() != SqlToken.AND) {
                if (conj.getCode() == SqlToken.OR) {
                    return;
                }
                if (((SqlToken)restrict.get(restrict.size() - 1)).getCode() != SqlToken.AND) {
                    return;
                }
                break;
            }
            
            // A term that is not a simple equality stops extraction but keeps the terms gathered
            // before it.
            if (!parseCondition(left, right, arg, rangeFilters)) {
                break;
            }
        }
        
        if (!rangeFilters.isEmpty()) {
            this.rangeFilters = rangeFilters;
        }
    }

    /**
     * Accepts only the RELOP = or *=. A right-hand identifier makes the term a join-style entry in
     * equalities, whatever the left side is. Otherwise a left-hand identifier makes it a filter,
     * stored only when the name has no dot but still reported as accepted; anything else returns
     * false.
     */
    private boolean parseCondition(SqlToken left, SqlToken right, SqlToken operator, HashMap filters) {
        
        String op = operator.toString();
        
        if (operator.getCode() != SqlToken.RELOP ||
            (!(op.equals("=") || op.equals("*="))))
        {
            return false;
        }

        // X = Y
        
        if (right.getCode() == SqlToken.IDENTIFICE) {
            equalities.put(right.toString(), left);
            return true;
        }

        // X = Expr
        
        if (left.getCode() == SqlToken.IDENTIFICE) {
            String name = left.toString();
            if (name.indexOf('.') == -1) {
                filters.put(name, right);
            }
            return true;
        }

        return false;
    }
    
    /**
     * Strips the first table's alias and dot, so with alias t, ORDER BY t.id, name gives [id,
     * name], while names with other aliases stay as written. Positional numbers and non-identifier
     * expressions are rejected.
     */
    private void parseOrderBy(XArray fields) {
        
        int size = fields.size();

        String alias = tableList.getTable(0).alias + '.';
        indexColumns = new String[size];
        indexDesc    = new boolean[size];

        for (int i = 0; i < indexColumns.length; i++) {
            XArray orderCol = (XArray)fields.get(i);
            SqlToken nameArg = (SqlToken)orderCol.get(0);

            if (nameArg.getCode() == SqlToken.IDENTIFICE) {
                indexColumns[i] = nameArg.toString();
                if (indexColumns[i].startsWith(alias)) {
                    indexColumns[i] = indexColumns[i].substring(alias.length());
                }
            } else if (nameArg.getCode() == SqlToken.INTEGER) {
                throw new StatementExecException("No es posible usar números " +
                                                 "en la cláusula ORDER BY");
            } else {
                throw new StatementExecException();
            }

            // One element means no direction and is treated like ASC; two elements mean ASC or
            // DESC.
            switch (orderCol.size()) {
            case 1:
                indexDesc[i] = true;
                break;
            case 2:
                switch (((SqlToken)orderCol.get(1)).getCode()) {
                case SqlToken.ASC:
                    indexDesc[i] = true;
                    break;
                case SqlToken.DESC:
                    indexDesc[i] = false;
                    break;
                default:
                    throw new StatementExecException();
                }
                break;
            default:
                throw new StatementExecException();
            }
        }
    }
    
    /**
     * Each INDEX entry is a column, a RELOP and an expression token. A column may take = alone, or
     * > and < together, but not = with either of them, and not the same operator twice.
     */
    private void parseIndexClause(XArray fields) {

        String repeatMsg = "Hay columnas repetidas en la cláusula INDEX";
        
        for (XArray idx: (Iterable<XArray>)fields) {
            SqlToken arg;

            Iterator it = idx.iterator();

            // Nombre de la columna.
            
            arg = (SqlToken)it.next();
            if (arg.getCode() != SqlToken.IDENTIFICE) {
                throw new StatementExecException();
            }
            String columnName = arg.toString();

            // Operador.

            arg = (SqlToken)it.next();
            if (arg.getCode() != SqlToken.RELOP) {
                throw new StatementExecException();
            }
            String op = arg.toString();

            // Expresión a evaluar.
            
            SqlToken expr = (SqlToken)it.next();
            if (op.equals("=")) {
                if (eqIndexValues.put(columnName, expr) != null ||
                    gtIndexValues.containsKey(columnName) ||
                    ltIndexValues.containsKey(columnName))
                {
                    throw new StatementExecException(repeatMsg);
                }
            } else if (op.equals(">")) {
                if (gtIndexValues.put(columnName, expr) != null ||
                    eqIndexValues.containsKey(columnName))
                {
                    throw new StatementExecException(repeatMsg);
                }
            } else if (op.equals("<")) {
                if (ltIndexValues.put(columnName, expr) != null ||
                    eqIndexValues.containsKey(columnName))
                {
                    throw new StatementExecException(repeatMsg);
                }
            } else {
                throw new StatementExecException
                    ("No se puede utilizar el operador " + op +
                     " en la cláusula INDEX");
            }
        }

        // Counts how many INDEX columns appear in ORDER BY; any shortfall means an INDEX column is
        // missing from ORDER BY.
        int eqCount = 0, gtCount = 0, ltCount = 0;

        // Contamos cuántas columnas hay en cada condición.

        for (String column: indexColumns) {
            if (eqIndexValues.containsKey(column)) ++eqCount;
            if (gtIndexValues.containsKey(column)) ++gtCount;
            if (ltIndexValues.containsKey(column)) ++ltCount;
        }

        // Todas las columnas del INDEX deben estar listadas en el ORDER BY.
        
        if (eqCount != eqIndexValues.size() ||
            gtCount != gtIndexValues.size() ||
            ltCount != ltIndexValues.size())
        {
            throw new StatementExecException
                ("En la cláusula INDEX se ha especificado columnas que no están " +
                 "en la cláusula ORDER BY");
        }

        String errMsg = "La clausula INDEX está mal construida";

        // The = columns must form a consecutive ORDER BY run starting at the first = column, and
        // the > and < runs must each start right after it. For example, ORDER BY a, b, c with
        // INDEX a = 1, b > 2, b < 9 passes: start is 0, eqCount is 1, and b at position 1 is in
        // both maps.
        if (eqCount > 0) {
            
            // Las columnas = deben ser consecutivas y las siguen las columnas > y <.

            int i, start;

            for (start = 0; start < indexColumns.length; start++) {
                if (eqIndexValues.containsKey(indexColumns[start])) {
                    break;
                }
            }

            for (i = 0; i < eqCount; i++) {
                if (i + start >= indexColumns.length) {
                    throw new StatementExecException(errMsg);
                }
                if (!eqIndexValues.containsKey(indexColumns[i + start])) {
                    throw new StatementExecException(errMsg);
                }
            }
        
            for (i = 0; i < gtCount; i++) {
                if (i + start + eqCount >= indexColumns.length) {
                    throw new StatementExecException(errMsg);
                }
                if (!gtIndexValues.containsKey(indexColumns[i + start + eqCount])) {
                    throw new StatementExecException(errMsg);
                }
            }
        
            for (i = 0; i < ltCount; i++) {
                if (i + start + eqCount >= indexColumns.length) {
                    throw new StatementExecException(errMsg);
                }
                if (!ltIndexValues.containsKey(indexColumns[i + start + eqCount])) {
                    throw new StatementExecException(errMsg);
                }
            }
        } else {
            // Without = columns, the > run and the < run are each checked from their first ORDER
            // BY position, and when both exist they must begin at the same position.
            int i, gtStart, ltStart;

            // Columnas >
        
            for (gtStart = 0; gtStart < indexColumns.length; gtStart++) {
                if (gtIndexValues.containsKey(indexColumns[gtStart])) {
                    break;
                }
            }

            for (i = 0; i < gtCount; i++) {
                if (i + gtStart >= indexColumns.length) {
                    throw new StatementExecException(errMsg);
                }
                if (!gtIndexValues.containsKey(indexColumns[i + gtStart])) {
                    throw new StatementExecException(errMsg);
                }
            }

        
            // Columnas <
        
            for (ltStart = 0; ltStart < indexColumns.length; ltStart++) {
                if (ltIndexValues.containsKey(indexColumns[ltStart])) {
                    break;
                }
            }

            for (i = 0; i < ltCount; i++) {
                if (i + ltStart >= indexColumns.length) {
                    throw new StatementExecException(errMsg);
                }
                if (!ltIndexValues.containsKey(indexColumns[i + ltStart])) {
                    throw new StatementExecException(errMsg);
                }
            }

            // El punto en donde empiezan las columnas de ambos lados es
            // el mismo.
            
            if (gtCount > 0 && ltCount > 0 && gtStart != ltStart) {
                throw new StatementExecException(errMsg);
            }
        }
    }
    
    /**
     * With ORDER BY, the first table must have a tree matching the columns and directions, tried
     * as given and then fully reversed; if both fail it throws. Without ORDER BY, the WHERE
     * filters choose the tree.
     */
    private void chooseIndex() {
        
        TableDefinition table = tableList.getTable(0).table;
        
        if (indexColumns != null) {
            
            // Buscamos el índice que corresponde al ORDER BY.
            
            indexPos = table.findTree(indexColumns, indexDesc);
            if (indexPos == -1) {
                
                // Puede que el índice esté en orden inverso.
                
                for (int i = 0; i < indexDesc.length; i++) {
                    indexDesc[i] = !indexDesc[i];
                }
                ascending = false;
                indexPos = table.findTree(indexColumns, indexDesc);
            }
            if (indexPos == -1) {
                throw new StatementExecException("No puedo ordenar sin índice");
            }
            
            // Sin cláusula INDEX, tomamos del where las igualdades sobre
            // las primeras columnas del ORDER BY.
            
            if (eqIndexValues.isEmpty() &&
                rangeFilters != null &&
                gtIndexValues.isEmpty() &&
                ltIndexValues.isEmpty())
            {
                // With no INDEX clause, WHERE filters on ORDER BY columns become equality bounds.
                // Leading columns without a filter are skipped, but once one column is taken, the
                // first missing one stops the walk. ORDER BY a, b, c with a = 1 and c = 2 takes
                // only a; with b = 1 and c = 2 it takes b and c.
                for (String indexColumn: indexColumns) {
                    if (rangeFilters.containsKey(indexColumn)) {
                        eqIndexValues.put(indexColumn, rangeFilters.get(indexColumn));
                    } else {
                        // El hueco rompe el filtro.
                        if (!eqIndexValues.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        }

        // Sin ORDER BY, usamos las igualdades del where para elegir índice.
        
        if (whereClause != null && indexColumns == null && rangeFilters != null) {
            // If findBestTree finds a tree, IndexCursor later uses it with rangeFilters. Otherwise
            // findFirstTree must return a tree or this throws, and all filters become equality
            // bounds for MergeScan.
            indexPos = table.findBestTree(rangeFilters.keySet());
            if (indexPos != -1) {
                useIndexScan = false;
                return;
            }
            
            // Miramos al menos el primer índice.
            
            useIndexScan = true;
            indexPos = table.findFirstTree(rangeFilters.keySet());
            if (indexPos == -1) {
                throw new StatementExecException("Las columnas fijas de la cláusula where " +
                                                 "no se corresponden con las primeras columnas de un índice.");
            }
            eqIndexValues.putAll(rangeFilters);
            return;
        }
        
        // Every other case, including any ORDER BY, ends here with a scan flag set.
        useIndexScan = true;
    }
    
    /**
     * Choice order: a lone COUNT over one table with no WHERE and no index counts rows through
     * that table's cursor. Otherwise useIndexScan selects FunctionScan when no index was chosen,
     * or MergeScan with the bounds and direction. Failing both, IndexCursor is used, which
     * chooseIndex allows only after findBestTree found a tree.
     */
    private BaseStream createCursor() throws IOException {
        
        if (aggregateOnly &&
            tableList.size() == 1 &&
            whereClause == null && indexPos == -1)
        {
            TableCursor selCursor = (TableCursor)tableList.getTable(0).source;
            return new RowCountCursor(updatable, selCursor);
        }
        
        if (useIndexScan) {
            if (indexPos == -1) {
                return new FunctionScan
                    (connRef, updatable, forUpdate, noDuplicates,
                     tableList, equalities, columns, whereClause);
            } else {
                return new MergeScan
                    (connRef, updatable, forUpdate, noDuplicates,
                     tableList, equalities, columns, indexPos,
                     ascending, whereClause, eqIndexValues, gtIndexValues, ltIndexValues);
            }
        }

        return new IndexCursor
            (connRef, updatable, forUpdate, noDuplicates,
             tableList, equalities, columns, indexPos,
             whereClause, rangeFilters);
    }

    /**
     * All parsing and validation run in the constructor, so a malformed statement throws before
     * any cursor is built.
     */
    public static BaseStream parse(WeakReference connRef, boolean updatable, Iterator it) throws IOException {
        SelectParser parser = new SelectParser(connRef, updatable, it);
        return parser.createCursor();
    }
}
