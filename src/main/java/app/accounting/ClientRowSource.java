package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writes the pending-collections report row by row (columns for
 * client, name, optional phone, due date, document, payment,
 * management, amount, status, representative and optional notes).
 */
class ClientRowSource extends ReportRowWriter
{
	private SQLQuery rows;
	private boolean showPhone, showNotes;
	final PendingCollectionsReport owner;

	ClientRowSource(PendingCollectionsReport owner, XlsxWriter out, Connection dc, DataRow dv)
		throws IOException, SQLException
	{
		super(out);
		this.owner = owner;
		showPhone = dv.getBooleanByName("TELEFONO");
		showNotes = dv.getBooleanByName("OBSERV");
		rows = owner.buildPendingQuery(dc, dv);
		addColumn("Cliente");
		addColumn("Nombre cliente");

		// Header columns must match the order of the writes in advance, including the optional
		// phone and notes columns.
		if(showPhone)
			addColumn("Teléfono");

		addColumn("Vencimiento");
		addColumn("Documento");
		addColumn("Fecha documento");
		addColumn("Forma pago");
		addColumn("Nombre forma pago");
		addColumn("Tipo gestión");
		addColumn("Código gestión");
		addColumn("Nombre gestión");
		addColumn("Importe");
		addColumn("Impagado");
		addColumn("Recibido");
		addColumn("Representante");
		addColumn("Nombre representante");

		if(showNotes)
			addColumn("Observaciones");

		endRow();
	}

	@Override
	public boolean advance() throws IOException
	{
		// Writes one row per call and returns false once the query is exhausted; endRow ends the
		// row before the cursor advances.
		if(!rows.hasNext())
			return false;
		write(rows.get("CLIENTE"));
		write(rows.get("C.NOMBREF"));

		if(showPhone)
			write(rows.get("C.TELEFONO1"));

		write(rows.get("FECHAVEN"));
		write(rows.get("DOCUMENTO"));
		write(rows.get("FECHADOC"));
		write(rows.get("FORMAPAGO"));
		write(rows.get("F.NOMBRE"));
		write(CollectionListing.managementLabel(rows, false));
		write(rows.get("GESCODIGO"));
		write(rows.get("TG.NOMBREF"));
		write(CollectionListing.computeAmount(rows));
		write(PendingCollectionsReport.collectionStatus(rows));
		// Received prints "X" when set and an empty cell otherwise.
		write(rows.getBoolean("RECIBIDO") ? "X" : null);
		write(rows.get("L.REPRESENTANTE"));
		write(rows.get("LR.NOMBREF"));

		if(showNotes)
			write(rows.getString("OBSERV"));

		endRow();
		rows.next();
		return true;
	}
}
