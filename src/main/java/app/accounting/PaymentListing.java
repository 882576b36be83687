/*
 * Builds and runs the SQL query behind a payments report and supplies helpers that turn each
 * result row into display values. buildQuery reads the filter row and appends each clause together
 * with its placeholder value, so the two stay in step, then binds them and runs the query. Page
 * and spreadsheet writers are created with this job, the connection and the filter. A map keyed by
 * voucher text carries the open balance of each cheque or pagaré. matchPayment and skipMatches use
 * that map to recognise several payment rows paid by one voucher until their amounts add up to its
 * total.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import lib.util.XArray;

public class PaymentListing extends ReportJob
{
  //--------------------------------------------------------------------------

  CompanySettings   context;
  /**
   * Supplies the selected item and the value set bound to TIPOS_COMPROBAR when no single contact
   * code is filtered.
   */
  FilterPanel       lookup;

  //--------------------------------------------------------------------------

  public PaymentListing( ApplicationWindow owner, CompanySettings context )
  {
    super( owner, "Listado de pagos" );

    this.context = context;
    lookup = new FilterPanel( owner );
    lookup.selectItem( 15 );

    new PaymentFilterPanel( this );
  }

  //--------------------------------------------------------------------------

  @Override
  public PageSource createPage( Rectangle size, Connection conn,
    DataRow filter ) throws SQLException
  {
    // Both output paths give their writer this job together with the connection and filter; pages
    // go to PaymentReportPages and spreadsheet rows to PaymentReportRows.
    return new PaymentReportPages( this, size, conn, filter );
  }

  //--------------------------------------------------------------------------

  @Override
  public ReportRowWriter createDataReader( XlsxWriter cursor, Connection conn,
    DataRow filter ) throws IOException, SQLException
  {
    return new PaymentReportRows( this, cursor, conn, filter );
  }

  //--------------------------------------------------------------------------

  SQLQuery buildQuery( Connection conn, DataRow filter, Map payments )
    throws SQLException
  {
    // Each clause holding a ? has its value added to values right after it, so list order matches
    // placeholder order. The two TIPOS_COMPROBAR placeholders sit in the FROM part, ahead of all
    // the others, and are bound separately as 1 and 2.
    SQLQuery sql;
    StringBuilder set;
    boolean pending, emitted, paid, check;
    Object start, end, dueFrom, dueTo, contactType, contactCode;
    Object paymentType, bankType, bankAccount, order;
    ArrayList labels;
    ArrayList values;
    int i;
    String subact, suparam, letter;
    XArray superset;

    pending = filter.getBooleanByName( "PENDIENTE" );
    emitted = filter.getBooleanByName( "EMITIDO" );
    paid = filter.getBooleanByName( "PAGADO" );
    // Any bound on FIVAINI or FIVAFIN pulls in PAGOSIVA and IVASOP, which the later I.FECHAREG
    // conditions need.
    check = filter.getValueByName( "FIVAINI" ) != null ||
      filter.getValueByName( "FIVAFIN" ) != null;
    contactType = filter.getValueByName( "CONTIP" );
    contactCode = filter.getValueByName( "CONCOD" );
    dueFrom = filter.getValueByName( "FVENINI" );
    dueTo = filter.getValueByName( "FVENFIN" );
    order = filter.getValueByName( "ORDENACION" );

    bankType = filter.getValueByName( "GESTIPO" );
    bankAccount = filter.getValueByName( "GESCODIGO" );

    subact = null;
    suparam = null;
    superset = null;


    // Without a contact code, contacts are restricted through TIPOS_COMPROBAR using the panel's
    // values; contact type P or A picks the names passed to it.
    if ( contactCode == null )
    {
      superset = lookup.getValues();
      if ( "P".equals( contactType ) )
      {
        subact = "PROTIPOS";
        suparam = "PROVEEDOR";
      }
      else if ( "A".equals( contactType ) )
      {
        subact = "ACRTIPOS";
        suparam = "ACREEDOR";
      }
    }


    set = new StringBuilder();
    values = new ArrayList();

    set.append( "SELECT CONTIP,CONCOD,C.NOMBREF,FECHAVEN,CAMBIO,IMPORTE," );
    set.append( "BANCO,CB.NOMBREF,FORMAPAGO,F.NOMBRE,DOCUMENTO,FECHADOC," );
    set.append( "FECHAPAG,SITUACION,T.TIPO,T.SERIE,T.NUMERO,T.FECHA," );
    set.append( "T.FECHAVEN,T.FCARGO,T.BANCO,TB.NOMBREF,T.IMPORTE" );

    // OBSERV is appended after every fixed column, so the earlier columns keep their positions
    // whether or not it is requested.
    if ( filter.getBooleanByName( "OBSERV" )) set.append( ",OBSERV" );

    set.append( " FROM PAGOS,CONTACTOS C,CONTACTOS CB," );
    set.append( "FORMASPAGO F,PAGOSTAL PT,TALONARIO T,CONTACTOS TB" );
    if ( check ) set.append( ",PAGOSIVA P,IVASOP I" );
    if ( superset != null )
    {
      set.append( ",TIPOS_COMPROBAR (" );
      set.append( "'" + subact + "'," );
      set.append( "'" + suparam + "'," );
      set.append( "CONCOD,?,?)" );
    }


    set.append( " WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO" );
    set.append( " AND FORMAPAGO=F.CODIGO" );
    // The *= comparisons are outer joins, so payments without a bank or without a PAGOSTAL entry
    // still appear, with those columns null.
    set.append( " AND 'B'*=CB.TIPO AND BANCO*=CB.CODIGO" );
    set.append( " AND CODIGO*=PT.PAGO" );
    set.append( " AND PT.TIPO=T.TIPO AND PT.BANCO=T.BANCO" );
    set.append( " AND PT.SERIE=T.SERIE AND PT.NUMERO=T.NUMERO" );
    set.append( " AND 'B'*=TB.TIPO AND T.BANCO*=TB.CODIGO" );

    if ( check )
    {
      set.append( " AND CODIGO*=P.PAGO AND P.ANYO=I.ANYO" );
      set.append( " AND P.SERIE=I.SERIE AND P.NUMERO=I.NUMERO" );
    }

    if ( superset != null )
    {
      set.append( " AND TIPOS_COMPROBAR" );
    }

    // CONCOD is only filtered together with CONTIP; a code without a type adds no condition here.
    if ( contactType != null )
    {
      set.append( " AND CONTIP=?" );
      values.add( contactType );
      if ( contactCode != null )
      {
        set.append( " AND CONCOD=?" );
        values.add( contactCode );
      }
    }

    if ( dueFrom != null )
    {
      set.append( " AND FECHAVEN>=?" );
      values.add( dueFrom );
    }

    if ( dueTo != null )
    {
      set.append( " AND FECHAVEN<=?" );
      values.add( dueTo );
    }

    labels = new ArrayList();
    // Each checked status adds one alternative, e.g. PENDIENTE and PAGADO give AND (SITUACION='0'
    // OR SITUACION='2'); with none checked no status condition is added.
    if ( pending ) labels.add( "SITUACION='0'" );
    if ( emitted ) labels.add( "SITUACION='1'" );
    if ( paid ) labels.add( "SITUACION='2'" );
    if ( labels.size() > 0 )
    {
      set.append( " AND (" + labels.get( 0 ) );
      for ( i = 1; i < labels.size(); i++ )
      {
        set.append( " OR " + labels.get( i ) );
      }
      set.append( ")" );
    }

    // A specific FORMAPAGO overrides the FPAGT1 to FPAGT5 checkboxes.
    if ( (paymentType = filter.getValueByName( "FORMAPAGO" )) != null )
    {
      set.append( " AND FORMAPAGO=?" );
      values.add( paymentType );
    }
    else
    {
      labels = new ArrayList();
      for ( i = 1; i <= 5; i++ )
      {
        // Checked boxes contribute their index as an F.TIPO literal, so FPAGT2 and FPAGT4 give AND
        // (F.TIPO=2 OR F.TIPO=4) with no bound parameters.
        if ( filter.getBooleanByName( "FPAGT" + i ) ) labels.add( i );
      }
      if ( labels.size() > 0 )
      {
        set.append( " AND (F.TIPO=" + labels.get( 0 ) );
        for ( i = 1; i < labels.size(); i++ )
        {
          set.append( " OR F.TIPO=" + labels.get( i ) );
        }
        set.append( ")" );
      }
    }

    // A bank account code takes precedence over the bank type. Type # keeps payments with no bank,
    // B keeps those with one, and any other type fails with SQLException.
    if ( bankType != null && bankAccount == null )
    {
      if ( bankType.equals( "#" ) )
      {
        set.append( " AND BANCO=NULL" );
      }
      else if ( bankType.equals( "B" ) )
      {
        set.append( " AND BANCO<>NULL" );
      }
      else throw new SQLException();
    }
    else if ( bankAccount != null )
    {
      set.append( " AND BANCO=?" );
      values.add( bankAccount );
    }

    if ( (start = filter.getValueByName( "FDOCINI" )) != null )
    {
      set.append( " AND FECHADOC>=?" );
      values.add( start );
    }

    if ( (end = filter.getValueByName( "FDOCFIN" )) != null )
    {
      set.append( " AND FECHADOC<=?" );
      values.add( end );
    }

    if ( (start = filter.getValueByName( "FPAGINI" )) != null )
    {
      set.append( " AND FECHAPAG>=?" );
      values.add( start );
    }

    if ( (end = filter.getValueByName( "FPAGFIN" )) != null )
    {
      set.append( " AND FECHAPAG<=?" );
      values.add( end );
    }

    if ( (start = filter.getValueByName( "FIVAINI" )) != null )
    {
      set.append( " AND I.FECHAREG>=?" );
      values.add( start );
    }

    if ( (end = filter.getValueByName( "FIVAFIN" )) != null )
    {
      set.append( " AND I.FECHAREG<=?" );
      values.add( end );
    }

    if ( (start = filter.getValueByName( "IMPORTEINI" )) != null )
    {
      // The amount range is compared against CAMBIO times IMPORTE rather than IMPORTE alone.
      set.append( " AND CAMBIO*IMPORTE>=?" );
      values.add( start );
    }

    if ( (end = filter.getValueByName( "IMPORTEFIN" )) != null )
    {
      set.append( " AND CAMBIO*IMPORTE<=?" );
      values.add( end );
    }

    // letter is set only when exactly one status box is checked, which lets the status lead both
    // the sort and the INDEX clause.
    letter = null;
    if ( pending && !emitted && !paid )
    {
      letter = "'0'";
    }
    else if ( emitted && !pending && !paid )
    {
      letter = "'1'";
    }
    else if ( paid && !pending && !emitted )
    {
      letter = "'2'";
    }

    // ORDENACION must be C (contact first) or F (due date first); any other value raises
    // SQLException. When letter is set, the INDEX list starts with SITUACION and later entries
    // follow after a comma; otherwise it starts with the first of those entries.
    if ( order.equals( "C" ) )
    {
      if ( letter == null )
      {
        set.append( " ORDER BY CONTIP,CONCOD,FECHAVEN,CODIGO" );
      }
      else
      {
        set.append( " ORDER BY SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO" );
        set.append( " INDEX SITUACION=" + letter );
      }
      // Values join the INDEX list only down a chain: CONTIP first, then CONCOD only with a type,
      // then due-date bounds only with a code, following the leading ORDER BY columns.
      if ( contactType != null )
      {
        if ( letter == null )
        {
          set.append( " INDEX " );
        }
        else
        {
          set.append( "," );
        }
        set.append( "CONTIP=?" );
        values.add( contactType );
        if ( contactCode != null )
        {
          set.append( ",CONCOD=?" );
          values.add( contactCode );
          if ( dueFrom != null )
          {
            set.append( ",FECHAVEN>?" );
            values.add( dueFrom );
          }
          if ( dueTo != null )
          {
            set.append( ",FECHAVEN<?" );
            values.add( dueTo );
          }
        }
      }
    }
    else if ( order.equals( "F" ) )
    {
      if ( letter == null )
      {
        set.append( " ORDER BY FECHAVEN,CONTIP,CONCOD,CODIGO" );
      }
      else
      {
        set.append( " ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO" );
        set.append( " INDEX SITUACION=" + letter );
      }
      // Due-date bounds follow SITUACION in this ordering, e.g. letter '1' with both bounds gives
      // INDEX SITUACION='1',FECHAVEN>?,FECHAVEN<?.
      if ( dueFrom != null || dueTo != null )
      {
        if ( letter == null )
        {
          set.append( " INDEX " );
        }
        else
        {
          set.append( "," );
        }
        if ( dueFrom != null )
        {
          set.append( "FECHAVEN>?" );
          values.add( dueFrom );
        }
        if ( dueTo != null )
        {
          if ( dueFrom != null ) set.append( "," );
          set.append( "FECHAVEN<?" );
          values.add( dueTo );
        }
      }
    }
    else throw new SQLException();


    sql = new SQLQuery( conn, set.toString() );

    if ( superset != null )
    {
      sql.set( 1, lookup.getSelected() );
      sql.set( 2, superset );
    }

    for ( i = 0; i < values.size(); i++ )
    {
      // Values are bound from index 3 when the TIPOS_COMPROBAR parameters occupy 1 and 2,
      // otherwise from 1; e.g. with the panel in use the CONTIP value becomes parameter 3.
      sql.set( (superset != null ? 3 : 1) + i, values.get( i ) );
    }

    sql.run();

    // The first row goes through matchPayment so its voucher balance is recorded in payments; a
    // voucher already recorded at this point raises AssertionError.
    if ( sql.hasNext() )
    {
      if ( matchPayment( payments, sql ) ) throw new AssertionError();
    }

    return sql;
  }

  //--------------------------------------------------------------------------

  void skipMatches( Map payments, SQLQuery query )
  {
    // Moves past the current row, then keeps moving while each following row pays a voucher
    // already in payments. The loop ends at the first row for which matchPayment returns false,
    // having recorded that row's voucher, or when hasNext reports no more rows.
    query.next();

    while ( query.hasNext() )
    {
      if ( !matchPayment( payments, query ) )
      {
        break;
      }
      query.next();
    }
  }

  //--------------------------------------------------------------------------

  String describeVoucher( SQLQuery query )
  {
    String type, voucher, series;

    // T.TIPO is null when the payment has no linked voucher, and the method then returns null.
    type = query.getString( "T.TIPO" );

    voucher = null;

    if ( type != null )
    {
      // Types C and P are labelled Cheque and Pagaré, others ?. For example, type C, series A and
      // number 12 give Cheque: A-12, the key used in the payments map.
      series = type.equals( "C" ) ? "Cheque" : type.equals( "P" ) ?
        "Pagar\u00e9" : "?";

      voucher = series + ": " + query.get( "T.SERIE" ) + "-" +
        query.get( "T.NUMERO" );
    }
    return voucher;
  }

  //--------------------------------------------------------------------------

  boolean matchPayment( Map payments, SQLQuery query )
  {
    boolean match;
    BigDecimal detail, summary, balance, paid;
    String key;

    key = describeVoucher( query );

    // Rows without a voucher never match and leave the map untouched.
    if ( key == null ) return false;

    summary = (BigDecimal) payments.get( key );
    detail = CollectionListing.computeAmount( query );

    match = summary != null;

    if ( match )
    {
      // A known voucher has this row's amount taken off its open balance. Once signum is zero the
      // entry is removed so later rows cannot match it; signum ignores scale, so 0.00 counts as
      // zero too.
      balance = summary.subtract( detail );

      if ( balance.signum() == 0 )
      {
        payments.remove( key );
      }
      else
      {
        payments.put( key, balance );
      }
    }
    else
    {
      // A new voucher is stored with its total minus this row's amount, and only if something
      // remains. For example, a 300 voucher with a 100 row stores 200; a later 200 row then
      // matches and clears it.
      paid = query.getBigDecimal( "T.IMPORTE" );

      balance = paid.subtract( detail );

      if ( balance.signum() != 0 )
      {
        payments.put( key, balance );
      }
    }
    return match;
  }

  //--------------------------------------------------------------------------

  String situationLabel( SQLQuery query, boolean small )
  {
    String situation;

    // Statuses 0, 1 and 2 map to full or three-letter labels depending on small; any other code
    // shows ?.
    situation = query.getString( "SITUACION" );

    return situation.equals( "0" ) ? (small ? "Pen" :
      "Pendiente") : situation.equals( "1" ) ? (small ? "Emi" :
      "Emitido") : situation.equals( "2" ) ? (small ? "Pag" :
      "Pagado") : "?";
  }

  //--------------------------------------------------------------------------

  static String bankName( SQLQuery query, String voucher )
  {
    // With a voucher, the voucher's bank name is shown; otherwise the payment's own bank name, or
    // Caja when the payment has no bank.
    return voucher != null ? query.getString( "TB.NOMBREF" ) : query.
      get( "BANCO" ) != null ? query.getString( "CB.NOMBREF" ) : "Caja";
  }

  //--------------------------------------------------------------------------

  static BigDecimal amountOf( SQLQuery query, String voucher )
  {
    // A voucher row reports the voucher's total T.IMPORTE instead of the payment's computed
    // amount.
    return voucher == null ? CollectionListing.computeAmount( query ) : query.
      getBigDecimal( "T.IMPORTE" );
  }

  //--------------------------------------------------------------------------

}
