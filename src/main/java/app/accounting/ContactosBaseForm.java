/*
 * Panel that hosts a ContactosForm. The public constructor builds it at once, while the protected
 * one with build false leaves execute and initForm to the subclass. addTabs is a hook for extra
 * tabs. The static factory builds a contact search dialog limited to rows with no FBAJA.
 */
package app.accounting;

public class ContactosBaseForm extends ContactsPanel {
    protected ContactosForm contactosForm;

    public ContactosBaseForm(ApplicationWindow mainWindow, CompanySettings settings) {
        this(mainWindow, settings, true);
    }

    protected ContactosBaseForm(ApplicationWindow mainWindow, CompanySettings settings, boolean build) {
        super(mainWindow, settings);

        if (build) {
            // execute must run first: it creates and configures contactosForm, which initForm then
            // lays out.
            execute();
            initForm();
        }
    }

    protected void execute() {
        this.contactosForm = new ContactosForm(this);
        this.contactosForm.configureQuery();
    }

    protected void initForm() {
        this.contactosForm.setupFields();
    }

    /**
     * Called from ContactosForm.setupFields between the Datos and Observaciones tabs; subclasses
     * override it to add their own tabs.
     */
    protected void addTabs(TabbedPane tabs) {
    }

    public static QueryDialog createContactosDefinition(ApplicationWindow mainWindow, CompanySettings settings) {
        // The fourth argument and each column's last argument give key orders; the TIPO and CODIGO
        // columns also sort by "TIPO,CODIGO".
        QueryDialog dialog = new QueryDialog(mainWindow, "Contactos", "CONTACTOS", "TIPO,CODIGO");
        dialog.addEditableColumn("TIPO", "T", 1, "TIPO,CODIGO");
        dialog.addColumn("CODIGO", "Código", settings.getYearStartLevel(), "TIPO,CODIGO");
        dialog.addLookupColumn("NOMBREF", "Nombre fiscal", 25, "NOMBREF,TIPO,CODIGO");
        dialog.addLookupColumn("NOMBREC", "Nombre comercial", 25, "NOMBREC,TIPO,CODIGO");
        dialog.addEditableColumn("CUENTA", "Cuenta", settings.getMovementLevel(), "CUENTA,TIPO,CODIGO");
        dialog.addLookupColumn("DNICIF", "NIF", 9, "DNICIF,TIPO,CODIGO");
        dialog.setBaseFilter("FBAJA=NULL");
        return dialog;
    }
}
