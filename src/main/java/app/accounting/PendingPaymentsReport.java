/*
 * Report job for pending payments: holds the company settings and a subject classifier shared with
 * the filter dialog, creates that dialog, and supplies a page writer and a spreadsheet writer that
 * both take their rows from buildQuery. buildQuery turns the filter record into SQL text with an
 * optional classification join, subject, due date, payment form and management conditions,
 * ordering and an INDEX clause, then runs it.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Listado de pagos pendientes.
 */
public class PendingPaymentsReport extends ReportJob {

    CompanySettings dataSource;
	FilterPanel subjectClassifier;

	/**
	 * descripción banco o caja
	 */
    static String describeBank(SQLQuery cursor) {
    	// A null BANCO means cash, shown as "Caja"; otherwise the bank's name from the CB alias.
    	return cursor.get("BANCO") == null? "Caja" : cursor.getString("CB.NOMBREF");
    }

    public PendingPaymentsReport(ApplicationWindow source, CompanySettings data) {

    	super(source, "Listado de pagos pendientes");
    	dataSource = data;
    	subjectClassifier = new FilterPanel(source);
    	subjectClassifier.selectItem(10);
    	// Starting filter, replaced by the dialog's subject-type listener once a type is chosen.
    	subjectClassifier.setFilter("TIPOSCLI");
    	// The dialog is created for its side effects; the reference is not kept here.
    	new PendingPaymentsFilterDialog(this);
    }

    @Override
	public PageSource createPage(Rectangle layout, Connection c, DataRow filtro)
    		throws SQLException {

    	return new PendingPaymentsPage(this, layout, c, filtro);
    }

	@Override
	public ReportRowWriter createDataReader(XlsxWriter writer, Connection c, DataRow filtro)
    		throws IOException, SQLException {

    	return new PendingPaymentsRows(this, writer, c, filtro);
    }

    /**
     * @param c conexión
     * @param filtro selección seleccionada
     */
    SQLQuery buildQuery(Connection c, DataRow filtro)
            throws SQLException {
    	
    	Object contip = filtro.getValueByName("CONTIP");
    	Object concod = filtro.getValueByName("CONCOD");
    	Object fi = filtro.getValueByName("FECHAINI");
    	Object ff = filtro.getValueByName("FECHAFIN");
    	Object ordenacion = filtro.getValueByName("ORDENACION");
    	Object gestipo = filtro.getValueByName("GESTIPO");
    	Object gescodigo = filtro.getValueByName("GESCODIGO");

    	String tableName = null;
    	String fieldName = null;
    	XArray types = null;
    	// The classification applies only when no single subject code is chosen; the subject type
    	// picks the table and field passed to TIPOS_COMPROBAR.
    	if (concod == null) {
    		types = subjectClassifier.getValues();
    		if ("P".equals(contip)) {
    			tableName = "PROTIPOS";
    			fieldName = "PROVEEDOR";
    		}
    		else if ("A".equals(contip)) {
    			tableName = "ACRTIPOS";
    			fieldName = "ACREEDOR";
    		}
    	}

    	StringBuilder query = new StringBuilder();
    	query.append("SELECT CONTIP,CONCOD,C.NOMBREF,CB.NOMBREF,");
    	query.append("FECHAVEN,CAMBIO,IMPORTE,BANCO,FORMAPAGO,F.NOMBRE,DOCUMENTO,FECHADOC");
    	if (filtro.getBooleanByName("OBSERV"))
    		query.append(",OBSERV");
    	query.append(" FROM PAGOS,BANCOS B,CONTACTOS C,CONTACTOS CB,FORMASPAGO F");
    	if (types != null) {
    		// TIPOS_COMPROBAR takes two parameters, bound after the text is built: 1 the selected
    		// item, 2 the values.
    		query.append(",TIPOS_COMPROBAR (");
    		query.append("'" + tableName + "',");
    		query.append("'" + fieldName + "',");
    		query.append("CONCOD,?,?)");
        }
    	// The *= outer joins keep payments whose BANCO has no match, such as cash payments.
    	query.append(" WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND BANCO*=B.CODIGO AND FORMAPAGO=F.CODIGO");
    	query.append(" AND B.TIPO*=CB.TIPO AND B.CODIGO*=CB.CODIGO");
    	if (types != null)
    		query.append(" AND TIPOS_COMPROBAR");

    	// seleccion sujeto
    	if (contip != null) {
    		query.append(" AND CONTIP='" + contip + "'");
    		// A subject code narrows the query only when a subject type is also set.
    		if (concod != null)
    			query.append(" AND CONCOD=" + concod);
    	}

    	// seleccion fecha vto.
        if (fi != null)
        	query.append(" AND FECHAVEN>='" + fi + "'");
        if (ff != null)
        	query.append(" AND FECHAVEN<='" + ff + "'");

        // forma pago
        Object formapago = filtro.getValueByName("FORMAPAGO");
        if (formapago != null)
        	query.append(" AND FORMAPAGO=" + formapago);
        else {
	    	// Boxes FPAGT1 to FPAGT5 map to F.TIPO 1 to 5; ticking 2 and 4 gives " AND (F.TIPO=2
	    	// OR F.TIPO=4)", and ticking none adds no condition.
	    	ArrayList tipos = new ArrayList<>();
	    	for (int i = 1; i <= 5; i++)
	    		if (filtro.getBooleanByName("FPAGT" + i))
	    			tipos.add(i);
	        if (tipos.size() > 0) {
	            query.append(" AND (F.TIPO=" + tipos.get(0));
	            for (int i = 1; i < tipos.size(); i++)
	                query.append(" OR F.TIPO=" + tipos.get(i));
	            query.append(")");
	        }
        }

        // seleccion gestion
        if (gestipo != null && gescodigo == null) {
        	// A type without a code selects cash ("#", BANCO=NULL) or any bank ("B", BANCO<>NULL);
        	// a code selects that exact bank whatever the type.
        	if (gestipo.equals("#"))
                query.append(" AND BANCO=NULL");
            else if (gestipo.equals("B"))
                query.append(" AND BANCO<>NULL");
            else
                throw new AssertionError();
        }
        else if (gescodigo != null) {
        	query.append(" AND BANCO=" + gescodigo);
        }

        // ORDENACION must be C or F; both orderings start with SITUACION.
        if (ordenacion.equals("C"))
                query.append(" ORDER BY SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO");
        else if (ordenacion.equals("F"))
                query.append(" ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO");
        else
            	throw new AssertionError();

		// The INDEX clause fixes SITUACION='0' and adds bounds only as far as the ordering's
		// leading columns are fixed: for C, type, then code, then due dates; for F, the due dates
		// directly.
		query.append(" INDEX SITUACION='0'");

        if (ordenacion.equals("C")) {
        	if (contip != null) {
    			query.append(",CONTIP='" + contip + "'");
                	if (concod != null) {
        			query.append(",CONCOD=" + concod);
                            	if (fi != null)
        				query.append(",FECHAVEN>'" + fi + "'");
        			if (ff != null)
        				query.append(",FECHAVEN<'" + ff + "'");
        		}
        	}
        }
        else if (ordenacion.equals("F")) {
        	if (fi != null)
                query.append(",FECHAVEN>'" + fi + "'");
            if (ff != null)
            	query.append(",FECHAVEN<'" + ff + "'");
        }
        else
        	throw new SQLException();

        SQLQuery cursor = new SQLQuery(c, query.toString());
        // Bound only when the join was added, matching its two placeholders.
        if (types != null) {
    		cursor.set(1, subjectClassifier.getSelected());
    		cursor.set(2, types);
        }

        cursor.run();
        return cursor;
    }
}
