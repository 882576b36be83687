package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

import lib.util.ArrayDeque;
import lib.util.XDate;

public abstract class AbstractVatReport extends RowTypedSession
{
 	protected boolean summary;
 	protected SQLQuery repQuery;
 	protected SQLQuery sopQuery;
 	protected SQLQuery duaQuery;
 	private CashBasisVatPayments loader;
 	/** Resultados para las sentencias {@link #fetchRow()} */
 	private ArrayDeque output=new ArrayDeque();
 	protected boolean requivalence;
 
 	protected abstract void buildRows();
	protected abstract Map rowsByRate(String regimeType,String invoiceType,BigDecimal rate);
	protected abstract void addDetailLine(boolean repercussion,String invoiceType,String regimeType,String operationType,
		boolean usedGoods,boolean reverseCharge,
		boolean nsrloc,boolean iva369,
		boolean agyp,boolean recc,
		BigDecimal exchangeRate,BigDecimal base,BigDecimal percent,BigDecimal amount,boolean surcharge)
		throws SQLException;
	
	protected void generate(XDate dateFrom,XDate dateTo,boolean summary) throws SQLException
	{
		this.summary=summary;
		// Clears pending output and closes the previous queries, so one instance can be
		// regenerated without rows from an earlier run leaking into fetchRow.
		close();
		if (!summary) prepare();
		
		VatBookQuery.checkDateRange(dateFrom,dateTo);
		// Loaded before runQueries because validateQuery uses requivalence to decide whether
		// non-deductible bases outside national operations are rejected.
		loadRequivalence();
		refreshLoader(dateTo);
		// Must run after refreshLoader, because accumulateDetails at the end of runQueries reads
		// payments from the loader.
		runQueries(dateFrom,dateTo);
		buildRows();
	}
	
	/** Permite que las clases derivadas ejecuten código de preparación
	 * cuando se generan libros completos. */
	protected void prepare() {}

	private void loadRequivalence() throws SQLException
	{
		try (Statement st=createStatement())
		{
			ResultSet rs=st.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
			rs.next(); requivalence=rs.getBoolean("REQUIV");
		}
	}


	private void refreshLoader(XDate toDate) throws SQLException
	{
		if (loader==null) 
		{
			loader=new CashBasisVatPayments();
			loader.attach(this);
		}
		loader.checkCashCriterion(toDate);
	}

	protected void runQueries(XDate dateFrom,XDate dateTo) throws SQLException
	{
		repQuery=buildIvaQuery("IVAREP",dateFrom,dateTo);
		sopQuery=buildIvaQuery("IVASOP",dateFrom,dateTo);
		duaQuery=buildDuaQuery(dateFrom,dateTo);
		processQuery(repQuery);
		processQuery(sopQuery);
		processQuery(duaQuery);
		accumulateDetails(dateFrom,dateTo);
	}

	private void processQuery(SQLQuery query) throws SQLException
	{
		query.run();
		while (query.hasNext())
		{
			validateQuery(query);
			addAmounts(query);
			query.next();
		}
	}

	private void validateQuery(SQLQuery query) throws SQLException
	{
		// The three queries are told apart by identity, so repQuery, sopQuery and duaQuery must
		// already hold the query being processed.
		boolean r=query==repQuery;
		boolean d=query==duaQuery;
		boolean usedGoods=r?query.getBoolean("S.REBU"):false;
		boolean reverseCharge=query.getBoolean("S.ISP");
		// DUA is only selected for IVASOP and for the DUA query, so it is never read on
		// repercussion rows.
		boolean nsrloc=r?false:query.getBoolean("S.DUA");
		boolean recc=query==sopQuery?query.getBoolean("RECC"):false;

		assert r || query==sopQuery || d;
		String operationType=query.getString("S.TIPOPER");
	
		if (d)
		{
			checkPercentages(query,"DUA");
		}
		else 
		{
			checkPercentages(query,"IVA");
			checkPercentages(query,"REC");
		}
		// Only a DUA import (operation "X" with the DUA flag) is rejected here; other
		// reverse-charge rows go on to the checks below.
		if (reverseCharge && "X".equals(operationType) && (nsrloc))
			throw new SQLException(describeQuery(query)+
				"Una importación con DUA no puede ser inversión del sujeto pasivo."); 

		boolean equivSurcharge=false;
		boolean nonDeductible=false;
		// Any non-zero RECBIM or RECIMP slot counts. On output rows it is an equivalence
		// surcharge, on input rows a non-deductible base, and the first hit is enough.
		if (!d) for (int x=1;x<=4;x++)
		{
			if (query.getBigDecimal("RECBIM"+x).signum()!=0 ||
				query.getBigDecimal("RECIMP"+x).signum()!=0)
			{
				if (r) equivSurcharge=true; else nonDeductible=true;
				break;
			}
		}
		
		if ("N".equals(operationType) && !reverseCharge) 
		{
			// OK, operaciones nacionales sin inversión del sujeto pasivo.
			// Todas las opciones de operación son posibles: bienes usados,
			// criterio de caja, recargo equivalencia, bases imponibles
			// no deducibles.
		}
		else 
		{
			// El resto de formas de liquidacion (intracomunitarias,
			// exteriores, inversión del sujeto pasivo)  no admiten
			// bienes usados, criterio de caja, etc.

			if (usedGoods) throw new SQLException(describeQuery(query)+
				"El régimen especial de bienes usados sólo se puede aplicar "+
				"en operaciones nacionales y no admite inversión del sujeto pasivo.");

			if (recc) throw new SQLException(describeQuery(query)+
				"El régimen especial de criterio de caja sólo se puede aplicar "+
				"en operaciones nacionales y no admite inversión del sujeto pasivo.");

			if (equivSurcharge) throw new SQLException(describeQuery(query)+
				"El recargo de equivalencia sólo se admite en operaciones "+
				"nacionales sin inversión del sujeto pasivo.");

			// If the company has equivalence surcharge enabled in PARIVA, non-deductible bases are
			// accepted for any operation type.
			if (nonDeductible && !requivalence)
				throw new SQLException(describeQuery(query)+
					"Las bases imponibles no deducibles sólo se admiten "+
					"en operaciones nacionales sin inversión del sujeto pasivo.");
		}
	}

	/**
	 * Rejects a slot with an amount but a zero rate. A zero amount with a non-zero rate is
	 * accepted.
	 */
	private void checkPercentages(SQLQuery query,String prefix) throws SQLException
	{
		for (int x=1;x<=4;x++)
		{
			if (query.getBigDecimal(prefix+"IMP"+x).signum()!=0 &&
				query.getBigDecimal(prefix+"POR"+x).signum()==0)
				throw new SQLException(describeQuery(query)+
					"Hay importes cuyo porcentaje es 0.");
		}
	}
	
	private String describeQuery(SQLQuery query)
	{
		// DUA rows are also described as "soportado", since only repQuery counts as repercussion.
		return "IVA"+
			(query==repQuery?" repercutido ":" soportado ")+
			query.get("ANYO")+"."+query.get("SERIE")+"."+query.get("NUMERO");
	}

	private void addAmounts(SQLQuery query) throws SQLException
	{
		boolean r=query==repQuery;
		boolean d=query==duaQuery;
		boolean usedGoods=r?query.getBoolean("S.REBU"):false;
		boolean reverseCharge=query.getBoolean("S.ISP");
		boolean nsrloc=r?query.getBoolean("S.NSRLOC"):false;
		boolean iva369=r?query.get("S.IVA369")!=null:false;
		boolean agyp=query==sopQuery?query.getBoolean("S.AGYP"):false;
		boolean recc=query==sopQuery?query.getBoolean("RECC"):false;

		assert r || query==sopQuery || d;
		String invoiceType=query.getString("S.TIPOFAC");
		String regimeType=query.getString("S.TIPOREG");
		String operationType=query.getString("S.TIPOPER");
		// DUA amounts are taken as already in the local currency, so a rate of one is passed. The
		// other rows use the document's CAMBIO.
		BigDecimal exchangeRate= d?DecimalConstants.ONE: query.getBigDecimal("CAMBIO"); 

		// DUA rows are always passed as input (repercussion=false) with only the customs base.
		// Invoice rows pass BASEEX and GASTOSF as two separate zero-rate lines.
		if (d)
		{
			addDetailLine(false,invoiceType,regimeType,operationType,
				usedGoods,reverseCharge,nsrloc,iva369,agyp,recc,
				exchangeRate,query.getBigDecimal("DUABASEEX"),
				DecimalConstants.ZERO,DecimalConstants.ZERO,false /* no recargo */);
		}
		else
		{
			addDetailLine(r,invoiceType,regimeType,operationType,
				usedGoods,reverseCharge,nsrloc,iva369,agyp,recc,
				exchangeRate,query.getBigDecimal("BASEEX"),
				DecimalConstants.ZERO,DecimalConstants.ZERO,false /* no recargo */);
			addDetailLine(r,invoiceType,regimeType,operationType,
				usedGoods,reverseCharge,nsrloc,iva369,agyp,recc,
				exchangeRate,query.getBigDecimal("GASTOSF"),
				DecimalConstants.ZERO,DecimalConstants.ZERO,false /* no recargo */);
		}

		// Up to four rate slots per document. Every slot is passed on, including empty ones, and
		// the subclass decides what to keep.
		for (int x=1;x<=4;x++)
		{
			if (d)
			{
				addDetailLine(false,invoiceType,regimeType,operationType,
					usedGoods,reverseCharge,nsrloc,iva369,agyp,recc,

					exchangeRate,query.getBigDecimal("DUABIM"+x),
					query.getBigDecimal("DUAPOR"+x),query.getBigDecimal("DUAIMP"+x),
					false /* no recargo */);
			}
			else
			{
				addDetailLine(r,invoiceType,regimeType,operationType,
					usedGoods,reverseCharge,nsrloc,iva369,agyp,recc,
					exchangeRate,query.getBigDecimal("IVABIM"+x),
					query.getBigDecimal("IVAPOR"+x),query.getBigDecimal("IVAIMP"+x),
					false /* no recargo */);
				addDetailLine(r,invoiceType,regimeType,operationType,
					usedGoods,reverseCharge,nsrloc,iva369,agyp,recc,
					exchangeRate,query.getBigDecimal("RECBIM"+x),
					query.getBigDecimal("RECPOR"+x),query.getBigDecimal("RECIMP"+x),
					true /* recargo */);
			}
		}
	}

	/** Agrega una nueva línea al mapa de registros.
	  * La nueva línea tiene porcentaje, base imponible e
	  * importe especificados. Si el porcentaje ya existía
	  * en el mapa, se acumulan base e importe a los valores
	  * existentes.
	  * @param rows [in/out] el mapa en el que se guarda linea por linea
	  * @param base [in] el importe a añadir a la base imponible
     * @param percent [in] el porcentaje a añadir
	  * @param amount [in] el importe a añadir a la cuota.
	  */
	protected void accumulate(Map rows,BigDecimal base,
		BigDecimal percent,BigDecimal amount)
	{
		// The key is the normalized rate, so 21 and 21.00 fall into the same row instead of two.
		percent=normalizeDecimal(percent);
		SQLRow row=(SQLRow)rows.get(percent);
		if (row==null)
		{
			row=newRow();
			row.set("BASE",base);
			row.set("PORCENT",percent);
			row.set("IMPORTE",amount);
			// The map keeps the caller's base and amount objects; later additions replace the
			// field values rather than changing those objects.
			rows.put(percent,row);
		}
		else
		{
			row.set("BASE",row.getBigDecimal("BASE").add(base));
			row.set("IMPORTE",row.getBigDecimal("IMPORTE").add(amount));
		}
	}

	private void accumulateDetails(XDate dateFrom,XDate dateTo) throws SQLException
	{
		SQLQuery query=loader.queryPayments(dateFrom,dateTo);
		while (query.hasNext())
		{
			BigDecimal amount=query.getBigDecimal("IMPORTE");
			BigDecimal ratio=loader.netAmount(query);
			// Skips payments with zero amount or zero document total, so prorate is never called
			// with a zero ratio.
			if (amount.signum()!=0 && ratio.signum()!=0)
			{
				String regimeType=query.getString("S.TIPOREG");
				String invoiceType=query.getString("S.TIPOFAC");

				BigDecimal base=sumFields(amount,ratio,query,"I.BASEEX","I.GASTOSF");
				// Non-rated amounts (base plus financial expenses) are prorated together and
				// stored under rate zero.
				accumulate(rowsByRate(regimeType,invoiceType,DecimalConstants.ZERO),base,DecimalConstants.ZERO,DecimalConstants.ZERO);

				for (int x=1;x<=4;x++)
				{
					BigDecimal percent=query.getBigDecimal("I.IVAPOR"+x);
					base=sumFields(amount,ratio,query,"I.IVABIM"+x);
					BigDecimal fee=sumFields(amount,ratio,query,"I.IVAIMP"+x);

					accumulate(rowsByRate(regimeType,invoiceType,percent),base,percent,fee);
				}
			}
			query.next();
		}
	}

	/**
	 * Adds the named fields first and prorates the sum once. For example, BASEEX 80 plus GASTOSF
	 * 20 gives 100, and a payment of half the total yields 50.
	 */
	private BigDecimal sumFields(BigDecimal amount,
		BigDecimal ratio,SQLQuery query,String... names)
	{
		BigDecimal sum=DecimalConstants.ZERO;
		for (String name : names) sum=sum.add(query.getBigDecimal(name));
		return loader.proportionalAmount(amount,ratio,sum);
	}
	
	private SQLQuery buildIvaQuery(String tableName,XDate dateFrom,
		XDate dateTo) throws SQLException
	{
		// Turns "IVAREP" into "IVASREP" and "IVASOP" into "IVASSOP", the series table joined as S.
		final String detailsTable="IVAS"+tableName.substring(3);
		boolean repercussion="IVAREP".equals(tableName);

		StringBuilder b=new StringBuilder();
		b.append("SELECT ANYO,SERIE,NUMERO,CAMBIO,BASEEX,GASTOSF,");
		b.append("S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.ISP");
			// Para IVAREP.
		if (repercussion) b.append(",S.NSRLOC,S.IVA369,S.REBU");
			// Para IVASOP.
		else b.append(",S.DUA,S.AGYP,RECC");
		for (int x=1;x<=4;x++)
		{
			b.append(",IVABIM"+x); 
			b.append(",IVAPOR"+x);
			b.append(",IVAIMP"+x);
			b.append(",RECBIM"+x); 
			b.append(",RECPOR"+x);
			b.append(",RECIMP"+x);
		}
		b.append(" FROM "+tableName+","+detailsTable+" S");
		if (repercussion) b.append(",IVANUL N");
		b.append(" WHERE SERIE=S.CODIGO ");
		if (repercussion)
		{
			// The *= conditions join IVANUL as an optional match and N.ANYO=NULL keeps only
			// invoices that have no matching IVANUL row.
			b.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
			b.append("AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");
		}
		b.append("AND S.TIPOFAC<>'D' ");
		if (repercussion) b.append("AND (S.NSRLOC OR S.IVA369=NULL) ");
		else b.append("AND (S.TIPOPER<>'X' OR NOT S.DUA) ");
		b.append("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
		// Both bounds of the index range are written as strict comparisons on the registration
		// date.
		b.append("INDEX FECHAREG>'"+dateFrom+"',");
		b.append("FECHAREG<'"+dateTo+"'");
						
		return createQuery(b.toString());
	}

	private SQLQuery buildDuaQuery(XDate dateFrom,XDate dateTo) throws SQLException
	{
		StringBuilder b=new StringBuilder();
		b.append("SELECT ANYO,SERIE,NUMERO,");
		b.append("DUABASEEX,S.TIPOFAC,S.TIPOREG,S.TIPOPER,S.ISP,S.DUA");
		for (int x=1;x<=4;x++)
		{
			b.append(",DUABIM"+x); 
			b.append(",DUAPOR"+x);
			b.append(",DUAIMP"+x);
		}
		b.append(" FROM IVASOP,IVASSOP S ");
		b.append("WHERE SERIE=S.CODIGO AND S.TIPOFAC<>'D' ");
		b.append("AND S.TIPOPER='X' AND S.DUA ");
		b.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		b.append("INDEX DUAFECHAREG>'"+dateFrom+"'");
		b.append(",DUAFECHAREG<'"+dateTo+"'");
		return createQuery(b.toString());
	}


	/** Agrega un nuevo registro a la colección de la sentencia. Este
	  * registro se devolverá con {@link #fetchRow}. */
	protected final void emit(SQLRow row) { output.enqueue(row); }

	/** Procesa el mapa de registros {@code rows} y los envía uno por uno hacia
	  * la query. El primer registro obtiene un nuevo campo "TIPO" con el valor
	  * indicado. Si no hay nada que guardar (el mapa está vacio), se envía
	  * un registro con ceros para indicarlo. */
	protected final void emitGroups(SQLRow totals,Map rows,String caption)
	{
		Iterator it=rows.values().iterator();
		// An empty map still emits one zero row with the caption, so every group shows up in the
		// summaries.
		if (!it.hasNext())
		{
			// No había nada que guardar. Introduciremos un registro en cero
			// para indicarlo y así poder mostrarlo en los resúmenes.
			SQLRow row=newRow();
			row.set("TIPO",caption); 
			row.set("BASE",DecimalConstants.ZERO); 
			row.set("PORCENT",DecimalConstants.ZERO);
			row.set("IMPORTE",DecimalConstants.ZERO);
			emit(row);

			// Y, si se piden totales, una línea de total en cero.
			if (summary && totals!=null)
			{
				row=newRow();
				row.set("TOTAL","Total:"); 
				row.set("BASE",DecimalConstants.ZERO); 
				row.set("IMPORTE",DecimalConstants.ZERO);
				emit(row);
			}
			return;
		}

		// Agregamos la primera línea.
		SQLRow row=(SQLRow)it.next();
		// Only the first row of a group gets TIPO. The rest are emitted as they are and summed
		// into base and amount.
		row.set("TIPO",caption); 
		emit(row);

		// Y entramos en el bucle para que el resto de líneas no
		// incluya el literal.
		BigDecimal base=row.getBigDecimal("BASE"); 
		BigDecimal amount=row.getBigDecimal("IMPORTE");
		for (;it.hasNext();)
		{
			row=(SQLRow)it.next();
			emit(row);
			base=base.add(row.getBigDecimal("BASE"));
			amount=amount.add(row.getBigDecimal("IMPORTE"));
		}
		
		// El total general (de la matriz) en las versiones totalistas.
		if (totals!=null)
		{
			if (summary)
			{
				row=newRow();
				row.set("TOTAL","Total:"); 
				row.set("BASE",base);
				row.set("IMPORTE",amount);
				emit(row);
			}

			// Y añadimos los totales acumulados al total total.
			totals.set("BASE",totals.getBigDecimal("BASE").add(base));
			totals.set("IMPORTE",totals.getBigDecimal("IMPORTE").add(amount));
		}
	}
	
	@Override public SQLRow fetchRow()
		{ return output.isEmpty()?null:(SQLRow)output.removeFirst(); }
	
	@Override public void close() throws SQLException
	{
		output.clear();
		closeQuietly(repQuery); repQuery=null;
		closeQuietly(sopQuery); sopQuery=null;
		closeQuietly(duaQuery); duaQuery=null;
		// The loader is closed but kept, so refreshLoader reuses it on the next generate call.
		closeQuietly(loader);
	}
}
