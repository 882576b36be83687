/*
 * Holds the input fields for the Modelo 347 export, which Iva347Controller sets up and
 * Iva347ExportTask reads. Field initializers run before the constructor body, so the controller
 * created there already sees every field; session is assigned first because the controller reads
 * it at once.
 */
package app.accounting;

/**
 * Diálogo con opciones para exportar la declaración de IVA del Modelo 347.
 */
public class Iva347Dialog extends BaseAction {

    CompanySettings session;
    ValidatedTextField year = new IntegerField(4);
    ValidatedTextField sequence = new IntegerField(4, false);
    ValidatedTextField previousSequence = new IntegerField(4, false);
    ValidatedTextField contact = new ValidatedTextField(40);
    IntegerField phone = new IntegerField(9, false);
    OptionGroup supportType = new OptionGroup(false);
    OptionGroup declarationType = new OptionGroup(false);
    OptionGroup cashCollection = new OptionGroup(false);
    ObjectCheckBox excludeNote = new ObjectCheckBox("Excluir facturas con fecha de documento de otro ejercicio.");

    public Iva347Dialog(ApplicationWindow parent, CompanySettings session) {
        super(parent, "Liquidación de IVA - Modelo 347");
        this.session = session;
        new Iva347Controller(this);
    }
}
