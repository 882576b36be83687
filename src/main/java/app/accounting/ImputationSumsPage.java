package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Cálculo de la página de un listado de sumas de imputaciones.
 */
class ImputationSumsPage
    extends PageSource
{
	/**
	 * Builds pages from the shared query. Header rows (null DEBE) start sections, and account rows
	 * are added to the section and grand totals.
	 */
	final ImputationSumsQuery owner;

	/**
	 * Tabla para el layout del listado de sumas de imputaciones.
	 */
	private TableLayout table;

	/**
	 * Fecha de inicio del listado.
	 */
	private XDate startDate;
	/**
	 * Fecha de fin del listado.
	 */
	private XDate endDate;

	/**
	 * Título de la sección actual (con su código).
	 */
	private String currentTitle;

	/**
	 * Suma del Debe de la sección actual.
	 */
	private BigDecimal runningDebit = DecimalConstants.zero;

	/**
	 * Suma total del Debe.
	 */
	private BigDecimal totalDebit = DecimalConstants.zero;

	/**
	 * Suma del Haber de la sección actual.
	 */
	private BigDecimal runningCredit = DecimalConstants.zero;

	/**
	 * Suma total del Haber.
	 */
	private BigDecimal totalCredit = DecimalConstants.zero;

	/**
	 * Iniciar páginas del listado para un rectángulo dado.
	 * @param owner Tarea de consulta.
	 * @param pageSize Rectángulo correspondiente a la página.
	 * @param data Datos de filtrado (parámetros).
	 * @throws SQLException Si falla.
	 */
	ImputationSumsPage(ImputationSumsQuery owner,
		Rectangle pageSize, DataRow data)
		throws SQLException
	{
		super(pageSize);
		this.owner = owner;
		startDate = data.getDate("FECHAINI");
		endDate = data.getDate("FECHAFIN");
		buildColumns();
		// The section sums start at zero each run.
		runningDebit = runningCredit = DecimalConstants.zero;
		// Lanzar consulta SQL:
		SQLQuery query = owner.getQuery();
		// Same rerun pattern as the data source: the query is started here and consumed by pageAt.
		query.set(1, new XArray());
		query.run();
	}

    /**
     * Crear columnas genéricas para todas las páginas.
	 */
	private void buildColumns()
	{
		DecimalFormatter f = new DecimalFormatter(12, 2);
		table = new TableLayout(getSize(), FontStyle.body);
		table.addText("CODIGO",
			"Cuenta",
			new TextFormatter(owner.owner.exercise.getMovementLevel()));
		table.addNewColumnBlock();
		table.addNewColumnBlock();
		table.addText("NOMBRE", "Título");
		table.addNewColumnBlock();
		table.addText("DEBE", "Debe", f);
		table.addText("HABER", "Haber", f);
		table.addText("SALDO", "Saldo", f);
		ArrayList c = table.getColumnNames();
		// Columna de texto para las fechas:
		table.fitWidth();
		table.addColumn("TEXTO", FontStyle.text);
		table.fitWidth();
		// Columna de títulos sobre la de NOMBRE:
		Rectangle r = table.getBounds("NOMBRE");
		table.addColumn("TITULO", FontStyle.title, r.x, r.width);
		// Columna de totales alineada a la derecha:
		r = table.getBounds("NOMBRE");
		table.addColumn("TOTAL", FontStyle.total, r.x, r.width, HAlign.RIGHT);
		// Incluir las fechas de inicio y fin (texto libre):
		if (startDate != null)
			table.setText("TEXTO", "Desde  " + startDate.getDMY() + "  ");
		// The end date must not be null; the start date is optional.
		table.setValue("TEXTO", "Hasta  " + endDate.getDMY());
		table.updateLayout();
		table.updateLayout();
		table.layoutGroupDefault(c);
	}

    /**
     * Construir página con una tabla con las imputaciones actuales.
     * @param page Número de página actual.
     * @return Nueva página con la tabla de imputaciones.
     */
	@Override
	public InsetBox pageAt(int page)
	{
		InsetBox p = newPage();
		// Clonar layout base:
		TableLayout t = new TableLayout(table);
		p.addChild(t); // <-- Asociar página con layout.
		boolean changed = false;
        // Consulta SQL:
        SQLQuery query = owner.getQuery();
		// Primero sacar la suma anterior acumulada
		// de la página anterior:
		if (page > 1 && query.hasNext() && query.get("DEBE") != null)
		{
			t.setValue("TOTAL", "Suma anterior  '" + currentTitle + "':");
			t.setValue("DEBE", runningDebit);
			t.setValue("HABER", runningCredit);
			t.setValue("SALDO", runningDebit.subtract(runningCredit));
			t.updateAndUnderline("DEBE", "SALDO");
			t.updateLayout();
		}
		// Al empezar una nueva sección, se imprime su título:
		if (query.hasNext() && query.get("DEBE") == null)
		{
			String code = query.getString("CODIGO");
			currentTitle = query.getString("NOMBRE");
			runningDebit = runningCredit = DecimalConstants.zero;
			// An empty code leaves only the name as the title.
			if (code != null && code.length() > 0)
				currentTitle = code + " : " + currentTitle;
			query.next();
			t.setValue("TITULO", currentTitle);
			t.updateLayout();
			t.updateLayout();
		}
		// Incluir en la tabla las imputaciones
		// mientras haya espacio en la página:
		while (t.getAvailableHeight() > 2)
		{
			if (!query.hasNext() || query.get("DEBE") == null) break;
			changed = true;
            BigDecimal drSum = (BigDecimal) query.get("DEBE");
            BigDecimal crSum = (BigDecimal) query.get("HABER");
			runningDebit = runningDebit.add(drSum);
			runningCredit = runningCredit.add(crSum);
			totalDebit = totalDebit.add(drSum);
			totalCredit = totalCredit.add(crSum);
			t.setValue("CODIGO", query.get("CODIGO"));
			t.setValue("NOMBRE", query.get("NOMBRE"));
			t.setValue("DEBE", drSum);
			t.setValue("HABER", crSum);
			t.setValue("SALDO", drSum.subtract(crSum));
			t.updateAndUnderline("CODIGO", "SALDO");
			query.next();
		}
		t.updateLayout();
		// Si el Debe tiene algo, es total parcial o de la sección:
		if (runningDebit != null && currentTitle != null)
		{
            if (query.hasNext() && query.get("DEBE") != null)
				t.setValue("TOTAL", "Suma y sigue  '" + currentTitle + "':");
			else
				t.setValue("TOTAL", "Total  '" + currentTitle + "':");
			t.setValue("DEBE", runningDebit);
			t.setValue("HABER", runningCredit);
			t.setValue("SALDO", runningDebit.subtract(runningCredit));
			t.updateAndUnderline("DEBE", "SALDO");
		}
		// Sacar el total general (si ya no hay más):
		if (!query.hasNext() && currentTitle != null)
		{
			// The null marks the section total as done; combined with totalDebit = null it lets
			// the next call return null and end pagination.
			runningDebit = null;
			if (totalDebit != null &&
				t.getAvailableHeight() > 2)
			{
				t.updateLayout();
				t.setValue("TOTAL", "Total general:");
				t.setValue("DEBE", totalDebit);
				t.setValue("HABER", totalCredit);
				t.setValue("SALDO", totalDebit.subtract(totalCredit));
				t.updateAndUnderline("DEBE", "SALDO");
				totalDebit = null;
				changed = true;
			}
		}
		// A page with no new rows and no grand total returns null, which signals that there are no
		// more pages.
		return changed ? p : null;
	}
}
