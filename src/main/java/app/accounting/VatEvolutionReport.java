/*
 * Produces per-period VAT totals over a fiscal year, for either output or input VAT, optionally
 * with the previous year's figures. The report owns two series filter panels, tied to IVASREP and
 * IVASSOP, which its dialog shows as cards. The TIPOIVA parameter chooses one of them through
 * seriesFilter, both to build the query arguments and to build the caption. computeMonthly fills
 * the period arrays the same way the account evolution report does.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XArray;

public class VatEvolutionReport extends AbstractBalanceReport {

    CompanySettings fiscalCalendar;

    FilterPanel issuedSeries, receivedSeries;

    public VatEvolutionReport(ApplicationWindow mainWindow,
        CompanySettings company) {
        super(mainWindow, "IVA - Evoluci\u00f3n anual");
        this.fiscalCalendar = company;
        issuedSeries = new FilterPanel(mainWindow, "Series de IVA repercutido\n",
            2, 25, "Incluir", "Excluir");
        issuedSeries.setFilter("IVASREP");
        receivedSeries = new FilterPanel(mainWindow, "Series de IVA soportado\n",
            2, 25, "Incluir", "Excluir");
        receivedSeries.setFilter("IVASSOP");
        new VatEvolutionDialog(this);
    }

    /**
     * The six procedure arguments are year, VAT type, VAT-included flag, comparison flag, the
     * filter's include/exclude choice and its selected series. Each PERIODO indexes the three
     * arrays directly, and months[i] is the zero-based Calendar month of that period's date.
     */
    @Override
    protected void computeMonthly(Connection con, DataRow params,
        int[] months, BigDecimal[] values, BigDecimal[] prevValues)
        throws SQLException {
        GregorianCalendar calendar = new GregorianCalendar();
        FilterPanel fPanel = seriesFilter(params);
        try (SQLQuery query = new SQLQuery(con,
            "CALL INF_EVOLUCION_IVA (?,?,?,?,?,?)")) {
            int k = 1;
            query.set(k++, params.getValueByName("ANYO"));
            query.set(k++, params.getValueByName("TIPOIVA"));
            query.set(k++, params.getValueByName("IVAINCL"));
            query.set(k++, params.getValueByName("ANTERIOR"));
            query.set(k++, fPanel.getSelected());
            query.set(k++, fPanel.getValues());
            query.run();
            while (query.hasNext()) {
                int i = query.getInt("PERIODO");
                calendar.setTime(fiscalCalendar.getDate(i));
                months[i] = calendar.get(Calendar.MONTH);
                values[i] = query.getBigDecimal("SALDO");
                prevValues[i] = query.getBigDecimal("ANTERIOR");
                query.next();
            }
        }
    }

    /**
     * "R" selects the output VAT series and "S" the input VAT series. Any other value raises an
     * AssertionError, and a null value makes the switch throw.
     */
    private FilterPanel seriesFilter(DataRow params) {
        FilterPanel fPanel = null;
        switch (params.getStringByName("TIPOIVA")) {
        case "R":
            fPanel = issuedSeries;
            break;
        case "S":
            fPanel = receivedSeries;
            break;
        default:
            throw new AssertionError();
        }
        return fPanel;
    }

    /**
     * With no series chosen, getValues returns null and there is no caption. Otherwise the caption
     * lists the series: for example, including series A and B gives "Incluir series: A, B".
     */
    @Override
    protected String getCaption(DataRow ds) {
        FilterPanel fPanel = seriesFilter(ds);
        XArray series = fPanel.getValues();
        if (series == null)
            return null;
        int nSeries = series.size();
        StringBuilder caption = new StringBuilder();
        caption.append(fPanel.getSelected() ? "Incluir" : "Excluir");
        caption.append(" series: " + series.get(0));
        for (int i = 1; i < nSeries; i++)
            caption.append(", " + series.get(i));
        return caption.toString();
    }
}
