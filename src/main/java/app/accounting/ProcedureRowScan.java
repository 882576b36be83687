package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Cursor que obtiene las filas desde un procedimiento almacenado que
 * devuelve filas de un tipo definido.
 *
 */
public final class ProcedureRowScan extends BaseStream
{
	/**
	 * Fuente de los datos de la consulta.
	 *
	 */
	private RowTypedSession statement;
	
	/**
	 * Zona de almacenamiento temporal; null si singleRow es true.
	 *
	 */
	private GrowableByteOutput buffer;
	
	/** Tipo de las filas. */
	private SQLRowType rowType;
	
	/** Fila actualmente cargada. */
	private SQLRow currentRow;
	
	/**
	 * Momento de la última solicitud de nuevos datos.
	 */
	private long lastTime;
	
	/**
	 * Tamaño en bytes del bloque de filas que se envía de una vez.
	 */
	private int batchSize;
	
	/** Número de filas leídas desde el último reinicio. */
	private int rowCount;
	
	/**
	 * Valores devueltos cuando {@link #isSingle()} es true; null si no se
	 * ha leído ninguna fila.
	 */
	private Object[] values;
	
	/** true si el tipo de las filas es distinto al que se utilizó
	 * previamente. */
	private boolean typeChanged;
	
	/** true si hay alguna columna de tipo BLOB; implica un tratamiento
	 * diferente. */
	private boolean hasBlobs;
	
	/** true si la siguiente lectura es la primera tras el reinicio. */
	private boolean first = true;
	
	/** true si ya se ha alcanzado el final de las filas. */
	private boolean done;
	
	/**
	 * Construye el cursor.
	 * @throws DbException El procedimiento no tiene definido el tipo de retorno.
	 */
	public ProcedureRowScan (RowTypedSession st, boolean singleRow)
	{
		// loadType() throws DbException when the procedure has no return row type, so the cursor
		// is never built without one.
		super(singleRow);
		this.statement = st;
		loadType();
		// In single-row mode the one row is held in values, so no buffer is created.
		if (!singleRow) this.buffer = new GrowableByteOutput();
	}
	
	/** Vuelve a cargar el tipo de las filas y reinicia el cursor. */
	public void rebind(RowTypedSession st)
	{
		// rebind accepts only the session already bound; it reloads the type and clears any rows
		// already read.
		if (this.statement != st) throw new AssertionError();
		loadType();
		resetState();
	}
	
	private void loadType()
	{
		SQLRowType type = this.statement.getRowType();
		if (type == null)
			throw new DbException("No se ha definido el tipo de retorno del " +
				"procedimiento almacenado " + this.statement);
		// The types are compared by reference, so an equal but distinct type object still counts
		// as a change.
		this.typeChanged = type != this.rowType;
		this.rowType = type;
		this.hasBlobs = type.hasBlobs();
	}
	
	@Override
	public final void setLevel (int level)
	{
		// A row with BLOBs is sent one per block, because its BLOB contents are copied straight to
		// the output after the row.
		super.setLevel(this.hasBlobs ? 1 /* con blobs, una fila cada vez */ : level);
	}
	
	@Override
	public boolean isOpen() { return false; }
	
	@Override
	public void close()
	{
		if (this.statement != null)
		{
			this.statement = null;
			this.values = null;
			this. buffer = null;
		}
	}
	
	@Override
	public boolean hasRows()
	{
		return this.statement == null;
	}
	
	/**
	 * Devuelve true si el tipo de las filas ha cambiado.
	 */
	public boolean isTypeChanged()
	{
		return this.typeChanged;
	}
	
	@Override
	public void writeHeader (DataWriter out) throws IOException
	{
		int[] types = this.rowType.getInternalCodes();
		out.writeTag(7);
		out.writeBoolean(this.hasBlobs);
		out.writeString("PROCEDURE_SQL");
		out.writeShort(types.length);

		// Column names are read from index 1 up to the count, while the type codes come from the
		// 0-based array.
		for (int i = 1; i <= types.length; ++i)
			out.writeString(this.rowType.getName(i));
		for (int type : types) out.writeShort(type);
	}
	
	/** Reinicia el estado de lectura y vacía el buffer. */
	private void resetState()
	{
		this.currentRow = null;
		this.first = true;
		this.done = false;
		this.rowCount = 0;
		this.values = null;
		if (this.buffer != null) this.buffer.reset();
	}
	
	@Override
	public void writeRows (DataReader pageRow, DataWriter out) throws IOException
	{
		// Single mode sends at most one row of values. Level 1 sends at most one row together with
		// its BLOB data. Other levels send the bytes built up in buffer, which is then emptied.
		if (isSingle())
		{
			assert this.rowCount == 1 && this.values != null ||
				this.rowCount == 0 && this.values == null;
			out.writeTag(8);
			out.writeBoolean(this.done);
			out.writeFallback(this.values);
		}
		else
		if (getLevel() == 1)
		{
			boolean hasValues = this.rowCount == 1;
			assert hasValues || this.rowCount == 0;
			out.writeTag(8);
			out.writeBoolean(this.done);
			out.writeBoolean(hasValues);
			if (hasValues) writeBlobRows(pageRow, out);
		}
		else
		{
			out.writeTag(8);
			out.writeBoolean(this.done);
			int count = this.buffer.getCount();
			out.writeInt(count);
			if (count > 0)
			{
				out.writeRawBytes(this.buffer.getBuffer(), 0, count);
				this.buffer.reset();
			}
		}
	}
	
	private boolean hasMoreRows()
	{
		if (isSingle()) return this.rowCount == 0;
		// A positive level caps the rows read per call. At level 0 the number of rows depends on
		// time and buffer size.
		if (getLevel() > 0) return this.rowCount < getLevel();
		return shouldFetch();
	}
	
	/**
	 * Método auxiliar que calcula si es necesario realizar otra búsqueda
	 * de nuevas filas.
	 */
	private boolean shouldFetch()
	{
		boolean fetch;
		long time = System.currentTimeMillis();
		// This is the time since the previous request. Before the first request lastTime is 0.
		int delta = (int)(time - this.lastTime);
		if (this.first)
		{
			fetch = true;
			this.first = false;
			this.lastTime = time;
			// delta is raised to at least 100 ms. The block size is scaled to bytes per second and
			// kept between 1024 and 16384. For example, a batchSize of 0 becomes 1024, and with a
			// delta of 100 that gives 1024*1000/100 = 10240.
			if (delta < 100) delta = 100;
			if (this.batchSize < 1024)
				this.batchSize = 1024;
			else
			if (this.batchSize > 16384)
				this.batchSize = 16384;
			this.batchSize = this.batchSize * 1000 / delta;
			if (this.batchSize < 1024)
				this.batchSize = 1024;
			else
			if (this.batchSize > 16384)
				this.batchSize = 16384;
		}
		else
		{
			int size = this.buffer.getCount();
			// Reading goes on while the buffer is empty, or while less than a second has passed
			// and the buffer is still below batchSize.
			fetch = size == 0 || delta < 1000 &&
				(size < this.batchSize);
			// When reading stops early, batchSize drops to the amount already gathered, within the
			// same limits, for the next call.
			if (!fetch && this.batchSize > size)
			{
				this.batchSize = size;
				if (this.batchSize < 1024)
					this.batchSize = 1024;
				else
				if (this.batchSize > 16384)
					this.batchSize = 16384;
			}
		}

		return fetch;
	}
	
	@Override
	public void reset()
	{
		// Once the end has been reached, later calls leave the state as it was, so the last block
		// and the done flag can still be written.
		if (this.done) return;
		try
		{
			resetState();
			while (hasMoreRows())
			{
				this.currentRow = this.statement.readRow();
				if (this.currentRow == null)
				{
					this.done = true;
					break;
				}
				// Every row must carry the same type object that was loaded, since the header
				// already sent describes that type.
				if (this.currentRow.getType() != this.rowType)
					throw new SQLException("El tipo de la fila devuelta " +
						"por la función 'next' debe ser el definido como " +
						"'ReturnRowType'");
				if (isSingle())
					copyRowValues();
				else
				if (getLevel() != 1)
					writeBlobRows(null, this.buffer);
				++this.rowCount;
			}
		}
		catch (AssertionError | Exception exc)
		{
			// Every failure, including failed assertions, is rethrown as a DbException.
			throw new DbException(exc);
		}
	}
	
	/**
	 * Copia los valores de la fila actual a {@link #values}, sustituyendo
	 * los blobs por streams.
	 */
	private void copyRowValues()
	{
		assert this.rowCount == 0;

		Object[] vals = this.currentRow.toArray();
		if (this.hasBlobs)
		{
			// Sustituye los descriptores de blob por streams
			int[] types = this.currentRow.getType().getInternalCodes();
			for (int i = 0; i < types.length; ++i)
			{
				// Only non-null BLOB values are wrapped; other values stay as they were read.
				if (types[i] != SqlTypes.TYPE_BLOB) continue;
				if (vals[i] == null) continue;
				vals[i] = new BlobStream((InputStream)vals[i]);
			}
		}
		this.values = vals;
	}
	
	/**
	 * Copia a out la fila actual; en caso de que sea necesario, incluye
	 * el contenido de los campos de tipo blob. El cursor no debe estar en
	 * single row mode.
	 */
	private void writeBlobRows (DataReader pageRow, DataWriter out) throws IOException
	{
		Object[] values = this.currentRow.getArray();
		// The null mask goes first. Null values are then left out of the loop, so the reader uses
		// the mask to place them.
		out.writeNullMask(values);

		// Si no hay blobs, no es necesario registrarlos.
		ArrayList<BlobStream> blobData = this.hasBlobs ? new ArrayList<BlobStream>() : null;

		int[] types = this.currentRow.getType().getInternalCodes();
		for (int i = 0; i < types.length; ++i)
		{
			Object obj = values[i];
			if (obj == null) continue;

			final int type = types[i];
			if (type == SqlTypes.TYPE_BLOB)
			{
				assert blobData != null;
				BlobStream stream = new BlobStream((InputStream)obj);
				blobData.add(stream);
				obj = stream;
			}

			out.writeTypedObject(obj, type);
		}

		if (blobData != null)
			for (BlobStream blobStream : blobData)
				blobStream.copy(pageRow, out);
	}
}
