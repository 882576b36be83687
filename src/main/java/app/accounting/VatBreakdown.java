/*
 * Writes invoice lines for one VAT record from its IVAREPLIN lines and checks that they add up to
 * the record's taxable bases. setInvoiceKey builds a map of base per VAT rate from the four
 * rate/base pairs of mainQuery plus the exempt base. For each line it finds the matching rate slot
 * from 1 to 4, writes the line and subtracts the line amount from that rate's total. A nonzero
 * line rate without a slot, or any rate left with a remainder, aborts with an SQLException. The
 * remaining overrides give the inherited writer the record's bases, charges and observation text.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>Generates the lines of an invoice from the lines of a VAT record,
 * checking them against the record's VAT breakdown.
 */

public class VatBreakdown extends FacturaeWriter
{
  private SQLQuery linesQuery;
  
  @Override
  protected void appendColumns (StringBuilder b)
  {
    // OBSERV is added to the main query's columns so that getItemDescription can read it.
    b.append (",OBSERV");
  }
  
  /**
   * Fetches IVA amounts by IVA rate from the invoice (mainQuery).
   * @return a map whose keys are IVA rates and whose values are the base
   * amounts subject to them.
   */

  private Map getIssuerRow()
  {
    // Equal rates in different slots are summed, and the exempt base BASEEX is added to the
    // zero-rate entry. For example, slots 1 and 2 both at rate 21 with bases 100 and 50 give a
    // single entry of 21 mapped to 150.
    Map m = new HashMap();

    for (int i=1; i<=4; i++)
    {
      BigDecimal rate = normalizeRate(this.mainQuery.getBigDecimal ("IVAPOR"+i));
      BigDecimal base = this.mainQuery.getBigDecimal ("IVABIM"+i);
      BigDecimal prev = (BigDecimal) m.get (rate);
      m.put (rate, prev == null ? base : prev.add (base));
    }

    BigDecimal bd = (BigDecimal) m.get (DecimalConstants.ZERO);
    if (bd == null) bd = DecimalConstants.ZERO;
    bd = bd.add (this.mainQuery.getBigDecimal ("BASEEX"));
    m.put (DecimalConstants.ZERO, bd);
    return m;
  }
  

  @Override
  protected void setInvoiceKey (Integer year, String serie, Integer number)
    throws SQLException
  {
    Map m1 = getIssuerRow();
    
    if (this.linesQuery == null)
    {
      this.linesQuery = createQuery
        ("SELECT DESCRIP,UNIDADES,PRECIO,IVAPOR,REFERENCIA " +
	 "FROM IVAREPLIN "+
	 "ORDER BY ANYO,SERIE,NUMERO,LINEA " +
         "INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    
    int index = 1;
    this.linesQuery.set (index++, year);
    this.linesQuery.set (index++, serie);
    this.linesQuery.set (index++, number);
    // The query is built once and rerun with each record's key.
    this.linesQuery.run();
    
    while (this.linesQuery.hasNext())
    {
      Integer ivaposicion = null;
      BigDecimal item_iva = this.linesQuery.getBigDecimal ("IVAPOR");
      // A line without a rate is treated as rate zero.
      if (item_iva == null) item_iva = DecimalConstants.ZERO;
      else                  item_iva = normalizeRate (item_iva);

      // The line's VAT rate must be one of the invoice's rates

      for (int i=1; i<=4; i++)
      {
	// compareTo ignores scale, so the record's stored rate matches the normalized line rate even
	// when they differ only in trailing zeros.
	if (this.mainQuery.getBigDecimal ("IVAPOR"+i).compareTo(item_iva) == 0)
	{
	  ivaposicion = i;
	  break;
	}
      }

      // A zero-rate line without a matching slot is allowed and is written with a null VAT
      // position.
      if (ivaposicion == null && item_iva.signum() != 0)
      {
	throw new SQLException ("No se ha encontrado el tipo de IVA: " +
				formatNumber (item_iva)+"%");
      }

      String ref = this.linesQuery.getString ("REFERENCIA");
      BigDecimal unidades = amountOrZero (this.linesQuery, "UNIDADES");
      BigDecimal precio = amountOrZero (this.linesQuery, "PRECIO");
      BigDecimal importe = lineAmount (unidades, precio);
      String descrip = this.linesQuery.getString ("DESCRIP");
      
      addLine (ref, unidades, precio, descrip, ivaposicion);
      
      // Subtract amount
      
      BigDecimal bd1 = (BigDecimal) m1.get (item_iva);
      assert bd1 != null;
      m1.put (item_iva, bd1.subtract (importe));
      
      this.linesQuery.next(); // advance query
    }
    
    Set s1 = m1.entrySet();
    Iterator it = s1.iterator();
    
    // After all lines, every rate must be used up exactly. A leftover of either sign means the
    // lines do not match the breakdown.
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry) it.next();
      
      if (((BigDecimal) e.getValue()).signum() != 0)
      {
	throw new SQLException 
	  ("El tipo de IVA "+formatNumber (e.getKey()) + "% "+
	   "no está correctamente desglosado en la tabla de importes.\n"+
	   "Resto: "+formatNumber(e.getValue()));
      }
    }
  }


  private void addLine (String ref, BigDecimal unidades, BigDecimal precio,
			String descrip, Integer posicioniva)
  {
    writeLine (null, null, ref, unidades, precio, DecimalConstants.ZERO, null, descrip, posicioniva);
  }


  @Override
  protected BigDecimal[] getLineAmounts()
  {
    // Index 0 holds the exempt base, and index i from 1 to 4 holds the base of slot i, the same
    // number passed to addLine as the line's VAT position.
    BigDecimal[] bdi = new BigDecimal[] {
      this.mainQuery.getBigDecimal ("BASEEX"), // exempt base
      this.mainQuery.getBigDecimal ("IVABIM1"),
      this.mainQuery.getBigDecimal ("IVABIM2"),
      this.mainQuery.getBigDecimal ("IVABIM3"),
      this.mainQuery.getBigDecimal ("IVABIM4")
    };

    return bdi;
  }


  @Override
  protected BigDecimal getExtraCharges()
  {
    return this.mainQuery.getBigDecimal ("GASTOSF");
  }
  
  
  @Override
  protected BigDecimal getGeneralDiscount (BigDecimal[] bdi)
  {
    // Always zero, whatever bases are passed in.
    return DecimalConstants.ZERO;
  }


  @Override
  protected String getItemDescription()
  {
    return this.mainQuery.getString ("OBSERV");
  }
  

  private BigDecimal amountOrZero (SQLQuery q, String name)
  {
    BigDecimal bd = q.getBigDecimal (name);
    if (bd == null) bd = DecimalConstants.ZERO;
    return bd;
  }
  

  @Override
  public void close() throws SQLException
  {
    // Closes the inherited resources first, then the lines query, which is reset so that it is
    // rebuilt on next use.
    super.close();
    closeQuietly (this.linesQuery);
    this.linesQuery = null;
  }
}
