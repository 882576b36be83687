/*
 * Lays out the pending-collections listing as table pages, reading rows from the query the owning
 * report builds from the dialog record. The constructor reads the options, optionally prepares a
 * summary of the selection filters, defines the column layout once and then obtains the query;
 * each pageAt call copies that layout and fills it until space or data runs out. Rows are grouped
 * by client, due date or management type, and the group total, grand total, pending note lines and
 * filter summary carry over between calls in fields, so pages must be requested in order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Prints one page of the pending-collections report: paginated
 * query results table with grouping/totalisation by client,
 * due date or management type, unpaid/received columns, optional
 * filter summary block and observations rows.
 */
class ReceivablesGroupedPage extends PageSource
{
	private SQLQuery rows;
	private TableLayout report;
	private String orderKey;
	private boolean showPhone, totalize, separatePages;
	private SummaryBuilder filterBlock;
	/**
	 * Queue of note lines still to print for the last row; null when notes are not requested,
	 * which switches off every notes branch in pageAt.
	 */
	private LinkedList notes;
	/**
	 * Key of the group being printed; null before the first row, so the first row starts a group
	 * without printing a total.
	 */
	private Object lastGroupKey;
	/**
	 * Both totals are set to null in pageAt once their closing row is printed, which keeps them
	 * from printing again on later calls.
	 */
	private BigDecimal groupTotal = DecimalConstants.zero;
	private BigDecimal grandTotal = DecimalConstants.zero;
	final PendingCollectionsReport owner;

	ReceivablesGroupedPage(PendingCollectionsReport owner, Rectangle bounds,
		Connection dc, DataRow dv) throws SQLException
	{
		super(bounds);
		this.owner = owner;
		totalize = dv.getBooleanByName("TOTALIZAR");
		separatePages = dv.getBooleanByName("SEPARAR");
		orderKey = dv.getStringByName("ORDENACION");

		if(dv.getBooleanByName("SELECCION"))
			addFilterSummary(dv);

		if(dv.getBooleanByName("OBSERV"))
			notes = new LinkedList();

		defineColumns(dv);
		rows = owner.buildPendingQuery(dc, dv);
	}

	/**
	 * Builds the selection summary printed after the last row. Unset options get defaults: no
	 * situation reads "pendiente e impagado", and no payment form with no type ticked lists all
	 * five types. Order and management codes outside the dialog's choices raise AssertionError.
	 */
	private void addFilterSummary(DataRow dv)
	{
		filterBlock = new SummaryBuilder();
		filterBlock.addRangeEntry("Cliente", dv.getValueByName("CLIENTE"),
			dv.getValueByName("CLIENTE_NOM"));
		filterBlock.addRangeEntry("Representante", dv.getValueByName("REPRESENTANTE"),
			dv.getValueByName("REPRESENTANTE_NOM"));
		filterBlock.addFromToEntry("Vencimiento", dv.getValueByName("FECHAINI"),
			dv.getValueByName("FECHAFIN"));
		Object obj = dv.getValueByName("SITUACION");
		String desc;
		if(obj==null)
			desc = "pendiente e impagado";
		else
			if(obj.equals("P"))
				desc = "pendiente";
			else
				if(obj.equals("I"))
					desc = "impagado";
				else
					throw new AssertionError();

		// RECIBIDO has three states: null adds nothing, true appends "recibido cheque o pagaré"
		// and false appends "no recibido cheque o pagaré".
		Boolean rec = (Boolean)dv.getValueByName("RECIBIDO");
		if(rec!=null)
		{
			desc += ", ";

			if(!rec)
				desc += "no ";

			desc += "recibido cheque o pagaré";
		}

		filterBlock.addEntry("Situación", desc);

		if(null!=(obj = dv.getValueByName("FORMAPAGO")))
			filterBlock.addRangeEntry("Forma de pago", obj, dv.getValueByName("FORMAPAGO_NOM"));
		else
		{
			// Each ticked type is added with a leading ", " and the first two characters are cut
			// afterwards; with giro and pagaré ticked, ", giro, pagaré" becomes "giro, pagaré".
			desc = "";

			if(dv.getBooleanByName("FPAGT1"))
				desc += ", giro";

			if(dv.getBooleanByName("FPAGT2"))
				desc += ", recibo";

			if(dv.getBooleanByName("FPAGT3"))
				desc += ", reposición";

			if(dv.getBooleanByName("FPAGT4"))
				desc += ", pagaré";

			if(dv.getBooleanByName("FPAGT5"))
				desc += ", contado";

			if(desc.length()==0)
				desc = "giro, recibo, reposición, pagaré, contado";
			else
				desc = desc.substring(2);

			filterBlock.addEntry("Tipos de formas de pago", desc);
		}

		if(null!=(obj = dv.getValueByName("ORDENACION")))
		{
			if(obj.equals("C"))
				desc = "cliente";
			else
				if(obj.equals("F"))
					desc = "fecha";
				else
					if(obj.equals("G"))
						desc = "tipo de gestión";
					else
						throw new AssertionError();

			filterBlock.addEntry("Ordenación por", desc);
		}

		if(null!=(obj = dv.getValueByName("GESTIPO")))
		{
			if(obj.equals("#"))
				desc = "caja";
			else
				if(obj.equals("B"))
					desc = "banco";
				else
					if(obj.equals("R"))
						desc = "cobrador";
					else
						if(obj.equals("A"))
							desc = "reembolso";
						else
							throw new AssertionError();

			filterBlock.addEntry("Tipo de gestión", desc);
		}

		filterBlock.addRangeEntry("Gestión", dv.getValueByName("GESCODIGO"),
			dv.getValueByName("GESNOMBRE"));
		filterBlock.addFilterOf(owner.clientTypeFilter, "cliente");
		filterBlock.addSelectionHeader();
	}

	/**
	 * Builds the template layout copied for every page. The names captured before the total
	 * columns form the default group used for a data row; TTOTAL and TOTAL are placed against the
	 * right edge of IMPORTE so totals sit under the amounts, OBSERV is placed from the x of the
	 * client name, and TEXTO holds the summary lines.
	 */
	private void defineColumns(DataRow dv)
	{
		showPhone = dv.getBooleanByName("TELEFONO");
		IntegerFormatter codeFormat = new IntegerFormatter(owner.settings.getYearStartLevel());
		DateFormatter dateFormat = new DateFormatter(false);
		// Including the phone column selects the standard font; without it the large font is used.
		TableLayout G = report = new TableLayout(getSize(), showPhone ? FontStyle.standard : FontStyle.large);
		G.addText("CLIENTE", "", codeFormat);
		G.addNewColumnBlock();
		G.addTextOfWidth("NOMBRE", "Cliente", -15);
		G.addNewColumnBlock();

		if(showPhone)
		{
			G.addPair("TELEFONO", "Teléfono", "123456789012345");
			G.addNewColumnBlock();
		}

		G.addText("FECHAVEN", "Vencim.", dateFormat);
		G.addNewColumnBlock();
		G.addTextOfWidth("DOCUMENTO", "Documento", -5);
		G.addNewColumnBlock();
		G.addText("FECHADOC", "F. doc.", dateFormat);
		G.addNewColumnBlock();
		G.addText("FORMAPAGO", "", new IntegerFormatter(2));
		G.addNewColumnBlock();
		G.addTextOfWidth("F.NOMBRE", "Forma pago", -5);
		G.addNewColumnBlock();
		G.addPair("GESTIPO", "Tipo", "XXX");
		G.addNewColumnBlock();
		G.addTextOfWidth("TG.NOMBREF", "Gestión", -5);
		G.addNewColumnBlock();
		G.addText("IMPORTE", "Importe", new DecimalFormatter(9, 2));
		G.addNewColumnBlock();
		G.addPair("IMPAGASTO", "Im", "W");
		G.addSpacer(4);
		G.addPair("RECIBIDO", "R", "X");
		ArrayList columns = G.getColumnNames();
		G.fitWidth();
		G.layoutGroupDefault(columns);
		G.addColumnOfWidth("TTOTAL", -1, HAlign.RIGHT);
		G.addNewColumnBlock();
		G.addColumn("TOTAL", new DecimalFormatter(12, 2));
		Rectangle sbounds = G.getBounds("IMPORTE");
		G.distributeWidths(0, sbounds.x + sbounds.width);
		G.addSpacer(G.getBounds("NOMBRE").x);
		G.addColumn("OBSERV", FontStyle.text);
		Rectangle rbounds = G.getBounds("RECIBIDO");
		G.addSpacer(rbounds.x + rbounds.width - G.getBounds("IMPORTE").x);
		G.fitWidth();
		G.addColumn("TEXTO", FontStyle.text);
		G.fitWidth();
	}

	/**
	 * Ignores n and continues from where the previous call stopped. Each loop pass prints one
	 * pending note line, one data row or one group break, and the loop ends when no height is left
	 * or both rows and notes are used up. r records whether anything was printed; null is returned
	 * when nothing was.
	 */
	@Override
	public InsetBox pageAt(int n)
	{
		int r = 0;
		InsetBox page = newPage();
		TableLayout G = new TableLayout(report);
		page.addChild(G);

		while(G.getAvailableHeight()>0 && (rows.hasNext() || notes!=null && !notes.isEmpty()))
		{
			// Note lines of the previous row are printed before the next row, so they stay under
			// it even across a page break.
			if(notes!=null && !notes.isEmpty())
			{
				String s = (String)notes.removeFirst();
				// At the top of a page, empty note lines are dropped instead of becoming blank
				// lines.
				if(r==0 && s.length()<=0)
					continue;
				r = 1;
				G.setValue("OBSERV", s);
				G.updateLayout();
			}
			else
			{
				Object newGroupKey = null;

				if(orderKey.equals("C"))
					newGroupKey = rows.get("CLIENTE");
				else
					if(orderKey.equals("F"))
						newGroupKey = rows.get("FECHAVEN");
					else
						if(orderKey.equals("G"))
							newGroupKey = rows.getString("GESTIPO") + rows.get("GESCODIGO");
						else
							throw new AssertionError();

				// A matching key (or the first row) adds the row to both totals and prints it, and
				// notes become the lines getColumnValues gives for its OBSERV text. A different
				// key prints the group total and leaves the cursor in place, so the same row is
				// read again as the first of the new group. With order C and client 10 amounts 5
				// and 7 followed by client 12, the third pass prints Total 12, resets the group
				// total to zero and stores key 12; the next pass prints the client 12 row.
				if(lastGroupKey==null || lastGroupKey.equals(newGroupKey))
				{
					lastGroupKey = newGroupKey;
					BigDecimal importe = CollectionListing.computeAmount(rows);
					grandTotal = grandTotal.add(importe);
					groupTotal = groupTotal.add(importe);
					G.setValue("CLIENTE", rows.get("CLIENTE"));
					G.setValue("NOMBRE", rows.get("C.NOMBREF"));

					if(showPhone)
						G.setValue("TELEFONO", rows.get("C.TELEFONO1"));

					G.setValue("FECHAVEN", rows.get("FECHAVEN"));
					G.setValue("DOCUMENTO", rows.get("DOCUMENTO"));
					G.setValue("FECHADOC", rows.get("FECHADOC"));
					G.setValue("FORMAPAGO", rows.get("FORMAPAGO"));
					G.setValue("F.NOMBRE", rows.get("F.NOMBRE"));
					G.setValue("GESTIPO", CollectionListing.managementLabel(rows, true));
					G.setValue("TG.NOMBREF", rows.get("TG.NOMBREF"));
					G.setValue("IMPORTE", importe);
					G.setValue("IMPAGASTO", PendingCollectionsReport.collectionStatus(rows));
					G.setValue("RECIBIDO", rows.getBoolean("RECIBIDO") ? "X" : null);
					G.updateAndUnderline("CLIENTE", "RECIBIDO");

					if(notes!=null)
						notes = G.getColumnValues("OBSERV", rows.getString("OBSERV"));

					r = 1;
					rows.next();
				}
				else
				{
					if(totalize)
					{
						// Without a free line the break is left undone, and the same row re-enters
						// this branch on the next page.
						if(G.getAvailableHeight()<1)
							break;

						G.setValue("TOTAL", groupTotal);
						G.setValue("TTOTAL", "Total:");
						G.updateAndUnderline("TOTAL", "TOTAL");
					}

					groupTotal = DecimalConstants.zero;
					r = 1;
					lastGroupKey = newGroupKey;

					// With separate pages each new group starts on a new page; otherwise a blank
					// line is advanced after the break when room remains.
					if(separatePages)
						break;
					else
						if(G.getAvailableHeight()>0)
							G.updateLayout();
				}
			}
		}

		// After the last row the closing blocks print once each: the last group total, the grand
		// total (only without separate pages, and needing two lines) and the filter summary only
		// when all its lines fit. Each is marked done by setting it to null, so a block that did
		// not fit is tried again on the next page.
		if(!rows.hasNext())
		{
			if(totalize && groupTotal!=null && G.getAvailableHeight()>0)
			{
				G.setValue("TTOTAL", "Total:");
				G.setValue("TOTAL", groupTotal);
				G.updateAndUnderline("TOTAL", "TOTAL");
				G.updateLayout();
				groupTotal = null;
				r = 1;
			}

			if(!separatePages && grandTotal!=null && G.getAvailableHeight()>1)
			{
				// Without group totals nothing leaves a gap before the grand total, so a blank
				// line is added here.
				if(!totalize)
					G.updateLayout();

				G.setValue("TTOTAL", "Total general:");
				G.setValue("TOTAL", grandTotal);
				G.updateAndUnderline("TOTAL", "TOTAL");
				grandTotal = null;
				r = 1;
			}

			if(filterBlock!=null && G.getAvailableHeight()>=filterBlock.size())
			{
				while(!filterBlock.isEmpty())
				{
					G.setValue("TEXTO", filterBlock.removeFirstLine());
					G.updateLayout();
				}

				filterBlock = null;
				r = 1;
			}
		}

		return r!=0 ? page : null;
	}
}
