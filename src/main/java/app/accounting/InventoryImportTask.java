package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XArray;

/**
 * Imports inventory lines grouped by account: one INVENCAB header per account, one INVENLIN row
 * per line, and the header total updated when the account changes.
 */
class InventoryImportTask extends ProgressFrame {

    final InventoryImportFrame dialog;

	private boolean clearExisting;
	private CsvReader reader;
	private PreparedStatement
		accountQuery,
		headerInsert,
		lineInsert,
        totalUpdate;

	/**
	 * Single-value array that passes the account to GET_COLAUTO; its one slot is added just before
	 * the loop.
	 */
	private XArray params = new XArray(1);
	private String currentAccount;
	private BigDecimal currentTotal;
	private int currentLine;

	InventoryImportTask(final InventoryImportFrame mw, String path) throws IOException {
		// Mostrar el diálogo de progreso de importación
		super(mw);
		dialog = mw;
		// Abrir archivo CSV
		boolean convertDos = mw.optionsPanel.convertDos.isSelected();
		char fieldSeparator = mw.optionsPanel.fieldSeparator.getStringValue().charAt(0);
		char delimiter = mw.optionsPanel.textDelimiter.getStringValue().charAt(0);
		char decimalComma = mw.optionsPanel.decimalComma.getStringValue().charAt(0);
		clearExisting = mw.optionsPanel.clearInventory.isSelected();
		reader = new CsvReader(path,convertDos,fieldSeparator,delimiter,decimalComma,"dd/MM/yyyy");
	}

	@Override
	public void runProcess() throws IOException, SQLException {
		//--------------------------------------------------------  Proceso del fichero CSV   --

		try (CsvReader csv = reader) {
			reader.nextLine();
			importAll();
		}
			
	}

	/**
	 * Importa todas las líneas del archivo CSV leído por el lector.
	 */
	private void importAll() throws IOException, SQLException {
		// Bloquear tablas y borrar el inventario existente si se pidió
		Connection connection = getConnection();
		try (Statement stm = connection.createStatement()) {
			// The three tables are locked so that line numbers and totals cannot change while the
			// import runs.
			stm.executeUpdate("LOCK TABLE CUENTAS  IN EXCLUSIVE MODE");
			stm.executeUpdate("LOCK TABLE INVENCAB IN EXCLUSIVE MODE");
			stm.executeUpdate("LOCK TABLE INVENLIN IN EXCLUSIVE MODE");
			if (clearExisting) {
				stm.executeUpdate("DELETE FROM INVENLIN");
				stm.executeUpdate("DELETE FROM INVENCAB");
			}
		}
		// Preparar sentencias SQL
		accountQuery = connection.prepareStatement("CALL GET_COLAUTO (FALSE,'INVENLIN','CUENTA,LINEA',?)");
		params.add(null);
		headerInsert = connection.prepareStatement("INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES (?,0)");
		lineInsert = connection.prepareStatement("INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES (?,?,?,?,?)");
		totalUpdate = connection.prepareStatement("UPDATE INVENCAB SET TOTAL=TOTAL+? WHERE CUENTA=?");
		// Recorrer todas las partidas de inventario
		while (isRunning() && reader.hasChar()) {
			// Leer datos 
			String account = reader.readString();
			account = AccountRegistry.adjustAccountLength(dialog.fiscalYear, account);
			String title = reader.readStringMax(40);
			BigDecimal units = reader.readDecimalScaled(2);
			BigDecimal price = reader.readDecimalScaled(4);
			// Comprobar que no haya más columnas
			reader.checkNoMoreColumns();
			// Importar línea
			importLine(account,title,units,price);
			// Leer siguiente línea
			reader.nextLine();
		}
		// Actualizar total del último artículo de inventario
		flushAccountTotal();
	}

	/**
	 * Importa una línea del inventario.
	 * 
	 * @param account Cuenta contable
	 * @param title Nombre del inventario
	 * @param units Número de unidades
	 * @param price Precio unitario
	 * @throws SQLException Fallo SQL
	 */
	private void importLine(String account, String title, BigDecimal units, BigDecimal price) throws SQLException {
		// Lines of one account must be next to each other; an account that appears again later
		// starts a new group and continues its line numbers from the database.
		if (!account.equals(currentAccount)) {
			// Actualizar total del anterior artículo
			flushAccountTotal();
			// Crear nuevo artículo de inventario
			currentAccount = account;
			currentTotal = DecimalConstants.ZERO;
			params.set(0,account);
			accountQuery.setObject(1,params);
			ResultSet result = accountQuery.executeQuery();
			result.next();
			currentLine = result.getInt(1);
			// A next line number of 1 means the account has no lines yet, so its header is created
			// first with a total of zero.
			if (currentLine == 1) {
				headerInsert.setObject(1,account);
				headerInsert.executeUpdate();
			}
		}
		// Each line adds units times price rounded half-up to cents, e.g. 3 × 1.255 = 3.765 adds
		// 3.77.
		currentTotal = currentTotal.add(units.multiply(price).setScale(2,RoundingMode.HALF_UP));
		int pos = 1;
		lineInsert.setObject(pos++,account);
		lineInsert.setObject(pos++,currentLine);
		lineInsert.setObject(pos++,title);
		lineInsert.setObject(pos++,units);
		lineInsert.setObject(pos++,price);
		lineInsert.executeUpdate();
		setMessage("Realizado hasta:  " + account + "," + currentLine);
		currentLine++;
	}

	/**
	 * Suma el total acumulado de la cuenta actual a su cabecera de inventario.
	 */
	private void flushAccountTotal() throws SQLException {
		// Only a non-zero total is written; if no header row is updated, the import fails with an
		// SQLException.
		if (currentAccount != null && currentTotal.signum() != 0) {
			totalUpdate.setObject(1,currentTotal);
			totalUpdate.setObject(2,currentAccount);
			if (totalUpdate.executeUpdate() == 0)
				throw new SQLException();
		}
	}

}
