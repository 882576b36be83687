package app.accounting;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.Diagnostics;
import lib.util.XArray;

/**
 * Imports accounts and their amounts through CUENTASMOV_IMPORTAR, either committing each block or
 * rolling it back when only checking.
 */
class AccountMovementImportTask extends ProgressFrame {
	private CsvReader reader;
	private boolean 
		// Comprobar tan sólo, no confirmar
		checkOnly,
		// Alta automática de las cuentas superiores
		autoCreateParents;

	// Diálogo de importación de cuentas
	final AccountImportFrame dialog;

	AccountMovementImportTask(final AccountImportFrame mw, String path) throws IOException {
		// Mostrar el diálogo de progreso de importación
		super(mw);
		dialog = mw;
		// Abrir archivo CSV
		boolean convertDos = mw.optionsPanel.convertDos.isSelected();
		char fieldSeparator = mw.optionsPanel.fieldSeparator.getStringValue().charAt(0);
		char delimiter = mw.optionsPanel.textDelimiter.getStringValue().charAt(0);
		char decimalComma = mw.optionsPanel.decimalComma.getStringValue().charAt(0);
		checkOnly = mw.optionsPanel.checkOnly.isSelected();
		autoCreateParents = mw.optionsPanel.autoCreateParents.isSelected();
		// This file has no date columns, so the date format is fixed rather than asked for.
		reader = new CsvReader(path,convertDos,fieldSeparator,delimiter,decimalComma,"dd/MM/yyyy");
	}

	@Override
	public void runProcess() throws IOException, InterruptedException, InvocationTargetException, SQLException {
		//--------------------------------------------------------  Proceso del fichero CSV   --

		try (CsvReader csv = reader; PreparedStatement prepSt = getConnection().prepareStatement("CALL CUENTASMOV_IMPORTAR (?,?)")) {
			reader.nextLine();
			importRows(prepSt);
		}
			
	}

	/**
	 * Importa todas las líneas del archivo CSV leído por el lector.
	 * @param prepSt Sentencia preparada
	 */
	private void importRows(PreparedStatement prepSt) throws IOException, InterruptedException, InvocationTargetException, SQLException {
		// Inicializar array de parámetros
		// Si no hay 'checkOnly', enviar bloques de valores en lugar de líneas
		int nparams = checkOnly ? 1 : 32;
		XArray params = new XArray(nparams); 
		while (isRunning() && reader.hasChar()) {
			// Leer datos 
			String account = reader.readString();
			account = AccountRegistry.adjustAccountLength(dialog.fiscalYear, account);
			String title = reader.readStringMax(40);
			BigDecimal debit = readOptionalDecimal();
			BigDecimal credit = readOptionalDecimal();
			BigDecimal debitBase = readOptionalDecimal();
			BigDecimal creditBase = readOptionalDecimal();
			// Comprobar que no haya más columnas
			reader.checkNoMoreColumns();
			// Añadir parámetros al array
			XArray data = new XArray(4);
			data.add(account); 
			data.add(title); 
			data.add(debit); 
			data.add(credit); 
			data.add(debitBase); 
			data.add(creditBase);
			params.add(data);
			// Enviar bloques de 32 líneas a la base de datos
			if (params.size() >= nparams) { 
				try {
					flushBatch(prepSt,params);
					setMessage("Realizado hasta:  " + account);
				} catch (SQLException ex) {
					// Lanzar cualquier error excepto si estamos en checkOnly
					if (!checkOnly)
                        throw ex;
                    // Preguntar si se continúa tras el error
                    final String sError = Diagnostics.messageOf(ex);
                    // The question is asked on the event thread and the import waits for the
                    // answer; choosing "No" cancels the task, which stops the loop at its next
                    // check.
                    EventQueue.invokeAndWait(()->{
                        if (!Dialogs.confirm(this,"Error",sError + "\n\n¿ Desea continuar ?","Si","No",Dialogs.DEFAULT_OPTION))
                            cancel(); // Cancelar el proceso
                    });
					// The failed row is dropped so that the next call does not send it again.
					params.clear();
				}
			}
			// Leer siguiente línea
			reader.nextLine();
		}
		// Enviar último bloque de datos
		if (params.size() > 0)
			flushBatch(prepSt,params);
	}

	private BigDecimal readOptionalDecimal() {
		return reader.hasColumn() ? reader.readDecimalScaled(2) : null;
	}

	/**
	 * Envía todas las líneas del objeto <code>params</code> a la sentencia SQL
	 * preparada que se le pasa.
	 * Los parámetros de los campos empiezan por el número 1. 
	 * @param prepSt sentencia prepareada donde enviar las líneas
	 * @param params Objeto conteniendo todos los parámetros de cada columna (incluso nulos)
	 * @throws SQLException Fallo SQL
	 */
	private void flushBatch(PreparedStatement prepSt, XArray params) throws SQLException {
		prepSt.setObject(1,params);
		prepSt.setObject(2,autoCreateParents);
		prepSt.executeUpdate();
		// Check-only mode runs the procedure so it can report errors, then rolls back so nothing
		// is kept.
		if (checkOnly)
			getConnection().rollback();
		else
			getConnection().commit();
		params.clear();
	}

}
