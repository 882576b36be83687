/*
 * Collects the options for the journal listing: date range, journal type, six print flags and page
 * settings. Each widget is bound to a DataRow column whose name DiaryReportRows later reads back,
 * so the column names here and there must stay in step. The constructor first builds the layout
 * and then binds columns, the journal-type lookup and the defaults.
 */
package app.accounting;

import lib.util.ValueHolder;
import lib.util.XDate;

class DiaryParamsDialog extends ReportWindow {

    private ValidatedTextField title = new ValidatedTextField(40);
    private DateField reportDate = new DateField();
    private IntegerField startPage = new IntegerField(5);
    private IntegerField leftMargin = new IntegerField(3);
    private DateField dateFrom = new DateField();
    private DateField dateTo = new DateField();
    private ValidatedTextField diaryType = new IntegerField(2);
    private ValidatedTextField diaryName = new ValidatedTextField(30);
    private ObjectCheckBox splitPagesByDay = new ObjectCheckBox("Separar páginas por días");
    private ObjectCheckBox totalizeEntries = new ObjectCheckBox("Totalizar asientos");
    private ObjectCheckBox includeNotes = new ObjectCheckBox("Incluir observaciones apuntes");
    private ObjectCheckBox showDiaryType = new ObjectCheckBox("Indicar tipo de diario");
    private ObjectCheckBox showFileNumber = new ObjectCheckBox("Indicar nº de archivo");
    private ObjectCheckBox includeSelection = new ObjectCheckBox("Incluir selección en listado");
    /**
     * Source of the default title and of the journalSettings used for the default margin.
     */
    final JournalReport report;

    DiaryParamsDialog(JournalReport contextReport) {
        super(contextReport);
        this.report = contextReport;

        buildLayout();
        bindColumns();
    }

    private void buildLayout() {
        GridFormPanel fpanel = new GridFormPanel();
        fpanel.setBorder(new LabeledBorder());
        fpanel.addFieldWithText("Fecha inicio:", this.dateFrom, "  Fecha fin:");
        fpanel.addComponent(this.dateTo);
        // diaryName shows the name matching the number typed in diaryType.
        fpanel.addFieldWithExtra("Tipo diario:", this.diaryType, diaryName);

        GridFormPanel fpanel3 = new GridFormPanel();
        fpanel3.setBorder(new LabeledBorder());
        fpanel3.addComponentRow(this.splitPagesByDay);
        fpanel3.addComponentRow(this.totalizeEntries);
        fpanel3.addComponentRow(this.includeNotes);
        fpanel3.addComponentRow(this.showDiaryType);
        fpanel3.addComponentRow(this.showFileNumber);
        fpanel3.addComponentRow(this.includeSelection);

        GridFormPanel fpanel5 = new GridFormPanel();
        fpanel5.setBorder(new LabeledBorder("Opciones de página"));
        fpanel5.addFieldRow("Título:", this.title);
        fpanel5.addFieldWithText("Fecha:", this.reportDate, "  Página inicio:");
        fpanel5.addComponent(this.startPage);
        fpanel5.addFieldWithText("Margen:", this.leftMargin, "milímetros a la izquierda");

        // The three panels are stacked: range and type, then the print flags, then page options.
        LinearPanel content = new LinearPanel(true);
        content.add(fpanel);
        content.add(fpanel3);
        content.add(fpanel5);
        getContentPane().add(content);
    }

    private void bindColumns() {
        DataRow rec = getRecord();
        rec.setColumn("FECHAINI", this.dateFrom);
        rec.setColumn("FECHAFIN", this.dateTo);
        rec.setColumn("DIARIO", this.diaryType);
        // NOMBRE is bound too, so the journal name found by the lookup is stored and can be
        // printed in the selection summary of the listing.
        rec.setColumn("NOMBRE", this.diaryName);
        rec.setColumn("SPAGDIAS", this.splitPagesByDay);
        rec.setColumn("TOTALIZAR", this.totalizeEntries);
        rec.setColumn("OBSERV", this.includeNotes);
        rec.setColumn("INDICARIO", this.showDiaryType);
        // DOCASIENTOS switches the report to the normal font and adds the file-number column.
        rec.setColumn("DOCASIENTOS", this.showFileNumber);
        rec.setColumn("SELECCION", this.includeSelection);
        rec.setColumn("TITULO", this.title);
        rec.setColumn("FECHAINF", this.reportDate);
        rec.setColumn("PAGINI", this.startPage);
        rec.setColumn("MARGENIZQ", this.leftMargin);
        // Ties the numeric type to its name from the TDIARIOS table.
        addCodeLookupPair(this.diaryType, this.diaryName, "TDIARIOS", "Tipo Diario");
        setDefaultValue(this.title, this.report.getTitle());
        setDefaultValue(this.reportDate, XDate.CURRENT);
        setDefaultValue(this.startPage, Integer.valueOf(1));
        // The margin starts from journalSettings.getCounter(), so it follows the company settings
        // rather than a fixed number.
        setDefaultValue(this.leftMargin, Integer.valueOf(this.report.journalSettings.getCounter()));
    }
}
