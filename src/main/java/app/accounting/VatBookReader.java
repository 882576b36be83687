package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/*
 *	Lector libros de IVA
 */
public class VatBookReader extends DatabaseCopier
{
	//	Datos privados
	private String tableName;
	private PreparedStatement insertStatement, accountNameStatement;
	private SQLQuery resultQuery;
	private final SQLRow row = new SQLRow (resultRowType);

/*
 *	Columnas de las tablas
 */
	private static final SQLRowType resultRowType = new SQLRowType();
	static
	{
		resultRowType.add ("FECHA", Types.DATE);			// Fecha registro
		resultRowType.add ("FECHAOPE", Types.DATE);		// Fecha operacion
		resultRowType.add ("SERIE", Types.CHAR);			// Serie
		resultRowType.add ("NUMERO", Types.INTEGER);		// Numero
		resultRowType.add ("DOCUMENTO", Types.CHAR);		// Documento
		resultRowType.add ("TIPONIF", Types.CHAR);			// Tipo identificacion
		resultRowType.add ("CODPAIS", Types.CHAR);			// Codigo pais
		resultRowType.add ("DNICIF", Types.CHAR);			// DNI/CIF
		resultRowType.add ("NOMBRE", Types.CHAR);			// Nombre
		resultRowType.add ("CLAVE", Types.CHAR);			// Clave
		resultRowType.add ("IMPORTE", Types.DECIMAL);		// Importe factura
		resultRowType.add ("IVABIM", Types.DECIMAL);		// IVA base imponible
		resultRowType.add ("IVAPOR", Types.DECIMAL);		// IVA porcentaje
		resultRowType.add ("IVAIMP", Types.DECIMAL);		// IVA importe
		resultRowType.add ("RECPOR", Types.DECIMAL);		// REC porcentaje
		resultRowType.add ("RECIMP", Types.DECIMAL);		// REC importe
		resultRowType.add ("BASERET", Types.DECIMAL);		// Retencion base imponible
		resultRowType.add ("PORRET", Types.DECIMAL);		// Retencion porcentaje
		resultRowType.add ("IMPRET", Types.DECIMAL);		// Retencion importe
		resultRowType.add ("CONTRAP", Types.CHAR);			// Contrapartida
		resultRowType.add ("FECHAPAG", Types.DATE);		// Fecha pago
		resultRowType.add ("METODO", Types.CHAR);			// Metodo pago
		resultRowType.add ("FORMAPAGO", Types.CHAR);		// Forma pago
		resultRowType.add ("IVANUL", Types.BIT);			// Factura anulada
	}
	
	/*
	 *	Establece las columnas segun el tipo de resultado
	 */
	@Override
	public SQLRowType rowType (XArray xInitArray)
	{
		// Si el primer elemento esta vacio se devuelven las columnas
		// de la tabla de resultados; si no, las del mensaje.
		return (((XArray) xInitArray.get(0)).isEmpty()) ?
		  resultRowType : messageType;
	}

	/*
	 *	Procesa el resultado de la inicializacion
	 */
	@Override
	public void processArray (XArray xInitArray) throws SQLException
	{
		assert xInitArray.size() == 1;
		Iterator iter = ((XArray) xInitArray.get(0)).iterator();
		// Releases the statements and result query left from any earlier run before new ones are
		// created.
		close();
		// The worker receives the year and the source table name and fills #IVA. The other side
		// gets an empty array and only opens the result query.
		if (isWorker())
		{
			Integer year = (Integer) iter.next();
			tableName = (String) iter.next();
			assert !iter.hasNext();
			loadYear (year);
		}
		else
		{
			assert !iter.hasNext();
			openResultQuery();
		}
	}

	/*
	 *	Lee registros de un año y los inserta
	 */
	private void loadYear (Integer year) throws SQLException
	{
		GregorianCalendar cal = new GregorianCalendar();
		// The year is set before the day of year, so the minimum and maximum days come from the
		// requested year, leap years included.
		cal.set (Calendar.YEAR, year);		// Set the year first

		// We use the whole calendar year except for RECC records, which are
		// also read from the previous year, and their payments, which are
		// read from the previous year up to the next year

		// First day of the year
		cal.set (Calendar.DAY_OF_YEAR, cal.getActualMinimum
		  (Calendar.DAY_OF_YEAR));
		XDate iniDate = new XDate (cal);

		// Last day of the year
		cal.set (Calendar.DAY_OF_YEAR, cal.getActualMaximum
		  (Calendar.DAY_OF_YEAR));
		XDate endDate = new XDate (cal);

		// First day of the previous year
		cal.setTime (iniDate);
		cal.add (Calendar.YEAR, -1);
		XDate iniDateRecc = new XDate (cal);

		// Last day of the next year
		cal.setTime (endDate);
		cal.add (Calendar.YEAR, 1);
		XDate endDateRecc = new XDate (cal);

		createTempTable();
		// The RECC steps run only for IVASOP. They must come in this order: RECC invoices first,
		// so loadPayments can join them through #IVA at ORDEN 1; then their payments; then the
		// purge, which needs all rows present to decide. The non-RECC invoices are loaded after
		// the purge, so the purge never sees them.
		if (!isIssued())
		{
			loadIvaRecords (iniDateRecc, endDate, true);
			loadPayments (iniDateRecc, endDateRecc);
			purgeRecc (iniDate, endDate);
		}
		loadIvaRecords (iniDate, endDate, false);
		loadDuaRecords (iniDate, endDate);
	}

	/*
	 *	Crea la tabla temporal #IVA
	 */
	private void createTempTable() throws SQLException
	{
		reportStep ("Creando tabla temporal...");
		try (Statement stmt = createStatement())
		{
			stmt.executeUpdate
			("CREATE TABLE #IVA (" +
			 "ANYO      INTEGER NOT NULL," +
			 "SERIE     CHAR(2) NOT NULL," +
			 "NUMERO    INTEGER NOT NULL," +
			 "ORDEN     INTEGER NOT NULL," +	// 1 = primera fila
			 "FECHA     DATE    NOT NULL," +	// Fecha registro
			 "FECHAOPE  DATE," +				// Fecha operacion
			 "DOCUMENTO CHAR(25)," +
			 "TIPONIF   CHAR(2)," +
			 "CODPAIS   CHAR(2)," +				// Codigo pais
			 "DNICIF    CHAR(15)," +
			 "NOMBRE    CHAR(40)," +
			 "CLAVE     CHAR(2)," +				// Clave
			 "IMPORTE   DECIMAL," +				// Importe factura
			 "IVABIM    DECIMAL," +				// IVA base
			 "IVAPOR    DECIMAL," +				// IVA porcentaje
			 "IVAIMP    DECIMAL," +				// IVA importe
			 "RECPOR    DECIMAL," +				// REC porc.
			 "RECIMP    DECIMAL," +				// REC importe
			 "BASERET   DECIMAL(2)," +			// Retencion base
			 "PORRET    DECIMAL(2)," +			// Retencion porc.
			 "IMPRET    DECIMAL(2)," +			// Retencion importe
			 "CONTRAP   CHAR(40)," +			// Contrapartida
			 "FECHAPAG  DATE," +				// Fecha pago
			 "METODO    CHAR(2)," +				// Metodo pago
			 "FORMAPAGO CHAR(34)," +			// Forma pago
			 "IVANUL    BIT NOT NULL," +		// Factura anulada
			 "PRIMARY KEY (ANYO,SERIE,NUMERO,ORDEN))");
		}
	}

	/*
	 *	Inserta una fila en la tabla temporal
	 */
	private void insertRow (Integer year, String series, Integer number,
	  Integer file, XDate date, XDate opDate, String doc, Integer idType,
	  String cntry, String dni, String name, String key, BigDecimal amount,
	  BigDecimal vatBase, BigDecimal vatRate, BigDecimal vatAmount,
	  BigDecimal recRate, BigDecimal recAmount, BigDecimal retBase,
	  BigDecimal retRate, BigDecimal retAmount, String account,
	  XDate payDate, String payMethod, String payMode, boolean void_) throws
	  SQLException
	{
		// The insert is prepared on first use and reused for every row. The parameter order must
		// match the column list.
		if (insertStatement == null)
			insertStatement = prepareInsert ("#IVA",
			  "ANYO","SERIE","NUMERO","ORDEN","FECHA","FECHAOPE",
			  "DOCUMENTO","TIPONIF","CODPAIS","DNICIF","NOMBRE","CLAVE",
			  "IMPORTE","IVABIM","IVAPOR","IVAIMP","RECPOR","RECIMP",
			  "BASERET","PORRET","IMPRET","CONTRAP",
			  "FECHAPAG","METODO","FORMAPAGO","IVANUL");
		int i = 1;
		insertStatement.setObject (i++, year);
		insertStatement.setObject (i++, series);
		insertStatement.setObject (i++, number);
		insertStatement.setObject (i++, file);
		insertStatement.setObject (i++, date);
		insertStatement.setObject (i++, opDate);
		insertStatement.setObject (i++, doc);
		insertStatement.setObject (i++, formatSuffix (idType));
		insertStatement.setObject (i++, cntry);
		insertStatement.setObject (i++, dni);
		insertStatement.setObject (i++, name);
		insertStatement.setObject (i++, key);
		insertStatement.setObject (i++, amount);
		insertStatement.setObject (i++, vatBase);
		insertStatement.setObject (i++, vatRate);
		insertStatement.setObject (i++, vatAmount);
		insertStatement.setObject (i++, recRate);
		insertStatement.setObject (i++, recAmount);
		insertStatement.setObject (i++, retBase);
		insertStatement.setObject (i++, retRate);
		insertStatement.setObject (i++, retAmount);
		insertStatement.setObject (i++, account);
		insertStatement.setObject (i++, payDate);
		insertStatement.setObject (i++, payMethod);
		insertStatement.setObject (i++, payMode);
		// The void flag is always set, because IVANUL is NOT NULL in #IVA.
		insertStatement.setObject (i++, Boolean.valueOf (void_));
		insertStatement.executeUpdate();

	}

	/*
	 *	Convierte un entero en el codigo de tipo de identificador
	 */
	private String formatSuffix (int index)
	{
		// 1 es vacio; el resto, dos digitos con ceros a la izquierda
		return (index == 1) ? "" :
		  Integer.toString (index + 100).substring (1);
	}

	/*
	 *	Lee registros IVA de un periodo
	 *
	 *	@param	iniDate	Fecha inicial
	 *	@param	endDate	Fecha final
	 *	@param	recc	true si leemos RECC
	 */
	private void loadIvaRecords (XDate iniDate, XDate endDate, boolean recc)
	  throws SQLException
	{
		reportStep ("Leyendo registros de IVA...");
		assert !recc || !isIssued();
		// The operations table name is built from the source table by replacing its first three
		// characters: IVASOP gives IVASSOP, and IVAREP gives IVASREP.
		String opTable = "IVAS" + tableName.substring (3);
		// Only RECC rows carry clave "07". All other rows leave it null.
		String key = recc ? "07" : null;

		StringBuilder sb = new StringBuilder();
		sb.append ("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
		sb.append ("DOCUMENTO,FECHADOC,FECHAOPE,");
		sb.append ("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
		sb.append ("DUANUMERO,DUAFECHA,CAMBIO,BASEEX,GASTOSF,");
		sb.append ("BASERET,PORRET,IMPRET,S.CONTRAP");
		for (int i = 1; i <= 4; i++)
		{
			sb.append (",IVABIM" + i);
			sb.append (",IVAPOR" + i);
			sb.append (",IVAIMP" + i);
			sb.append (",RECBIM" + i);
			sb.append (",RECPOR" + i);
			sb.append (",RECIMP" + i);
		}
		if (isIssued())
			sb.append (",N.ANYO");
		sb.append (" FROM " + tableName + "," + opTable + " S,CONTACTOS C");
		if (isIssued())
			sb.append (",IVANUL N");
		sb.append (" WHERE SERIE=S.CODIGO ");
		sb.append ("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		if (isIssued())
		{
			// "*=" is the old-style left outer join, so invoices without an IVANUL entry are still
			// returned.
			sb.append ("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
			sb.append ("AND NUMERO*=N.NUMERO ");
		}
		sb.append ("AND S.TIPOFAC<>'D' ");
		// For IVASOP, DUA import invoices are left out here and read by loadDuaRecords. RECC and
		// non-RECC invoices are read in separate passes.
		if (!isIssued())
		{
			sb.append ("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");
			sb.append ("AND RECC=" + recc + " ");
		}
		sb.append ("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
		sb.append ("INDEX FECHAREG>'" + iniDate + "'");
		sb.append (",FECHAREG<'" + endDate + "'");
		try (SQLQuery query = createQuery (sb.toString()))
		{
			query.run();
			while (query.hasNext())
			{
				// copyRecordRows reads the current row only. Advancing the cursor stays here.
				copyRecordRows (query, key);
				query.next();
			}
		}
	}

	/*
	 *	Escribe las filas de un registro
	 *
	 *	@param	qry	Query con los datos
	 *	@param	key	Clave a escribir en las filas
	 */
	private void copyRecordRows (SQLQuery qry, String key) throws SQLException
	{
		final Integer year = qry.getInteger ("ANYO");
		final String series = qry.getString ("SERIE");
		final Integer number = qry.getInteger ("NUMERO");
		int file = 1;
		String doc = qry.getString ("DOCUMENTO");
		XDate date = qry.getDate ("FECHAREG");
		XDate opDate = qry.getDate ("FECHAOPE");
		Integer idType = qry.getInteger ("C.TIPONIF");
		String cntry = qry.getString ("C.CODPAIS");
		String dni = qry.getString ("C.DNICIF");
		String name = qry.getString ("C.NOMBREF");
		// With the outer join to IVANUL, N.ANYO is null for invoices that have no match there. A
		// non-null value marks the invoice as void. That only applies to IVAREP, where the join is
		// added.
		boolean void_ = isIssued() && qry.get ("N.ANYO") != null;

		if (void_)
		{
			// A void invoice gets a single row with no amounts and IVANUL set.
			insertRow (year, series, number, Integer.valueOf (file++),
			  date, opDate, doc, idType, cntry, dni, name, key,
			  null, null, null, null, null, null, null, null, null, null,
			  null, null, null, true);
		}
		else
		{
			BigDecimal retBase = convertAmount (qry, "BASERET");
			BigDecimal retRate = qry.getBigDecimal ("PORRET");
			BigDecimal retAmount = computeTaxAmount (qry,
			  "BASERET", "PORRET", "IMPRET");
			String account = lookupAccountName (year, series, number);
			for (int i = 1; i <= 4; i++)
			{
				BigDecimal vatBase = convertAmount (qry, "IVABIM" + i);
				BigDecimal vatRate = qry.getBigDecimal ("IVAPOR" + i);
				BigDecimal vatAmount = amountFor (qry, "IVA", i);
				BigDecimal recRate = qry.getBigDecimal ("RECPOR" + i);
				BigDecimal recAmount = amountFor (qry, "REC", i);
				BigDecimal amount = vatBase.add (vatAmount).add (recAmount);
				// VAT slots with a zero base are skipped, and ORDEN advances only for rows
				// actually written.
				if (vatBase.signum() != 0)
				{
					insertRow (year, series, number, Integer.valueOf (file++),
					  date, opDate, doc, idType, cntry, dni, name, key,
					  amount, vatBase, vatRate, vatAmount,
					  recRate, recAmount, retBase, retRate, retAmount,
					  account, null, null, null, false);
					// Retention and counterpart account are written only on the first row with a
					// non-zero base. This keeps them from being repeated on later rows of the same
					// invoice. If no VAT row is written, they move to the extra BASEEX/GASTOSF
					// row.
					retBase = retRate = retAmount = null;
					account = null;
				}
			}

			// Fila adicional para BASEEX y GASTOSF, sin IVA
			BigDecimal totalBase = convertAmount (qry, "BASEEX").add
			  (convertAmount (qry, "GASTOSF"));
			if (totalBase.signum() != 0)
			{
				insertRow (year, series, number, Integer.valueOf (file++),
				  date, opDate, doc, idType, cntry, dni, name, key,
				  totalBase, totalBase, DecimalConstants.ZERO,
				  DecimalConstants.ZERO,
				  null, null, retBase, retRate, retAmount, account, null,
				  null, null, false);
			}
		}
	}

	/*
	 *	Obtiene el nombre de la primera cuenta del detalle de IVA
	 */
	private String lookupAccountName (Integer year, String series,
	  Integer number) throws SQLException
	{
		// The statement is prepared once and reused for every invoice. It is closed and reset in
		// close().
		if (accountNameStatement == null)
		{
			String detailsTable = "IVAD" + tableName.substring (3);
			accountNameStatement = prepare
			("SELECT C.NOMBRE FROM " + detailsTable + ",CUENTAS C " +
			 "WHERE CUENTA=C.CODIGO " +
			 "ORDER BY ANYO,SERIE,NUMERO,CODIGO " +
			 "INDEX ANYO=?,SERIE=?,NUMERO=?");
			accountNameStatement.setFetchSize (1);
		}
		int i = 1;
		accountNameStatement.setObject (i++, year);
		accountNameStatement.setObject (i++, series);
		accountNameStatement.setObject (i++, number);
		ResultSet rs = accountNameStatement.executeQuery();
		// Only the first account by CODIGO is used. An invoice without detail lines gets a null
		// counterpart.
		return rs.next() ? rs.getString (1) : null;
	}

	/*
	 *	Lee y escribe registros DUA
	 */
	private void loadDuaRecords (XDate iniDate, XDate endDate)
	  throws SQLException
	{
		// DUA records exist only for IVASOP.
		if (isIssued()) return;
		reportStep ("Leyendo registros DUA...");

		StringBuilder sb = new StringBuilder();
		sb.append ("SELECT ANYO,SERIE,NUMERO,DUAFECHA,DUAFECHAREG,");
		sb.append ("FECHADOC,FECHAOPE,");
		sb.append ("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
		sb.append ("DUANUMERO,DUABASEEX");
		for (int i = 1; i <= 4; i++)
		{
			sb.append (",DUABIM" + i);
			sb.append (",DUAPOR" + i);
			sb.append (",DUAIMP" + i);
		}
		sb.append (" FROM IVASOP,IVASSOP S,CONTACTOS C ");
		sb.append ("WHERE SERIE=S.CODIGO ");
		sb.append ("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		sb.append ("AND S.TIPOPER='X' AND S.DUA ");
		sb.append ("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		sb.append ("INDEX DUAFECHAREG>'" + iniDate + "'");
		sb.append (",DUAFECHAREG<'" + endDate + "'");
		try (SQLQuery query = createQuery (sb.toString()))
		{
			query.run();
			while (query.hasNext())
			{
				final Integer year = query.getInteger ("ANYO");
				final String series = query.getString ("SERIE");
				final Integer number = query.getInteger ("NUMERO");
				int file = 1;
				String doc = query.getString ("DUANUMERO");
				XDate date = query.getDate ("DUAFECHAREG");
				XDate opDate = query.getDate ("FECHAOPE");
				Integer idType = query.getInteger ("C.TIPONIF");
				String cntry = query.getString ("C.CODPAIS");
				String dni = query.getString ("C.DNICIF");
				String name = query.getString ("C.NOMBREF");
				for (int i = 1; i <= 4; i++)
				{
					BigDecimal vatBase = query.getBigDecimal ("DUABIM" + i);
					BigDecimal vatRate = query.getBigDecimal ("DUAPOR" + i);
					BigDecimal vatAmount = query.getBigDecimal ("DUAIMP" + i);
					BigDecimal amount = vatBase.add (vatAmount);
					if (vatBase.signum() != 0)
					{
						insertRow (year, series, number, Integer.valueOf (file++),
						  date, opDate, doc, idType, cntry, dni, name, null,
						  amount, // total
						  vatBase, vatRate, vatAmount, null, null,
						  null, null, null, null, null, null, null, false);
					}
				}

				// Fila adicional para DUABASEEX, sin IVA
				BigDecimal totalBase = query.getBigDecimal ("DUABASEEX");
				if (totalBase.signum() != 0)
				{
					insertRow (year, series, number, Integer.valueOf (file++),
					  date, opDate, doc, idType, cntry, dni, name, null,
					  totalBase, totalBase, DecimalConstants.ZERO,
					  DecimalConstants.ZERO,
					  null, null, null, null, null, null, null, null, null, false);
				}
				query.next();
			}
		}
	}

	/*
	 *	Carga los pagos RECC de un periodo
	 *
	 *	@param	iniDate	Fecha inicial
	 *	@param	endDate	Fecha final
	 */
	private void loadPayments (XDate iniDate, XDate endDate) throws SQLException
	{
		if (isIssued()) return;
		reportStep ("Leyendo pagos RECC...");
		StringBuilder sb = new StringBuilder();
		sb.append ("SELECT CAMBIO,IMPORTE,FECHAPAG,BANCO,CODIGO,I.ANYO,");
		sb.append ("I.SERIE,I.NUMERO,I.DOCUMENTO,I.FECHAREG,I.FECHAOPE,");
		sb.append ("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
		sb.append ("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,");
		sb.append ("T.SERIE,T.NUMERO ");
		// Joining #IVA with X.ORDEN=1 limits the payments to invoices that loadIvaRecords has
		// already written, so this must run after that step.
		sb.append ("FROM PAGOS,PAGOSIVA P,#IVA X,IVASOP I,");
		sb.append ("CONTACTOS C,BANCOS B,PAGOSTAL T ");
		sb.append ("WHERE CODIGO=P.PAGO ");
		sb.append ("AND P.ANYO=X.ANYO AND P.SERIE=X.SERIE ");
		sb.append ("AND P.NUMERO=X.NUMERO AND 1=X.ORDEN ");
		sb.append ("AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE ");
		sb.append ("AND P.NUMERO=I.NUMERO ");
		sb.append ("AND I.CONTIP=C.TIPO AND I.CONCOD=C.CODIGO ");
		sb.append ("AND BANCO=B.CODIGO AND CODIGO*=T.PAGO ");
		sb.append ("AND I.RECC ");			// Pagos sobre RECC
		sb.append ("ORDER BY FECHAPAG,CODIGO INDEX ");
		sb.append ("FECHAPAG>'" + iniDate + "',FECHAPAG<'" + endDate + "'");
		try (SQLQuery query = createQuery (sb.toString()))
		{
			query.run();
			while (query.hasNext())
			{
				BigDecimal amount = convertAmount (query, "IMPORTE");
				final Integer year = query.getInteger ("I.ANYO");
				final String series = query.getString ("I.SERIE");
				final Integer number = query.getInteger ("I.NUMERO");
				// Invoice rows are numbered from 1 in ORDEN. Payment rows take 4 plus the payment
				// code so that each payment of an invoice gets its own key within
				// (ANYO,SERIE,NUMERO,ORDEN).
				Integer file = 4 + query.getInt ("CODIGO");
				String doc = query.getString ("I.DOCUMENTO");
				XDate date = query.getDate ("I.FECHAREG");
				XDate opDate = query.getDate ("I.FECHAOPE");
				Integer idType = query.getInteger ("C.TIPONIF");
				String cntry = query.getString ("C.CODPAIS");
				String dni = query.getString ("C.DNICIF");
				String name = query.getString ("C.NOMBREF");
				XDate payDate = query.getDate ("FECHAPAG");
				String account = bankAccount (query);
				// Payment rows carry only the amount and payment data, with clave "07". The method
				// is "05" when a bank account was found and "04" otherwise. For "04" the mode is
				// the text "Efectivo".
				insertRow (year, series, number, file,
				  date, opDate, doc, idType, cntry, dni, name, "07",
				  amount, null, null, null, null, null, null, null, null, null,
				  payDate, (account == null) ? "04" : "05",
				  (account == null) ? "Efectivo" : account, false);
				query.next();
			}
		}
	}

	/*
	 *	Obtiene una cuenta bancaria de un pago
	 *
	 *	@param	qry	Query con el registro
	 *	@return	La cuenta bancaria o null si el pago fue en efectivo
	 */
	private String bankAccount (SQLQuery qry)
	{
		String account = qry.getString ("B.IBAN");
		String entity = qry.getString ("B.ENTIDAD");
		if (account == null)
		{
			if (entity == null) return null;
			account = "";
		}
		// An IBAN of up to 4 characters is treated as incomplete, and the entity, branch, control
		// digits and account are appended after it, separated by "-". A null IBAN together with a
		// null entity means cash, and the method returns null.
		if ((account.length() <= 4) && (entity != null))
		{
			if (account.length() > 0) account += '-';
			account += entity + '-' +
			  qry.getString ("B.SUCURSAL") + '-' +
			  qry.getString ("B.DCONTROL") + '-' +
			  qry.getString ("B.NCUENTA");
		}
		return account;
	}

	/*
	 *	Borra las facturas RECC sin ninguna fila dentro del periodo
	 *
	 *	@param	iniDate	Fecha inicial
	 *	@param	endDate	Fecha final
	 */
	private void purgeRecc (XDate iniDate, XDate endDate) throws SQLException
	{
		reportStep ("Depurando RECC...");
		Integer year = null;
		String series = null;
		Integer number = null;
		boolean discard = false;
		try (SQLQuery query = createQuery
		  ("SELECT ANYO,SERIE,NUMERO,FECHA,FECHAPAG FROM #IVA " +
		   "ORDER BY ANYO,SERIE,NUMERO,ORDEN"))
		{
			try (PreparedStatement stmt = prepare
			  ("DELETE FROM #IVA WHERE ANYO=? AND SERIE=? AND NUMERO=?"))
			{
				query.run();
				while (query.hasNext())
				{
					Integer thisYear = query.getInteger ("ANYO");
					String thisSeries = query.getString ("SERIE");
					Integer thisNumber = query.getInteger ("NUMERO");
					XDate thisDate = (query.getDate ("FECHAPAG") != null) ?
					  query.getDate ("FECHAPAG") : query.getDate ("FECHA");
					if (!equalValues (year, thisYear)
					 || !equalValues (series, thisSeries)
					 || !equalValues (number, thisNumber))
					{
						if (discard) deleteRow (stmt, year, series, number);
						year = thisYear;
						series = thisSeries;
						number = thisNumber;
						discard = true;
					}
					if ((thisDate.compareTo (iniDate) >= 0) &&
					 (thisDate.compareTo (endDate) <= 0))
						discard = false;
					query.next();
				}
				if (discard) deleteRow (stmt, year, series, number);
			}
		}
	}

	/*
	 *	Borra una factura RECC temporal
	 *
	 *	@param	stmt	Statement
	 *	@param	year	Ejercicio
	 *	@param	series	Serie
	 *	@param	number	Numero
	 */
	private void deleteRow (PreparedStatement stmt, Integer year,
	  String series, Integer number) throws SQLException
	{
		int i = 1;
		stmt.setObject (i++, year);
		stmt.setObject (i++, series);
		stmt.setObject (i++, number);
		// The invoice was found in #IVA moments before, so a delete that affects no rows is
		// reported as an error.
		if (stmt.executeUpdate() == 0)
			throw new SQLException ("Error al depurar RECC.");
	}

	/*
	 *	Convierte un importe a euros segun el cambio
	 */
	private BigDecimal convertAmount (SQLQuery qry, String name)
	{
		BigDecimal amount = qry.getBigDecimal (name);
		BigDecimal change = qry.getBigDecimal ("CAMBIO");
		// A rate of exactly 1 leaves the amount and its scale untouched. Any other rate is applied
		// and rounded, e.g. 100.00 × 1.1 = 110.000, which becomes 110.00.
		if (change.compareTo (DecimalConstants.ONE) != 0)
		{
			amount = amount.multiply (change).setScale (2, RoundingMode.HALF_UP);
		}
		return amount;
	}

	/*
	 *	Obtiene un importe
	 *
	 *	@param	qry	Query con los datos
	 *	@param	baseName	"IVA" o "REC"
	 *	@param	index	Indice (1 a 4)
	 */
	private BigDecimal amountFor (SQLQuery qry, String baseName, int index)
	{
		return computeTaxAmount (qry, baseName + "BIM" + index,
		  baseName + "POR" + index, baseName + "IMP" + index);
	}

	/*
	 *	Obtiene un importe IVA o REC desde los campos individuales
	 *
	 *	@param	qry	Query con los datos
	 *	@param	bimField	Campo base imponible
	 *	@param	porField	Campo porcentaje
	 *	@param	impField	Campo importe
	 */
	private BigDecimal computeTaxAmount (SQLQuery qry, String bimField,
	  String porField, String impField)
	{
		// When CAMBIO is 1, the stored amount is used as is. Otherwise the tax is recomputed from
		// the converted base. For example, a converted base of 200.00 at a rate of 21 gives 42.00,
		// rounded HALF_UP to 2 decimals.
		return (qry.getBigDecimal ("CAMBIO").compareTo (DecimalConstants.ONE) == 0) ?
		  qry.getBigDecimal (impField) : convertAmount (qry, bimField)
		    .multiply (qry.getBigDecimal (porField))
		    .divide (DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	/*
	 *	true si la tabla es IVAREP, false si es IVASOP
	 */
	private boolean isIssued()
	{
		// Any table other than IVAREP or IVASOP is rejected with an AssertionError.
		if ("IVAREP".equals (tableName)) return true;
		if ("IVASOP".equals (tableName)) return false;
		throw new AssertionError();
	}

	/*
	 *	Abre la consulta de resultados sobre la tabla temporal
	 */
	private void openResultQuery() throws SQLException
	{
		assert resultQuery == null;
		// Results are returned in primary-key order, so the rows of an invoice come out together,
		// starting at ORDEN 1.
		resultQuery = createQuery
		  ("SELECT * FROM #IVA ORDER BY ANYO,SERIE,NUMERO,ORDEN");
		resultQuery.run();
	}

	/*
	 *	Obtiene la fila actual
	 *
	 *	@return La fila u 'null' si no hay mas
	 */
	@Override
	public SQLRow fetchRow() throws SQLException
	{
		if (!resultQuery.hasNext()) return null;
		// The same SQLRow instance is refilled on every call, so a caller must copy its values
		// before fetching the next row.
		row.set (resultQuery);
		resultQuery.next();
		return row;
	}

	/*
	 *	Cierra el stream
	 */
	@Override
	public void close() throws SQLException
	{
		closeQuietly (insertStatement);
		insertStatement = null;
		closeQuietly ((AutoCloseable) resultQuery);
		resultQuery = null;
		closeQuietly (accountNameStatement);
		accountNameStatement = null;
	}
}
