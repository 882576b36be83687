package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Ventana de la exportación de documentos de asientos: periodo y tipo de diario.
 */
class JournalExportPanel extends DocumentExportAction {

  JournalExportPanel(JournalEntryExport export) {
    super(export);
    DataRow rec = getRecord();
    // These columns bind the export's own fields, so what is typed here is what getDocumentIds()
    // reads.
    rec.setColumn("FECHAINI", export.dateFrom);
    rec.setColumn("FECHAFIN", export.dateTo);
    rec.setColumn("DIARIO", export.journalType);
    rec.setColumn("NOMBRE", export.journalName);
    // The journal name is filled from TDIARIOS by the type code.
    addCodeLookupPair(export.journalType, export.journalName, "TDIARIOS", "Tipo diario");

    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.addFieldWithText("Fecha inicio:", export.dateFrom, "  Fecha fin:");
    panel.addComponent(export.dateTo);
    panel.addFieldWithExtra("Tipo diario:", export.journalType, export.journalName);
    panel.addVerticalSpace(2);
    panel.addLabelSpanned("Pulse", 2);
    panel.addIcon(IconRegistry.acceptIcon);
    panel.addLabel("y seleccione la carpeta destino . . .");
    getContentPane().add(panel);
  }

}
