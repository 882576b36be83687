/*
 * Holds the fields for the Modelo 349 export; Iva349Controller configures them and
 * Iva349ExportTask reads them. Session is set before the controller is created, and field
 * initializers have already run, so the controller can read everything in its constructor.
 */
package app.accounting;

/**
 * Diálogo con opciones para exportar la declaración de IVA del Modelo 349.
 */
public class Iva349Dialog extends BaseAction {

    CompanySettings session;
    ValidatedTextField year = new IntegerField(4);
    ValidatedTextField sequence = new IntegerField(4, false);
    ValidatedTextField previousSequence = new IntegerField(4, false);
    ValidatedTextField contact = new ValidatedTextField(40);
    IntegerField phone = new IntegerField(9, false);
    ObjectComboBox period = new ObjectComboBox();
    ObjectCheckBox bimonthly = new ObjectCheckBox("Bimensual");
    OptionGroup supportType = new OptionGroup(false);
    OptionGroup declarationType = new OptionGroup(false);

    public Iva349Dialog(ApplicationWindow parent, CompanySettings session) {
        super(parent, "Liquidación de IVA - Modelo 349");
        this.session = session;
        new Iva349Controller(this);
    }
}
