package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XArray;

/**
 * Exporta a una carpeta los documentos de las facturas de IVA repercutido de un periodo, y si se
 * indica de una serie o de un sujeto (procedimiento GET_DOCIVA).
 */
public class VatOutputExport extends DocumentSource {

  final String book;
  final DateField dateFrom = new DateField();
  final DateField dateTo = new DateField();
  final ValidatedTextField series = new ValidatedTextField(2);
  final OptionGroup contactType = new OptionGroup(false);
  final IntegerField contactCode;

  public VatOutputExport(ApplicationWindow window, CompanySettings settings) {
    this(window, settings, "REP", "IVA repercutido - Exportación de documentos");
  }

  VatOutputExport(ApplicationWindow window, CompanySettings settings, String book, String title) {
    // The export id joins the prefix and the book, e.g. "DOCIVAREP"; both books use GET_DOCIVA.
    super(window, "DOCIVA" + book, "GET_DOCIVA", title);
    this.book = book;
    // The width of the contact code field is taken from settings.getYearStartLevel().
    contactCode = new IntegerField(settings.getYearStartLevel());
    new Panel(this);
  }

  // NOMBRE DEL DOCUMENTO: AÑO, SERIE Y NÚMERO DE LA FACTURA
  @Override
  protected String getDocumentName(ResultSet docs) throws SQLException {
    // For example, ANYO 2024, SERIE "A " and NUMERO 15 give "2024_A_15"; trim drops the padding of
    // the series.
    return docs.getObject("ANYO") + "_" + docs.getString("SERIE").trim() + "_" + docs.getObject("NUMERO");
  }

  // LIBRO, FECHAS, SERIE, TIPO Y CÓDIGO DE SUJETO (SALVO EL LIBRO, CUALQUIERA PUEDE SER NULO)
  @Override
  protected XArray getDocumentIds() {
    // A new array is built on each call from the current field values, always with the book first.
    XArray ids = new XArray(6);
    ids.add(book);
    ids.add(dateFrom.getDate());
    ids.add(dateTo.getDate());
    ids.add(series.getObject());
    ids.add(contactType.getObject());
    ids.add(contactCode.getValue());
    return ids;
  }

  static class Panel extends DocumentExportAction {

    Panel(VatOutputExport export) {
      super(export);
      DataRow rec = getRecord();
      rec.setColumn("FECHAINI", export.dateFrom);
      rec.setColumn("FECHAFIN", export.dateTo);
      rec.setColumn("SERIE", export.series);
      rec.setColumn("CONTIP", export.contactType);
      rec.setColumn("CONCOD", export.contactCode);
      export.contactType.refresh();
      // The book decides the contact types offered: clients only for "REP", otherwise suppliers
      // and creditors.
      if (export.book.equals("REP")) {
        export.contactType.addItem("Clientes", "C");
      } else {
        export.contactType.addItem("Proveedores", "P");
        export.contactType.addItem("Acreedores", "A");
      }

      GridFormPanel panel = new GridFormPanel();
      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.addFieldWithText("Fecha inicio:", export.dateFrom, "  Fecha fin:");
      panel.addComponent(export.dateTo);
      panel.addFieldRow("Serie:", export.series);
      panel.addFieldRow("Tipo de sujeto:", export.contactType);
      panel.addFieldRow("Sujeto:", export.contactCode);
      panel.addVerticalSpace(2);
      panel.addLabelSpanned("Pulse", 2);
      panel.addIcon(IconRegistry.acceptIcon);
      panel.addLabel("y seleccione la carpeta destino . . .");
      getContentPane().add(panel);
    }
  }
}
