/*
 * Writes the account statement as spreadsheet rows. The constructor runs the spec's query and
 * emits the header row. Each advance call then emits one movement row and moves the query on.
 * Query rows whose FECHA is null are account headers: their CUENTA and NOMBRE are kept in fields
 * and repeated on every movement row that follows.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

class AccountStatementRows extends ReportRowWriter {

    private SQLQuery query;
    private boolean showImputation;
    private boolean showDocuments;
    private boolean showSquared;
    private boolean showGroup;
    private String currentAccount;
    private String currentName;
    final AccountStatementSpec report;

    /**
     * The header cells are written in the same order and under the same flags as the cells in
     * advance, so adding or removing a column means changing both.
     */
    AccountStatementRows(AccountStatementSpec report, XlsxWriter out, XMap args) throws IOException,SQLException {
	super(out);
	this.report = report;
	showImputation = args.getBoolean("IMPUTACION");
	showDocuments = args.getBoolean("DOCASIENTOS");
	showSquared = args.getBoolean("CUADRADO");
	showGroup = args.getBoolean("CONSOLIDAR");
	query = report.buildQuery(args);
	write("Cuenta");
	write("Nombre");
	write("Fecha");
	if (showGroup) {
	    write("Empresa grupo");
	}
	write("Asiento");
	if (showDocuments) {
	    write("Archivo");
	}
	write("Apunte");
	write("Concepto");
	write("Documento");
	write("Debe");
	write("Haber");
	if (showSquared) {
	    write("Sin contrario");
	}
	if (showImputation) {
	    write("Imputación");
	}
	write("Repaso");
	write("Contrapartida");
	write("Nombre contrapartida");
	endRow();
    }

    @Override
    public boolean advance() throws IOException {
	if (!query.hasNext()) {
	    return false;
	}
	// An account header row is consumed here without output, so the row written below is the first
	// movement after it.
	if (query.get("FECHA") == null) {
	    currentAccount = query.getString("CUENTA");
	    currentName = query.getString("NOMBRE");
	    query.next();
	}
	write(currentAccount);
	write(currentName);
	write(query.get("FECHA"));
	if (showGroup) {
	    write(query.get("EMPRESA"));
	}
	write(query.get("ASIENTO"));
	if (showDocuments) {
	    write(query.get("DOCNUMERO"));
	}
	write(query.get("LINEA"));
	write(query.get("CONCEP"));
	write(query.get("DOCUM"));
	write(query.getBigDecimal("DEBE"));
	write(query.getBigDecimal("HABER"));
	if (showSquared) {
	    // Prints "X" only for movements whose CUADRADO flag is false; other movements get an empty
	    // cell.
	    write(query.getBoolean("CUADRADO") ? null : "X");
	}
	if (showImputation) {
	    write(query.get("IMPUTACION"));
	}
	write(query.get("REPASO"));
	write(query.get("CONTRAP"));
	// On movement rows NOMBRE holds the contra account's name, while on header rows it held the
	// account's own name.
	write(query.get("NOMBRE"));
	endRow();
	query.next();
	return true;
    }
}
