/*
 * Runs a filtered query over pending collections (COBROS), joined with client, contact,
 * payment-method and currency data, and returns the rows grouped by client. processArray reads the
 * arguments, builds the SQL text through three filter helpers and binds parameters in placeholder
 * order. Each fetchRow call that starts a client reads all of that client's rows at once. It
 * returns a header with contact data and the summed amount, and queues one detail row per
 * collection in pending. Later calls drain that queue first.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.ArrayDeque;
import lib.util.XArray;
import lib.util.XDate;

/**
	Cobros pendientes por cliente: una fila de cabecera por cliente
	con el importe total, seguida de una fila por cada cobro.
*/

public class ReceivablesReport extends client.jdbc.RowTypedSession {
	/**
	 * Header rows fill the client and address columns plus IMPORTE and MONEDA. Detail rows fill
	 * the date, document, amount, currency and status columns.
	 */
	private static final SQLRowType columns = new SQLRowType();

	static {
		columns.add("CLIENTE", Types.INTEGER);
		columns.add("NOMBREF", Types.CHAR);
		columns.add("NOMBREC", Types.CHAR);
		columns.add("DOMICILIO", Types.CHAR);
		columns.add("DOMICILIO2", Types.CHAR);
		columns.add("CPOSTAL", Types.CHAR);
		columns.add("POBLACION", Types.CHAR);
		columns.add("PROVINCIA", Types.CHAR);
		columns.add("PAIS", Types.CHAR);
		columns.add("FECHAVEN", Types.DATE);
		columns.add("DOCUMENTO", Types.CHAR);
		columns.add("FECHADOC", Types.DATE);
		columns.add("IMPORTE", Types.DECIMAL);
		columns.add("MONEDA", Types.CHAR);
		columns.add("SITUACION", Types.CHAR);
	}

	/** La consulta. */
	private SQLQuery query;
	/** Las filas a enviar. */
	private ArrayDeque pending = new ArrayDeque();


	public ReceivablesReport() {
		super();
		setRowType(columns);
	}

	@Override
	public void processArray(final XArray args) throws SQLException {
		// Exactly 18 arguments are read by position: client, two due dates, two document dates,
		// three situation flags, payment method, five payment-type flags, management type and
		// code, and the two type-check values.
		Iterator<?> it = args.iterator();

		Integer client = (Integer)it.next();
		XDate duePeriod1 = XDate.get(it.next());
		XDate duePeriod2 = XDate.get(it.next());
		XDate invoicePeriod1 = XDate.get(it.next());
		XDate invoicePeriod2 = XDate.get(it.next());

		boolean b = ((Boolean)it.next()).booleanValue();
		boolean unpaid = b;
		b = ((Boolean)it.next()).booleanValue();
		boolean unpaidExpenses = b;
		b = ((Boolean)it.next()).booleanValue();
		boolean remitted = b;

		Integer paymentMethod = (Integer)it.next();

		boolean[] paymentTypes = new boolean[5];
		for (int i = 0; i < 5; i++) {
			b = ((Boolean)it.next()).booleanValue();
			paymentTypes[i] = b;
		}

		String managementType = (String)it.next();
		Integer managementCode = (Integer)it.next();

		Boolean tmpBoolean = (Boolean)it.next();
		XArray condition = (XArray)it.next();

		assert !it.hasNext();

		close();

		StringBuilder tmp = new StringBuilder();
		tmp.append("SELECT CLIENTE,FECHAVEN,DOCUMENTO,FECHADOC,");
		tmp.append("IMPORTE,SITUACION,IMPAGADO,IMPAGASTO,M.SIMBOLO,");
		tmp.append("X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,");
		tmp.append("X.CPOSTAL,X.POBLACION,X.PROVINCIA,X.PAIS ");
		tmp.append("FROM COBROS,CLIENTES C,CONTACTOS X,");
		tmp.append("FORMASPAGO F,MONEDAS M");
		// The type-check source and its condition are always added together. Its two placeholders
		// come first in the statement, so they are bound first below.
		if (condition != null) tmp.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		tmp.append(" WHERE CLIENTE=C.CODIGO");
		tmp.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
		tmp.append(" AND FORMAPAGO=F.CODIGO");
		tmp.append(" AND C.MONEDA=M.CODIGO");
		tmp.append(" AND GRUPO=NULL AND SITUACION<>'2'");
		if (condition != null) tmp.append(" AND TIPOS_COMPROBAR");
		if (invoicePeriod1 != null) tmp.append(" AND FECHADOC>='" + invoicePeriod1 + "'");
		if (invoicePeriod2 != null) tmp.append(" AND FECHADOC<='" + invoicePeriod2 + "'");

		appendSituationFilter(tmp, unpaid, unpaidExpenses, remitted);
		appendPaymentFilter(tmp, paymentMethod, paymentTypes);

		appendManagementFilter(tmp, managementType, managementCode);

		tmp.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");

		// Each INDEX entry starts with a comma and the first one is cut off. For example, client 7
		// plus a first due date gives " INDEX CLIENTE=7,FECHAVEN>'<date>'".
		StringBuilder sb = new StringBuilder();
		String index = ",";
		if (client != null) sb.append(index + "CLIENTE=" + client);
		if (duePeriod1 != null) sb.append(index + "FECHAVEN>'" + duePeriod1 + "'");
		if (duePeriod2 != null) sb.append(index + "FECHAVEN<'" + duePeriod2 + "'");
		if (sb.length() > 0)
			tmp.append(" INDEX " + sb.substring(index.length()));

		query = createQuery(tmp.toString());
		// Parameter numbers follow placeholder order. The management type is a placeholder only
		// when it is not '#'.
		int param = 1;
		if (condition != null) {
			query.set(param++, tmpBoolean);
			query.set(param++, condition);
		}
		if (managementType != null && !managementType.equals("#")) query.set(param++, managementType);
		query.run();
	}

	/**
	 * AND binds tighter than OR. So unpaid plus remitted gives " AND (SITUACION='0' AND
	 * IMPAGADO=NULL OR SITUACION='1')". With no flag set, situations 2 and 3 are excluded.
	 */
	private void appendSituationFilter (final StringBuilder tmp,	final boolean unpaid, final boolean unpaidExpenses,	final boolean remitted) {
		ArrayList complement = new ArrayList();
		if (unpaid) complement.add("SITUACION='0' AND IMPAGADO=NULL");
		if (unpaidExpenses) complement.add("SITUACION='0' AND IMPAGADO<>NULL");
		if (remitted) complement.add("SITUACION='1'");

		if (complement.isEmpty()) {
			tmp.append(" AND SITUACION<>'2' AND SITUACION<>'3'");
		} else {
			tmp.append(" AND (" + complement.get(0));
			for (int i = 1; i < complement.size(); i++) tmp.append(" OR " + complement.get(i));
			tmp.append(")");
		}
	}

	/**
	 * A payment method overrides the type flags. Otherwise flag i selects F.TIPO=i+1, so flags 0
	 * and 2 give " AND (F.TIPO=1 OR F.TIPO=3)". No flag adds nothing.
	 */
	private void appendPaymentFilter(final StringBuilder tmp, final Integer paymentMethod, final boolean[] paymentTypes) {
		if (paymentMethod != null) {
			tmp.append(" AND FORMAPAGO=" + paymentMethod);
		} else {
			ArrayList<Integer> types = new ArrayList<Integer>();
			for (int i = 0; i < 5; i++) if (paymentTypes[i]) types.add(Integer.valueOf(i + 1));

			if (types.size() > 0) {
				tmp.append(" AND (F.TIPO=" + types.get(0));
				for (int i = 1; i < types.size(); i++) tmp.append(" OR F.TIPO=" + types.get(i));
				tmp.append(")");
			}
		}
	}

	private void appendManagementFilter(final StringBuilder tmp, final String managementType, final Integer managementCode) {
		if (managementType != null) {
			// '#' selecciona GESTIPO nulo; cualquier otro tipo va como parámetro.
			String tipo = managementType.equals("#") ? "NULL" : "?";
			tmp.append(" AND GESTIPO=" + tipo);
			if (managementCode != null) tmp.append(" AND GESCODIGO=" + managementCode);
		}
	}

	/**
	 * The filters in processArray leave only situations 0 and 1. Situation 0 splits on whether
	 * IMPAGADO is set and then on IMPAGASTO.
	 */
	private String statusLabel() {
		String status = query.getString("SITUACION");
		if (status.equals("0")) {
			if (query.get("IMPAGADO") == null)
				return "Pendiente";
			else if (query.getBoolean("IMPAGASTO"))
				return "Gastos Impagado";
			else
				return "Impagado";
		} else {
			assert status.equals("1");
			return "Remesado";
		}
	}

	@Override
	public SQLRow fetchRow() {

		// Detail rows of the previous client are returned before a new client is read. A null
		// return marks the end.
		if (pending.isEmpty() == false) return (SQLRow)pending.removeFirst();
		if (query.hasNext() == false) return null;

		BigDecimal importeTot = DecimalConstants.ZERO;

		Integer client = query.getInteger("CLIENTE");
		String currency = query.getString("M.SIMBOLO");

		SQLRow cab = newRow();
		cab.set("CLIENTE", client);
		cab.set("NOMBREF", query, "X.NOMBREF");
		cab.set("NOMBREC", query, "X.NOMBREC");
		cab.set("DOMICILIO", query, "X.DOMICILIO");
		cab.set("DOMICILIO2", query, "X.DOMICILIO2");
		cab.set("CPOSTAL", query, "X.CPOSTAL");
		cab.set("POBLACION", query, "X.POBLACION");
		cab.set("PROVINCIA", query, "X.PROVINCIA");
		cab.set("PAIS", query, "X.PAIS");
		cab.set("MONEDA", query, "M.SIMBOLO");

		// ORDER BY keeps each client's rows together. The loop stops on the next client's first
		// row. For example, amounts 100 and 50 give a header of 150 followed by two details.
		while (query.hasNext() == true && client.equals(query.get("CLIENTE")) == true) {
			BigDecimal importe = query.getBigDecimal("IMPORTE");
			importeTot = importeTot.add(importe);
			SQLRow det = newRow();
			det.set("FECHAVEN", query);
			det.set("DOCUMENTO", query);
			det.set("FECHADOC", query);
			det.set("IMPORTE", importe);
			det.set("MONEDA", currency);
			det.set("SITUACION", statusLabel());
			pending.enqueue(det);
			query.next();
		}

		// The header is returned ahead of its details, even though they were queued first.
		cab.set("IMPORTE", importeTot);
		cab.set("MONEDA", currency);

		return cab;
	}

	@Override
	public void close() throws SQLException {
		pending.clear();
		closeQuietly(query);
		query = null;
	}
}
