/*
 * Writes the register to a spreadsheet. The constructor runs the query through the owner and
 * writes one header row whose columns depend on the 347 settlement and FACTURAS options. Each
 * advance call writes one data row. Subject fields are loaded from a summary row and kept in
 * fields, so they repeat on every invoice row that follows. A subject with no invoices yields one
 * row, and one with three invoices yields three.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.ObjectUtil;

class VatRegisterRowSource extends ReportRowWriter {
	private boolean form347;
	private SQLQuery query;
	private String vatType;
	private Object fiscalName, tradeName, taxId, address, address2, postalCode, town, province, country, email;
	private BigDecimal consumption;
	private BigDecimal[] quarterConsumptions = new BigDecimal[4];
	private BigDecimal transmission, rent, otherConsumption;
	private BigDecimal cash, reccTotal;

	public VatRegisterRowSource(ConsumptionReport owner, XlsxWriter cursor, Connection dbc, DataRow row) throws IOException, SQLException {
		super(cursor);
		// The same LIQUIDACION test drives the optional header columns here and the optional
		// values in advance, keeping both in the same order.
		form347 = ObjectUtil.equal(347, row.getValueByName("LIQUIDACION"));
		query = owner.createRunQuery(dbc, row);

		// Column headers
		write("Tipo IVA");
		write("Nombre fiscal");
		write("Nombre comercial");
		write("DNI o CIF");
		write("Domicilio");
		write("Domicilio 2");
		write("Código postal");
		write("Población");
		write("Provincia");
		write("País");
		write("e-mail");
		if (form347) {
			for (int i = 1; i <= 4; i++) write("Consumo T" + i);
		}
		write("Consumo");
		if (form347) {
			write("Transmisión");
			write("Alquiler");
			write("Otros");
		}
		write("Efectivo");
		if (form347) write("RECC devengado");
		if (row.getBooleanByName("FACTURAS")) {
			write("Año");
			write("Serie");
			write("Número");
			write("Fecha registro");
			write("Documento");
			write("Fecha documento");
			write("Importe factura");
		}
		endRow();
	}

	@Override public boolean advance() throws IOException {
		// Returns false once the cursor is exhausted, which ends the data rows.
		if (!query.hasNext()) return false;
		// When the current row is an invoice, this block is skipped and the previous subject's
		// values are written again.
		if (query.get("NOMBREF") != null) { // summary row of a subject
			String type = query.getString("TIPO");
			if ("R".equals(type)) vatType = "Repercutido";
			else if ("S".equals(type)) vatType = "Soportado";
			else vatType = "?";

			fiscalName = query.get("NOMBREF");
			tradeName = query.get("NOMBREC");
			taxId = query.get("DNICIF");
			address = query.get("DOMICILIO");
			address2 = query.get("DOMICILIO2");
			postalCode = query.get("CPOSTAL");
			town = query.get("POBLACION");
			province = query.get("PROVINCIA");
			country = query.get("PAIS");
			email = query.get("EMAIL");
			consumption = query.getBigDecimal("CONSUMO");
			cash = query.getBigDecimal("EFECTIVO");
			if (form347) {
				for (int i = 0; i < 4; i++) quarterConsumptions[i] = query.getBigDecimal("CONSUMO" + (i + 1));
				transmission = query.getBigDecimal("TRANSMISION");
				rent = query.getBigDecimal("ALQUILER");
				// Otros is consumption less transfers and rent, e.g. 800 − (500 + 100) = 200.
				otherConsumption = consumption.subtract(transmission.add(rent));
				reccTotal = query.getBigDecimal("TOTALRECC");
			}
			query.next();
		}

		write(vatType);
		write(fiscalName);
		write(tradeName);
		write(taxId);
		write(address);
		write(address2);
		write(postalCode);
		write(town);
		write(province);
		write(country);
		write(email);
		if (form347) for (int i = 0; i < 4; i++) write(quarterConsumptions[i]);
		write(consumption);
		if (form347) {
			write(transmission);
			write(rent);
			write(otherConsumption);
		}
		write(cash);
		if (form347) write(reccTotal);
		// An invoice row right after the subject, or after the previous invoice, is appended to
		// the same line and consumed.
		if (query.hasNext() && query.get("ANYO") != null) { // invoice detail row
			write(query.get("ANYO"));
			write(query.get("SERIE"));
			write(query.get("NUMERO"));
			write(query.get("FECHAREG"));
			write(query.get("DOCUMENTO"));
			write(query.get("FECHADOC"));
			write(query.get("IMPORTEFAC"));
			query.next();
		}
		endRow();
		return true;
	}
}
