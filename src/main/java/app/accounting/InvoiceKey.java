/*
 * Holds the ANYO, SERIE and NUMERO values read from the current row of an SQLQuery at
 * construction.
 */
package app.accounting;

import client.jdbc.SQLQuery;

class InvoiceKey {
    final Integer year;
    final Integer number;
    final String series;

    InvoiceKey(SQLQuery rs) {
        this.year = rs.getInteger("ANYO");
        this.series = rs.getString("SERIE");
        this.number = rs.getInteger("NUMERO");
    }
}
