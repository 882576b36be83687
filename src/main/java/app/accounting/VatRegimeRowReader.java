package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Esta clase genera una lista de filas donde se
 * contabilizan las operaciones con cada régimen del IVA.
 */
public class VatRegimeRowReader extends RowTypedSession {
	// Consulta de series de facturas.
	SQLQuery seriesQuery;
	// Consulta del detalle de las facturas de cada serie.
	SQLQuery detailQuery;
	// Filas de los contadores, por clave.
	Map rows = new TreeMap();
	// Iterador de filas.
	private Iterator rowIterator;
	// Tipo de las filas en la tabla que resume los contadores.
	static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("TITULO", Types.CHAR);
		rowType.add("PAIS", Types.CHAR);
		rowType.add("IVAPOR", Types.DECIMAL);
		rowType.add("IVABIM", Types.DECIMAL);
		rowType.add("IVAIMP", Types.DECIMAL);
	}

	/** Crear el reader para generar el resumen de regímenes de IVA. */
	public VatRegimeRowReader() {
		setRowType(rowType);
	}

	@Override
	public void processArray(XArray parameters) throws SQLException {
		Iterator i = parameters.iterator();
		XDate start = XDate.get(i.next());
		XDate end = XDate.get(i.next());
		boolean useSummaryInvoices = ((Boolean)i.next()).booleanValue();
		assert !i.hasNext();
		rows.clear();
		generateRows(start, end, useSummaryInvoices);
		// The TreeMap keeps the rows sorted by key, that is by bucket index, then country, then
		// rate.
		rowIterator = rows.values().iterator();
	}

	private void generateRows(XDate start, XDate end, boolean useSummaryInvoices) throws SQLException {
		openSeriesQuery();
		openDetailQuery(start, end);
		List buckets = buildRegimeBuckets(useSummaryInvoices);
		while (advance()) {
			// Comprobar si pertenece a cada uno de los contadores y sumar las cantidades.
			for (Iterator j = buckets.iterator(); j.hasNext();) {
				RegimeBucket bucket = (RegimeBucket)j.next();
				bucket.accumulate();
			}
			// Move to the next invoice only after every bucket has seen the current one, since
			// each bucket reads the current row.
			detailQuery.next();
		}
	}

	// Buscar todas las series con régimen IVA369, ordenadas por código.
	private void openSeriesQuery() throws SQLException {
		// Series are read in code order, and the detail query goes through them one at a time.
		seriesQuery = createQuery("SELECT CODIGO,TIPOFAC,SERVICIOS,IVA369,ALMESPANYA" +
			" FROM IVASREP" +
			" WHERE IVA369<>NULL" +
			" ORDER BY CODIGO");
		seriesQuery.run();
	}

	// Preparar el query para leer las facturas de la serie en curso.
	private void openDetailQuery(XDate start, XDate end) throws SQLException {
		// Preparar el query de las facturas de la serie.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT C.CODPAIS,BASEEX,GASTOSF");
		for (int i = 1; i <= 4; i++) {
			sql.append(",IVABIM" + i + "," + "IVAPOR" + i + "," + "IVAIMP" + i);
		}
		sql.append(" FROM IVAREP,CONTACTOS C,IVANUL N");
		// Contacto de cada factura.
		sql.append(" WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO");
		// No considerar las facturas anuladas.
		sql.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
		// These outer joins with N.ANYO=NULL keep only invoices that have no matching row in
		// IVANUL.
		sql.append(" AND NUMERO*=N.NUMERO AND N.ANYO=NULL");
		// Facturas de la serie entre las fechas.
		sql.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
		// Parameter 1 is the series; advance() later sets only this one, so the same date range is
		// used for every series.
		sql.append(" INDEX SERIE=?,FECHAREG>?,FECHAREG<?");
		detailQuery = createQuery(sql.toString());
		// If there are no series, the detail query never runs, and advance() returns false at
		// once.
		if (seriesQuery.hasNext()) {
			int index = 1;
			detailQuery.set(index++, seriesQuery.get("CODIGO"));
			detailQuery.set(index++, start);
			detailQuery.set(index++, end);
			detailQuery.run();
		}
	}

	// Preparar la lista de contadores por régimen.
	private List buildRegimeBuckets(boolean useSummaryInvoices) {
		List buckets = new ArrayList();
		// Operaciones intracomunitarias.
		addUnionBuckets(buckets, useSummaryInvoices);
		// Regímenes exterior y de importación.
		addNonUnionBuckets(buckets, useSummaryInvoices, "X", "Régimen exterior");
		addNonUnionBuckets(buckets, useSummaryInvoices, "I", "Régimen de importación");
		return buckets;
	}

	private void addUnionBuckets(List buckets, boolean useSummaryInvoices) {
		addUnionRegimeBuckets(buckets, useSummaryInvoices, true, "Almacén en España");
		addUnionRegimeBuckets(buckets, useSummaryInvoices, false, "Almacén fuera de España");
		// Resúmenes.
		if (useSummaryInvoices) {
			addSummaryBuckets(buckets, true, "Nacional");
			addSummaryBuckets(buckets, false, "Exterior");
		}
	}

	// Preparar 4 contadores para los 4 regímenes de las operaciones intracomunitarias:
	// - Ventas de bienes.
	// - Prestaciones de servicios.
	// - Rectificativas de ventas de bienes.
	// - Rectificativas de prestaciones de servicios.
	private void addUnionRegimeBuckets(List buckets, boolean useSummaryInvoices, boolean storedInSpain, String storeType) {
		Map conditions;
		// Ventas de bienes.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(storedInSpain));
		conditions.put("SERVICIOS", Boolean.FALSE);
		conditions.put("TIPOFAC", "!R");
		// The index given to each bucket is its position in the list, and it becomes the first
		// part of the sort key, so rows come out in the order the buckets were added.
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  " + storeType + "  /  Venta de bienes", buckets.size(), conditions, true));
		// Prestación de servicios.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(storedInSpain));
		conditions.put("SERVICIOS", Boolean.TRUE);
		conditions.put("TIPOFAC", "!R");
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  " + storeType + "  /  Prestación de servicios", buckets.size(), conditions, true));
		// Rectificativas de ventas de bienes.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(storedInSpain));
		conditions.put("SERVICIOS", Boolean.FALSE);
		conditions.put("TIPOFAC", "R");
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  " + storeType + "  /  Venta de bienes - Rectificativas", buckets.size(), conditions, true));
		// Rectificativas de prestación de servicios.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(storedInSpain));
		conditions.put("SERVICIOS", Boolean.TRUE);
		conditions.put("TIPOFAC", "R");
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  " + storeType + "  /  Prestación de servicios - Rectificativas", buckets.size(), conditions, true));
		// Cantidad total del almacén.
		if (useSummaryInvoices) {
			conditions = new HashMap();
			conditions.put("IVA369", "U");
			conditions.put("ALMESPANYA", Boolean.valueOf(storedInSpain));
			buckets.add(new RegimeBucket(this, "Régimen de la unión  /  " + storeType + "  /  Resumen", buckets.size(), conditions, true));
		}
	}

	// Añadir los contadores de regímenes de recapitulación.
	private void addSummaryBuckets(List buckets, boolean isNational, String target) {
		Map conditions;
		// Ventas de bienes.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(isNational));
		conditions.put("SERVICIOS", Boolean.FALSE);
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  Resumen  /  " + target + " - Venta de bienes", buckets.size(), conditions, false));
		// Prestación de servicios.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(isNational));
		conditions.put("SERVICIOS", Boolean.TRUE);
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  Resumen  /  " + target + " - Prestación de servicios", buckets.size(), conditions, false));
		// Cantidad total.
		conditions = new HashMap();
		conditions.put("IVA369", "U");
		conditions.put("ALMESPANYA", Boolean.valueOf(isNational));
		buckets.add(new RegimeBucket(this, "Régimen de la unión  /  Resumen  /  Suma " + target.toLowerCase(), buckets.size(), conditions, false));
	}

	// Añadir los contadores para los regímenes "no es la Unión".
	private void addNonUnionBuckets(List buckets, boolean useSummaryInvoices, String regime, String target) {
		Map conditions;
		// Ventas.
		conditions = new HashMap();
		conditions.put("IVA369", regime);
		// "!R" means TIPOFAC must not be "R", so normal invoices and rectifying invoices go to
		// separate buckets.
		conditions.put("TIPOFAC", "!R");
		buckets.add(new RegimeBucket(this, target + "  /  Ventas", buckets.size(), conditions, true));
		// Rectificativas.
		conditions = new HashMap();
		conditions.put("IVA369", regime);
		conditions.put("TIPOFAC", "R");
		buckets.add(new RegimeBucket(this, target + "  /  Rectificativas", buckets.size(), conditions, true));
		// Ventas totales.
		if (useSummaryInvoices) {
			conditions = new HashMap();
			conditions.put("IVA369", regime);
			buckets.add(new RegimeBucket(this, target + "  /  Resumen", buckets.size(), conditions, true));
			// Resumen por país.
			buckets.add(new RegimeBucket(this, target + "  /  Resumen por país", buckets.size(), conditions, false));
		}
	}

	// Seleccionar el siguiente dato disponible. Cuando se terminan las facturas
	// de una serie avanza a la siguiente serie.
	private boolean advance() throws SQLException {
		// When a series has no more invoices, run the detail query for the next series until one
		// has rows or no series are left.
		while (!detailQuery.hasNext()) {
			seriesQuery.next();
			if (!seriesQuery.hasNext()) return false;
			// Leer las facturas de la siguiente serie.
			detailQuery.set(1, seriesQuery.get("CODIGO"));
			detailQuery.run();
		}
		return true;
	}

	@Override
	public SQLRow fetchRow() {
		return rowIterator.hasNext() ? (SQLRow)rowIterator.next() : null;
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(seriesQuery);
		seriesQuery = null;
		closeQuietly(detailQuery);
		detailQuery = null;
	}
}
