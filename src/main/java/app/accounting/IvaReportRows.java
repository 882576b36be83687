/*
 * Writes the VAT withholding listing as spreadsheet rows. The constructor reads the tax-type and
 * invoice-detail flags, runs the owner's query and writes a header row whose columns depend on
 * both flags. Each advance call then consumes one or more query rows and writes one data row. The
 * query mixes row kinds. A retention row (TIPORET set) and a contact row (CONTIP set) update
 * values held in fields. Those values are repeated on every following data row until another such
 * row replaces them.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class IvaReportRows extends ReportRowWriter {

  public IvaReportRows(WithholdingListing data, XlsxWriter out, Connection cnx,
    DataRow r) throws IOException, SQLException {
    super(out);
    owner = data;
    // Any value other than IVASOP is treated as sales VAT, so only purchase adds the three
    // retention and contact-type columns.
    purchase = "IVASOP".equals(r.getStringByName("TIPOIVA")); // else IVAREP
    detailed = r.getBooleanByName("FACTURAS");
    rows = data.runQuery(cnx, r);

    if (purchase) {
      write("Tipo retención");
      write("Nombre tipo retención");
      write("Tipo sujeto");
    }
    write("Código");
    write("Nombre fiscal");
    write("Nombre comercial");
    write("DNI o CIF");
    write("Domicilio");
    write("Código postal");
    write("Población");
    write("Provincia");
    write("País");
    if (detailed) {
      write("Año");
      write("Serie");
      write("Número");
      write("Fecha registro");
      write("Documento");
      write("Fecha documento");
    }
    write("Base");
    write("Porcentaje");
    write("Importe");
    endRow();
  }

  @Override
  public boolean advance() throws IOException {
    if (!rows.hasNext()) {
      // Database rows are exhausted.
      return false;
    }

    // A retention row carries only the group values, so the cursor moves past it before the data
    // row is read.
    if (rows.get("TIPORET") != null) {
      retentionCode = rows.get("TIPORET");
      retentionNameValue = rows.get("NOMBRE");
      if (retentionNameValue == null) {
        // No name found for this retention type.
        retentionNameValue = "TIPO DE RETENCIÓN NO ASIGNADO";
      }
      rows.next();
    }

    // A contact row updates the contact-level columns.
    if (rows.get("CONTIP") != null) {
      contactTypeValue = rows.get("CONTIP");
      contactCodeValue = rows.get("CONCOD");
      legalName = rows.getString("NOMBREF");
      tradeName = rows.getString("NOMBREC");
      taxId = rows.getString("DNICIF");
      // Example: DOMICILIO "Calle Mayor 1" and DOMICILIO2 "2º B" give "Calle Mayor 1 2º B".
      // DOMICILIO2 alone gives "2º B", and DOMICILIO alone stays as it is.
      address = rows.getString("DOMICILIO"); // build address across fields
      if (address != null && rows.get("DOMICILIO2") != null) {
        address += " "; // first and second part delimited
      }
      if (rows.get("DOMICILIO2") != null) {
        address = (address == null ? "" : address) + rows.get("DOMICILIO2");
      }
      postalCode = rows.getString("CPOSTAL");
      city  = rows.getString("POBLACION");
      province = rows.getString("PROVINCIA");
      country  = rows.getString("PAIS");

      // Without detail, the contact row itself holds BASE, PORCENT and IMPORTE and is the row
      // written below.
      if (detailed) {
        // The invoice rows follow the contact row.
        rows.next();
      }
    }

    // The order of values must match the header written by the constructor, or values land under
    // the wrong titles.
    if (purchase) {
      write(retentionCode);
      write(retentionNameValue);
      write(contactTypeValue);
    }
    write(contactCodeValue);
    write(legalName);
    write(tradeName);
    write(taxId);
    write(address);
    write(postalCode);
    write(city);
    write(province);
    write(country);

    if (detailed) {
      write(rows.get("ANYO"));
      write(rows.get("SERIE"));
      write(rows.get("NUMERO"));
      write(rows.get("FECHAREG"));
      write(rows.get("DOCUMENTO"));
      write(rows.get("FECHADOC"));
    }
    write(rows.get("BASE"));
    write(rows.get("PORCENT"));
    write(rows.get("IMPORTE"));
    endRow();
    // Moves past the written row, so the next call starts at whatever kind of row follows.
    rows.next();
    return true;
  }

  private SQLQuery rows;

  private boolean purchase;
  private boolean detailed;

  /**
   * These fields are kept across calls so that each data row repeats the latest retention and
   * contact.
   */
  private Object retentionCode;
  private Object retentionNameValue;
  // Contact-level columns:
  private Object contactTypeValue;
  private Object contactCodeValue;
  private String legalName;
  private String tradeName;
  private String taxId;
  private String address;
  private String postalCode;
  private String city;
  private String province;
  private String country;

  final WithholdingListing owner;
}
