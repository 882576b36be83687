/*
 * Defines the report job for contact listings and the query behind it. The constructor prepares a
 * contact-type filter panel and the selection form. createPage, createDefaultPage and
 * createDataReader hand back the page source, the page footer titled by contact type, and the
 * spreadsheet row writer. contactQuery turns the selection parameters into one SQL statement whose
 * joins and filters depend on the contact type and on withDetails. It then binds the placeholders
 * in the order they appear in the text.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Clase que engloba al listado de contactos.
 */
public class ContactListing extends ReportJob {

/**
 * Contact-type filter; its selection and values feed the TIPOS_COMPROBAR check in contactQuery.
 */
FilterPanel contactTypes;
CompanySettings settings;
/**
 * When true, the query also selects the group type and, for clients, representative, route,
 * billing address, tariff, discounts and credit columns.
 */
boolean withDetails;

public ContactListing (ApplicationWindow parent, CompanySettings settings,
		boolean withDetails) {
	super(parent, "Listado de contactos");
	this.settings = settings;
	this.withDetails = withDetails;

	contactTypes = new FilterPanel(parent);
	contactTypes.selectItem(7);
	contactTypes.setFilter("TIPOSCLI");

	new ContactSelectionForm(this);
	}

@Override
public PageSource createPage (Rectangle bounds, Connection con,
		DataRow par) throws SQLException {
	return new ContactPageSource(this, bounds, con, par);
	}

@Override
public PageSource createDefaultPage (Rectangle bounds, Connection con,
		DataRow par) {
	String title;
	// CONTIP must be non-empty, and its first letter picks the footer title; any letter not listed
	// raises AssertionError.
	char ch = par.getStringByName("CONTIP").charAt(0);
	switch (ch) {
	case 'A': title = "Listado de acreedores"; break;
	case 'B': title = "Listado de bancos"; break;
	case 'C': title = "Listado de clientes"; break;
	case 'O': title = "Listado de operarios"; break;
	case 'P': title = "Listado de proveedores"; break;
	case 'R': title = "Listado de representantes"; break;
	case 'X': title = "Otros contactos"; break;
	default:  throw new AssertionError();
		}

	return new PageFooter(bounds, getOwnerName(), title);
	}

@Override
public ReportRowWriter createDataReader (XlsxWriter cursor,
		Connection con, DataRow par) throws IOException, SQLException {
	return new ContactRowSource(this, cursor, con, par);
	}

/**
 * Obtiene los contactos que cumplen lo indicado, y devuelve una consulta
 * de la cual los valores pueden obtenerse y volcarse a un fichero o a una
 * página de salida.
 */
SQLQuery contactQuery (Connection con, DataRow par)
throws SQLException {
	String contactType = par.getStringByName("CONTIP");
	Integer initial = par.getInteger("CODINI");
	Integer last = par.getInteger("CODFIN");
	Integer groupCode = par.getInteger("TIPOG");
	String postalCodeBegin = par.getStringByName("CPINI");
	String postalCodeEnd = par.getStringByName("CPFIN");
	String countryCode = par.getStringByName("CODPAIS");
	String order = par.getStringByName("ORDEN");
	// OCULTAR must hold a Boolean, because unboxing a null value throws NullPointerException.
	boolean inactive = (Boolean) par.getValueByName("OCULTAR");
	XDate inactiveRef = par.getDate("BAJAREF");

	XDate startReg = par.getDate("ALTAINI");
	XDate endReg = par.getDate("ALTAFIN");
	XDate startDereg = par.getDate("BAJAINI");
	XDate endDereg = par.getDate("BAJAFIN");
	XDate startSinvoice = par.getDate("SFACINI");
	XDate endSinvoice = par.getDate("SFACFIN");
	XDate startSale = par.getDate("CFACINI");
	XDate endSale = par.getDate("CFACFIN");

	Integer representantCode = par.getInteger("REPRESENTANTE");
	Integer routeCode = par.getInteger("RUTA");
	Integer paymentForm = par.getInteger("FORMAPAGO");

	String contactTable = null;
	String contactTypeTable = null;
	String contactCode = null;
	String vatField = null;
	Boolean contactBlacklist = contactTypes.getSelected();
	XArray contactWhitelist = contactTypes.getValues();

	// Only C, P and A have their own detail tables; other contact types query CONTACTOS alone, so
	// the payment-form, detail and invoice-date filters do not apply to them.
	boolean findClient = "C".equals(contactType);
	if (findClient) {
		contactTable = "CLIENTES";
		contactTypeTable = "CLITIPOS";
		contactCode = "CLIENTE";
		vatField = "IVAREP"; // Para el filtro de facturas/ventas.
	} else if ("P".equals(contactType)) {
		contactTable = "PROVEEDORES";
		contactTypeTable = "PROTIPOS";
		contactCode = "PROVEEDOR";
		vatField = "IVASOP"; // Para el filtro de facturas/venta.
	} else if ("A".equals(contactType)) {
		contactTable = "ACREEDORES";
		contactTypeTable = "ACRTIPOS";
		contactCode = "ACREEDOR";
		vatField = "IVASOP"; // Para el filtro de facturas/venta.
		}
	// order is spliced into the SQL text, so it is limited to letters, digits, underscores, dots
	// and commas.
	if (!isColumnList(order))
		throw new SQLException("Ordenaci\u00f3n no v\u00e1lida: " + order);

	// Invoice-date filters apply only to types with a VAT table and when at least one bound is
	// given.
	boolean filterSinvoice = (vatField != null
		&& (startSinvoice != null || endSinvoice != null));
	boolean filterSale = (vatField != null
		&& (startSale != null || endSale != null));

	StringBuilder sql = new StringBuilder();
	sql.append("SELECT ");
	if (contactTable != null) {
		if (withDetails) {
			sql.append("C.TIPOG,T.NOMBRE,");
			if (findClient) {
				sql.append("C.REPRESENTANTE,R.NOMBREF,");
				sql.append("C.RUTA,CR.NOMBRE,");
				sql.append("C.FACMAIL,C.ENOMBREF,C.ENOMBREC,");
				sql.append("C.EDOMICILIO,");
				sql.append("C.EDOMICILIO2,C.ECPOSTAL,");
				sql.append("C.EPOBLACION,C.EPROVINCIA,");
				sql.append("C.EPAIS,");
				sql.append("C.TARIFA,C.DESCUENTO,");
				sql.append("C.TARIFACLI,C.DTOCOM,C.DTOESP,");
				sql.append("C.DTOPPAG,C.BLOQUEADO,");
				sql.append("C.RLIMITE,C.PAGOSPDT,");
				sql.append("C.PDTSERV,C.PDTFACT,");
				}
			}
		sql.append("C.IVA,C.MONEDA,");
		sql.append("C.FORMAPAGO,FP.NOMBRE,FT.NOMBRE,");

		sql.append(findClient ? "C.REQUIV," : "C.RECC,");
		if (findClient) {
			sql.append("CC.IBAN,CC.ENTIDAD,CC.SUCURSAL,CC.DCONTROL,");
			sql.append("CC.CUENTA,CC.BIC,");
			sql.append("CC.IDMANDATO,CC.FECHAFIRMA,");
		} else if ("P".equals(contactType) || "A".equals(contactType))
			sql.append("C.CTAIBAN,C.CTABIC,");
		}
	// These columns are unqualified, so they come from CONTACTOS.
	sql.append("CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,");
	sql.append("POBLACION,PROVINCIA,CODPAIS,PAIS,DNICIF,TELEFONO1,");
	sql.append("TELEFONO2,FAX,EMAIL,WEB,CONTACTO,FALTA,FBAJA");
	if (par.getBooleanByName("OBSERV")) sql.append(",OBSERV");
	sql.append(" FROM CONTACTOS");
	if (contactTable != null) {
		sql.append("," + contactTable + " C");
		sql.append(",FORMASPAGO FP,FORMASPAGOT FT");
		if (withDetails) {
			sql.append("," + contactTable + "T T");
			if (findClient) sql.append(",CONTACTOS R,CLIRUTAS CR");
			}
		if (findClient) sql.append(",CLICUBAN CC");
		// Each date filter adds a per-contact derived table of counted lines under the alias SF or
		// CF.
		if (filterSinvoice)
			sql.append(buildLineCountClause("SF", vatField,
				startSinvoice, endSinvoice));
		if (filterSale)
			sql.append(buildLineCountClause("CF", vatField,
				startSale, endSale));
		}
	// TIPOS_COMPROBAR takes four placeholders, which are bound first because they precede every
	// placeholder in the WHERE clause.
	if (contactWhitelist != null)
		sql.append(",TIPOS_COMPROBAR (?,?,CODIGO,?,?)");

	ArrayList where = new ArrayList();
	if (contactTable != null) {
		where.add("CODIGO=C.CODIGO");
		where.add("C.FORMAPAGO=FP.CODIGO");
		where.add("FP.TIPO=FT.CODIGO");
		if (withDetails) {
			where.add("C.TIPOG=T.CODIGO");
			if (findClient) {
				where.add("'R'*=R.TIPO" +
					" AND C.REPRESENTANTE*=R.CODIGO");
				where.add("C.RUTA*=CR.CODIGO");
				}
			if (groupCode != null) 
				where.add("C.TIPOG=" + groupCode);
			if (findClient) {
				if (representantCode != null)
					where.add("C.REPRESENTANTE=" +
						representantCode);
				if (routeCode != null)
					where.add("C.RUTA=" + routeCode);
				}
			}
		if (findClient)
			where.add("C.CODIGO*=CC.CLIENTE" +
				" AND C.CUEBAN*=CC.CODIGO");
		// SF keeps contacts with no counted lines in its date range, and CF keeps contacts with at
		// least one.
		if (filterSinvoice) where.add("SF.LINEAS=0");
		if (filterSale) where.add("CF.LINEAS>0");

		if (paymentForm != null) {
			// Se indica sólo una forma de pago.
			where.add("FP.CODIGO=" + paymentForm);
			}
		else {
			// Criterios de búsqueda de las formas de pago.
			// Se buscarán por tipos.
			ArrayList fptList = new ArrayList();
			// Checked payment-form type flags become an OR list; FPAGT2 and FPAGT4, for example,
			// give "(FP.TIPO=2 OR FP.TIPO=4)", and no checks add no condition.
			for (int k = 1; k <= 5; k++)
				if (par.getBooleanByName("FPAGT" + k))
					fptList.add(k);
			if (fptList.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("(FP.TIPO=" + fptList.get(0));
				for (int k = 1; k < fptList.size(); k++)
					sb.append(" OR FP.TIPO=" + fptList.get(k));
				sb.append(")");
				where.add(sb.toString());
				}
			}
		}
	// Keeps only contacts active on BAJAREF: registered on or before it, and either not
	// deregistered or deregistered after it.
	if (inactive)
		where.add("FALTA<='" + inactiveRef + "' AND (FBAJA=NULL"
			+ " OR FBAJA>'" + inactiveRef + "')");
	if (startReg != null) where.add("FALTA>='" + startReg + "'");
	if (endReg != null) where.add("FALTA<='" + endReg + "'");
	if (startDereg != null) where.add("FBAJA>='" + startDereg + "'");
	if (endDereg != null) where.add("FBAJA<='" + endDereg + "'");

	// When ordering by CODIGO, the code range goes into the INDEX clause below instead of the
	// WHERE clause.
	if (!order.equals("CODIGO")) {
		if (initial != null)
			where.add("CODIGO>=" + initial);
		if (last != null)
			where.add("CODIGO<=" + last);
		}

	// Los textos introducidos por el usuario se pasan como parámetros.
	if (postalCodeBegin != null)
		where.add("CPOSTAL>=?");
	if (postalCodeEnd != null)
		where.add("CPOSTAL<=?");
	if (countryCode != null)
		where.add("CODPAIS=?");
	if (contactWhitelist != null) where.add("TIPOS_COMPROBAR");
	// The first condition is preceded by WHERE and every later one by AND.
	for (int k = 0; k < where.size(); k++) {
		sql.append(k == 0? " WHERE" : " AND");
		sql.append(" " + (String) where.get(k));
		}
	// The trailing INDEX placeholder is the last one in the text, so contactType is bound last.
	sql.append(" ORDER BY TIPO," + order + " INDEX TIPO=?");

	// Las condiciones sobre CODIGO las pongo aparte para garantizar
	// que se indexa primero por TIPO, y después por CODIGO.
	if (order.equals("CODIGO")) {
		if (initial != null)
			sql.append(",CODIGO>" + initial);
		if (last != null)
			sql.append(",CODIGO<" + last);
		}

	SQLQuery query = new SQLQuery(con, sql.toString());
	// Binds follow placeholder order, e.g. a whitelist plus a country only gives positions 1–4 for
	// the type check, 5 for the country and 6 for contactType; the ? marks inside QUERY strings
	// take no binds here.
	int k = 1;
	if (contactWhitelist != null) {
		query.set(k++, contactTypeTable);
		query.set(k++, contactCode);
		query.set(k++, contactBlacklist);
		query.set(k++, contactWhitelist);
		}
	if (postalCodeBegin != null)
		query.set(k++, postalCodeBegin);
	if (postalCodeEnd != null)
		query.set(k++, postalCodeEnd);
	if (countryCode != null)
		query.set(k++, countryCode);
	query.set(k++, contactType);
	query.run();
	return query;
	}

/**
 * Returns true only for a non-empty string of letters, digits, '_', '.' and ','; "CODIGO,NOMBREF"
 * passes, while "NOMBREF DESC" fails because of the space.
 */
private static boolean isColumnList (String s) {
	if (s.length() == 0)
		return false;
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != ',')
			return false;
		}
	return true;
	}

/**
 * Builds a FROM item that runs a COUNT over the given table for each contact, keyed by C.TIPO and
 * C.CODIGO and limited by the optional registration-date bounds, and exposes it as LINEAS under
 * the alias.
 */
private String buildLineCountClause (String alias, String origin,
		XDate start, XDate end) {
	StringBuilder sb = new StringBuilder();
	sb.append(",QUERY('LINEAS INTEGER',");
	sb.append("'SELECT COUNT FROM " + origin);
	sb.append(" ORDER BY CONTIP,CONCOD,FECHAREG");
	sb.append(" INDEX CONTIP=?,CONCOD=?");
	if (start != null)
		sb.append(",FECHAREG>?");
	if (end != null)
		sb.append(",FECHAREG<?");
	sb.append("',C.TIPO,C.CODIGO");
	// Date arguments are added only for the bounds present, so they match the inner FECHAREG
	// placeholders one for one.
	if (start != null)
		sb.append(",'" + start + "'");
	if (end != null)
		sb.append(",'" + end + "'");
	sb.append(") " + alias);
	return sb.toString();
	}

}
