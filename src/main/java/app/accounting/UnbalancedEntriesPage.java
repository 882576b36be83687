/*
 * Lists journal entries whose first line has differing debit and credit, or that have no first
 * line, as one table row per entry. The constructor defines the layout and runs the query; each
 * pageAt call continues from the cursor, filling rows until the page height is used, and returns
 * null when nothing was printed.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Prints one page of the unbalanced-entries report: for each listed
 * entry, its debit, credit and their difference, or a "No hay apuntes"
 * note when the difference is zero.
 */
class UnbalancedEntriesPage extends PageSource
{
	private SQLQuery rows;
	private TableLayout report;
	final UnbalancedEntriesReport owner;

	UnbalancedEntriesPage(UnbalancedEntriesReport owner, Rectangle bounds, Connection dc)
		throws SQLException
	{
		super(bounds);
		this.owner = owner;
		defineColumns();
		rows = new SQLQuery(dc,
			"SELECT CODIGO,FECHA,DEBE,HABER " +
			"FROM ASIENTOS,APUNTES L " +
			"WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA " +
			"AND (DEBE<>HABER OR L.ASIENTO=NULL) " +
			"ORDER BY CODIGO");
		rows.run();
	}

	private void defineColumns()
	{
		DecimalFormatter imlen = new DecimalFormatter(15, 2);
		TableLayout G = report = new TableLayout(getSize(), FontStyle.standard);
		G.addSpacer(-1);
		G.addText("CODIGO", "Asiento", new IntegerFormatter(6));
		G.addSpacer(20);
		G.addText("FECHA", "Fecha", new DateFormatter());
		G.addSpacer(20);
		G.addText("DEBE", "Debe", imlen);
		G.addSpacer(20);
		G.addText("HABER", "Haber", imlen);
		G.addSpacer(20);
		G.addText("SALDO", "Descuadre", imlen);
		G.addSpacer(-1);
		ArrayList columns = G.getColumnNames();
		G.fitWidth();
		Rectangle r0 = G.getBounds("DEBE"), r1 = G.getBounds("SALDO");
		// OBSERV spans from the left edge of DEBE to the right edge of SALDO, so a note takes the
		// place of the three amount columns.
		G.addColumn("OBSERV", r0.x, r1.width+r1.x-r0.x, HAlign.RIGHT);
		G.layoutGroupDefault(columns);
	}

	@Override
	public InsetBox pageAt(int startRow)
	{
		int r = 0;
		InsetBox page = newPage();
		TableLayout G = new TableLayout(report);
		page.addChild(G);

		while(G.getAvailableHeight()>0 && rows.hasNext())
		{
			r = 1;
			BigDecimal debe = rows.getBigDecimal("DEBE");
			BigDecimal haber = rows.getBigDecimal("HABER");
			BigDecimal saldo = debe.subtract(haber);

			G.setValue("CODIGO", rows.get("CODIGO"));
			G.setValue("FECHA", rows.get("FECHA"));

			// A zero difference prints the note instead of the amounts; a debit of 100 and credit
			// of 40 prints 100, 40 and a difference of 60.
			if(saldo.signum()==0)
				G.setValue("OBSERV", "No hay apuntes");
			else
			{
				G.setValue("DEBE", debe);
				G.setValue("HABER", haber);
				G.setValue("SALDO", saldo);
			}

			G.updateAndUnderline("CODIGO", "SALDO");
			rows.next();
		}

		return r!=0 ? page : null;
	}
}
