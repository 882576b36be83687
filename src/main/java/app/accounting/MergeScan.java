package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cursor que recorre un índice de la única tabla consultada, limitado por
 * una tupla inferior y otra superior obtenidas de las condiciones de la
 * consulta.
 */
public final class MergeScan extends BaseCursor
{
	/** Cursor sobre el índice recorrido; null tras {@link #close()}. */
	private TreeIterator scanner;
	
	/** Índice que se recorre. */
	private final IndexDefinition indexLayout;
	
	/** Tabla propietaria del índice. */
	private final TableDefinition layout;
	
	/**
	 * Disposición de la clave primaria; null cuando coincide con el índice
	 * recorrido.
	 */
	private final IndexDefinition parentLayout;
	
	/** Cursor de la tabla consultada. */
	private final TableCursor indexSource;
	
	/**
	 * Tupla con la cota inferior del recorrido; null si no hay condiciones
	 * que la definan.
	 */
	private final Key lowerBound;
	
	/** Tupla con la cota superior del recorrido; null si no hay condiciones
	 * que la definan. */
	private final Key upperBound;
	
	/**
	 * true si el índice contiene todas las columnas requeridas, de modo que
	 * la clave de la fila puede construirse a partir de la tupla del índice.
	 */
	private final boolean emptyRange;
	
	/**
	 * Sentido del recorrido; determina el signo de las comparaciones y los
	 * valores de relleno de los campos sin cota.
	 */
	private final boolean descending;
	
	/**
	 * true si el primer campo del índice no tiene cota inferior ni superior;
	 * en tal caso las cotas se completan con los valores de la tupla actual.
	 */
	private final boolean keyMatched;
	
	/** true tras refresh(), hasta que se obtiene la primera tupla. */
	private boolean started;

	/** El valor para identificar un campo indefinido. */
	private static final Object unsetMarker = new Object();
	
	/**
	 * Builds the bounds, takes the index columns into the first column set, opens the index cursor
	 * in the scan direction and positions it with refresh(). The three maps are keyed by index
	 * column name, and values found in lowerEquals fix a field for both bounds.
	 */
	public MergeScan (
		WeakReference<DatabaseSession> refc,
		boolean summaryOnly,
		boolean locking,
		boolean readOnly,
		FromClause context,
		HashMap<String,ColumnDef> qrow,
		ArrayList<lib.util.BitArray> indexes,
		int treeIndex,
		boolean descending,
		Options options,
		HashMap<String,Object> lowerEquals,
		HashMap<String,Object> lowerValues,
		HashMap<String,Object> upperValues)
		throws IOException
	{
		super(
			refc, summaryOnly, locking, readOnly,
			context, qrow, indexes, options);
		this.descending = descending;

		this.indexSource = (TableCursor)context.getTable(0).source;
		this.layout = this.indexSource.getTable();
		this.indexLayout = this.layout.getTree(treeIndex);

		// parentLayout es null cuando el índice recorrido es el de la clave
		// primaria.
		this.parentLayout = this.indexLayout == this.layout.getPrimaryKey().
			getColumns() ? null :
			this.layout.getPrimaryKey().getColumns();

		// A bound tuple exists only when some condition defines it; a null bound means that side
		// of the range is open.
		this.lowerBound = lowerEquals.isEmpty() && lowerValues.isEmpty() ?
			null : new Key(this.indexLayout);
		this.upperBound = upperValues.isEmpty() ? null :
			new Key(this.indexLayout);
		int len = this.indexLayout.fieldCount();
		// The three arrays share one slot per index field, so the loops below can use either
		// array's length as the field count.
		this.fixedBounds = new boolean [len];
		this.lowerValuesArr = new Object [len];
		this.upperValuesArr = new Object [len];

		// fillBounds must run before refresh(), which reads lowerValuesArr and upperValuesArr to
		// build the bound tuples.
		this.keyMatched = fillBounds(lowerEquals, lowerValues, upperValues);
		// This also sets the index columns in indexes[0], so it must run before any row is read
		// with that set.
		this.emptyRange = checkSummaryConsistent();
		this.scanner = this.indexSource.openIndexCursor(treeIndex, descending);
		refresh();
	}
	
	/**
	 * Rellena los valores superior e inferior con los datos recibidos, y
	 * devuelve true si el primer campo del índice no tiene ninguna cota.
	 * @param qi Condiciones que definen valores fijos.
	 * @param source1 Condiciones que definen valores mínimos.
	 * @param source2 Condiciones que definen valores máximos.
	 */
	private boolean fillBounds (
		HashMap<String,Object> qi, HashMap source1, HashMap source2)
	{
		int len = this.indexLayout.fieldCount();
		for (int i = 0; i < len; ++i)
		{
			// The field name is looked up in the maps by the value getColumnName returns; a field in none
			// of the maps gets unsetMarker on both sides.
			String name = this.indexLayout.getColumnName(i);
			if (qi.containsKey(name))
			{
				this.fixedBounds[i] = true;
				this.lowerValuesArr[i] = this.upperValuesArr[i] = qi.get(name);
			}
			else
			{
				this.lowerValuesArr[i] = source1.containsKey(name) ?
					source1.get(name) : unsetMarker;
				this.upperValuesArr[i] = source2.containsKey(name) ?
					source2.get(name) : unsetMarker;
			}
		}

		// Only the first field is checked. For example, a bound on the second field alone still
		// returns true, so the leading open fields are later taken from real tuples.
		return this.lowerValuesArr[0] == unsetMarker &&
			this.upperValuesArr[0] == unsetMarker;
	}
	
	/**
	 * Comprueba si el índice contiene todas las columnas marcadas en el
	 * primer conjunto de columnas, y marca en él las columnas del índice.
	 */
	private boolean checkSummaryConsistent()
	{
		ArrayList<String> summary = new ArrayList<String>(
			this.summaryColumns.size());
		lib.util.BitArray idx = this.indexes[0];
		for (int i = 0; i < idx.size(); ++i)
		{
			// Only the columns already marked are collected, before the loop below adds the index
			// columns to the same set.
			if (!idx.get(i)) continue;
			summary.add(this.layout.getColumn(i).getName());
		}

		for (int n = 0; n < this.indexLayout.fieldCount(); ++n)
		{
			int fn = this.indexLayout.getColumnPosition(n);
			idx.set(fn, true);
		}

		return this.indexLayout.containsAllNames(summary);
	}
	
	@Override
	public void refresh() throws IOException
	{
		super.refresh();
		this.started = true;
		Key lowerPosition = null;

		if (this.lowerBound == null)
		{
			this.scanner.first();
			if (this.scanner.hasCurrent())
				lowerPosition = this.scanner.getCurrent();
		}
		else
		{
			// When isUnique() returns false, the tuple is prefilled before the per-field
			// values overwrite every field.
			if (!this.indexLayout.isUnique())
				this.lowerBound.setRowId(initSummaryDefaults());
			for (int i = 0; i < this.lowerValuesArr.length; ++i)
			{
				Object value = this.lowerValuesArr[i];
				if (value == unsetMarker)
					value = lowerSentinel(i);
				else
				if (value instanceof lib.util.ValueHolder)
					value = ((lib.util.ValueHolder)value).getObject();
				this.lowerBound.set(i, value);
			}

			// Si el primer campo no tiene cotas, los campos iniciales sin
			// cota se toman de la primera tupla del índice.
			if (this.keyMatched)
			{
				this.scanner.first();
				if (this.scanner.hasCurrent())
				{
					lowerPosition = this.scanner.getCurrent();
					for (int i = 0; i < this.lowerValuesArr.length; ++i)
					{
						if (this.lowerValuesArr[i] != unsetMarker) break;
						this.lowerBound.copyField(lowerPosition, i);
					}
				}
			}

			// The seek goes to the first tuple at or after lowerBound. The open fields are then
			// copied from that tuple, so later checks on those fields compare equal.
			this.scanner.seekNear(this.lowerBound, true);
			// Los campos sin cota de lowerBound se completan con los de la
			// primera tupla localizada.
			if (this.scanner.hasCurrent())
			{
				Key cur = this.scanner.getCurrent();
				for (int i = 0; i < this.lowerValuesArr.length; ++i)
					if (this.lowerValuesArr[i] == unsetMarker)
						this.lowerBound.copyField(cur, i);
			}
		}

		if (this.upperBound != null)
		{
			if (!this.indexLayout.isUnique())
			{
				this.upperBound.setRowId(computeGroupStart());
			}

			for (int i = 0; i < this.upperValuesArr.length; ++i)
			{
				Object value = this.upperValuesArr[i];
				if (value == unsetMarker)
					value = upperSentinel(i);
				else
				if (value instanceof lib.util.ValueHolder)
					value = ((lib.util.ValueHolder)value).getObject();
				this.upperBound.set(i, value);
			}

			// The leading open fields of upperBound copy the same first tuple used for lowerBound,
			// which keeps both bounds on the same prefix.
			if (this.keyMatched && lowerPosition != null)
			{
				for (int i = 0; i < this.upperValuesArr.length; ++i)
				{
					if (this.upperValuesArr[i] != unsetMarker) break;
					this.upperBound.copyField(lowerPosition, i);
				}
			}
		}
	}
	
	@Override
	public void close()
	{
		if (this.scanner != null)
		{
			this.scanner = null;
			super.close();
		}
	}
	
	@Override
	public boolean hasRows()
	{
		return this.scanner == null || this.scanner.isClosed();
	}
	
	@Override
	public void reset() throws IOException
	{
		// A transaction is opened only for summary-only reads on a cursor that is not busy; ag
		// then also decides whether rows are locked.
		boolean ag = this.summaryOnly && !this.busy;
		if (ag) getConnection().prepareCheckpoint();

		restart();
		if (!this.scanner.hasCurrent()) return;

		lib.util.BitArray idx = this.indexes[0];
		boolean failed = false;
		while (canFetch())
		{
			// Tras una tupla fuera de rango no se avanza el cursor:
			// findNearest localiza la siguiente tupla a procesar.
			if (this.started)
				this.started = false;
			else
			if (!failed)
				this.scanner.next();
			Key indexes;
			// null implica que se ha alcanzado el final del índice.
			if ((indexes = buildIndexes()) == null)
				return;
			if (failed)
			{
				indexes = findNearest(indexes);
				if (indexes == null) return;
				failed = false;
			}

			Grant lock = null;
			try
			{
				Row idxOffset;
				// Without ag the row key can be built straight from the index tuple when the index
				// holds every required column, which saves a lookup.
				if (this.emptyRange && !ag)
					// la clave se construye directamente desde la tupla
					idxOffset = buildKey(indexes);
				else
				{
					// When the index is the primary key, the index tuple can be locked directly.
					// Otherwise the lock waits for the row key below.
					if (ag && this.parentLayout == null)
						lock = this.indexSource.lockRow(this.locking, indexes);
					idxOffset = searchIndex(indexes, idx);

					// Once the row is locked it is read again, so the data used comes after the
					// lock and not from the unlocked read.
					if (ag && lock == null && idxOffset != null)
					{
						// Se compone la tupla de la clave primaria con la
						// clave obtenida para bloquear la fila y volver a
						// leerla.
						Key fullRow = rowWithKey(indexes, idxOffset);
						lock = this.indexSource.lockRow(this.locking, fullRow);
						idxOffset = searchIndex(fullRow, idx);
					}

					// A missing row is skipped. Any lock taken for it is released in the finally
					// block.
					if (idxOffset == null) continue;
				}

				if (!matchesLower(indexes) || !matchesUpper(indexes))
				{
					// Without keyMatched the scan is ordered on the bounded fields, so the first
					// tuple out of range ends the scan. With keyMatched a later prefix may still
					// match.
					if (!this.keyMatched)
						return;
					failed = true;
					continue;
				}

				if (lock != null)
				{
					// el bloqueo pasa a la conexión
					getConnection().queueRelease(lock);
					lock = null;
				}

				// From here the lock belongs to the connection, so the finally block leaves it
				// alone.
				processRow(idxOffset);
			}
			finally
			{
				if (lock != null) lock.release();
			}
		}

		// This is reached only when canFetch() stops the loop; the early returns leave the header
		// flag unchanged.
		setHeaderPending(false);
	}
	
	/**
	 * Posiciona el cursor en la primera tupla a partir de la proporcionada
	 * (inclusive); null si se alcanza el fin del índice.
	 */
	private Key seekNext (Key row) throws IOException
	{
		this.scanner.seekNear(row, true);
		return buildIndexes();
	}
	
	/**
	 * Devuelve la tupla indicada por el cursor, ajustando las cotas lower y
	 * upper si procede; null si el cursor no está posicionado.
	 */
	private Key buildIndexes()
	{
		if (!this.scanner.hasCurrent()) return null;
		Key row = this.scanner.getCurrent();
		// With keyMatched, every tuple read moves the bounds onto its own leading prefix, so the
		// range checks apply inside each prefix.
		if (this.keyMatched)
			fillOpenBounds(row);
		return row;
	}
	
	/**
	 * Obtiene la siguiente tupla a procesar tras una tupla fuera de rango,
	 * componiendo una tupla de búsqueda con las cotas y los valores de
	 * relleno. Si la tupla obtenida queda por debajo de lowerBound, se
	 * busca de nuevo desde lowerBound.
	 */
	private Key findNearest (Key row) throws IOException
	{
		boolean seekOnly = true;
		Key next = new Key(this.indexLayout);
		if (this.lowerBound != null)
		{
			// A tuple before lowerBound makes the search start from lowerBound. Otherwise the
			// bounded fields get the upper fill value, so the search jumps past the rest of the
			// current prefix.
			int d = compareKeys(row, this.lowerBound);
			if (d >= 0) seekOnly = false;
			for (int i = 0; i < this.lowerValuesArr.length; ++i)
			{
				if (this.lowerValuesArr[i] == unsetMarker || d < 0)
					next.copyField(this.lowerBound, i);
				else
					next.set(i, upperSentinel(i));
			}
		}
		else
		{
			// With no lower bound, an out-of-range tuple can only come from the upper bound.
			assert this.upperBound != null;
			seekOnly = false;
			assert compareKeys(row, this.upperBound) >= 0;
			for (int i = 0; i < this.upperValuesArr.length; ++i)
				if (this.upperValuesArr[i] == unsetMarker)
					next.copyField(this.upperBound, i);
				else
					next.set(i, upperSentinel(i));
		}

		Key result = seekNext(next);
		// The jump can land before the lower bound of the new prefix; seeking again from
		// lowerBound lands on its first candidate.
		if (result != null && seekOnly && compareKeys(result, this.lowerBound) < 0)
		{
			result = seekNext(this.lowerBound);
		}
		return result;
	}
	
	/**
	 * Obtiene una tupla de la clave primaria a partir de la posición de
	 * indexes y de la clave newKey.
	 */
	private Key rowWithKey (Key indexes, Row newKey)
	{
		// parentLayout is non-null here, because this method is only called when the row had to be
		// re-read through the primary key.
		return new Key(this.parentLayout, indexes.getRowId(), newKey);
	}
	
	/**
	 * Construye la clave de la fila con los campos de la tupla del índice.
	 * @param row Tupla del índice.
	 */
	private Row buildKey (Key row)
	{
		// Each index field is written into the key column whose position getColumnPosition gives.
		Row repeat = new Row(this.layout);
		for (int i = 0; i < this.lowerValuesArr.length; ++i)
			repeat.setValue(
				this.indexLayout.getColumnPosition(i), row.get(i), false);
		return repeat;
	}
	
	/**
	 * Obtiene el registro cuyo dato coincide con el del índice.
	 * @return Clave que referencia a la fila.
	 */
	private Row searchIndex (Key row, lib.util.BitArray idx)
		throws IOException
	{
		return this.indexSource.readMatch(row, idx, this.readOnly);
	}
	
	/**
	 * Comprueba que se cumple la condición lowerBound respecto de los
	 * índices de row.
	 */
	private boolean matchesLower(Key row)
	{
		if (this.lowerBound == null) return true;

		boolean foundFixed = false;
		for (int i = 0; i < this.lowerValuesArr.length; ++i)
		{
			// Equality is required only on the leading run of fields, and only while those fields
			// are fixed by an equality condition. The first field with just a range bound, or the
			// first open field after a bounded one, ends the run.
			boolean fieldFixed = this.lowerValuesArr[i] != unsetMarker;
			if (foundFixed && !fieldFixed) break;
			if (fieldFixed && !this.fixedBounds[i]) break;
			if (fieldFixed)
				foundFixed = true;
			if (!this.lowerBound.sameField(row, i))
				return false;
		}

		// After the prefix check, the full tuple must sort at or after lowerBound in scan order.
		return compareKeys(row, this.lowerBound) >= 0;
	}
	
	/**
	 * Comprueba que se cumple la condición upperBound respecto de los
	 * índices de row.
	 */
	private boolean matchesUpper(Key row)
	{
		if (this.upperBound == null) return true;

		// The prefix check on upper is done only when there is no lower bound; otherwise
		// matchesLower has already checked the fixed fields.
		if (this.lowerBound == null)
		{
			boolean FoundFixed = false;
			for (int i = 0; i < this.upperValuesArr.length; ++i)
			{
				boolean FieldFixed = this.upperValuesArr[i] != unsetMarker;
				if (FoundFixed && !FieldFixed) break;
				if (FieldFixed && !this.fixedBounds[i]) break;
				if (FieldFixed)
					FoundFixed = true;
				if (!this.upperBound.sameField(row, i))
					return false;
			}
		}

		return compareKeys(row, this.upperBound) <= 0;
	}
	
	/**
	 * Completa lowerBound y upperBound mediante rowData: los campos iniciales
	 * sin cota se copian de rowData y los finales sin cota reciben el valor
	 * de relleno.
	 */
	private void fillOpenBounds (Key rowData)
	{
		if (this.lowerBound != null)
		{

			int i = 0;
			for (; i < this.lowerValuesArr.length; ++i)
			{
				if (this.lowerValuesArr[i] != unsetMarker) break;
				this.lowerBound.copyField(rowData, i);
			}
		
			// Trailing open fields, down to just past the copied prefix, are reset to the fill
			// values so that the bound still covers every tuple of the prefix.
			for (int ii = this.lowerValuesArr.length - 1; ii > i; --ii)
			{
				if (this.lowerValuesArr[ii] != unsetMarker) break;
				this.lowerBound.set(ii, lowerSentinel(ii));
			}
		}

		if (this.upperBound != null)
		{
			int i = 0;
			for (; i < this.upperValuesArr.length; ++i)
			{
				if (this.upperValuesArr[i] != unsetMarker) break;
				this.upperBound.copyField(rowData, i);
			}
			
			for (int ii = this.upperValuesArr.length - 1; ii > i; --ii)
			{
				if (this.upperValuesArr[ii] != unsetMarker) break;
				this.upperBound.set(ii, upperSentinel(ii));
			}
		}
	}
	
	/**
	 * Compara dos tuplas del índice teniendo en cuenta el sentido del
	 * recorrido.
	 */
	private int compareKeys (Key row1, Key row2)
	{
		int result = row1.compareTo(row2);
		return this.descending ? result : -result;
	}
	
	/**
	 * Valor de relleno para un campo sin cota inferior, según el sentido
	 * del campo y del recorrido.
	 */
	private Object lowerSentinel(int idx)
	{
		IndexColumn col = this.indexLayout.getColumn(idx);
		// The fill value depends on both the column order and the scan direction, so the sentinel
		// always falls on the open side of the range.
		return this.descending ^ col.isAscending() ?
			ValueUtils.NULL_MARKER : null;
	}
	
	/** Valor de relleno para un campo sin cota superior; el opuesto de
	 * {@link #lowerSentinel(int)}. */
	private Object upperSentinel(int idx)
	{
		IndexColumn col = this.indexLayout.getColumn(idx);
		return this.descending ^ col.isAscending() ?
			null : ValueUtils.NULL_MARKER;
	}
	
	/** Valor inicial con el que se rellena upperBound. */
	private int computeGroupStart() { return this.descending ? Integer.MAX_VALUE : 0; }

	/** Valor inicial con el que se rellena lowerBound; el opuesto del
	 * método anterior. */
	private int initSummaryDefaults()
	{ return this.descending ? 0 : Integer.MAX_VALUE; }

	/** true para los campos con un valor fijo. */
	private final boolean[] fixedBounds;

	/** Contiene los valores que limitan inferiormente los valores
	 * posibles. */
	private final Object[] lowerValuesArr;

	/** Contiene los valores que limitan superiormente los valores
	 * posibles. */
	private final Object[] upperValuesArr;
}
