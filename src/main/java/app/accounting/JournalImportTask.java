package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Reads a journal CSV and sends its rows to the APUNTES_IMPORTAR procedure in blocks of up to 32
 * rows, each row packed as a ten-value array.
 */
class JournalImportTask extends ProgressFrame {
	private CsvReader reader;
	final EntriesImportItem frame;

	JournalImportTask(EntriesImportItem frame, String path) throws IOException {
		super(frame);
		this.frame = frame;

		boolean convertDos = frame.panel6.convertDos.isSelected();
		// Only the first character of each option field is used; an empty field throws here,
		// before the file is read.
		char fieldSeparator = frame.panel6.fieldSeparator.getStringValue().charAt(0);
		char delimiter = frame.panel6.textDelimiter.getStringValue().charAt(0);
		char decimalComma = frame.panel6.decimalComma.getStringValue().charAt(0);
		String dateFormat = frame.panel6.dateFormat.getStringValue();

		reader = new CsvReader(path,convertDos,fieldSeparator,delimiter,decimalComma,dateFormat);
	}


	@Override
	public void runProcess() throws IOException, SQLException {
		//--------------------------------------------------------  Proceso del fichero CSV  ---

		try (CsvReader csv = reader; PreparedStatement stmInsert = getConnection().prepareStatement("CALL APUNTES_IMPORTAR (?)")) {
			// Skips the first line of the file, so the first row of data is never imported.
			reader.nextLine();
			importRows(stmInsert);
		}
	}


	/**
	 * Importa todas las líneas del archivo CSV leído por el lector.
	 * 
	 * @param inStatement Sentencia preparada
	 */
	private void importRows(PreparedStatement inStatement) throws IOException, SQLException {
		// Inicializar array de parámetros
		XArray params = new XArray(32);
		// Llamada inicial con parámetro nulo
		inStatement.setObject(1,null);
		// The first call with a null array is made before any row is sent; every later call
		// carries a block of rows.
		inStatement.executeUpdate();
		int cnt = 1;
		// Rows with the same entry number belong to one entry; cnt counts the rows of the current
		// entry and restarts at 1 when the number changes.
		Integer entry,lastEntry = null;
		// Leer todas las líneas
		while (isRunning() && reader.hasChar()) {
			entry = reader.readInteger();
			XDate date = reader.readDate();
			String debitAcc = readAccountName();
			String concept = reader.readString();
			BigDecimal debitTot = reader.readDecimalScaled(2);
			// Trailing columns are optional: once a column is missing, it and every later field
			// are passed as null.
			String creditAcc = reader.hasColumn() ? readAccountName() : null;
			// The credit total is read as a whole number, while the debit total is read as a
			// decimal with two places.
			Integer creditTot = reader.hasColumn() ? reader.readInteger() : null;
			String docNumber = reader.hasColumn() ? reader.readStringMax(20) : null;
			String docType = reader.hasColumn() ? reader.readStringMax(4) : null;
			String memo = reader.hasColumn() ? reader.readString() : null;
			// Comprobar que no haya más columnas
			reader.checkNoMoreColumns();
			// Comprobar si es nuevo apunte
			if (lastEntry == null || !lastEntry.equals(entry)) {
				cnt = 1;
				lastEntry = entry;
			}
			// Añadir parámetros
			XArray data = new XArray(10);
			data.add(entry); 
			data.add(date);
			data.add(debitAcc);
			data.add(concept); 
			data.add(debitTot); 
			data.add(creditAcc); 
			data.add(creditTot); 
			data.add(docNumber);
			data.add(docType); 
			data.add(memo); 
			params.add(data);
			cnt++;
			// Enviar bloques de 32 líneas a la base de datos
			if (params.size() >= 32) {
				flushBatch(inStatement,params);
				String text = "Realizado hasta:  " + entry;
				// cnt is one past the rows of the current entry, so the row count only shows in
				// the title when the entry is longer than one block, e.g. 40 rows give "Realizado
				// hasta: 7 : 41".
				if (cnt > 32)
					text = text + " : " + cnt;
				setMessage(text);
			}
			// Leer siguiente línea
			reader.nextLine();
		}
		// Enviar último bloque de datos
		if (params.size() > 0)
			flushBatch(inStatement,params);
	}

	/**
	 * Lee un nombre de cuenta y le asigna la longitud correspondiente de
	 * dígitos.
	 * 
	 * @return Nombre de cuenta contable leído del reader o <code>null</code> si
	 *         no se leyó ningún valor
	 * @throws SQLException Error SQL
	 */
	private String readAccountName() throws SQLException {
		String s = reader.readString();
		// An empty column stays null rather than being padded to the account length of the fiscal
		// year.
		return s == null ? null : AccountRegistry.adjustAccountLength(frame.fiscalYear,s);
	}

	/**
	 * Envía todas las líneas del objeto <code>params</code> a la sentencia SQL
	 * preparada que se le pasa.
	 * Los parámetros de los campos empiezan por el número 1. 
	 * @param inStatement sentencia prepareada donde enviar las líneas
	 * @param params Objeto conteniendo todos los parámetros de cada columna (incluso nulos)
	 * @throws SQLException Fallo SQL
	 */
	private void flushBatch(PreparedStatement inStatement, XArray params) throws SQLException {
		// The whole block goes as a single array parameter, one call per block; clearing it
		// afterwards lets the same array be reused for the next block.
		inStatement.setObject(1,params);
		inStatement.executeUpdate();
		params.clear();
	}
 
}
