/*
 * Writes the payment listing as spreadsheet rows. The constructor writes a header row, with an
 * observations column only when OBSERV is set, and each advance call writes one data row from the
 * owner's query, returning false once no rows remain. Column values are chosen as in the printed
 * listing, switching to the T.-prefixed fields when describeVoucher returns text, but no totals
 * are computed.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

class PaymentReportRows extends ReportRowWriter {

	private SQLQuery rows;
	private boolean includeObservations;
	private HashMap rowContext = new HashMap();

	final PaymentListing owner;

	PaymentReportRows(PaymentListing x, XlsxWriter cursor, Connection connection, DataRow parameters) throws IOException, SQLException {
		super(cursor);
		owner = x;
		includeObservations = parameters.getBooleanByName("OBSERV");
		rows = owner.buildQuery(connection, parameters, rowContext);
		write("Situación");
		write("Tipo sujeto");
		write("Código sujeto");
		write("Nombre sujeto");
		write("Vencimiento");
		write("Documento");
		write("Fecha documento");
		write("Fecha pago");
		write("Forma pago");
		write("Nombre forma pago");
		write("Banco");
		write("Gestión");
		write("Importe");
		if (includeObservations) {
			write("Observaciones");
		}
		endRow();
	}

	@Override
	public boolean advance() throws IOException {
		if (!rows.hasNext()) {
			return false;
		}
		// A non-null result from describeVoucher replaces the document and switches the dates and
		// bank to the T. fields; amountOf and bankName receive the same result.
		String fechaproc = owner.describeVoucher(rows);
		write(owner.situationLabel(rows, false));
		write(rows.get("CONTIP"));
		write(rows.get("CONCOD"));
		write(rows.get("C.NOMBREF"));
		write(rows.get((fechaproc == null) ? "FECHAVEN" : "T.FECHAVEN"));
		write((fechaproc == null) ? rows.get("DOCUMENTO") : (Object) fechaproc);
		write(rows.get((fechaproc == null) ? "FECHADOC" : "T.FECHA"));
		write(rows.get((fechaproc == null) ? "FECHAPAG" : "T.FCARGO"));
		write(rows.get("FORMAPAGO"));
		write(rows.get("F.NOMBRE"));
		write(rows.get((fechaproc == null) ? "BANCO" : "T.BANCO"));
		write(PaymentListing.bankName(rows, fechaproc));
		write(PaymentListing.amountOf(rows, fechaproc));
		if (includeObservations) {
			write(rows.getString("OBSERV"));
		}
		endRow();
		owner.skipMatches(rowContext, rows);
		return true;
	}

}
