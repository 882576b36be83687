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
	public CollectionListing(MainWindow2 window, CompanySettings parameters) {
		super(window, "Listado de cobros");
		this.parameters = parameters;
		clientTypeLookup = new FilterPanel(window);
		clientTypeLookup.selectItem(15);
		clientTypeLookup.setFilter("TIPOSCLI");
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
		boolean flag1, flag2, flag3, flag4;
		Object obj1, obj2, obj3, obj4, obj5, obj6;
		XArray args;
		StringBuilder buf;
		SQLQuery query;
		String str, id;
		ArrayList<String> list1;
		ArrayList<Integer> list2;
		int i;

		// Get dialog box parameters
		flag1 = record.getBooleanByName("PENDIENTE");
		flag2 = record.getBooleanByName("IMPAGADO");
		flag3 = record.getBooleanByName("REMESADO");
		flag4 = record.getBooleanByName("PAGADO");
		obj1 = record.getValueByName("CLIENTE");
		obj2 = record.getValueByName("REPRESENTANTE");
		obj3 = record.getValueByName("FVENINI");
		obj4 = record.getValueByName("FVENFIN");
		obj5 = record.getValueByName("ORDENACION");
		args = (obj1 != null) ? null : clientTypeLookup.getValues();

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
		if (args != null) buf.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		buf.append(" WHERE CODIGO*=CR.COBRO AND CR.REMESA=R.CODIGO ");
		buf.append("AND CLIENTE=L.CODIGO ");
		buf.append("AND L.TIPO=C.TIPO AND L.CODIGO=C.CODIGO ");
		buf.append("AND GESTIPO=TG.TIPO AND GESCODIGO=TG.CODIGO ");
		buf.append("AND 'R'*=LR.TIPO AND L.REPRESENTANTE*=LR.CODIGO ");
		buf.append("AND FORMAPAGO=F.CODIGO AND GRUPO=NULL ");
		buf.append("AND CODIGO*=CI.COBRO AND CI.ANYO=I.ANYO ");
		buf.append("AND CI.SERIE=I.SERIE AND CI.NUMERO=I.NUMERO");
		if (args != null) buf.append(" AND TIPOS_COMPROBAR");
		if (obj1 != null)
			buf.append(" AND CLIENTE=" + obj1);
		if (obj2 != null)
			buf.append(" AND L.REPRESENTANTE=" + obj2);
		if (obj3 != null)
			buf.append(" AND FECHAVEN>='" + obj3 + "'");
		if (obj4 != null)
			buf.append(" AND FECHAVEN<='" + obj4 + "'");

		// Build filter on 'situacion'
		list1 = new ArrayList<String>();
		if (flag1) list1.add("SITUACION='0' AND IMPAGADO=NULL");
		if (flag2) list1.add("SITUACION='0' AND IMPAGADO<>NULL");
		if (flag3) list1.add("SITUACION='1'");
		if (flag4) list1.add("SITUACION='2'");
		if (list1.isEmpty()) {
			buf.append(" AND SITUACION<>'3'");
		} else {
			buf.append(" AND (" + list1.get(0));
			for (i = 1; i < list1.size(); i++)
				buf.append(" OR " + list1.get(i));
			buf.append(")");
		}

		// Build filter on 'formapago'
		if ((obj6 = record.getValueByName("FORMAPAGO")) != null) {
			buf.append(" AND FORMAPAGO=" + obj6);
		} else {
			list2 = new ArrayList<Integer>();
			for (i = 1; i <= 5; i++) {
				if (record.getBooleanByName("FPAGT" + i))
					list2.add(i);
			}
			if (list2.size() > 0) {
				buf.append(" AND (F.TIPO=" + list2.get(0));
				for (i = 1; i < list2.size(); i++)
					buf.append(" OR F.TIPO=" + list2.get(i));
				buf.append(")");
			}
		}

		// Build filter on 'gestipo'
		if ((obj6 = record.getValueByName("GESTIPO")) != null) {
			str = "'" + obj6 + "'";
			if (str.equals("'#'")) str = "NULL";
			buf.append(" AND GESTIPO=" + str);
			if ((obj6 = record.getValueByName("GESCODIGO")) != null)
				buf.append(" AND GESCODIGO=" + obj6);
		}

		// Build filter on 'fdocini' 'fdocfin'
		if ((obj6 = record.getValueByName("FDOCINI")) != null)
			buf.append(" AND FECHADOC>='" + obj6 + "'");
		if ((obj6 = record.getValueByName("FDOCFIN")) != null)
			buf.append(" AND FECHADOC<='" + obj6 + "'");

		// Build filter on 'fpagini' 'fpagfin'
		if ((obj6 = record.getValueByName("FPAGINI")) != null)
			buf.append(" AND FECHAPAG>='" + obj6 + "'");
		if ((obj6 = record.getValueByName("FPAGFIN")) != null)
			buf.append(" AND FECHAPAG<='" + obj6 + "'");

		// Build filter on 'fivaini' 'fivafin'
		if ((obj6 = record.getValueByName("FIVAINI")) != null)
			buf.append(" AND I.FECHAREG>='" + obj6 + "'");
		if ((obj6 = record.getValueByName("FIVAFIN")) != null)
			buf.append(" AND I.FECHAREG<='" + obj6 + "'");

		// Build filter on 'importeini' 'importefin'
		if ((obj6 = record.getValueByName("IMPORTEINI")) != null)
			buf.append(" AND CAMBIO*IMPORTE>=" + obj6);
		if ((obj6 = record.getValueByName("IMPORTEFIN")) != null)
			buf.append(" AND CAMBIO*IMPORTE<=" + obj6);

		// Determine initial situation
		id = null;
		if (!((!flag1 && !flag2) || flag3 || flag4)) { id = "'0'"; } else
		if (flag3 && !flag1 && !flag2 && !flag4) { id = "'1'"; } else
		if (flag4 && !flag1 && !flag2 && !flag3) id = "'2'";

		// Build ORDER BY and INDEX clause
		if (obj5.equals("C")) {
			if (id == null)
				buf.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
			else {
				buf.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
				buf.append(" INDEX SITUACION=" + id);
			}
			if (obj1 != null) {
				if (id == null)
					buf.append(" INDEX ");
				else
					buf.append(",");
				buf.append("CLIENTE=" + obj1);
				if (obj3 != null) buf.append(",FECHAVEN>'" + obj3 + "'");
				if (obj4 != null) buf.append(",FECHAVEN<'" + obj4 + "'");
			}
		} else
		if (obj5.equals("F")) {
			if (id == null)
				buf.append(" ORDER BY FECHAVEN,CLIENTE,CODIGO");
			else {
				buf.append(" ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO");
				buf.append(" INDEX SITUACION=" + id);
			}
			if (obj3 != null || obj4 != null) {
				if (id == null)
					buf.append(" INDEX ");
				else
					buf.append(",");
				if (obj3 != null) buf.append("FECHAVEN>'" + obj3 + "'");
				if (obj4 != null) {
					if (obj3 != null) buf.append(",");
					buf.append("FECHAVEN<'" + obj4 + "'");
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
		if ((id = query.getString("GESTIPO")) == null)
			return (flag) ? "Caj" : "Caja";
		if (id.equals("B")) return (flag) ? "Ban" : "Banco"; else
		if (id.equals("R")) return (flag) ? "Cob" : "Cobrador"; else
		if (id.equals("A")) return (flag) ? "Ree" : "Reembolso";
		throw new AssertionError();
	}

}
