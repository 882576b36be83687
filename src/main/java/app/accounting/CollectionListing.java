package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Client collections listing job.
 */
public class CollectionListing extends ReportJob {

	/**
	 * Reference to parameters table.
	 */
	CompanySettings parameters;

	/**
	 * Client types selection.
	 */
	FilterPanel clientTypeLookup;

	/**
	 * Create a new client collections listing job.
	 *
	 * @param window parent window
	 * @param parameters reference to parameters table
	 */
	public CollectionListing(ApplicationWindow window, CompanySettings parameters) {
		super(window, "Listado de cobros");
		this.parameters = parameters;
		clientTypeLookup = new FilterPanel(window);
		clientTypeLookup.selectItem(15);
		clientTypeLookup.setFilter("TIPOSCLI");
		// Created last because the dialog reads parameters and adds clientTypeLookup as a tab. The
		// dialog reaches the job through its own listing field, so the instance is not kept here.
		new CollectionListingDialog(this);
	}

	/**
	 * Create a report page.
	 *
	 * @param rect page size
	 * @param connection database connection
	 * @param record dialog box parameters
	 * @return report page
	 * @throws SQLException if a database access error occurs
	 */
	@Override
	public PageSource createPage(Rectangle rect, Connection connection, DataRow record)
		throws SQLException {
		return new CollectionListingPage(this, rect, connection, record);
	}

	/**
	 * Create a data cursor.
	 *
	 * @param out output cursor
	 * @param connection database connection
	 * @param record dialog box parameters
	 * @throws IOException if an I/O error occurs
	 * @throws SQLException if a database access error occurs
	 */
	@Override
	public ReportRowWriter createDataReader(XlsxWriter out, Connection connection, DataRow record)
		throws IOException, SQLException {
		return new CollectionListingRows(this, out, connection, record);
	}

	/**
	 * Build query result set.
	 *
	 * @param connection database connection
	 * @param record dialog box parameters
	 * @return query result set
	 * @throws SQLException if a database access error occurs
	 */
	SQLQuery buildQuery(Connection connection, DataRow record)
		throws SQLException {
		boolean pending, unpaid, remitted, paid;
		Object client, representative, dueFrom, dueTo, order, value;
		XArray args;
		StringBuilder buf;
		SQLQuery query;
		String str, id;
		ArrayList<String> statusFilters;
		ArrayList<Integer> paymentTypes;
		int i;

		// Get dialog box parameters
		pending = record.getBooleanByName("PENDIENTE");
		unpaid = record.getBooleanByName("IMPAGADO");
		remitted = record.getBooleanByName("REMESADO");
		paid = record.getBooleanByName("PAGADO");
		client = record.getValueByName("CLIENTE");
		representative = record.getValueByName("REPRESENTANTE");
		dueFrom = record.getValueByName("FVENINI");
		dueTo = record.getValueByName("FVENFIN");
		order = record.getValueByName("ORDENACION");
		// Client-type values are fetched only when no single client is chosen, so a specific
		// client overrides the type filter. A null args drops the table function, its WHERE term
		// and both parameter bindings.
		args = (client != null) ? null : clientTypeLookup.getValues();

		// Append query
		buf = new StringBuilder();
		buf.append("SELECT CLIENTE,C.NOMBREF,TG.NOMBREF,FECHAVEN,");
		buf.append("CAMBIO,IMPORTE,GESTIPO,GESCODIGO,FORMAPAGO,");
		buf.append("F.NOMBRE,DOCUMENTO,FECHADOC,FECHAPAG,SITUACION,");
		buf.append("IMPAGADO,IMPAGASTO,R.CODIGO,R.TIPO,I.FECHAREG,");
		buf.append("L.REPRESENTANTE,LR.NOMBREF");
		if (record.getBooleanByName("OBSERV")) buf.append(",OBSERV");
		buf.append(" FROM COBROS,COBROSREM CR,REMESAS R,");
		buf.append("CLIENTES L,CONTACTOS C,CONTACTOS TG,CONTACTOS LR,");
		buf.append("FORMASPAGO F,COBROSIVA CI,IVAREP I");
		// The two ? placeholders are bound at the end of this method. This FROM entry, the WHERE
		// term and the bindings must stay under the same args test.
		if (args != null) buf.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		// The *= comparisons keep the left-side row when there is no match. Collections with no
		// remittance, no VAT link or no representative are still listed.
		buf.append(" WHERE CODIGO*=CR.COBRO AND CR.REMESA=R.CODIGO ");
		buf.append("AND CLIENTE=L.CODIGO ");
		buf.append("AND L.TIPO=C.TIPO AND L.CODIGO=C.CODIGO ");
		buf.append("AND GESTIPO=TG.TIPO AND GESCODIGO=TG.CODIGO ");
		buf.append("AND 'R'*=LR.TIPO AND L.REPRESENTANTE*=LR.CODIGO ");
		buf.append("AND FORMAPAGO=F.CODIGO AND GRUPO=NULL ");
		buf.append("AND CODIGO*=CI.COBRO AND CI.ANYO=I.ANYO ");
		buf.append("AND CI.SERIE=I.SERIE AND CI.NUMERO=I.NUMERO");
		if (args != null) buf.append(" AND TIPOS_COMPROBAR");
		if (client != null)
			buf.append(" AND CLIENTE=" + client);
		if (representative != null)
			buf.append(" AND L.REPRESENTANTE=" + representative);
		if (dueFrom != null)
			buf.append(" AND FECHAVEN>='" + dueFrom + "'");
		if (dueTo != null)
			buf.append(" AND FECHAVEN<='" + dueTo + "'");

		// Build filter on 'situacion'
		statusFilters = new ArrayList<String>();
		// Pending and unpaid share situation '0' and differ only in whether IMPAGADO is set.
		if (pending) statusFilters.add("SITUACION='0' AND IMPAGADO=NULL");
		if (unpaid) statusFilters.add("SITUACION='0' AND IMPAGADO<>NULL");
		if (remitted) statusFilters.add("SITUACION='1'");
		if (paid) statusFilters.add("SITUACION='2'");
		// With no status ticked, everything but situation '3' is listed. Ticked statuses are ORed
		// inside parentheses so they do not mix with the preceding AND terms.
		if (statusFilters.isEmpty()) {
			buf.append(" AND SITUACION<>'3'");
		} else {
			buf.append(" AND (" + statusFilters.get(0));
			for (i = 1; i < statusFilters.size(); i++)
				buf.append(" OR " + statusFilters.get(i));
			buf.append(")");
		}

		// Build filter on 'formapago'
		if ((value = record.getValueByName("FORMAPAGO")) != null) {
			// A specific payment form overrides the FPAGT1..FPAGT5 type boxes, which map to F.TIPO
			// 1 to 5.
			buf.append(" AND FORMAPAGO=" + value);
		} else {
			paymentTypes = new ArrayList<Integer>();
			for (i = 1; i <= 5; i++) {
				if (record.getBooleanByName("FPAGT" + i))
					paymentTypes.add(i);
			}
			if (paymentTypes.size() > 0) {
				buf.append(" AND (F.TIPO=" + paymentTypes.get(0));
				for (i = 1; i < paymentTypes.size(); i++)
					buf.append(" OR F.TIPO=" + paymentTypes.get(i));
				buf.append(")");
			}
		}

		// Build filter on 'gestipo'
		if ((value = record.getValueByName("GESTIPO")) != null) {
			str = "'" + value + "'";
			// '#' is the dialog's value for "Caja" and selects rows with no GESTIPO.
			// managementLabel shows that null as "Caja".
			if (str.equals("'#'")) str = "NULL";
			buf.append(" AND GESTIPO=" + str);
			if ((value = record.getValueByName("GESCODIGO")) != null)
				buf.append(" AND GESCODIGO=" + value);
		}

		// Build filter on 'fdocini' 'fdocfin'
		if ((value = record.getValueByName("FDOCINI")) != null)
			buf.append(" AND FECHADOC>='" + value + "'");
		if ((value = record.getValueByName("FDOCFIN")) != null)
			buf.append(" AND FECHADOC<='" + value + "'");

		// Build filter on 'fpagini' 'fpagfin'
		if ((value = record.getValueByName("FPAGINI")) != null)
			buf.append(" AND FECHAPAG>='" + value + "'");
		if ((value = record.getValueByName("FPAGFIN")) != null)
			buf.append(" AND FECHAPAG<='" + value + "'");

		// Build filter on 'fivaini' 'fivafin'
		if ((value = record.getValueByName("FIVAINI")) != null)
			buf.append(" AND I.FECHAREG>='" + value + "'");
		if ((value = record.getValueByName("FIVAFIN")) != null)
			buf.append(" AND I.FECHAREG<='" + value + "'");

		// Build filter on 'importeini' 'importefin'
		if ((value = record.getValueByName("IMPORTEINI")) != null)
			buf.append(" AND CAMBIO*IMPORTE>=" + value);
		if ((value = record.getValueByName("IMPORTEFIN")) != null)
			buf.append(" AND CAMBIO*IMPORTE<=" + value);

		// Determine initial situation
		id = null;
		// id is set only when the ticked boxes fall into one SITUACION value. Pending and/or
		// unpaid alone give '0', remitted alone '1', paid alone '2'. None ticked or a mix leaves
		// it null.
		if (!((!pending && !unpaid) || remitted || paid)) { id = "'0'"; } else
		if (remitted && !pending && !unpaid && !paid) { id = "'1'"; } else
		if (paid && !pending && !unpaid && !remitted) id = "'2'";

		// Build ORDER BY and INDEX clause
		if (order.equals("C")) {
			if (id == null)
				buf.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
			else {
				buf.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
				buf.append(" INDEX SITUACION=" + id);
			}
			// Starts the INDEX clause when no situation was added, or continues it with a comma.
			if (client != null) {
				if (id == null)
					buf.append(" INDEX ");
				else
					buf.append(",");
				buf.append("CLIENTE=" + client);
				if (dueFrom != null) buf.append(",FECHAVEN>'" + dueFrom + "'");
				if (dueTo != null) buf.append(",FECHAVEN<'" + dueTo + "'");
			}
		} else
		if (order.equals("F")) {
			if (id == null)
				buf.append(" ORDER BY FECHAVEN,CLIENTE,CODIGO");
			else {
				buf.append(" ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO");
				buf.append(" INDEX SITUACION=" + id);
			}
			if (dueFrom != null || dueTo != null) {
				if (id == null)
					buf.append(" INDEX ");
				else
					buf.append(",");
				if (dueFrom != null) buf.append("FECHAVEN>'" + dueFrom + "'");
				if (dueTo != null) {
					if (dueFrom != null) buf.append(",");
					buf.append("FECHAVEN<'" + dueTo + "'");
				}
			}
		} else { throw new SQLException(); }

		// Execute query
		query = new SQLQuery(connection, buf.toString());
		if (args != null) {
			query.set(1, clientTypeLookup.getSelected());
			query.set(2, args);
		}
		query.run();
		return query;
	}

	/**
	 * Get situation description.
	 *
	 * @param query result set
	 * @param flag true for short description
	 * @return situation description
	 */
	String statusLabel(SQLQuery query, boolean flag) {
		String id;
		id = query.getString("SITUACION");
		// Situation '0' splits three ways: no IMPAGADO is pending, IMPAGASTO set is unpaid
		// expenses, otherwise unpaid. Any value but 0, 1 or 2 raises AssertionError.
		if (id.equals("0")) {
			if (query.get("IMPAGADO") == null)
				return (flag) ? "Pen" : "Pendiente";
			if (query.getBoolean("IMPAGASTO"))
				return (flag) ? "ImG" : "Gastos impagado";
			return (flag) ? "Imp" : "Impagado";
		}
		if (id.equals("1")) return (flag) ? "Rem" : "Remesado"; else
		if (id.equals("2")) return (flag) ? "Pag" : "Pagado";
		throw new AssertionError();
	}

	/**
	 * Compute collection amount.
	 *
	 * @param query result set
	 * @return collection amount
	 */
	public static BigDecimal computeAmount(SQLQuery query) {
		BigDecimal change, amount;
		change = query.getBigDecimal("CAMBIO");
		amount = query.getBigDecimal("IMPORTE");
		// The product keeps full precision until a single rounding. For example, 10.125 × 1 gives
		// 10.13 and 12.345 × 2 gives 24.69.
		amount = amount.multiply(change);
		return amount.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Get management type description.
	 *
	 * @param query result set
	 * @param flag true for short description
	 * @return management type description
	 */
	public static String managementLabel(SQLQuery query, boolean flag) {
		String id;
		// A null GESTIPO is cash, the same rows the dialog's '#' option selects.
		if ((id = query.getString("GESTIPO")) == null)
			return (flag) ? "Caj" : "Caja";
		if (id.equals("B")) return (flag) ? "Ban" : "Banco"; else
		if (id.equals("R")) return (flag) ? "Cob" : "Cobrador"; else
		if (id.equals("A")) return (flag) ? "Ree" : "Reembolso";
		throw new AssertionError();
	}

}
