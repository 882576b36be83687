package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Row reader for client collections listing.
 */
class CollectionListingRows extends ReportRowWriter {

	/**
	 * Result set.
	 */
	private SQLQuery rows;

	/**
	 * True if observations are to be included.
	 */
	private boolean includeObservations;

	final CollectionListing owner;

	/**
	 * Create a new row reader for client collections listing.
	 *
	 * @param owner parent job
	 * @param cursor destination cursor
	 * @param connection database connection
	 * @param record dialog box parameters
	 * @throws IOException if an I/O error occurs
	 * @throws SQLException if a database access error occurs
	 */
	CollectionListingRows(CollectionListing owner, XlsxWriter cursor, Connection connection, DataRow record)
		throws IOException, SQLException {
		super(cursor);
		this.owner = owner;
		// Read once so the header and every data row agree on the extra column. buildQuery selects
		// OBSERV only under the same flag.
		includeObservations = record.getBooleanByName("OBSERV");

		// Query database
		rows = owner.buildQuery(connection, record);

		// Write header row
		write("Situación");
		// Header order must match the write order in advance.
		write("Cliente");
		write("Nombre cliente");
		write("Vencimiento");
		write("Documento");
		write("Fecha documento");
		write("Fecha pago");
		write("Fecha registro IVA");
		write("Forma pago");
		write("Nombre forma pago");
		write("Tipo gestión");
		write("Código gestión");
		write("Nombre gestión");
		write("Remesa");
		write("Tipo remesa");
		write("Importe");
		write("Representante");
		write("Nombre representante");
		if (includeObservations) write("Observaciones");
		endRow();
	}

	/**
	 * Move to the next data row.
	 *
	 * @return true if a data row is available
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public boolean advance()
		throws IOException {

		// Skip if no more rows
		if (!rows.hasNext()) return false;

		// Write data row
		write(owner.statusLabel(rows, false));
		write(rows.get("CLIENTE"));
		write(rows.get("C.NOMBREF"));
		write(rows.get("FECHAVEN"));
		write(rows.get("DOCUMENTO"));
		write(rows.get("FECHADOC"));
		write(rows.get("FECHAPAG"));
		write(rows.get("I.FECHAREG"));
		write(rows.get("FORMAPAGO"));
		write(rows.get("F.NOMBRE"));
		write(CollectionListing.managementLabel(rows, false));
		write(rows.get("GESCODIGO"));
		write(rows.get("TG.NOMBREF"));
		write(rows.get("R.CODIGO"));
		write(rows.get("R.TIPO"));
		write(CollectionListing.computeAmount(rows));
		write(rows.get("L.REPRESENTANTE"));
		write(rows.get("LR.NOMBREF"));
		if (includeObservations)
			write(rows.getString("OBSERV"));
		endRow();
		// The cursor moves only after the current row is written. hasNext checks the current
		// position, not the following one.
		rows.next();
		return true;
	}

}
