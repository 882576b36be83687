package app.accounting;

import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * <p>Crea desde cero los recibos correspondientes a los cobros generados
 *  desde la facturación.</p>
 * <p>Los parámetros de entrada son el año, la serie y el rango de números de
 * factura para los que se generan los recibos. Si se omite alguno de los
 * números, no se limita el rango por ese extremo.</p>
 * <p>Esta clase es heredera de {@link SqlSession}, y accede a las tablas
 * siguientes:
 * <ul>
 *   <li>FORMASPAGO</li>
 *   <li>COBROSIVA</li>
 *   <li>COBROS</li>
 *   <li>RECIBOS</li>
 * </ul>
 * </p>
 */
public class ReciboRebuilder extends SqlSession {
	private PreparedStatement cobrosQuery;
	private PreparedStatement recibosQuery;
	private PreparedStatement deleteReciboStmt, insertReciboStmt;

	@Override
	public void processArray(XArray args) throws SQLException {
		Iterator<?> iter = args.iterator();
		Integer year = (Integer)iter.next();
		String series = (String)iter.next();
		Integer firstNumber = (Integer)iter.next();
		Integer lastNumber = (Integer)iter.next();
		assert !iter.hasNext();
		rebuild(year, series, firstNumber, lastNumber);
	}

	/**
	 * Reconstruye los recibos de una sola factura
	 *
	 * @param year Año
	 * @param series Serie de facturación
	 * @param number Número de factura
	 * @throws SQLException si error de acceso a datos
	 */
	public void rebuild(Integer year, String series, Integer number)
			throws SQLException
	{
		rebuild(year, series, number, number);
	}

	/**
	 * Reconstruye los recibos de un rango de facturas
	 *
	 * @param year Año
	 * @param series Serie de facturación
	 * @param firstNumber Número inicial de factura
	 * @param lastNumber Número final de factura
	 * @throws SQLException si error de acceso a datos
	 */
	public void rebuild(Integer year, String series, Integer firstNumber,
			Integer lastNumber) throws SQLException
	{
		// A missing bound is widened to the int extreme, leaving that end of the range open.
		if (firstNumber == null) firstNumber = Integer.MIN_VALUE;
		if (lastNumber == null) lastNumber = Integer.MAX_VALUE;
		// Existing receipts are deleted before being recreated from the collections.
		deleteRecibos(year, series, firstNumber, lastNumber);
		insertRecibos(year, series, firstNumber, lastNumber);
	}

	private void deleteRecibos(Integer year, String series, Integer firstNumber,
			Integer lastNumber) throws SQLException
	{
		if (recibosQuery == null) {
			// EXCLUSIVE locks the receipts read for deletion.
			recibosQuery = prepare("SELECT EXCLUSIVE CODIGO FROM RECIBOS" +
				" ORDER BY ANYO,SERIE,NUMERO" +
				" INDEX ANYO=?,SERIE=?,NUMERO>?,NUMERO<?");
		}
		if (deleteReciboStmt == null) {
			deleteReciboStmt = prepare("DELETE FROM RECIBOS" +
				" WHERE CODIGO=?");
		}

		int i = 1;
		recibosQuery.setObject(i++, year);
		recibosQuery.setObject(i++, series);
		recibosQuery.setObject(i++, firstNumber);
		recibosQuery.setObject(i++, lastNumber);
		ResultSet rsRecibos = recibosQuery.executeQuery();
		while (rsRecibos.next()) {
			deleteReciboStmt.setObject(1, rsRecibos.getObject(1));
			// A receipt that is listed but not deleted aborts the rebuild.
			if (deleteReciboStmt.executeUpdate() == 0) {
				throw new SQLException();
			}
		}
	}

	private void insertRecibos(Integer year, String series, Integer firstNumber,
			Integer lastNumber) throws SQLException
	{
		if (cobrosQuery == null) {
			cobrosQuery = prepare("SELECT NUMERO,C.DOCUMENTO,C.CLIENTE,C.FECHADOC" +
				",C.FECHAVEN,C.IMPORTE" +
				" FROM COBROSIVA,COBROS C,FORMASPAGO F" +
				" WHERE COBRO=C.CODIGO AND C.FORMAPAGO=F.CODIGO AND F.RECIBOS" +
				" ORDER BY ANYO,SERIE,NUMERO" +
				" INDEX ANYO=?,SERIE=?,NUMERO>?,NUMERO<?");
		}
		if (insertReciboStmt == null) {
			insertReciboStmt = prepareInsert("RECIBOS", "DOCUMENTO", "CLIENTE",
				"FECHADOC", "FECHAVEN", "IMPORTE", "ANYO", "SERIE", "NUMERO",
				"INDEX", "CODIGO");
		}

		int i = 1;
		cobrosQuery.setObject(i++, year);
		cobrosQuery.setObject(i++, series);
		cobrosQuery.setObject(i++, firstNumber);
		cobrosQuery.setObject(i++, lastNumber);
		ResultSet rsCobros = cobrosQuery.executeQuery();
		while (rsCobros.next()) {
			BigDecimal importe = rsCobros.getBigDecimal("C.IMPORTE");
			// Collections with a zero amount produce no receipt.
			if (importe.signum() != 0) {
				i = 1;
				insertReciboStmt.setObject(i++, rsCobros.getObject("C.DOCUMENTO"));
				insertReciboStmt.setObject(i++, rsCobros.getObject("C.CLIENTE"));
				insertReciboStmt.setObject(i++, rsCobros.getObject("C.FECHADOC"));
				insertReciboStmt.setObject(i++, rsCobros.getObject("C.FECHAVEN"));
				insertReciboStmt.setObject(i++, importe);
				// Year and series come from the parameters, and the invoice number comes from the
				// collection row.
				insertReciboStmt.setObject(i++, year);
				insertReciboStmt.setObject(i++, series);
				insertReciboStmt.setObject(i++, rsCobros.getObject("NUMERO"));
				insertReciboStmt.executeUpdate();
			}
		}
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(cobrosQuery);
		cobrosQuery = null;
		closeQuietly(recibosQuery);
		recibosQuery = null;
		closeQuietly(deleteReciboStmt);
		deleteReciboStmt = null;
		closeQuietly(insertReciboStmt);
		insertReciboStmt = null;
	}
}
