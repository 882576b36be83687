/*
 * Prints asset cards from the rows of one INF_AMORTIZ_FICHAS call, where each row's kind is told
 * by its columns. A row with TIPO starts a card header, a row with FECHAINI describes an
 * amortization period, and a row with neither is a detail line. pageAt copies the template table
 * and walks the shared cursor. It writes a header only at the top of a page and only when no notes
 * from the previous header remain, then pending note lines, then periods and detail blocks while
 * enough height is left. pendingNotes carries OBSERV lines across pages.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class AssetCardView extends PageSource
{
  final AmortizationCardReport owner;

  private TableLayout table;
  private DecimalFormatter amountFormat=new DecimalFormatter(9,2);
  private ArrayList columns;
  /**
   * Remaining OBSERV lines of the last header; while it is non-empty, no new header is started.
   */
  private LinkedList pendingNotes;
  private SQLQuery query;

  AssetCardView(final AmortizationCardReport owner,Rectangle bounds,Connection dbc,DataRow scope) throws SQLException
  {
    super(bounds);
    this.owner=owner;
    buildTable();
    query=new SQLQuery(dbc,"CALL INF_AMORTIZ_FICHAS (?,?,?,?,?)");
    // p numbers the call parameters in order; with two or fewer scope columns, only TIPO and
    // CODIGO are bound.
    int p=1;
    query.set(p++,scope.getValueByName("TIPO"));
    query.set(p++,scope.getValueByName("CODIGO"));
    // The date range and SITUACION are bound only when the scope has more than two columns.
    if (scope.columnCount()>2)
    { query.set(p++,scope.getValueByName("FECHAINI"));
      query.set(p++,scope.getValueByName("FECHAFIN"));
      query.set(p++,scope.getValueByName("SITUACION"));
    }
    query.run();
  }

// Construye plantilla de las fichas ----------------------------------------------------------------------

  private void buildTable()
  {
    TableLayout table=this.table=new TableLayout(getSize(),FontStyle.baseFont);
    int valueX;
    table.addColumn("N",new TextFormatter("Cuenta Amortización Acumulada WWWWWW"),HAlign.RIGHT);
    table.addNewColumnBlock();
    table.addColumn("V",FontStyle.valueFont);
    table.fitWidth();
    valueX=table.getBounds("V").x;
    // The spacer uses V's x position, so the following block starts in line with the value column.
    table.addSpacer(valueX);
    table.addColumn("V1",FontStyle.valueFont,new TextFormatter("12345678901234567890"));

    table.addNewColumnBlock();
    table.addColumn("N2",new TextFormatter("Fecha prevista de finalización:"),HAlign.RIGHT);
    table.addNewColumnBlock();
    table.addColumn("V2",FontStyle.valueFont);
    table.fitWidth();

    table.addNewColumnBlock();
    table.addColumn("TEXTO",FontStyle.textFont);
    table.addNewColumnBlock();
    table.fitWidth();

    table.addSpacer(-1);

    table.addText("FECHA","Fecha",new DateFormatter());
    table.addNewColumnBlock();
    table.addNewColumnBlock();
    table.addText("BASE","Base",new DecimalFormatter(9,2));
    table.addNewColumnBlock();
    table.addNewColumnBlock();
    table.addText("FACTOR","Factor",new DecimalFormatter(5,2));
    table.addNewColumnBlock();
    table.addNewColumnBlock();
    table.addText("DIAS","Días",new IntegerFormatter(5));
    table.addNewColumnBlock();
    table.addNewColumnBlock();
    table.addText("PORCENT","%",new DecimalFormatter(5,2));
    table.addNewColumnBlock();
    table.addNewColumnBlock();
    table.addText("IMPORTE","Importe",new DecimalFormatter(9,2));
    table.addNewColumnBlock();
    table.addNewColumnBlock();
    table.addPair("SITUACION","","Acumulada");
    table.addSpacer(-1);
    // Names captured here are the ones fillFromQuery writes for detail rows.
    columns=table.getColumnNames();
    table.fitWidth();
  }

// Construye las páginas del informe ----------------------------------------------------------------------

  @Override
  public InsetBox pageAt(int pageCount)
  { InsetBox pageInfo=newPage();
    TableLayout table=new TableLayout(this.table);
    pageInfo.addChild(table);
    // Height before filling; if it is unchanged at the end, nothing was written and null is
    // returned.
    int tAvailable=table.getAvailableHeight();
    // A header is written only when the current row carries TIPO and earlier notes are all
    // printed, so a card's notes always finish before the next card begins.
    if (query.hasNext() && query.get("TIPO")!=null && (pendingNotes==null || pendingNotes.isEmpty()))
    { // cabecera de ficha
      table.addRuleAcross("N","V");
      table.updateLayout();

      table.setValue("N","Tipo:");
      table.setValue("V",query.get("TIPO")+"  :  "+query.get("T.NOMBRE"));
      table.setValue("N","Código:");
      table.setValue("V",query.get("CODIGO")+"  :  "+query.get("NOMBRE"));
      table.updateLayout();
      table.updateLayout();
      table.setValue("N","Cuenta de inmovilizado:");
      table.setValue("V",query.get("CUINMOV"));
      table.setValue("N","Cuenta de amortización acumulada:");
      table.setValue("V",query.get("CUAMACU"));
      table.setValue("N","Cuenta de dotación:");
      table.setValue("V",query.get("CUDOTAC")+"  :  "+query.get("C.NOMBRE"));
      table.updateLayout();
      table.updateLayout();
      table.setValue("N","Tipo de adquisición:");
      table.setValue("V",query.getBoolean("NUEVO")?"Nuevo":"Usado");
      table.setValue("N","Fecha de adquisición:");
      table.setValue("V",query.get("FECHAADQ"));
      table.setValue("N","Vida útil:");
      table.setValue("V",amountFormat.format(query.get("VIDAUTIL")));
      table.setValue("N2","Amortización acumulada:");
      table.setValue("V2",amountFormat.format(query.get("ACUMULADA")));
      table.setValue("N2","Amortización pendiente:");
      table.setValue("V2",amountFormat.format(query.get("PENDIENTE")));
      table.setValue("N2","Fecha prevista de finalización:");
      table.setValue("V2",query.get("FECHAPFIN"));
      table.setValue("N2","Fecha de finalización:");
      table.setValue("V2",query.get("FECHAFIN"));
      // The two lines about removal from the assets are added only when FECHABAJ is set.
      Object fbaja=query.get("FECHABAJ");
      if (fbaja!=null)
      { table.updateLayout();
	table.updateLayout();
	table.setValue("N","Fecha de baja en activo:");
	table.setValue("V",fbaja);
	table.setValue("N","Motivo de baja en activo:");
	table.setValue("V",query.get("MOTIVOBAJ"));
      }
      table.updateLayout();
      table.updateLayout();
      table.addRuleAcross("N","V");
      // OBSERV is split into TEXTO-sized lines; they print below and, if the page fills, at the
      // top of later pages.
      pendingNotes=table.getColumnValues("TEXTO",query.getString("OBSERV"));
      // An extra spacing line is added only when there are notes.
      if (!pendingNotes.isEmpty())
        table.updateLayout();
      // Moves past the header row; printing the notes does not read the cursor.
      query.next();
    }
    boolean notesWritten=false;
    // Keeps one row free; notesWritten records whether this page printed any note line.
    while (table.getAvailableHeight()>1 && pendingNotes!=null && !pendingNotes.isEmpty())
    { notesWritten=true;
      table.setValue("TEXTO",pendingNotes.removeFirst());
      table.updateLayout();
    }
    // The closing rule under the notes is drawn only if a row remains after them.
    if (notesWritten && table.getAvailableHeight()>1)
      table.updateAndUnderline("N","V");
    for (;;)
    { if (query.hasNext() && query.get("FECHAINI")!=null && table.getAvailableHeight()>7)
      { table.updateLayout();
	table.setValue("N","Método de amortización:");
	table.setValue("V",query.get("METODO"));
	table.updateLayout();
	table.setValue("N","Fecha puesta en marcha:");
	table.setValue("V",query.get("FECHAINI"));
	BigDecimal aux=query.getBigDecimal("COEF");
	// The coefficient line is skipped when COEF is zero, as is ACUMIMP below; PORCENT is skipped
	// when null.
	if (aux.signum()!=0)
	{ table.setValue("N","Coeficiente:");
	  table.setValue("V",amountFormat.format(aux));
	}
	aux=query.getBigDecimal("ACUMIMP");
	if (aux.signum()!=0)
	{ table.setValue("N","Amortización acumulada anterior:");
	  table.setValue("V",amountFormat.format(aux));
	}
	Object auxo=query.get("PORCENT");
	if (auxo!=null)
        { table.setValue("N","Porcentaje:");
	  table.setValue("V",amountFormat.format(auxo));
        }
	table.setValue("N2","Coste inicial:");
	table.setValue("V2",amountFormat.format(query.get("COSTEINI")));
	table.setValue("N2","Valor residual:");
	table.setValue("V2",amountFormat.format(query.get("RESIDUAL")));
	table.setValue("N2","Base de amortización:");
	table.setValue("V2",amountFormat.format(query.get("BASE")));
	table.updateLayout();
	table.updateLayout();
	query.next();
	continue; // Continuar; puede incluirse más de un periodo
      }
      // Detail rows (no TIPO, no FECHAINI) start a group only with more than 3 rows free, and the
      // inner loop fills them while more than 1 row remains.
      if (table.getAvailableHeight()>3 && query.hasNext()
        && query.get("TIPO")==null && query.get("FECHAINI")==null)
      { table.layoutGroupDefault(columns);
        while (table.getAvailableHeight()>1 && query.hasNext()
           && query.get("TIPO")==null && query.get("FECHAINI")==null)
        { ReportJob.fillFromQuery(query,columns,table);
	  query.next();
	}
	continue;
      }
      // Reached when the next row is a header, when space is short or when the cursor is
      // exhausted; a header row therefore always waits for the next page.
      break;
    }
    return tAvailable==table.getAvailableHeight()?null:pageInfo;
  }

}
