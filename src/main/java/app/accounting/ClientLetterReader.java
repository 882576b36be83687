package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Datos de las cartas de cobros para la salida a fichero: una línea por cobro con el cliente de su
 * carta. La consulta INF_COBROS_CARTAS da una fila con CLIENTE que abre cada carta, seguida de
 * las filas de sus cobros (sin CLIENTE).
 */
class ClientLetterReader extends ReportRowWriter {

	private final SQLQuery rows;
	private Object client, name;
	final CollectionLetterReport owner;

	ClientLetterReader(CollectionLetterReport owner, XlsxWriter cursor, Connection connection, DataRow criteria)
		throws IOException, SQLException {
		super(cursor);
		this.owner = owner;
		// The header row is written once, ahead of the first data row.
		rows = owner.runLetterQuery(connection, criteria);
		write("Cliente");
		write("Nombre cliente");
		write("Vencimiento");
		write("Documento");
		write("Fecha documento");
		write("Importe");
		write("Moneda");
		write("Situación");
		endRow();
	}

	@Override
	public boolean advance() throws IOException {
		// Las filas de cliente sólo cambian el cliente de los cobros siguientes.
		while (rows.hasNext() && rows.get("CLIENTE") != null) {
			// When several client rows follow one another, the last one applies.
			client = rows.get("CLIENTE");
			name = rows.get("NOMBREF");
			rows.next();
		}
		// A client row at the end with no collections after it writes nothing.
		if (!rows.hasNext())
			return false;
		// Collections that come before any client row are written with a null client.
		write(client);
		write(name);
		write(rows.get("FECHAVEN"));
		write(rows.get("DOCUMENTO"));
		write(rows.get("FECHADOC"));
		write(rows.get("IMPORTE"));
		write(rows.get("MONEDA"));
		write(rows.get("SITUACION"));
		endRow();
		rows.next();
		return true;
	}
}
