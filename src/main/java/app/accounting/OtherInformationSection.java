/*
 * Builds section 13: an average-headcount table with a year header, a description note and four
 * fixed-text areas, with each component stored in a form field.
 */
package app.accounting;

class OtherInformationSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    OtherInformationSection(final AnnualAccountsForm form) {
        super(form, "13. Otra información");
        this.document = form;
        form.incomeSectionPanelC = addTextArea("EmpleoMedio",  "13.1. Empleo medio", "Número medio de personas empleadas en el curso del ejercicio.");

        // Cabecera de 3 columnas: etiqueta, ejercicio actual y ejercicio anterior
        final int currentYear = form.owner.company.getStartDays();
        // getStartDays() is read again and reduced by one; if it returned 100, the header would
        // read 100 and 99.
        final int previousYear = form.owner.company.getStartDays() - 1;

        final GridFormPanel body = createGrid();

        // The empty caption fills the label column, so the two year captions line up over the
        // current and prior fields, in that order.
        addDefaultCaption(body, "");
        addDefaultCaption(body, Integer.toString(currentYear));
        addDefaultCaption(body, Integer.toString(previousYear));
        // Ends the header row so the headcount row starts on a fresh line.
        body.newRow();

        addRangeSection(body, "Total empleo medio:", form.averageEmployeesTotal, form.priorAverageEmployeesTotal);

        addWidgetRow(body);

        addRow(form.incomeSectionPanelD = form.crearCampoNota("EmpleoMedioDesc", "Descripción del empleo medio", ""));

        // Items 13.2 to 13.5 use only a number as their heading.
        form.incomeSectionPanelE = addTextArea("AcuerdosEmpresa",  "13.2.", "No existen acuerdos de la empresa que no figuren en el balance, ni sobre los que no se haya incorporado información en otro apartado de la memoria.");
        form.incomeSectionPanelF = addTextArea("CompromisosFinancieros",  "13.3.", "No existen compromisos financieros, garantías o contingencias que no figuren en el balance.");
        form.incomeSectionPanelG = addTextArea("ConsecuenciasFinancieras",  "13.4.", "No existe ninguna consecuencia financiera de importancia significativa que se produzca tras la fecha de cierre del balance que no se refleje en la cuenta de pérdidas pérdidas y ganancias o en el balance.");
        form.incomeSectionPanelH = addTextArea("InformacionAdicional",  "13.5.", "No existe ninguna información adicional.");
    }
}
