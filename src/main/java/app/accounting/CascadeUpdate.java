/*
 * Parses and runs an UPDATE CASCADE that changes the primary key of one row and carries the change
 * into each child row whose foreign key refers to it, recursively. The constructor validates the
 * clauses: SET and WHERE may name only primary-key columns, SET values must be single tokens, and
 * WHERE must be AND-joined '=' tests covering the whole key. execute turns the stored tokens into
 * values and calls updateCascade, which updates one row and, when its key changed, calls
 * cascadeToChildren; that in turn calls updateCascade for each matching child row. The rowCount
 * field is shared by the whole recursion and counts every row updated.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;

public final
class CascadeUpdate
extends Command
{
	private String tableName;
	/**
	 * Rows updated by the current execute, cascaded child rows included; reset to 0 at each
	 * execute and read by updateCascade so reference handling runs only for the first, root row.
	 */
	private int rowCount;
	private HashMap setExprs;
	private HashMap whereExprs;
	/**
	 * setValues and whereValues are refilled by each execute from the token maps; their keys are
	 * fixed by the constructor, so each call overwrites the same entries.
	 */
	private HashMap setValues;
	private HashMap whereValues;

	public
	CascadeUpdate(
		WeakReference sessionRef,
		boolean auto,
		String targetTable,
		Iterator tokens
	)
	{
		super(sessionRef, auto);
		DatabaseSession session = getSession();
		TableDefinition def = session.getTableDefinition(targetTable);
		tableName = def.getFullName();
		Index primKey = def.getPrimaryKey();
		if( def.isTemporary() )
			throw new StatementExecException("No se puede utilizar la sentencia 'UPDATE CASCADE' con tablas temporales.");
		String sname = def.getSchema();
		String tname = def.getTableName();
		// The token stream must be exactly SET, the assignment list, WHERE and the condition list;
		// any token after the condition list is rejected.
		if( ((SqlToken)tokens.next()).getCode() != SqlToken.SET )
			throw new StatementExecException("Falta la cláusula SET.");
		{//[SET]
			XArray set_list = (XArray)tokens.next();
			setExprs = new HashMap();
			setValues = new HashMap();
			for( Iterator it = set_list.iterator(); it.hasNext(); )
			{//for each column in set
				XArray expr = (XArray)it.next();
				Iterator jt = expr.iterator();
				String column = ((SqlToken)jt.next()).toString();
				if( !primKey.hasColumn(column) )
					throw new StatementExecException("En la cláusula SET sólo se debe especificar columnas de la clave primaria");
				XArray defExpr = (XArray)jt.next();
				// A value of more than one token is an expression and is refused, so each SET
				// column keeps a single token whose value is read at execute time.
				if( defExpr.size() != 1 )
					throw new StatementExecException("No se permite expresiones en la cláusula SET de la sentencia UPDATE CASCADE");
				session.checkColumnPrivilege("U", sname, tname, column);
				if( jt.hasNext() )
					throw new StatementExecException();
				SqlToken value = (SqlToken)defExpr.get(0);
				setExprs.put(column, value);
			}
		}
		if( ((SqlToken)tokens.next()).getCode() != SqlToken.WHERE )
			throw new StatementExecException("Falta la cláusula WHERE.");
		XArray expr = (XArray)tokens.next();
		if( tokens.hasNext() )
			throw new StatementExecException();
		whereExprs = new HashMap();
		whereValues = new HashMap();
		for( Iterator it = expr.iterator(); it.hasNext(); )
		{
			// Condition tokens arrive as column, value, operator, so a test K = 3 is read as K, 3,
			// '='; naming a column twice fails because put returns the earlier value.
			SqlToken token = (SqlToken)it.next();
			switch( token.getCode() )
			{
			case SqlToken.IDENTIFICE:
				String column = token.toString();
				if( !primKey.hasColumn(column) )
					throw new StatementExecException("En la cláusula WHERE sólo se debe especificar columnas de la clave primaria");
				SqlToken value = (SqlToken)it.next();
				if( whereExprs.put(column,value) != null )
					throw new StatementExecException("Expresión de la cláusula WHERE no soportada");
				
				String op = ((SqlToken)it.next()).toString();
				if( !op.equals("=") )
					throw new StatementExecException("Expresión de la cláusula WHERE no soportada");
				break;
			case SqlToken.AND:
				continue;//skip
			default:
				throw new StatementExecException("En la cláusula WHERE de la sentencia UPDATE CASCADE, sólo se permite los operadores AND y '='");
			}
		}
		// Each test names a distinct key column, so equal counts mean the whole primary key is
		// fixed: with key (A,B), A=1 AND B=2 passes, A=1 alone fails.
		if( primKey.getColumnCount() != whereExprs.size() )
			throw new StatementExecException("La cláusula WHERE debe especificar la clave primaria de una única fila");
	}

	@Override
	public Object
	execute(DataReader reader, DataWriter writer, BaseStream cur)
	throws IOException
	{
		DatabaseSession session = getSession();
		// Outside exclusive or marked mode a checkpoint is prepared first; updateCascade checks
		// the same two flags to choose between direct writes and locked, logged writes.
		if( !session.isExclusive() && !session.isMarked() )
			session.prepareCheckpoint();
		for( Iterator it = whereExprs.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry)it.next();
			Object value = ((SqlToken)e.getValue()).getObject();
			if( value == null )
				throw new StatementExecException("No se permite valores nulos en el WHERE");
			whereValues.put(e.getKey(), value);
		}
		for( Iterator it = setExprs.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry)it.next();
			Object value = ((SqlToken)e.getValue()).getObject();
			if( value == null )
				throw new StatementExecException("No se permite valores nulos en el SET");
			setValues.put(e.getKey(), value);
		}
		TableDefinition def = session.getTableDefinition(tableName);
		Key whereKey = new Key(def.getPrimaryKey().getColumns(), whereValues);
		rowCount = 0;
		updateCascade(session, tableName, whereKey, setValues);
		return rowCount;
	}
	
	private void
	updateCascade(
		DatabaseSession session,
		String tableName,
		Key whereKey,
		HashMap setValues)
	throws IOException
	{
		Grant currPage = null;
		ArrayList joins = null;
		ArrayList selects = null;
		try
		{
			boolean exclu = session.isExclusive();
			boolean passi = session.isMarked();
			TableCursor table = session.openTable(tableName);
			TableDefinition tableDef = table.getTable();
			if( !table.isWritable() )
				throw new ReadOnlyTableException(tableName);
			if( !exclu && !passi )
				currPage = session.pinTable(tableName, true);
			Row oldRow = table.findMatch(whereKey);
			if( oldRow == null )
				return;
			Row newRow = new Row(oldRow);
			for( Iterator it = setValues.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry e = (Map.Entry)it.next();
				int column = tableDef.getColumnPosition((String)e.getKey());
				newRow.setConvertedValue(column, e.getValue());
			}
			Key newKey = new Key(tableDef.getPrimaryKey().getColumns(), newRow);
			// Compared before the row is written: when SET gives the key its current values, no
			// child table is visited.
			boolean tablaCambiada = whereKey.compareKey(newKey) != 0;
			if( exclu )
			{
				// Only the root row, with rowCount still 0, gets updateReferenced or the joinRows
				// lock lists; rows reached by the cascade skip this because rowCount is
				// incremented before recursing.
				if( rowCount == 0 )
					session.updateReferenced(newRow, oldRow);
				int indexId = whereKey.getRowId();
				// A key whose row id is 0 is located by its key values; otherwise the row is
				// rewritten by its row id.
				if( indexId == 0 )
					table.updateByKey(oldRow, newRow);
				else
					table.updateRow(indexId, oldRow, newRow);
			}
			else
			{
				if( rowCount == 0 )
				{
					if( passi )
						session.updateReferenced(newRow, oldRow);
					else
					{
						joins = session.joinRows(oldRow, newRow);
						selects = session.joinRows(newRow, oldRow);
					}
				}
				// The change is logged, then the page pin and the joins list go to the session
				// release queue and the selects locks are freed at once; nulling each keeps the
				// finally block from releasing it again.
				session.logRecordRange(table, whereKey.getRowId(), oldRow, newRow);
				//UNLOCK current page
				if( currPage != null )
				{
					session.queueRelease(currPage);
					currPage = null;
				}
				if( joins != null )
				{
					session.queueReleaseAll(joins);
					joins = null;
				}
				if( selects != null )
				{
					LockManager.releaseAll(selects);
					selects = null;
				}
			}
			rowCount++;
			if( tablaCambiada )
				cascadeToChildren(session,tableDef,whereKey,newKey);
		}
		finally
		{
			if( currPage != null )
				currPage.release();
			if( joins != null )
				LockManager.releaseAll(joins);
			if( selects != null )
				LockManager.releaseAll(selects);
		}
	}
	
	private void
	cascadeToChildren(
		DatabaseSession session,
		TableDefinition tableDef,
		Key whereKey,
		Key newKey)
	throws IOException
	{
		String tname = tableDef.getFullName();
		for( String childName : (java.util.Set<String>) tableDef.getChildTables() )
		{
			TableCursor table = session.openTable(childName);
			TableDefinition childDef = table.getTable();
			for( int i=0, n=childDef.getForeignKeyCount(); i < n; ++i )
			{
				ForeignKey key = childDef.getForeignKey(i);
				// Only foreign keys that refer to this parent table are followed; one child table
				// may hold several.
				if( !key.getRefQualifiedName().equals(tname) )
					continue;
				IndexDefinition tree = key.getColumns();
				int indexId = tree.getTreeNumber();
				TreeIterator iter = table.indexCursor(indexId);
				// Seeks the foreign-key index to the first entry at or after the old parent key;
				// the loop ends at the first entry whose leading fields differ from it.
				iter.seekNear( new Key(tree,whereKey), true );
				while( iter.isPositioned() )
				{
					Key hijo = iter.getCurrent();
					if( !hijo.hasPrefix(whereKey) )
						break;
					Row oldRow = table.findMatch(hijo);
					if( oldRow != null )
					{
						indexId = hijo.getRowId();
						// The child's own primary key is built with the entry's row id so the
						// recursive call can find and rewrite that row.
						Key pk = new Key(childDef.getPrimaryKey().getColumns(), indexId, oldRow);
						HashMap values = new HashMap();
						// Only key fields that changed are copied: if parent key (A=1,B=2) becomes
						// (A=1,B=3), only k=1 differs and the child column at that foreign-key
						// position receives 3.
						for( int k=0; k < newKey.size(); k++ )
						{
							if( !whereKey.sameField(newKey, k) )
								values.put(childDef.getColumn(hijo.getColumnIndex(k)).getName(), newKey.get(k));
						}
						updateCascade(session, childDef.getFullName(), pk, values);
					}
					iter.next();
				}
			}
		}
	}
}
