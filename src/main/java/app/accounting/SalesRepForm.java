/*
 * Owns the rep form and the reassignment dialog for a contacts panel that has printing enabled.
 * When createWindow is true, it builds the RepForm through the overridable createRepForm and then
 * sets up that form's fields. buildRepGrid creates the search grid, and printCard runs the reps'
 * card report.
 */
package app.accounting;

public class SalesRepForm extends ContactsPanel {
    RepForm window;
    AssignReps assignForm;

    public SalesRepForm(ApplicationWindow mainWindow, CompanySettings settings, boolean createWindow) {
        super(mainWindow, settings);
        this.setPrintAction(true);
        if (createWindow) {
            // initWindow must run first, because setupFields reads window, which is null until
            // then. When createWindow is false, window stays null.
            this.initWindow();
            this.setupFields();
        }
    }

    public SalesRepForm(ApplicationWindow mainWindow, CompanySettings settings) {
        this(mainWindow, settings, true);
    }

    protected void initWindow() {
        this.window = createRepForm();
    }

    protected void setupFields() {
        this.window.setupFields();
    }

    protected RepForm createRepForm() {
        return new RepForm(this, true);
    }

    public static QueryDialog buildRepGrid(ApplicationWindow mainWindow, CompanySettings settings) {
        QueryDialog grid = new RepGrid(mainWindow, "Representantes", "CONTACTOS", "TIPO,CODIGO", 1);
        grid.addColumn("CODIGO", " Código ", settings.getYearStartLevel(), "TIPO,CODIGO");
        grid.addLookupColumn("NOMBREF", "Nombre fiscal", 30, "TIPO,NOMBREF,CODIGO");
        grid.addLookupColumn("NOMBREC", "Nombre comercial", 30, "TIPO,NOMBREC,CODIGO");
        grid.addLookupColumn("DNICIF", "NIF", 9, "TIPO,DNICIF,CODIGO");
        grid.addInputField("TIPO,CODIGO", "TIPO,CODIGO", "REPRESENTANTES");
        return grid;
    }

    @Override
    public void printCard() {
        this.getMainWindow().runReport("FichasRepresentantes", contactsRecord);
    }

}
