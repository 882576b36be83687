package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Escritor de filas de un informe hacia una hoja o fichero (XlsxWriter, CsvWriter): cada write añade
 * una celda a la fila en curso y endRow la termina. Las subclases escriben la cabecera en el
 * constructor y una fila por cada llamada a advance.
 */
public class ReportRowWriter implements AutoCloseable {
	private final Channel out;

	public ReportRowWriter(Channel out) {
		this.out = out;
	}

	/** Escribe la siguiente fila; devuelve false cuando no quedan datos. */
	public boolean advance() throws IOException, SQLException {
		// The base writer has no data, so it reports the end at once; subclasses override it.
		return false;
	}

	public void write(String value) throws IOException {
		out.emit(value);
	}

	public void write(BigDecimal value) throws IOException {
		out.emit(value);
	}

	/** Integer, Long, BigDecimal, String, Boolean, XDate o XTime; null deja la celda en blanco. */
	public void write(Object value) throws IOException {
		// Values are reduced to the listed types: Long, Short and Byte become Integer, Double and
		// Float become BigDecimal, and Character becomes String. Anything else, null included, is
		// passed on unchanged.
		if(value instanceof Long || value instanceof Short || value instanceof Byte) {
			value = Integer.valueOf(((Number) value).intValue());
		} else if(value instanceof Double || value instanceof Float) {
			// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1.
			value = BigDecimal.valueOf(((Number) value).doubleValue());
		} else if(value instanceof Character) {
			value = value.toString();
		}
		out.emit(value);
	}

	/** Título de columna de la fila de cabecera. */
	public void addColumn(String title) throws IOException {
		// Header titles go through the same channel as cells, so the header row also ends with
		// endRow.
		out.emit(title);
	}

	/** Celda vacía, para mantener alineadas las columnas. */
	public void writeBlank() throws IOException {
		out.emitBlank();
	}

	/** Termina la fila en curso. */
	public void endRow() throws IOException {
		out.endRow();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
