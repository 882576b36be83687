/*
 * Splits one pending payment into two. It reads the original row, converts the requested amount by
 * the payment's exchange rate, and lowers the original amount by the result. It then inserts a
 * copy with the converted amount and copies the first IVA link to the new payment. Statements are
 * prepared fresh on each call and closed at its start and end.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * <p>Fracciona el importe de un pago, creando uno nuevo con el importe
 * indicado, convertido a la moneda del pago con su cambio, y reduciendo
 * el importe original en ese valor.</p>
 * <p>La llamada debe incluir el código del pago a fraccionar y el
 * importe a trasladar al nuevo pago fraccionado.</p>
 * <p>Si existe el registro de IVA asociado al pago original, se crea uno
 * asociado al pago fraccionado.</p>
 */
public class PaymentSplitter extends SqlSession {
	private PreparedStatement selectPagoStmt, insertPagoStmt,
		updatePagoImporteStmt, selectPagoIvaStmt, insertPagoIvaStmt;

	@Override
	public void processArray(XArray args) throws SQLException {
		Iterator<?> iter = args.iterator();
		Integer pagoCodigo = (Integer)iter.next();
		BigDecimal valorFraccion = (BigDecimal)iter.next();
		assert !iter.hasNext();
		// Closes any statements left from an earlier call before preparing new ones.
		close();
		if (valorFraccion.signum() == 0) {
			throw new SQLException("El valor de la fracción no debe ser 0.");
		}
		String columnas = "CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,SITUACION" +
			",FORMAPAGO,BANCO,DOCUMENTO,FECHADOC,FECHAPAG,OBSERV";
		String[] cols = splitText(columnas);
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO PAGOS (" + columnas + ") VALUES (?");
		// One placeholder per listed column, so the inserted values follow the same cols order
		// used below.
		for (int i = 1; i < cols.length; ++i) {
			sb.append(",?");
		}
		sb.append(") INDEX (CODIGO)");
		insertPagoStmt = prepare(sb.toString());
		selectPagoStmt = prepare("SELECT EXCLUSIVE " + columnas +
			" FROM PAGOS WHERE CODIGO=?");
		updatePagoImporteStmt = prepare("UPDATE PAGOS SET IMPORTE=?" +
			" WHERE CODIGO=?");
		selectPagoIvaStmt = prepare("SELECT ANYO,SERIE,NUMERO FROM PAGOSIVA" +
			" WHERE PAGO=?");
		insertPagoIvaStmt = prepare("INSERT INTO PAGOSIVA" +
			" (PAGO,ANYO,SERIE,NUMERO) VALUES (?,?,?,?)");

		selectPagoStmt.setObject(1, pagoCodigo);
		ResultSet rs = selectPagoStmt.executeQuery();
		if (!rs.next()) {
			throw new SQLException("No se ha encontrado el pago a fraccionar.");
		}
		if (!rs.getString("SITUACION").equals("0")) {
			throw new SQLException("Sólo se puede fraccionar pagos pendientes.");
		}
		BigDecimal importe = rs.getBigDecimal("IMPORTE");
		// The requested value is divided by CAMBIO to two decimals, rounding half up. For example,
		// 100 at 1.2 becomes 83.33, and 0.004 at 1 becomes 0.00, which the next check rejects.
		valorFraccion = valorFraccion.divide(rs.getBigDecimal("CAMBIO"), 2, RoundingMode.HALF_UP);
		if (valorFraccion.signum() == 0) {
			throw new SQLException("El importe de la fracción es 0 en la moneda original.");
		}
		// Only a larger absolute value is rejected. A fraction equal to the amount passes and
		// leaves the original payment at zero.
		if (importe.abs().compareTo(valorFraccion.abs()) < 0) {
			throw new SQLException("El valor de la fracción debe ser inferior" +
				" al del importe original, en valor absoluto.");
		}
		// The original is reduced first. The insert below still reads the other column values from
		// the row fetched before this update.
		updatePagoImporteStmt.setObject(1, importe.subtract(valorFraccion));
		updatePagoImporteStmt.setObject(2, pagoCodigo);
		if (updatePagoImporteStmt.executeUpdate() != 1) {
			throw new SQLException();
		}
		for (int i = 0; i < cols.length; ++i) {
			if (cols[i].equals("IMPORTE")) {
				insertPagoStmt.setObject(i + 1, valorFraccion);
			} else {
				insertPagoStmt.setObject(i + 1, rs.getObject(cols[i]));
			}
		}
		// The insert's return value is taken as the new payment's code and used to link the IVA
		// record.
		Integer newPago = (Integer)insertPagoStmt.executeUpdate();

		selectPagoIvaStmt.setObject(1, pagoCodigo);
		rs = selectPagoIvaStmt.executeQuery();
		// Only the first PAGOSIVA row of the original payment is copied.
		if (rs.next()) {
			int i = 1;
			insertPagoIvaStmt.setObject(i++, newPago);
			insertPagoIvaStmt.setObject(i++, rs.getObject("ANYO"));
			insertPagoIvaStmt.setObject(i++, rs.getObject("SERIE"));
			insertPagoIvaStmt.setObject(i++, rs.getObject("NUMERO"));
			if (insertPagoIvaStmt.executeUpdate() != 1) {
				throw new SQLException();
			}
		}
		close();
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(selectPagoStmt);
		selectPagoStmt = null;
		closeQuietly(insertPagoStmt);
		insertPagoStmt = null;
		closeQuietly(updatePagoImporteStmt);
		updatePagoImporteStmt = null;
		closeQuietly(selectPagoIvaStmt);
		selectPagoIvaStmt = null;
		closeQuietly(insertPagoIvaStmt);
		insertPagoIvaStmt = null;
	}
}
