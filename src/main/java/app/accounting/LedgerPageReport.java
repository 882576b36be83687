/*
 * Lays out the paged account statement from the spec's query, producing one page per pageAt call.
 * Rows with a null FECHA open an account and carry its earlier debit and credit sums. Other rows
 * are movements that add to the account's running balance. The account and grand totals, the
 * current account and any unprinted observation lines live in fields, so pageAt resumes the query
 * where the previous page stopped and pages must be requested in order. A page with nothing
 * printed yields null.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XDate;
import lib.util.XMap;

/**
 * Account statement pages: the entries of each account with their running balance,
 * the previous sums, the account totals and a grand total.
 */
class LedgerPageReport extends PageSource {

    private SQLQuery query;
    private TableLayout table;
    private ArrayList columns;
    private boolean showDocuments;
    private boolean showContraAccount;
    private boolean showSquared;
    private boolean showRedBalance;
    private boolean pageBreakPerAccount;
    private boolean showObservations;
    private String currentAccount;
    /**
     * These hold the current account's debit and credit, including its earlier sums; the grand
     * totals receive each finished account once.
     */
    private BigDecimal accountDebit = DecimalConstants.zero;
    private BigDecimal grandDebit = DecimalConstants.zero;
    private BigDecimal accountCredit = DecimalConstants.zero;
    private BigDecimal grandCredit = DecimalConstants.zero;
    private BigDecimal accountBalance = DecimalConstants.zero;
    /**
     * Observation lines of the last printed movement that are still waiting for room; pageAt keeps
     * producing pages while any remain.
     */
    private LinkedList observLines = new LinkedList();

    final AccountStatementSpec report;

    LedgerPageReport(AccountStatementSpec owner, Rectangle bounds, XMap params) throws SQLException {
	super(bounds);
	this.report = owner;
	showDocuments = params.getBoolean("DOCASIENTOS");
	showContraAccount = params.getBoolean("CONTRAP");
	showSquared = params.getBoolean("CUADRADO");
	showRedBalance = params.getBoolean("ROJO");
	pageBreakPerAccount = params.getBoolean("SPAGCUE");
	showObservations = params.getBoolean("OBSERV");

	buildColumns(params);
	query = report.buildQuery(params);
	owner.setQuery(query);
    }

    private static final boolean assertionsDisabled
	    = !AccountStatementReport.class.desiredAssertionStatus();

    private void buildColumns(XMap args) {
	FontStyle normal, bold, small;
	// The font narrows with the number of optional columns shown: none uses the normal styles, one
	// uses the narrow styles and both use the narrower styles.
	if (showContraAccount && showDocuments) {
	    normal = FontStyle.NORMAL_NARROWER;
	    bold = FontStyle.BOLD_NARROWER;
	    small = FontStyle.SMALL_NARROWER;
	}
	else if (!showContraAccount && !showDocuments) {
	    normal = FontStyle.NORMAL;
	    bold = FontStyle.BOLD;
	    small = FontStyle.SMALL;
	}
	else {
	    normal = FontStyle.NORMAL_NARROW;
	    bold = FontStyle.BOLD_NARROW;
	    small = FontStyle.SMALL_NARROW;
	}
	DecimalFormatter money = new DecimalFormatter(10,2);
	table = new TableLayout(getSize(),normal);
	table.addText("FECHA","Fecha",new DateFormatter(!showContraAccount));
	table.addSpacer(4);
	if (args.getBoolean("CONSOLIDAR")) {
	    table.addText("EMPRESA","E.G.",new IntegerFormatter(4));
	    table.addSpacer(4);
	}
	table.addText("ASIENTO","Asiento",new IntegerFormatter(6));
	table.addSpacer(4);
	if (showDocuments) {
	    table.addText("DOCNUMERO","Archivo",new IntegerFormatter(6));
	    table.addSpacer(4);
	}
	table.addText("LINEA","Ap.",new IntegerFormatter(4));
	table.addNewColumnBlock();

	table.addTextOfWidth("CONCEP","Concepto",-2);
	table.addSpacer(4);

	table.addTextOfWidth("DOCUM","Documento",-3);
	table.addSpacer(4);

	table.addText("DEBE","Debe",money);
	table.addSpacer(4);

	table.addText("HABER","Haber",money);
	table.addSpacer(4);

	table.addText("SALDO","Saldo",money);
	table.addNewColumnBlock();

	if (args.getBoolean("IMPUTACION")) {
	    table.addText("IMPUTACION",small,"Impu.","1234");
	    table.addSpacer(4);
	}

	table.addPair("REPASO","R","X");
	table.addSpacer(4);

	if (showContraAccount) {
	    table.addText("CONTRAP","Contrap.",new TextFormatter(report.catalog.getMovementLevel()));
	    table.addSpacer(4);
	    table.addTextOfWidth("CONTRNOM","",-3);
	}
	// columns is taken before the overlay columns are added, so it lists only the movement line's
	// own cells for printRow.
	columns = table.getColumnNames();
	table.fitWidth();

	// CDEBE and CHABER sit exactly over DEBE and HABER in bold. Unbalanced movements therefore
	// show their amounts in the same place but highlighted, in the error color when ROJO is set.
	if (showSquared) {
	    Rectangle r1 = table.getBounds("DEBE");
	    table.addColumn("CDEBE",bold,r1.x,r1.width,HAlign.RIGHT);
	    table.setFormatter("CDEBE",money);
	    Rectangle r2 = table.getBounds("HABER");
	    table.addColumn("CHABER",bold,r2.x,r2.width,HAlign.RIGHT);
	    table.setFormatter("CHABER",money);
	    if (showRedBalance) {
		table.setColor("CDEBE",SwingStyle.errorColor);
		table.setColor("CHABER",SwingStyle.errorColor);
	    }
	}
	table.addColumn("TEXTO",FontStyle.SMALL,-1);
	table.fitWidth();

	Rectangle dateBox = table.getBounds("FECHA");
	table.addSpacer(dateBox.x+dateBox.width);
	table.addColumn("CUENTA",FontStyle.BOLD,-1);
	table.fitWidth();
	
	Rectangle r3 = table.getBounds("DOCUM");
	// TOTAL runs from the left edge to the right edge of DOCUM and is right-aligned, so labels
	// such as "Total  <account>:" end just before the Debe column.
	table.addColumn("TOTAL",FontStyle.TOTAL_LABEL,0,r3.x+r3.width,HAlign.RIGHT);

	Rectangle r5 = table.getBounds("CONCEP");
	Rectangle balanceBox = table.getBounds("SALDO");
	table.addColumn("OBSERV",small,r5.x,(balanceBox.x+balanceBox.width)-r5.x);

	XDate desde = args.getDate("FECHAINI");
	XDate hasta = args.getDate("FECHAFIN");
	if (desde != null || hasta != null) {
	    if (desde != null) {
		table.setText("TEXTO","Desde  "+desde.getDMY()+"  ");
	    }
	    if (hasta != null) {
		table.setText("TEXTO","Hasta  "+hasta.getDMY());
	    }
	    table.clearColumn("TEXTO");
	    table.updateLayout();
	    table.updateLayout();
	}
	table.layoutGroupDefault(columns);

	// These are removed because printRow sets them itself: SALDO from the running balance, and the
	// contra columns from CONTRAP and NOMBRE.
	columns.remove("SALDO");
	if (showContraAccount) {
	    columns.remove("CONTRAP");
	    columns.remove("CONTRNOM");
	}
    }

    /**
     * Each movement must carry exactly one of DEBE and HABER. A movement with neither always
     * throws AssertionError; one with both throws only when assertions are enabled for
     * AccountStatementReport. The balance is debit minus credit, so 100 debit and 40 credit give
     * 60.
     */
    private void accumulateTotals() {
	BigDecimal d = (BigDecimal)query.get("DEBE");
	BigDecimal h = (BigDecimal)query.get("HABER");
	if (d != null) {
	    if (!assertionsDisabled && h != null) {
		throw new AssertionError();
	    }
	    accountDebit = accountDebit.add(d);
	} else {
	    if (h == null) {
		throw new AssertionError();
	    }
	    if (!assertionsDisabled && d != null) {
		throw new AssertionError();
	    }
	    accountCredit = accountCredit.add(h);
	}
	accountBalance = accountDebit.subtract(accountCredit);
    }

    private void printSubtotal(TableLayout layout, String txt) {
	layout.setValue("TOTAL",txt+"  "+currentAccount+":");
	layout.setValue("DEBE",accountDebit);
	layout.setValue("HABER",accountCredit);
	layout.setValue("SALDO",accountBalance);
	layout.updateAndUnderline("DEBE","SALDO");
    }

    /**
     * If the next row is still a movement (non-null FECHA), the account continues on the next page
     * and only a carry-forward subtotal is printed. Otherwise the account is closed and added to
     * the grand totals, and currentAccount is cleared so the account is not added again.
     */
    private void printAccountTotal(TableLayout layout) {
	if (query.hasNext() && query.get("FECHA") != null) {
	    printSubtotal(layout,"Suma y sigue");
	}
	else {
	    grandDebit = grandDebit.add(accountDebit);
	    grandCredit = grandCredit.add(accountCredit);
	    printSubtotal(layout,"Total");
	    currentAccount = null;
	}
    }

    /**
     * Blank lines at either end are dropped first. Lines then print one per row while more than
     * one line of height remains, and the rest wait for the next page.
     */
    private void printObservations(TableLayout layout) {
	if (observLines.isEmpty()) {
	    return;
	}
	// remove leading and trailing empty lines
	while (!observLines.isEmpty()) {
	    if (((String)observLines.getFirst()).length() == 0) {
		observLines.removeFirst();
	    }
	    else if (((String)observLines.getLast()).length() == 0) {
		observLines.removeLast();
	    }
	    else {
		break;
	    }
	}
	while (!observLines.isEmpty() && layout.getAvailableHeight() > 1) {
	    layout.setValue("OBSERV",observLines.removeFirst());
	    layout.updateLayout();
	}
    }

    private void printRow(TableLayout layout) {
	// unbalanced entries show their amounts in the CDEBE/CHABER columns
	boolean squared = !showSquared || query.getBoolean("CUADRADO");
	Iterator i = columns.iterator();
	while (i.hasNext()) {
	    String key = (String)i.next();
	    if (squared || (!key.equals("DEBE") && !key.equals("HABER"))) {
		layout.setValue(key,query.get(key));
	    }
	}
	if (!squared) {
	    layout.setValue("CDEBE",query.get("DEBE"));
	    layout.setValue("CHABER",query.get("HABER"));
	}
	layout.setValue("SALDO",accountBalance);
	if (showContraAccount) {
	    layout.setValue("CONTRAP",query.get("CONTRAP"));
	    layout.setValue("CONTRNOM",query.get("NOMBRE"));
	}
	layout.underlineKeys();
	if (showObservations) {
	    String observ = (String)query.get("OBSERV");
	    if (observ != null) {
		// Replaces any earlier lines; printObservations prints them on the next loop pass or the
		// next page.
		observLines = layout.getColumnValues("OBSERV",observ);
	    }
	}
    }

    /** [Implements PageSource] */
    @Override
    public InsetBox pageAt(int page) {
	InsetBox box = newPage();
	TableLayout layout = new TableLayout(table);
	box.addChild(layout);
	boolean printed = false;
	boolean moreSubtotal = true;
	while (layout.getAvailableHeight() > 1 && (query.hasNext() || !observLines.isEmpty())) {
            printObservations(layout);
            if (layout.getAvailableHeight() < 2) {
		printed = true;
                break;
            }
	    if (!query.hasNext()) {
                break;
            }
	    // An account header first closes the previous account with its total; with the per-account
	    // page break option, the page ends there.
	    if (query.get("FECHA") == null) {
		if (currentAccount != null) {
		    grandDebit = grandDebit.add(accountDebit);
		    grandCredit = grandCredit.add(accountCredit);
		    printSubtotal(layout,"Total");
		    currentAccount = null;
		    moreSubtotal = false;
		    printed = true;
		    if (pageBreakPerAccount) break;
		}
		// A header needs at least 4 free lines for its title and earlier sums; otherwise it is
		// left for the next page.
		if (layout.getAvailableHeight() < 4) {
		    break;
		}
		currentAccount = (String)query.get("CUENTA");
		accountDebit = (BigDecimal)query.get("DEBE");
		accountCredit = (BigDecimal)query.get("HABER");
		accountBalance = accountDebit.subtract(accountCredit);
		layout.updateLayout();
		layout.setValue("CUENTA","Cuenta:   "+currentAccount+"   "+query.get("NOMBRE"));
		layout.updateLayout();
		printSubtotal(layout,"Sumas anteriores");
		moreSubtotal = true;
		query.next();
	    }
	    else {
		// printed is still false only at the top of a page, so a movement that continues an
		// account from the previous page first repeats the sums so far.
		if (!printed) {
		    layout.updateLayout();
		    printSubtotal(layout,"Sumas anteriores");
		}
		accumulateTotals();
		printRow(layout);
		moreSubtotal = true;
		query.next();
	    }
	    printed = true;
	}
	// A page that ends inside an account gets a closing line or a carry-forward line.
	if (moreSubtotal && currentAccount != null) {
	    printAccountTotal(layout);
	}
	// Setting grandDebit to null marks the grand total as printed, so it appears only once and
	// later calls return null. If there is no room for it, the next page prints it.
	if (!query.hasNext() && grandDebit != null && layout.getAvailableHeight() > 1) {
	    layout.updateLayout();
	    layout.setValue("TOTAL","Total general:");
	    layout.setValue("DEBE",grandDebit);
	    layout.setValue("HABER",grandCredit);
	    layout.setValue("SALDO",grandDebit.subtract(grandCredit));
	    layout.updateAndUnderline("DEBE","SALDO");
	    grandCredit = null;
	    grandDebit = null;
	    printed = true;
	}
	return printed ? box : null;
    }
}
