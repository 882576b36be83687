/*
 * Writes the sums and balances report as spreadsheet rows. The constructor runs the query through
 * SumsAndBalancesSpec and writes a header row. Each advance call writes one account row and moves
 * the cursor, returning false once no rows remain. No total row is written.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XMap;

class BalanceSumasRows extends ReportRowWriter {

    private SQLQuery query;

    final SumsAndBalancesSpec owner;

    BalanceSumasRows(SumsAndBalancesSpec definition, XlsxWriter out, XMap params)
        throws IOException, SQLException {
        super(out);
        this.owner = definition;

        query = definition.runQuery(params);

        write("Código");
        write("Nombre");
        write("Sumas debe");
        write("Sumas haber");
        write("Saldos debe");
        write("Saldos haber");

        endRow();
    }

    @Override
    public boolean advance() throws IOException {
        BigDecimal debe;
        BigDecimal haber;

        if (!query.hasNext()) return false;

        debe = query.getBigDecimal("DEBE");
        haber = query.getBigDecimal("HABER");

        BigDecimal dh = DecimalConstants.zero;
        BigDecimal hh = DecimalConstants.zero;

        // The balance goes to the side with the larger sum
        int res = debe.compareTo(haber);

        // This is the same split as on the printed page: DEBE 80 and HABER 30 put 50 in the Saldos
        // debe cell and 0 in Saldos haber.
        if (res > 0) hh = debe.subtract(haber);
        else if (res < 0) dh = haber.subtract(debe);

        write(query.getString("CODIGO"));
        write(query.getString("NOMBRE"));
        write(debe);
        write(haber);
        write(hh);
        write(dh);
        endRow();

        query.next();
        return true;
    }
}
