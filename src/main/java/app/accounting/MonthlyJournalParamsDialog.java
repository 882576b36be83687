/*
 * Options for the monthly journal: account level, destination, title, report date, first page and
 * left margin, each bound to a DataRow column read by MonthlyJournalReport. Layout is built first,
 * then columns and defaults are bound.
 */
package app.accounting;

import lib.util.ValueHolder;
import lib.util.XDate;

class MonthlyJournalParamsDialog extends ReportWindow {

    private ValidatedTextField title = new ValidatedTextField(40);
    private DateField reportDate = new DateField();
    private IntegerField startPage = new IntegerField(5);
    private IntegerField leftMargin = new IntegerField(3);
    private IntegerField level = new IntegerField(2);
    final MonthlyJournalReport report;

    MonthlyJournalParamsDialog(MonthlyJournalReport contextReport) {
        super(contextReport);
        this.report = contextReport;

        buildLayout();
        bindColumns();
    }

    private void buildLayout() {
        GridFormPanel fpanel = new GridFormPanel();
        fpanel.setBorder(new LabeledBorder());
        fpanel.addFieldRow("Nivel:", this.level);
        fpanel.addVerticalSpace(4);
        // The destination component comes from the report itself rather than from this dialog.
        fpanel.addFieldRow("Destino:", this.report.ensureDestinations(true));

        GridFormPanel fpanel3 = new GridFormPanel();
        fpanel3.setBorder(new LabeledBorder("Opciones de página"));
        fpanel3.addFieldRow("Título:", this.title);
        fpanel3.addFieldWithText("Fecha:", this.reportDate, "  Página inicio:");
        fpanel3.addComponent(this.startPage);
        fpanel3.addFieldWithText("Margen:", this.leftMargin, "milímetros a la izquierda");

        getContentPane().add(fpanel, "North");
        getContentPane().add(fpanel3, "Center");
    }

    private void bindColumns() {
        DataRow rec = getRecord();
        // NIVEL is the only value passed to the INF_DIARIO_MENSUAL procedure.
        rec.setColumn("NIVEL", this.level);
        rec.setColumn("TITULO", this.title);
        rec.setColumn("FECHAINF", this.reportDate);
        rec.setColumn("PAGINI", this.startPage);
        rec.setColumn("MARGENIZQ", this.leftMargin);
        // Level and margin defaults come from the report's company settings; the date defaults to
        // today and the first page to 1.
        setDefaultValue(this.level, Integer.valueOf(this.report.levelSettings.getMovementLevel()));
        setDefaultValue(this.title, this.report.getTitle());
        setDefaultValue(this.reportDate, XDate.CURRENT);
        setDefaultValue(this.startPage, Integer.valueOf(1));
        setDefaultValue(this.leftMargin, Integer.valueOf(this.report.levelSettings.getCounter()));
    }
}
