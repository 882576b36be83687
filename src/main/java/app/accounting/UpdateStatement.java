/*
 * Parses and runs a plain UPDATE on one table, with optional SET assignments and an optional WHERE
 * of AND-joined '=' tests. The constructor opens the table cursor, looks up an alias view whose
 * visibility test checkConstraint applies, builds SetClause objects and picks the index tree
 * serving the WHERE columns. execute seeks that index, walks the entries whose leading fields
 * match the WHERE values, locks and reads each row through its primary key, and either only checks
 * and counts it (no SET) or builds and writes the changed row. Locks taken for a row are queued on
 * the session or freed in that iteration's finally block.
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
class UpdateStatement
extends Command
{
	private final TableCursor table;
	/**
	 * View found for the table name; null means no row restriction, otherwise rows must be visible
	 * through it.
	 */
	private final ViewDefinition constraint;
	private final HashMap whereExprs;
	private final HashMap whereValues;
	/**
	 * Null when the statement has no SET; execute then only checks and counts matching rows.
	 */
	private final ArrayList setClauses;
	/**
	 * Index tree scanned by execute: the one chosen for the WHERE columns, or the primary-key tree
	 * when there is no WHERE.
	 */
	private final int indexId;

	public
	UpdateStatement(
		WeakReference sessionRef,
		boolean auto,
		String targetTable,
		Iterator tokens)
	throws IOException
	{
		super(sessionRef, auto);
		DatabaseSession session = getSession();
		table = session.openTable(targetTable);
		TableDefinition def = table.getTable();
		{
			String tname = def.getTableName();
			constraint = session.resolveAlias(tname);
		}
		// A cursor that cannot write at open time makes the statement fail before any clause is
		// parsed.
		if( !table.isWritable() )
			throw new ReadOnlyTableException(targetTable);
		SqlToken token = (SqlToken)tokens.next();
		// A SET token marks a SET clause and a WHERE token a WHERE clause; either may be absent, and
		// nothing may follow the WHERE list.
		if( token.getCode() == SqlToken.SET )
		{
			setClauses = new ArrayList();
			parseSet( (XArray)tokens.next() );
			token = tokens.hasNext() ? (SqlToken)tokens.next() : null;
		}
		else
			setClauses = null;
		if( token == null )
		{
			whereExprs = null;
			whereValues = null;
			indexId = def.getPrimaryKey().getColumns().getTreeNumber();
		}
		else
		{
			assert token.getCode() == SqlToken.WHERE;
			whereExprs = new HashMap();
			whereValues = new HashMap();
			indexId = parseWhere( (XArray)tokens.next() );
			assert !tokens.hasNext();
		}
	}

	private void
	parseSet(XArray list)
	{
		DatabaseSession session = getSession();
		TableDefinition def = table.getTable();
		String sname = def.getSchema();
		String tname = def.getTableName();
		for( Iterator it = list.iterator(); it.hasNext(); )
		{//for each column in set
			XArray expr = (XArray)it.next();
			Iterator jt = expr.iterator();
			String column = ((SqlToken)jt.next()).toString();
			session.checkColumnPrivilege("U", sname, tname, column);
			XArray defExpr = (XArray)jt.next();
			setClauses.add( new SetClause(def, column, defExpr) );
			assert !jt.hasNext();
		}
	}

	private int
	parseWhere(XArray expr)
	{
		TableDefinition def = table.getTable();
		Iterator it = expr.iterator();
		// Tests arrive as column, value, operator; a repeated column or any operator other than
		// '=' is refused.
		while( it.hasNext() )
		{
			SqlToken token = (SqlToken)it.next();
			switch( token.getCode() )
			{
			case SqlToken.AND:
				continue;//skip
			case SqlToken.IDENTIFICE:
				String column = token.toString();
				SqlToken value = (SqlToken)it.next();
				if( whereExprs.put(column,value) != null )
					throw new StatementExecException("Expresión de la cláusula WHERE no soportada.");
				String op = ((SqlToken)it.next()).toString();
				if( !op.equals("=") )
					throw new StatementExecException("Expresión de la cláusula WHERE no soportada.");
				break;
			default:
				throw new StatementExecException("Expresión de la cláusula WHERE no soportada.");
			}
		}
		if( whereExprs.isEmpty() )
			throw new StatementExecException("Expresión de la cláusula WHERE no soportada.");
		// findFirstTree picks a tree for the set of WHERE columns; -1 means none fits and the
		// update is refused.
		int tree = def.findFirstTree( whereExprs.keySet() );
		if( tree == -1 )
			throw new StatementExecException("No puedo actualizar sin índice");
		return tree;
	}

	@Override
	public Object
	execute(DataReader reader, DataWriter writer, BaseStream previous)
	throws IOException
	{
		if( table.isClosed() )
			throw new StatementClosedException();
		final Key NO_KEY = null;
		final ArrayList NO_LOCKS = null;
		DatabaseSession session = getSession();
		Grant rowLock = null;
		int updates = 0;

		TableDefinition def = table.getTable();
		boolean local = def.isTemporary();
		boolean exclu = session.isExclusive();
		boolean passi = session.isMarked();
		if( !local && !exclu && !passi )
			session.prepareCheckpoint();

		//find key(s)...
		int where_size = 0;
		TreeIterator row_cur = table.indexCursor(indexId);
		IndexDefinition tree = def.getTree(indexId);
		Index pkt = def.getPrimaryKey();
		IndexDefinition pk  = pkt.getColumns();
		Key skey = null;
		if( whereExprs != null )
		{
			for( Iterator it = whereExprs.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry e = (Map.Entry)it.next();
				// Token values are read here, at each execute, rather than in the constructor.
				Object value = ((SqlToken)e.getValue()).getObject();
				whereValues.put(e.getKey(), value);
			}
			// where_size is how many leading fields of each index key must match skey; with no
			// WHERE it stays 0 and skey stays null.
			where_size = whereValues.size();
			skey = new Key(tree, whereValues);
		}
		ArrayList row_locks0 = NO_LOCKS;
		ArrayList row_locks1 = NO_LOCKS;
		ArrayList row_locks2 = NO_LOCKS;
		ArrayList row_locks3 = NO_LOCKS;
		if( skey == NO_KEY )
			row_cur.first();//go to first key
		else
		{
			row_cur.seekNear(skey, true);
			if( setClauses == null )
			{//search for records only:
				// With no SET, a primary-key lookup that finds nothing still takes and queues a
				// lock on the searched key before returning 0.
				if( tree == pk && !row_cur.isPositioned() )
				{
					if( !local && !exclu && !passi )
					{
						Key row_key = skey;
						session.queueRelease( table.lockRow(true, row_key) );
					}
					return 0;
				}
			}
		}
		for( ; row_cur.isPositioned(); row_cur.next() )
		{
			Key key = row_cur.getCurrent();
			Key row_key = NO_KEY;
			try
			{
				// Entries are sorted, so the first whose leading where_size fields differ from
				// skey ends the scan.
				if( !key.hasPrefixLength(skey, where_size) )
					break;
				if( tree == pk )
				{//record found for UPDATe
					row_key = key;
					if( !local && !exclu && !passi )
					{
						assert rowLock == null;
						rowLock = table.lockRow(true, row_key);
					}
				}
				Row oldRow = table.findMatch(key);
				if( oldRow == null )
					continue;
				// When a secondary index was scanned, the primary key is rebuilt from the row and
				// the entry's row id, the row is locked and read again through that key; if it is
				// gone by then, the entry is skipped.
				if( row_key == NO_KEY )
				{//obtain key from row (new)
					row_key = new Key(pk, key.getRowId(), oldRow);
					if( !local && !exclu && !passi )
					{
						assert rowLock == null;
						rowLock = table.lockRow(true, row_key);
					}
					oldRow = table.findMatch(row_key);
					if( oldRow == null )
						continue;
				}
				//UPDATE row
				if( setClauses == null )
				{
					if( !local && !exclu )
					{
						checkConstraint(oldRow);
						if( rowLock != null )
						{
							session.queueRelease(rowLock);
							rowLock = null;
						}
					}
					updates++;
				}
				else
				{
					Row newRow = new Row(oldRow);
					// Every clause is evaluated against oldRow, so no clause sees a value set by
					// an earlier clause of the same statement.
					for( Iterator it = setClauses.iterator(); it.hasNext(); )
					{
						SetClause clause = (SetClause)it.next();
						clause.apply(oldRow, newRow);
					}
					// A changed primary key is refused when the session reports the old key as
					// referenced; temporary tables skip this check.
					if( !local && !oldRow.sameKeyAs(newRow) )
					{//verifica modificación de referencia
						if( session.isReferenced(def,row_key) )
							throw new MessageException("No se puede cambiar la clave del registro. Está utilizándose.");
					}
					if( local || exclu )
					{
						if( !local )
							session.updateReferenced(newRow, oldRow);
						table.updateRow(row_key.getRowId(), oldRow, newRow);
					}
					else
					{
						// Both the old and the new row must pass the alias view, so an update
						// cannot move a row out of it.
						checkConstraint(oldRow);
						checkConstraint(newRow);
						if( passi )
						{
							session.updateReferenced(newRow, oldRow);
						}
						else
						{
							row_locks0 = session.joinRows(oldRow, newRow);
							row_locks1 = session.joinRows(newRow, oldRow);
							row_locks2 = session.selectIndexed(oldRow, newRow);
							row_locks3 = session.selectIndexed(newRow, oldRow);
						}
						session.logRecordRange(table, row_key.getRowId(), oldRow,newRow);
						// Without marking, the row lock and the row_locks2 and row_locks0 lists go
						// to the session queue; row_locks1, row_locks3 and, in marked mode, the
						// row lock are freed at once in finally.
						if( !passi )
						{
							session.queueRelease(rowLock);
							rowLock = null;
							session.queueReleaseAll(row_locks2);
							row_locks2 = NO_LOCKS;//queue locks
							session.queueReleaseAll(row_locks0);
							row_locks0 = NO_LOCKS;
						}
					}
					updates++;
				}
			}
			catch(DbException e)
			{
				// row_key is null when the failure came before the row key was known, so the
				// detail then names only the table.
				throw wrapError(e, def, row_key);
			}
			finally
			{
				// Runs for every entry, skipped ones and errors included, freeing any lock not
				// handed to the queue so none carries over to the next row.
				if( rowLock != null )
				{
					rowLock.release();
					rowLock = null;
				}
				if( row_locks0 != NO_LOCKS )
				{
					LockManager.releaseAll(row_locks0);
					row_locks0 = NO_LOCKS;
				}
				if( row_locks1 != NO_LOCKS )
				{
					LockManager.releaseAll(row_locks1);
					row_locks1 = NO_LOCKS;
				}
				if( row_locks2 != NO_LOCKS )
				{
					LockManager.releaseAll(row_locks2);
					row_locks2 = NO_LOCKS;
				}
				if( row_locks3 != NO_LOCKS )
				{
					LockManager.releaseAll(row_locks3);
					row_locks3 = NO_LOCKS;
				}
			}
		}
		return updates;
	}

	/**
	 * Throws AccessDeniedException for UPDATE on the alias view when the row is not visible
	 * through it; with no view every row passes.
	 */
	private void
	checkConstraint(Row row)
	{
		if( constraint == null || constraint.isVisible(row) )
			return;
		String user = getSession().getUser();
		throw new AccessDeniedException(user, "UPDATE", constraint.getSchema(), constraint.getName());
	}

	/**
	 * Wraps e in a new DbException whose detail is UPDATE plus the table's full name and, when
	 * known, the key fields: a key (7, X) adds ": 7, X".
	 */
	private DbException
	wrapError(
		DbException e,
		TableDefinition def,
		Key row_key
	)
	{
		StringBuilder buf = new StringBuilder();
		buf.append( "UPDATE " + def.getFullName() );
		if( row_key != null )
		{
			buf.append( ": " + row_key.get(0) );
			for( int k=1; k < row_key.getLayout().fieldCount(); ++k )
				buf.append( ", " + row_key.get(k) );
		}
		DbException x = new DbException(e);
		x.setDetail( buf.toString() );
		return x;
	}
}
