package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Exporta a una carpeta los documentos de los asientos de un periodo y, si se indica, de un tipo
 * de diario (procedimiento GET_DOCASIENTOS).
 */
public class JournalEntryExport extends DocumentSource {

  final DateField dateFrom = new DateField();
  final DateField dateTo = new DateField();
  final IntegerField journalType = new IntegerField(2);
  final ValidatedTextField journalName = new ValidatedTextField(30);

  public JournalEntryExport(ApplicationWindow window) {
    super(window, "DOCASIENTOS", "GET_DOCASIENTOS", "Asientos - Exportación de documentos");
    // The panel is created for its effect on this export, and no reference to it is kept.
    new JournalExportPanel(this);
  }

  // NOMBRE DEL DOCUMENTO: FECHA Y NÚMERO DEL ASIENTO
  @Override
  protected String getDocumentName(ResultSet docs) throws SQLException {
    // The name is FILEDATE in getYMD() form, an underscore, then the entry number ASIENTO.
    return ((XDate) docs.getObject("FILEDATE")).getYMD() + "_" + docs.getObject("ASIENTO");
  }

  // FECHA INICIAL, FECHA FINAL Y TIPO DE DIARIO (CUALQUIERA PUEDE SER NULO)
  @Override
  protected XArray getDocumentIds() {
    // The order is fixed: start date, end date, journal type. Empty fields are passed as null,
    // which leaves that bound open.
    XArray range = new XArray(3);
    range.add(dateFrom.getDate());
    range.add(dateTo.getDate());
    range.add(journalType.getValue());
    return range;
  }

}
