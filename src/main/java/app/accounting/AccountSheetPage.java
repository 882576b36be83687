/*
 * Renders one account sheet for each row of CUENTAS. The constructor builds a column layout and
 * runs one filtered query. Each pageAt call lays out the current row on a fresh copy of that
 * layout: its code and name, fourteen period rows of debit, credit and running balance, then
 * totals and prior-year figures, before advancing the query. Observation text that does not fit is
 * kept in pendingObservations and printed first on the next call, so pages must be requested in
 * order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.TextUtil;

class AccountSheetPage extends PageSource
  { final AccountSheetReport owner;
    private SQLQuery query;
    private TableLayout layout;
    /**
     * Observation lines still to print for the account just rendered; pageAt takes lines from the
     * front and replaces the whole list when a new account has observations.
     */
    private LinkedList pendingObservations = new LinkedList();

    /**
     * Each non-null parameter adds one placeholder condition here and is bound below in the same
     * NIVEL, DESDE, HASTA order, so the positional indexes match; with NIVEL set the sort becomes
     * NIVEL,CODIGO.
     */
    AccountSheetPage(AccountSheetReport owner, Rectangle pb, Connection c, DataRow P)
      throws SQLException
      { super(pb);
        this.owner = owner;
        buildLayout();
        String sort = "CODIGO";
        ArrayList ff = new ArrayList();
        if (!P.isNullByName("NIVEL")) 
          { sort = "NIVEL,"+sort; ff.add("NIVEL=?"); }
        if (!P.isNullByName("DESDE")) ff.add("CODIGO>?");
        if (!P.isNullByName("HASTA")) ff.add("CODIGO<?");
        // The conditions are joined and appended after INDEX in the ORDER BY text; with no
        // parameter set, only the sort columns follow ORDER BY.
        if (ff.size()>0) sort = sort+" INDEX "+TextUtil.join(ff);
        StringBuilder S = new StringBuilder();
        S.append("SELECT CODIGO,NOMBRE,OBSERV");
        // Selects DEBE0..DEBE13 and HABER0..HABER13, the fourteen periods that pageAt reads back
        // by those names.
        for (int i=0; i<14; i++) 
          { S.append(",DEBE"+i+",HABER"+i); }
        S.append(",DEBEANT,HABERANT");
        S.append(" FROM CUENTAS ORDER BY "+sort);
        query = new SQLQuery(c,S.toString());
        // i advances only for values actually bound, so with only DESDE and HASTA set they take
        // indexes 1 and 2.
        int i = 1;
        if (!P.isNullByName("NIVEL")) query.set(i++,P.getValueByName("NIVEL"));
        if (!P.isNullByName("DESDE")) query.set(i++,P.getValueByName("DESDE"));
        if (!P.isNullByName("HASTA")) query.set(i++,P.getValueByName("HASTA"));
        query.run(); }

    /**
     * Columns "0" to "5" are one-unit separators whose x positions later anchor the vertical rules
     * and shaded boxes; the five data columns sit between them with 4-unit spacers.
     */
    void buildLayout()
      { Dimension d = getSize();
        DecimalFormatter NF = new DecimalFormatter(15,2);
        layout = new TableLayout(d,FontStyle.VALUE); 
        layout.addSpacer(-1);
        layout.addColumnOfWidth("0",1);
        layout.addSpacer(4);
        layout.addColumn("FECHA",new DateFormatter());
        layout.addSpacer(4);
        layout.addColumnOfWidth("1",1);
        layout.addSpacer(4);
        layout.addColumn("DEBE",NF); 
        layout.addSpacer(4);
        layout.addColumnOfWidth("2",1);
        layout.addSpacer(4);
        layout.addColumn("HABER",NF);
        layout.addSpacer(4);
        layout.addColumnOfWidth("3",1);
        layout.addSpacer(4);
        layout.addColumn("SDEU",NF);
        layout.addSpacer(4);
        layout.addColumnOfWidth("4",1);
        layout.addSpacer(4);
        layout.addColumn("SACRE",NF);
        layout.addSpacer(4);
        layout.addColumnOfWidth("5",1);
        layout.addSpacer(-1);
        layout.fitWidth();
        // Heading columns are added after fitWidth and copy the fitted x and width of the grid
        // columns, so SUMAS spans DEBE through HABER and SALDOS spans SDEU through SACRE.
        Rectangle b1 = layout.getBounds("FECHA");
        layout.addColumn("TFECHA",b1.x,b1.width,HAlign.CENTER);
        Rectangle b2 = layout.getBounds("DEBE");
        layout.addColumn("TDEBE",b2.x,b2.width,HAlign.CENTER);
        Rectangle b3 = layout.getBounds("HABER");
        layout.addColumn("THABER",b3.x,b3.width,HAlign.CENTER);
        layout.addColumn("SUMAS",b2.x,b3.x+b3.width-b2.x,
          HAlign.CENTER);
        Rectangle b4 = layout.getBounds("SDEU");
        layout.addColumn("TSDEU",b4.x,b4.width,HAlign.CENTER);
        Rectangle b5 = layout.getBounds("SACRE");
        layout.addColumn("TSACRE",b5.x,b5.width,HAlign.CENTER);
	    layout.addColumn("SALDOS",b4.x,b5.x+b5.width-b4.x,
	      HAlign.CENTER);
	    Rectangle b6 = layout.getBounds("0");
	    Rectangle b7 = layout.getBounds("1");
	    // TITULO runs from separator 0 to the end of separator 1 and is right aligned; TEXTO
	    // starts at separator 1 and reaches the end of separator 5, so each label ends where its
	    // value begins.
	    layout.addColumn("TITULO",b6.x,b7.x+b7.width-b6.x,HAlign.RIGHT);
        Rectangle b8 = layout.getBounds("1");
        Rectangle b9 = layout.getBounds("5");    
	    layout.addColumn("TEXTO",b8.x,b9.x+b9.width-b8.x);
        Rectangle b10 = layout.getBounds("0");
        Rectangle b11 = layout.getBounds("5");
	    // OBSERV spans the whole grid, from separator 0 to the end of separator 5, in the note
	    // font.
	    layout.addColumn("OBSERV",FontStyle.NOTE,
	      b10.x,b11.x+b11.width-b10.x); }
      
    /**
     * Works on a copy of the template layout, so every page starts empty while the template keeps
     * its fitted columns.
     */
    public InsetBox pageAt(int n)
      { InsetBox page = newPage();
        page.addChild(new HorizontalRule(new Rectangle(0,0,page.getSize().width,1)));
        TableLayout L = new TableLayout(layout);
        page.addChild(L);
        L.updateLayout();
        // A page that continues observations holds nothing else; if all pending lines were blank
        // or none could be placed, execution falls through and starts the next account on this
        // page.
        if (!pendingObservations.isEmpty()) 
          { // resume previous observations:
            while (!pendingObservations.isEmpty() && 
              ((String)pendingObservations.getFirst()).length()==0)
              pendingObservations.removeFirst();
            boolean c = false;
            while (L.getAvailableHeight()>0 && !pendingObservations.isEmpty())
              { c = true;
                L.setValue("OBSERV",(String)pendingObservations.removeFirst());
                L.updateLayout(); }
            if (c) return page; } // more to come.
        // Nothing placed from pending lines and no row left: null ends the report.
        if (!query.hasNext()) return null;
        // Separator x positions are read before any row is added; the shaded boxes and vertical
        // rules at the end are drawn from them.
        int x0 = L.getBounds("0").x;
        int x1 = L.getBounds("1").x;
        int x2 = L.getBounds("2").x;
        int x3 = L.getBounds("3").x;
        int x4 = L.getBounds("4").x;
        int x5 = L.getBounds("5").x;
        L.updateLayout();
        L.setValue("TITULO","C\u00F3digo:");
        L.setValue("TEXTO","   "+query.get("CODIGO"));
        L.updateLayout();
        L.setValue("TITULO","Nombre:");
        L.setValue("TEXTO","   "+query.get("NOMBRE"));
        L.updateLayout();
        L.updateLayout();
        L.updateLayout();
        L.addRuleAcross("0","5");
        // y1 to y8 record the value reported after each rule; they serve as the top and bottom y
        // of the boxes and vertical rules drawn at the end.
        int y1 = L.getColumnCount("0");
        L.setValue("TFECHA","Hasta");
        L.setValue("SUMAS","Sumas");
        L.setValue("SALDOS","Saldos");
        L.updateLayout();
        L.addRuleAcross("1","5");
        int y2 = L.getColumnCount("1");
        L.setValue("TFECHA","Fecha");
        L.setValue("TDEBE","Debe");
        L.setValue("THABER","Haber");
        L.setValue("TSDEU","Debe");
        L.setValue("TSACRE","Haber");        
        L.updateLayout();
        L.addRuleAcross("0","5");
        int y3 = L.getColumnCount("0");
        // balances[i] ends up as the cumulative debit minus credit of periods 0 through i, because
        // each period's difference is added to its own slot and to every later one.
        BigDecimal zero = DecimalConstants.ZERO;
        BigDecimal balances[] = new BigDecimal[14];
        for (int i=0; i<14; i++) balances[i] = zero;
        BigDecimal totalsDebe = zero;
        BigDecimal totalsHaber = zero;
        BigDecimal ejAntDebe = (BigDecimal)query.get("DEBEANT");
        BigDecimal ejAntHaber = (BigDecimal)query.get("HABERANT");
        for (int i=0; i<14; i++)
          { BigDecimal D = query.getBigDecimal("DEBE"+i);
            BigDecimal H = query.getBigDecimal("HABER"+i);
            totalsDebe = totalsDebe.add(D);
            totalsHaber = totalsHaber.add(H);
            // Example: period 0 with debit 100 and credit 40 makes balances[0] 60; period 1 with
            // credit 90 makes balances[1] -30, printed below as 0 debit balance and 30 credit
            // balance.
            for (int j=i; j<14; j++)
              balances[j] = balances[j].add(D).subtract(H); 
            L.setValue("FECHA",owner.settings.getDate(i));
            L.setValue("DEBE",D);
            L.setValue("HABER",H);
            // A negative balance goes to SACRE as a positive amount; a zero or positive one goes
            // to SDEU, and the other column shows zero.
            if (balances[i].signum()<0)
              { L.setValue("SDEU",zero);
                L.setValue("SACRE",balances[i].negate()); }
            else
              { L.setValue("SDEU",balances[i]);
                L.setValue("SACRE",zero); }
            L.updateLayout();
            // The last period gets no underline because a rule across the whole grid follows it.
            if (i<13)
              { L.addUnderline("FECHA","FECHA");
                L.addUnderline("DEBE","DEBE");
                L.addUnderline("HABER","HABER");
                L.addUnderline("SDEU","SDEU");
                L.addUnderline("SACRE","SACRE"); }}
        L.addRuleAcross("0","5");
        int y4 = L.getColumnCount("0");
        L.setValue("TFECHA","Total:");
        L.setValue("DEBE",totalsDebe);
        L.setValue("HABER",totalsHaber);
        L.setValue("TSDEU","Saldo:");
        // The total balance is shown as the signed difference in SACRE, not split by sign as the
        // period rows are; the heading cells carry the Total and Saldo labels.
        L.setValue("SACRE",totalsDebe.subtract(totalsHaber));
        L.updateLayout();
        L.addRuleAcross("0","5");
        int y5 = L.getColumnCount("0");        
        L.updateLayout();
        L.updateLayout();
        L.addRuleAcross("0","5");
        int y6 = L.getColumnCount("0");
        L.setValue("TFECHA","Ejercicio");
        L.setValue("TDEBE","Debe");
        L.setValue("THABER","Haber");
        L.updateLayout();
        L.addRuleAcross("1","5");
        int y7 = L.getColumnCount("1");
        L.setValue("TFECHA","Anterior");
        L.setValue("DEBE",ejAntDebe);
        L.setValue("HABER",ejAntHaber);
        L.setValue("TSDEU","Saldo:");
        L.setValue("SACRE",ejAntDebe.subtract(ejAntHaber));
        L.updateLayout();
        L.addRuleAcross("0","5");
        int y8 = L.getColumnCount("0");      	  
        // cuadro1 shades both heading rows, cuadro2 and cuadro3 the Total and Saldo label cells,
        // cuadro4 the prior-year heading row, and cuadro5 and cuadro6 its Anterior and Saldo label
        // cells.
        BorderedRectangle cuadro1 = new BorderedRectangle
          (new Rectangle(x0,y1,x5-x0,y3-y1),Color.lightGray,null);
        L.addBlockAt(0,cuadro1);
        BorderedRectangle cuadro2 = new BorderedRectangle
          (new Rectangle(x0,y4,x1-x0,y5-y4),Color.lightGray,null);
        L.addBlockAt(0,cuadro2);
        BorderedRectangle cuadro3 = new BorderedRectangle
          (new Rectangle(x3,y4,x4-x3,y5-y4),Color.lightGray,null);
        L.addBlockAt(0,cuadro3);     
        BorderedRectangle cuadro4 = new BorderedRectangle
          (new Rectangle(x0,y6,x5-x0,y7-y6),Color.lightGray,null);
        L.addBlockAt(0,cuadro4);
        BorderedRectangle cuadro5 = new BorderedRectangle
          (new Rectangle(x0,y7,x1-x0,y8-y7),Color.lightGray,null);
        L.addBlockAt(0,cuadro5);
        BorderedRectangle cuadro6 = new BorderedRectangle
          (new Rectangle(x3,y7,x4-x3,y8-y7),Color.lightGray,null);
        L.addBlockAt(0,cuadro6);
        // Rules at x2 and x4 start at y2, not y1, so they do not cross the Sumas and Saldos
        // headings that span two columns; in the prior-year block only x4 starts lower, since its
        // first row has separate Debe and Haber headings.
        L.addBlock(new VerticalRule(x0,y1,y5));
        L.addBlock(new VerticalRule(x1,y1,y5));
        L.addBlock(new VerticalRule(x2,y2,y5));
        L.addBlock(new VerticalRule(x3,y1,y5));
        L.addBlock(new VerticalRule(x4,y2,y5));
        L.addBlock(new VerticalRule(x5,y1,y5));   
        L.addBlock(new VerticalRule(x0,y6,y8));
        L.addBlock(new VerticalRule(x1,y6,y8));
        L.addBlock(new VerticalRule(x2,y6,y8));
        L.addBlock(new VerticalRule(x3,y6,y8));
        L.addBlock(new VerticalRule(x4,y7,y8));
        L.addBlock(new VerticalRule(x5,y6,y8));
        L.updateLayout();
        L.updateLayout();
        // Observation lines fill the remaining height, and any that do not fit stay in
        // pendingObservations for the next call; the query advances regardless, since the rest of
        // this account is already on the page.
        String O = (String)query.get("OBSERV");
        if (O!=null)
          { pendingObservations = L.getColumnValues("OBSERV",O);
            while (L.getAvailableHeight()>0 && !pendingObservations.isEmpty())
              { L.setValue("OBSERV",(String)pendingObservations.removeFirst());
                L.updateLayout(); }}
        query.next();
        return page; }
  }
