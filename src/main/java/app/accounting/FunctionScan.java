package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cursor que recorre secuencialmente las filas de la única tabla
 * consultada.
 *
 */
public final class FunctionScan extends BaseCursor
{
	/**
	 * Cursor de la tabla consultada.
	 *
	 */
	private final TableCursor source;

	/** Disposición de la clave primaria de la tabla. */
	private final IndexDefinition primaryLayout;
	
	/**
	 * Iterador sobre las filas de la tabla; null tras {@link #close()}.
	 */
	private RowIterator cursor;
	
	/**
	 * true tras refresh(), hasta que se obtiene la primera fila.
	 */
	private boolean started;
	
	public FunctionScan (
		WeakReference<DatabaseSession> refc,
		boolean summaryOnly,
		boolean locking,
		boolean readOnly,
		FromClause context,
		HashMap<String,ColumnDef> header,
		ArrayList<lib.util.BitArray> indexes,
		Options option)
		throws IOException
	{
		super(
			refc, summaryOnly, locking, readOnly,
			context, header, indexes, option);

		this.source = (TableCursor)context.getTable(0).source;
		this.cursor = this.source.newRowIterator();

		this.primaryLayout = this.source.
			getTable().getPrimaryKey().getColumns();
		refresh();
	}
	
	@Override
	public void refresh() throws IOException
	{
		super.refresh();

		this.started = true;
		// The iterator is positioned before reset() runs; reset() reads that row first without
		// moving.
		this.cursor.first();
	}

	@Override
	public void close()
	{
		if (this.cursor != null)
		{
			this.cursor = null;
			super.close();
		}
	}

	@Override
	public boolean hasRows()
	{
		return this.cursor == null || this.cursor.isSourceClosed();
	}

	@Override
	public void reset() throws IOException
	{
		// A transaction and row locks are used only for summary-only reads on a cursor that is not
		// busy.
		boolean ag = this.summaryOnly && !this.busy;
		if (ag) getConnection().prepareCheckpoint();

		restart();

		if (!this.cursor.isPositioned()) return;

		lib.util.BitArray idx = this.indexes[0];
		while (canFetch())
		{
			if (this.started)
				this.started = false;
			else
				this.cursor.next();

			if (!this.cursor.isPositioned()) return;
			Grant lock = null;
			try
			{
				int row = this.cursor.getPosition();
				Row idxOffset = this.source.readRow(row, idx, this.readOnly);

				if (ag && idxOffset != null)
				{
					Key indexes = new Key(
						this.primaryLayout, row, idxOffset);
					// The row is locked by its primary-key tuple and then read again, so the data
					// used comes after the lock.
					lock = this.source.lockRow(this.locking, indexes);
					// Bloqueada la fila, se vuelve a leer.
					idxOffset = this.source.readMatch(indexes, idx,
						this.readOnly);
				}

				// A row with no key is skipped. Any lock taken for it is released in the finally
				// block.
				if (idxOffset == null) continue;

				if (lock != null)
				{
					// el bloqueo pasa a la conexión
					getConnection().queueRelease(lock);
					lock = null;
				}

				processRow(idxOffset);
			}
			finally
			{
				if (lock != null) lock.release();
			}
		}

		setHeaderPending(false);
	}


}
