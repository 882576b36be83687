/*
 * Writes the pending-payments query to a spreadsheet: the constructor runs buildQuery and writes a
 * header row, then each advance call writes one payment and returns false once no rows remain.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class PendingPaymentsRows extends ReportRowWriter {
    
    final PendingPaymentsReport report;
    private SQLQuery rows;
    private boolean includeObservations;

	PendingPaymentsRows(PendingPaymentsReport report, XlsxWriter out, Connection c,
    		DataRow filtro) throws IOException, SQLException {

    	super(out);
    	this.report = report;

    	// The same OBSERV flag decides the query's extra column, the header cell and each row's
    	// last cell, so column counts always match.
    	includeObservations = filtro.getBooleanByName("OBSERV");
		rows = report.buildQuery(c, filtro);

        write("Tipo sujeto");
        write("Código sujeto");
        write("Nombre sujeto");
        write("Vencimiento");
        write("Documento");
        write("Fecha documento");
        write("Forma pago");
        write("Nombre forma pago");
        write("Banco");
        write("Gestión");
        write("Importe");
        
        if(includeObservations)
        	write("Observaciones");
        endRow();
    }

	@Override
	public boolean advance() throws IOException {

		if(!rows.hasNext())
			return false;

        write(rows.get("CONTIP"));
        write(rows.get("CONCOD"));
        write(rows.get("C.NOMBREF"));
        write(rows.get("FECHAVEN"));
        write(rows.get("DOCUMENTO"));
        write(rows.get("FECHADOC"));
        write(rows.get("FORMAPAGO"));
        write(rows.get("F.NOMBRE"));
        write(rows.get("BANCO"));
        write(PendingPaymentsReport.describeBank(rows));
        // The same computed amount the printed listing uses.
        write(CollectionListing.computeAmount(rows));
        
        if(includeObservations)
        	write(rows.get("OBSERV"));
        endRow();

        rows.next();
		return true;
	}

}
