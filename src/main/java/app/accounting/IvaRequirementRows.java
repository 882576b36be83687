package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Writes the data rows for VAT register reports. Depending on the register type
 * (issued or received), it prints both shared and specific columns. Handles
 * surcharge and IRPF-related fields when enabled.
 */

class IvaRequirementRows extends ReportRowWriter {
  /**
   * The cursor moves one row per advance() call.
   */
  private SQLQuery query;
  // Indicates whether the current report is for issued invoices.
  private final boolean isIssued;
  // Indicates whether surcharge equivalence information should be included.
  private final boolean includesSurcharge;
  // Indicates whether IRPF details should be included.
  private final boolean hasIrpf;
  // The report controller that owns this generator.
  final IvaRequirementReport owner;

  /**
   * Building the writer also writes the header row.
   */
  IvaRequirementRows(IvaRequirementReport report, XlsxWriter out, Connection conn, DataRow record)
      throws IOException, SQLException {
    super(out);
    this.owner = report;
    // The issued layout is used only when the job run returns "IVAREP". Any other result,
    // including null, gives the received layout.
    isIssued = "IVAREP".equals(report.registryType(record));
    includesSurcharge = report.settings.getVatSettings().isRequiresEquivalence();
    hasIrpf = record.getBooleanByName("IRPF");
    query = report.runEmptyQuery(conn);
    // Header columns must match, one for one, the order of the writes in advance(), including the
    // conditional blocks.
    write("Fecha expedición");
    write("Fecha operación");
    if (isIssued) {
      write("ID serie");
      write("ID número");
      write("ID número final");
    } else {
      write("ID expedidor");
      write("ID expedidor final");
      write("ID recepción");
      write("ID recepción final");
    }
    write("NIF tipo");
    write("NIF país");
    write("NIF identificación");
    write("Nombre destinatario");
    write("Factura sustitutiva");
    write("Clave de operación");
    write("Total factura");
    write("Base imponible");
    write("Tipo de IVA");
    if (isIssued) {
      write("Cuota IVA repercutido");
    } else {
      write("Cuota IVA soportado");
      write("Cuota deducible");
    }
    // In the issued layout these two columns always come from RECPOR and RECIMP. In the received
    // layout they are filled only when surcharge is enabled.
    write("Tipo de recargo eq.");
    write("Cuota recargo eq.");
    // The IRPF columns follow the record's IRPF flag, in both the header and the rows.
    if (hasIrpf) {
      write("Base de retención");
      write("Tipo de retención");
      write("Cuota de retención");
      write("Concepto");
    }
    write("CC fecha");
    write("CC importe");
    write("CC medio utilizado");
    write("CC Id medio utilizado");
    endRow();
  }

  @Override
  public boolean advance() throws IOException {
    SQLQuery query = this.query;
    // Once the query is exhausted, no further row is written.
    if (!query.hasNext()) return false;
    // The payment date decides which column gets IMPORTE: "Total factura" when it is null, "CC
    // importe" otherwise.
    XDate date = query.getDate("FECHAPAG");
    write(query.get("FECHA"));
    write(query.get("FECHAOPE"));
    if (isIssued) {
      write(query.get("SERIE"));
      write(query.get("NUMERO"));
      // writeBlank() leaves a column empty. Here it fills "ID número final" so that data stays aligned
      // with the headers.
      writeBlank();
    } else {
      // Received layout: DOCUMENTO is the issuer ID, then a blank final issuer ID. "SERIE.NUMERO"
      // is the reception ID, then a blank final reception ID.
      write(query.get("DOCUMENTO"));
      writeBlank();
      // For example, SERIE "A" and NUMERO 15 give the reception ID "A.15".
      write(query.get("SERIE") + "." + query.get("NUMERO"));
      writeBlank();
    }
    write(query.get("TIPONIF"));
    write(query.get("CODPAIS"));
    write(query.get("DNICIF"));
    write(query.get("NOMBRE"));
    // This blank fills the "Factura sustitutiva" column.
    writeBlank();
    write(query.getString("CLAVE"));
    // Cancelled invoices show text instead of a total. Otherwise the total appears here only when
    // there is no payment date, because paid amounts go to "CC importe".
    if (query.getBoolean("IVANUL"))
      write("Factura anulada");
    else
      write(date == null ? query.get("IMPORTE") : null);
    write(query.get("IVABIM"));
    write(query.get("IVAPOR"));
    write(query.get("IVAIMP"));
    if (isIssued) {
      write(query.get("RECPOR"));
      write(query.get("RECIMP"));
    } else {
      // Deductible quota is IVAIMP, plus RECIMP when surcharge is enabled. For example, 21.00 +
      // 5.20 = 26.20.
      BigDecimal deductible = query.getBigDecimal("IVAIMP");
      if (includesSurcharge) deductible = deductible.add(query.getBigDecimal("RECIMP"));
      write(deductible);
      if (includesSurcharge) {
        write(query.get("RECPOR"));
        write(query.get("RECIMP"));
      } else {
        // The two blanks keep the surcharge rate and quota columns empty so that later columns
        // stay aligned.
        writeBlank();
        writeBlank();
      }
    }
    if (hasIrpf) {
      write(query.get("BASERET"));
      write(query.get("PORRET"));
      write(query.get("IMPRET"));
      write(query.get("CONTRAP"));
    }
    // Payment columns: the amount is shown only when a payment date exists. This is the reverse of
    // the "Total factura" rule.
    write(date);
    write(date == null ? null : query.get("IMPORTE"));
    write(query.get("METODO"));
    write(query.get("FORMAPAGO"));
    endRow();
    // The row is read before the cursor moves, so hasNext() always tests the row about to be
    // written.
    query.next();
    return true;
  }
}
