/*
 * Builds section 2 on the basis of presentation as eight text areas, 2.1 to 2.8, each with an
 * identifier, a numbered heading and preset text. Every component is stored in a field of the
 * shared form, so those fields are filled only once this constructor has run. The section has no
 * grid and registers no totals.
 */
package app.accounting;

class PresentationBasisSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    PresentationBasisSection(final AnnualAccountsForm form) {
        super(form, "2. Bases de presentación de las cuentas anuales");
        this.document = form;

        // Paragraphs inside each preset text are separated by a blank line written as \n\n.
        form.accountsPanel = addTextArea("ImagenFiel", "2.1. Imagen fiel", "a) Las cuentas anuales reflejan la imagen fiel del patrimonio, de la situación financiera y de los resultados de la empresa y se presentan de acuerdo con la legislación mercantil vigente y con las normas establecidas en el Plan General de Contabilidad.\n\nb) No existen razones excepcionales por las que la empresa haya incumplido alguna disposición legal en manera contable para mostrar la imagen fiel.\n\nc) No es necesario incluir informaciones complementarias en la memoria, puesto que la aplicación de las disposiciones legales, es suficiente para mostrar la imagen fiel.");
        form.ledgerPanel = addTextArea("PrincipiosContablesNoObligatorios", "2.2. Principios contables no obligatorios aplicados", "Durante el ejercicio social sólo se han aplicado aquellos principios contables que son obligatorios según el Código de Comercio y el Plan General de Contabilidad, esto es, empresa en funcionamiento, devengo, uniformidad, prudencia, no compensación e importancia relativa.");
        form.equityPanel = addTextArea("AspectosCriticosValoracion", "2.3. Aspectos críticos de la valoración y estimación de la incertidumbre", "a) No existen cambios en ninguna estimación contable que sean significativos y que afecten al ejercicio actual o a ejercicios futuros.\n\nb) La dirección de la empresa no es consciente de incertidumbres que puedan aportar dudas sobre la posibilidad de que la empresa siga funcionando normalmente.");
        // The comparison text embeds getStartDays() and that value minus one through string
        // concatenation, evaluated once here; with a value of 100 the text names years 100 and 99.
        // The parentheses around the subtraction are required: without them the expression would
        // become the concatenated string minus one, which does not compile.
        form.profitPanel = addTextArea("ComparacionInformacion", "2.4. Comparación de la información", "a) La información contenida en esta memória está referida al ejercicio "+ form.owner.company.getStartDays() +" y se presenta a efectos comparativos con la información del ejercicio previo "+ (form.owner.company.getStartDays() - 1) +".\n\nNo se ha efectuado ninguna modificación de la estructura del balance, de la cuenta de pérdidas y ganancias y del estado de cambios en el patrimonio neto respecto al ejercicio anterior.\n\nb) No existen causas que impidan la comparación de las cuentas anuales del ejercicio con las del precedente, ni que puedan afectar a ejercicios futuros.\n\nc) Los importes del ejercicio precedente no han necesitado ninguna adaptación para ser comparables con los del ejercicio actual.");
        form.capitalPanel = addTextArea("ElementosRecogidosVariasPartidas", "2.5. Elementos recogidos en varias partidas", "Todos los elementos patrimoniales están recogidos en una única partida del balance.");
        form.assetsPanel = addTextArea("CambiosCriteriosContables", "2.6. Cambios en criterios contables", "En el ejercicio no se han efectuado ajustes por cambios en criterios contables");
        form.liabilitiesPanel = addTextArea("CorreccionErrores", "2.7. Corrección de errores", "En el ejercicio, no se han efectuado ajustes por corrección de errores.");
        form.taxPanel = addTextArea("EmpresaFuncionamiento", "2.8. Empresa en funcionamiento", "No existe ninguna incertidumbre respecto al funcionamiento normal de la empresa, ni que indique que pueda plantearse un proceso de quiebra del principio de empresa en funcionamiento.");

    }
}
