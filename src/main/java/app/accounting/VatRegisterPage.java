/*
 * Prints the VAT register grouped by VAT type, with one summary block per subject, optionally
 * followed by that subject's invoice rows. When the settlement is 347 it adds quarterly, transfer,
 * rent and RECC columns. The constructor reads dates and flags from the dialog record, builds the
 * filter summary and column layout, and runs the query through the owner. Successive pageAt calls
 * share the query cursor, the current type and the running subtotals, so pages must be produced in
 * order.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.ObjectUtil;
import lib.util.XDate;

class VatRegisterPage extends PageSource {
	private SQLQuery query;
	private TableLayout layout;
	private String currentType;
	private XDate startDate, endDate;
	private ArrayList headerRows, detailRows;
	private SummaryBuilder extraLines;
	private StringBuilder addressBuffer = new StringBuilder();
	private boolean form347;
	private BigDecimal subtotal = DecimalConstants.zero, cashSubtotal = DecimalConstants.zero;
	final ConsumptionReport owner;

	VatRegisterPage(ConsumptionReport owner, Rectangle pageBox, Connection dbc, DataRow row) throws SQLException {
		super(pageBox);
		this.owner = owner;
		startDate = row.getDate("FECHAINI");
		endDate = row.getDate("FECHAFIN");
		form347 = ObjectUtil.equal(347, row.getValueByName("LIQUIDACION"));

		// Without SELECCION, extraLines stays null and pageAt prints no filter summary.
		if (row.getBooleanByName("SELECCION")) addFilters(row);
		buildColumns(row);
		query = owner.createRunQuery(dbc, row);
	}

	private void addFilters(DataRow row) {
		extraLines = new SummaryBuilder();
		extraLines.addRangeEntry("Sujeto pasivo", row.getValueByName("CONCOD"), row.getValueByName("CONNOM"));
		extraLines.addRangeEntry("Serie", row.getValueByName("SERIE"), row.getValueByName("SERIE_NOM"));
		extraLines.addFromToEntry("Fecha doc", row.getDate("FECHADOCINI"), row.getDate("FECHADOCFIN"));
		Integer liquidation = row.getInteger("LIQUIDACION");
		if (liquidation != null)
			extraLines.addEntry("", "Simulación " + liquidation);
		String cash = row.getStringByName("EFECTIVO");
		if (cash == null)
			extraLines.addEntry("", "Sin efectivo");
		else if ("F".equals(cash))
			extraLines.addEntry("", "Efectivo según forma de pago");
		else if ("C".equals(cash))
			extraLines.addEntry("", "Efectivo según cobros");
		else
			throw new AssertionError();
		// The consumption range line is left out only for settlement 347.
		if (liquidation == null || liquidation != 347)
			extraLines.addFromToEntry("Consumo", row.getValueByName("CONSUMOINI"), row.getValueByName("CONSUMOFIN"));
		extraLines.addFilter(owner.typeSelector);
		extraLines.addSelectionHeader();
	}

	private void buildColumns(DataRow row) {
		DecimalFormatter ed = new DecimalFormatter(10, 2);
		String type, label;
		// A missing CONTIP is labelled like S, and any value outside S, C, P and A fails with
		// AssertionError.
		if ((type = row.getStringByName("CONTIP")) == null || type.equals("S")) {
			label = "Sujeto pasivo";
		} else if (type.equals("C")) {
			label = "Cliente";
		} else if (type.equals("P")) {
			label = "Proveedor";
		} else if (type.equals("A")) {
			label = "Acreedor";
		} else {
			throw new AssertionError();
		}

		StringBuilder builder = new StringBuilder(owner.params.getYearStartLevel());
		for (int i = 0; i < owner.params.getYearStartLevel(); i++)
			builder.append('9');

		layout = new TableLayout(getSize(), FontStyle.varSize9);
		FontStyle fieldStyle;
		if (row.getBooleanByName("FACTURAS")) {
			fieldStyle = FontStyle.boldVarSize9Narrow80;
		} else {
			fieldStyle = FontStyle.varSize9Narrow80;
		}
		layout.addText("NOMBRE", fieldStyle, label, -4);
		layout.addNewColumnBlock();
		layout.addText("DOMICILIO", fieldStyle, "Domicilio", -7);
		layout.addNewColumnBlock();
		if (form347) {
			layout.addText("TRI_NOMBRE", fieldStyle, "", "4T");
			layout.addSpacer(4);
			layout.addText("TRI_CONSUMO", fieldStyle, "Trimestre", new DecimalFormatter(8, 2));
			layout.addSpacer(4);
		}
		layout.addText("CONSUMO", fieldStyle, "Consumo", ed);
		if (form347) {
			layout.addNewColumnBlock();
			layout.addText("TRANSMISION", fieldStyle, "Transmisión", ed);
			layout.addNewColumnBlock();
			layout.addText("ALQUILER", fieldStyle, "Alquiler", ed);
			layout.addNewColumnBlock();
			layout.addText("RESTO", fieldStyle, "Otros", ed);
		}
		layout.addNewColumnBlock();
		layout.addText("EFECTIVO", fieldStyle, "Efectivo", ed);
		if (form347) {
			layout.addNewColumnBlock();
			layout.addText("TOTALRECC", fieldStyle, "RECC", ed);
		}
		// headerRows holds the summary column names, captured before the invoice and total columns
		// are added, so addHeader can lay out each group separately.
		headerRows = layout.getColumnNames();
		layout.fitWidth();

		if (row.getBooleanByName("FACTURAS")) {
			// Invoice columns share the summary rows' horizontal span: a spacer as wide as CONSUMO
			// opens the block, then the columns are spread from the left edge to CONSUMO's right
			// edge.
			Rectangle fieldBox = layout.getBounds("CONSUMO");
			DateFormatter df = new DateFormatter();

			layout.addSpacer(fieldBox.width);
			layout.addText("ANYO", "Año", new IntegerFormatter(4));
			layout.addNewColumnBlock();
			layout.addPair("SERIE", "Serie", "WW");
			layout.addNewColumnBlock();
			layout.addText("NUMERO", "Número", new IntegerFormatter(6));
			layout.addNewColumnBlock();
			layout.addText("FECHAREG", "Fecha registro", df);
			layout.addNewColumnBlock();
			layout.addTextOfWidth("DOCUMENTO", "Documento", -1);
			layout.addNewColumnBlock();
			layout.addText("FECHADOC", "Fecha documento", df);
			layout.addNewColumnBlock();
			layout.addText("IMPORTEFAC", "Importe", new DecimalFormatter(9, 2));
			detailRows = layout.getColumnNames();
			layout.distributeWidths(0, fieldBox.x + fieldBox.width);
		}

		layout.addColumn("TOTAL", fieldStyle, -1, HAlign.RIGHT);
		layout.addNewColumnBlock();
		// TOTAL is spread over the space left of CONSUMO, so the right-aligned "Total:" label from
		// flushTotals ends just before the consumption subtotal.
		layout.distributeWidths(0, layout.getBounds("CONSUMO").x);
		layout.addColumn("TEXTO", FontStyle.textStyle);
		layout.fitWidth();
	}

	private void addHeader(TableLayout layout) {
		String text = null;
		// On the first page currentType is still null, so it is taken from the first result row;
		// later pages use the value flushTotals set.
		if (currentType == null && query.hasNext()) currentType = query.getString("TIPO");
		if ("R".equals(currentType))
			text = "IVA repercutido";
		else if ("S".equals(currentType))
			text = "IVA soportado";
		else assert currentType == null;

		if (text != null) layout.setValue("TEXTO", text);
		layout.setText("TEXTO", "Desde  " + startDate.getDMY() + "  ");
		layout.setText("TEXTO", "Hasta  " + endDate.getDMY());
		layout.updateLayout();

		layout.updateLayout();
		layout.layoutGroupDefault(headerRows);
		if (detailRows != null)
			layout.layoutGroupDefault(detailRows);
	}

	/**
	 * Estimates the lines a summary row needs by comparing name lines (name, trade name, tax id)
	 * with address lines (street, town line, country) or, for 347, with non-zero quarters, then
	 * adding one. Example: NOMBREC and DNICIF present give 3 and a street plus a country give 2,
	 * so the result is 1 + 3 = 4. An exhausted cursor gives 0.
	 */
	private int countRows() {
		if (!query.hasNext()) return 0;

		int count = 1; // name
		int left = 0;
		if (query.get("NOMBREC") != null)
			count += 1;
		if (query.get("DNICIF") != null) count += 1;
		if (query.get("DOMICILIO") != null || query.get("DOMICILIO2") != null) left += 1;
		if (query.get("CPOSTAL") != null || query.get("POBLACION") != null || query.get("PROVINCIA") != null) left += 1;
		if (query.get("PAIS") != null) left += 1;
		if (form347) {
			int right = 0;
			for (int i = 1; i <= 4; i++) {
				BigDecimal value = query.getBigDecimal("CONSUMO" + i);
				if (value.signum() != 0) right += 1;
			}
			left = Math.max(left, right);
		}
		return 1 + Math.max(count, left);
	}

	/**
	 * Prints the pending type subtotal and resets for the next type only when the page still has
	 * room. Otherwise nothing changes, and because the triggering row is not advanced, pageAt
	 * retries on the next page.
	 */
	private void flushTotals(TableLayout layout) {
		if (layout.getAvailableHeight() > 0 && subtotal != null && detailRows != null)
			layout.updateLayout();

		if (layout.getAvailableHeight() > 0) {
			if (subtotal != null) {
				layout.setValue("TOTAL", "Total:");
				layout.setValue("CONSUMO", subtotal);
				layout.setValue("EFECTIVO", cashSubtotal);
				layout.updateAndUnderline("CONSUMO", "EFECTIVO");
			}
			if (query.hasNext()) {
				currentType = query.getString("TIPO");
				subtotal = cashSubtotal = DecimalConstants.zero;
			} else {
				currentType = null;
				subtotal = cashSubtotal = null; // signal the end
			}
		}
	}

	@Override public InsetBox pageAt(int off) {
		InsetBox pageInfo = newPage();
		TableLayout lay = new TableLayout(layout);
		pageInfo.addChild(lay);
		addHeader(lay);

		int h0 = lay.getAvailableHeight();
		// Rows with ANYO are invoice details of the current subject, and a change of TIPO ends the
		// page after the subtotals. Any other row is a subject summary.
		while (lay.getAvailableHeight() > 0 && query.hasNext()) {
			if (query.get("ANYO") != null) {
				ReportJob.fillFromQuery(query, detailRows, lay);
			} else if (!query.getString("TIPO").equals(currentType)) {
				flushTotals(lay);
				// The break skips query.next, so the first row of the new type is handled again on
				// the next page, where addHeader shows the type flushTotals stored.
				break;
			} else {
				// A subject whose lines do not all fit is left for the next page, because the
				// break also skips query.next.
				if (lay.getAvailableHeight() < countRows()) break;
				if (detailRows != null) lay.underlineKeys();
				Object value;
				BigDecimal consumption = query.getBigDecimal("CONSUMO");
				lay.setValue("NOMBRE", query.get("NOMBREF"));
				lay.setValue("CONSUMO", consumption);
				lay.setValue("EFECTIVO", query.get("EFECTIVO"));
				if (form347) {
					for (int i = 1; i <= 4; i++) {
						BigDecimal quarterConsumption = query.getBigDecimal("CONSUMO" + i);
						if (quarterConsumption.signum() != 0) {
							lay.setValue("TRI_NOMBRE", i + "T");
							lay.setValue("TRI_CONSUMO", quarterConsumption);
						}
					}
					BigDecimal transmissions = query.getBigDecimal("TRANSMISION");
					BigDecimal rent = query.getBigDecimal("ALQUILER");
					lay.setValue("TRANSMISION", transmissions);
					lay.setValue("ALQUILER", rent);
					// Otros is the consumption left after transfers and rent, e.g. 1000.00 −
					// (300.00 + 200.00) = 500.00.
					lay.setValue("RESTO", consumption.subtract(transmissions.add(rent)));
					lay.setValue("TOTALRECC", query.getBigDecimal("TOTALRECC"));
				}
				if ((value = query.get("NOMBREC")) != null) lay.setValue("NOMBRE", value);
				if ((value = query.get("DNICIF")) != null) lay.setValue("NOMBRE", value);
				// The buffer is reused for both address lines and is cleared before each. Example:
				// postal code 46001, town Valencia and province Valencia give "46001  Valencia  -
				// Valencia".
				addressBuffer.setLength(0);
				if ((value = query.get("DOMICILIO")) != null) addressBuffer.append(value + "  ");
				if ((value = query.get("DOMICILIO2")) != null) addressBuffer.append(value);
				if (addressBuffer.length() > 0) lay.setValue("DOMICILIO", addressBuffer.toString());
				addressBuffer.setLength(0);
				if ((value = query.get("CPOSTAL")) != null) addressBuffer.append(value + "  ");
				if ((value = query.get("POBLACION")) != null) addressBuffer.append(value + "  ");
				if ((value = query.get("PROVINCIA")) != null) addressBuffer.append("-  " + value);
				if (addressBuffer.length() > 0) lay.setValue("DOMICILIO", addressBuffer.toString());
				if ((value = query.get("PAIS")) != null) lay.setValue("DOMICILIO", value);
				if (detailRows == null) lay.updateLayout();
				lay.underlineKeys();
				subtotal = subtotal.add(consumption);
				cashSubtotal = cashSubtotal.add(query.getBigDecimal("EFECTIVO"));
			}
			query.next();
		}

		if (!query.hasNext()) {
			flushTotals(lay);
			// The filter summary is printed only when every line fits, so it is never split;
			// otherwise a later call tries again on a fresh page.
			if (extraLines != null && lay.getAvailableHeight() >= extraLines.size()) {
				while (!extraLines.isEmpty()) {
					lay.setValue("TEXTO", extraLines.removeFirstLine());
					lay.updateLayout();
				}
				extraLines = null;
			}
		}
		// An unchanged height means nothing was added, for example after the totals and filter
		// lines are already out, and null is returned.
		if (lay.getAvailableHeight() < h0) return pageInfo;
		else return null;
	}
}
