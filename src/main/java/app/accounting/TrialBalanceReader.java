/*
 * Writes trial balance rows to a spreadsheet writer. The constructor calls
 * INF_BALANCE_COMPROBACION with the option values and writes a header row. Each advance call then
 * writes one result row until the result set runs out. The EJERCICIO flag adds three year columns
 * to both the header and every row.
 */
package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TrialBalanceReader extends ReportRowWriter {
    private boolean includeYear;
    private PreparedStatement statement;
    private ResultSet result;
    final TrialBalanceReport owner;

    TrialBalanceReader(TrialBalanceReport owner, XlsxWriter cursor, Connection connection, DataRow params) throws IOException, SQLException {
        super(cursor);
        this.owner = owner;
        // The flag is read once here so that the header and every row agree on the column count.
        this.includeYear = params.getBooleanByName("EJERCICIO");
        // Parameters are bound in the procedure's order DESDE, HASTA, NIVEL, FECHAINI, FECHAFIN,
        // counting from 1 as JDBC requires.
        int index = 1;
        this.statement = connection.prepareStatement("CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");
        this.statement.setObject(index++, params.getValueByName("DESDE"));
        this.statement.setObject(index++, params.getValueByName("HASTA"));
        this.statement.setObject(index++, params.getValueByName("NIVEL"));
        this.statement.setObject(index++, params.getValueByName("FECHAINI"));
        this.statement.setObject(index++, params.getValueByName("FECHAFIN"));
        this.result = this.statement.executeQuery();
        // Header cells are written in the same order that advance writes values, so each value
        // falls under its title.
        this.write("Cuenta");
        this.write("Título");
        this.write("Debe periodo");
        this.write("Haber periodo");
        this.write("Saldo periodo");
        if (this.includeYear) {
            this.write("Debe ejercicio");
            this.write("Haber ejercicio");
            this.write("Saldo ejercicio");
        }

        this.endRow();
    }

    @Override
    public boolean advance() throws IOException, SQLException {
        // Returns false once the result set has no more rows, which ends the caller's loop.
        if (!this.result.next()) {
            return false;
        } else {
            // The year totals are read even when the flag leaves them unwritten.
            BigDecimal debit = this.result.getBigDecimal("DEBE");
            BigDecimal credit = this.result.getBigDecimal("HABER");
            BigDecimal debitTotal = this.result.getBigDecimal("DEBETOT");
            BigDecimal creditTotal = this.result.getBigDecimal("HABERTOT");
            this.write(this.result.getString("CODIGO"));
            this.write(this.result.getString("NOMBRE"));
            this.write(debit);
            this.write(credit);
            // The balance is debit minus credit; for example, 500.00 - 200.00 = 300.00, and an
            // account with more credit than debit gives a negative value.
            this.write(debit.subtract(credit));
            if (this.includeYear) {
                this.write(debitTotal);
                this.write(creditTotal);
                this.write(debitTotal.subtract(creditTotal));
            }

            this.endRow();
            return true;
        }
    }
}
