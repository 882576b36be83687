/*
 * Lays out the amortization forecast listing page by page. The constructor builds a template table
 * and runs the AMORTIZ_CALCULAR call for the scope's FECHA. Each pageAt call then copies the
 * template and fills rows from the shared query cursor until the page or the rows run out. As rows
 * pass, IMPORTE is summed into a grand total and into one AccountTotal per TIPO. Once the cursor
 * is exhausted, the grand total line and the per-type totals are written, and they can carry over
 * onto later pages.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class AmortizationForecastView extends PageSource
{
  final AmortizationForecastReport report;

  private TableLayout table;
  private ArrayList columns,totalColumns;
  /**
   * Grand total of IMPORTE; it is set to null once printed, so addTotalRow writes it only once.
   */
  private BigDecimal total=DecimalConstants.zero;
  private DecimalFormatter amountFormat=new DecimalFormatter(10,2);
  private SQLQuery query;
  /**
   * Per-TIPO totals keyed by the type value; LinkedHashMap keeps first-seen order, which is the
   * order they are printed in.
   */
  private Map totals=new LinkedHashMap();
  /**
   * Created on the first addTypeTotals call and kept across pages, so printing resumes where the
   * previous page stopped.
   */
  private Iterator totalIterator;

  AmortizationForecastView(AmortizationForecastReport owner,Rectangle bounds,Connection dbc,DataRow scope)
    throws SQLException
  { super(bounds);
    report=owner;
    // Runs after report is assigned, since configureTable reads report.params for the CODIGO
    // width.
    configureTable(scope);
    query=new SQLQuery(dbc,"CALL AMORTIZ_CALCULAR (FALSE,?)");
    query.set(1,scope.getValueByName("FECHA"));
    query.run();
  }

// Construye plantilla del listado ------------------------------------------------------------------------

  private void configureTable(DataRow scope)
  { TableLayout table=this.table=new TableLayout(getSize(),FontStyle.tableFont);
    table.addText("TIPO","",new IntegerFormatter(2));
    table.addNewColumnBlock();
    table.addTextOfWidth("T_NOMBRE","Tipo",-2);
    table.addNewColumnBlock();
    table.addText("CODIGO","Código",new IntegerFormatter(report.params.getYearStartLevel()));
    table.addNewColumnBlock();
    table.addTextOfWidth("NOMBRE","Nombre",-3);
    table.addNewColumnBlock();

    table.addText("FECHA","Fecha",new DateFormatter());
    table.addNewColumnBlock();
    table.addText("BASE","Base",new DecimalFormatter(9,2));
    table.addNewColumnBlock();
    table.addText("FACTOR","Factor",new DecimalFormatter(9,2));
    table.addNewColumnBlock();
    table.addText("DIAS","Días",new IntegerFormatter(5));
    table.addNewColumnBlock();
    table.addText("IMPORTE","Importe",new DecimalFormatter(9,2));
    // Detail column names are captured here, before the per-type total columns are added;
    // fillFromQuery fills only these.
    columns=table.getColumnNames();
    table.fitWidth();
    table.addSpacer(-1);
    table.addText("TOT_CODIGO","",new IntegerFormatter(2));
    table.addNewColumnBlock();
    table.addText("TOT_NOMBRE","Tipo");
    table.addNewColumnBlock();
    table.addText("TOT_IMPORTE","Total",new DecimalFormatter(9,2));
    table.addSpacer(-1);
    totalColumns=table.getColumnNames();
    table.fitWidth();

    table.addColumn("TEXTO",FontStyle.textFont);
    table.fitWidth();
    table.addColumnOfWidth("TOTAL",-1,HAlign.RIGHT);
    Rectangle bounds=table.getBounds("IMPORTE");
    // Widths are spread from 0 to the right edge of IMPORTE, so the TEXTO and TOTAL row spans the
    // same width as the detail columns.
    table.distributeWidths(0,bounds.x+bounds.width);
    table.setValue("TEXTO","Hasta  "+scope.getDate("FECHA").getDMY());
    table.updateLayout();
    table.updateLayout();
    // Leaves the template in the detail-column group, which every page copy starts from.
    table.layoutGroupDefault(columns);
  }

 /**
  * Acumula para un total específico
  */

  private void accumulateTotal()
  { Integer ytype=query.getInteger("TIPO");
    String yname=query.getString("T_NOMBRE");
    BigDecimal amount=query.getBigDecimal("IMPORTE");
    // The first row of a type creates its entry with that row's name and amount; later rows of the
    // same type only add their amount and keep the first name. Example: type 1 rows of 100 and 50
    // give one entry of 150.
    AccountTotal accountTotal=(AccountTotal)totals.get(ytype);
    if (accountTotal==null)
      totals.put(ytype,new AccountTotal(ytype,yname,amount));
    else
      accountTotal.add(amount);
  }

  private void addTotalRow(TableLayout table)
  { if (total==null)
      return;
    if (table.getAvailableHeight()<2)
      return;
    table.updateLayout();
    table.setValue("TOTAL", "Total:    "+amountFormat.format(total));
    table.updateLayout();
    total=null;
  }

  private void addTypeTotals(TableLayout table)
  { if (totalIterator==null)
      totalIterator=totals.values().iterator();
    // Needs at least 4 free rows to start the block, otherwise it waits for a later page; it does
    // nothing once every total has been printed.
    if (table.getAvailableHeight()<4 || !totalIterator.hasNext())
      return;
    table.updateLayout();
    table.layoutGroupDefault(totalColumns);
    // Writes one underlined row per type while space lasts; the shared iterator keeps the position
    // for the next page.
    while (totalIterator.hasNext() && table.getAvailableHeight()>0)
    { AccountTotal accountTotal=(AccountTotal)totalIterator.next();
      table.setValue("TOT_CODIGO",accountTotal.type);
      table.setValue("TOT_NOMBRE",accountTotal.name);
      table.setValue("TOT_IMPORTE",accountTotal.amount);
      table.updateAndUnderline("TOT_CODIGO","TOT_IMPORTE");
    }
  }

// Construye las páginas del informe ----------------------------------------------------------------------

  @Override
  public InsetBox pageAt(int pageCount){
    InsetBox pageInfo=newPage();
    TableLayout table=new TableLayout(this.table);
    // Height before filling; if it is unchanged at the end, nothing was written and null is
    // returned instead of the page.
    int tAvailable=table.getAvailableHeight();
    pageInfo.addChild(table);
    while (table.getAvailableHeight()>0 && query.hasNext())
    { ReportJob.fillFromQuery(query,columns,table);
      // Each row's IMPORTE goes into the grand total and into its type's total before the cursor
      // advances.
      total=total.add(query.getBigDecimal("IMPORTE"));
      accumulateTotal();
      query.next();
    }
    // Runs on every page after the last row, so totals that did not fit continue on the following
    // page.
    if (!query.hasNext())
    { addTotalRow(table);
      addTypeTotals(table);
    }
    return table.getAvailableHeight()<tAvailable?pageInfo:null;
  }

}
