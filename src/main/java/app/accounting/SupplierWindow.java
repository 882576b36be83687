/*
 * Window for editing suppliers. The public constructor builds the SupplierPanel and then its tabs,
 * while the protected one with a false flag leaves both steps to a subclass. printCard runs the
 * FichasProveedores report on the panel's current record.
 */
package app.accounting;

public class SupplierWindow extends ContactTabsForm {
    protected SupplierPanel panel;

    public SupplierWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        this(mainWindow, settings, true);
    }

    /**
     * initPanel must come before createRestorer, which calls setupFields on the panel that
     * initPanel created.
     */
    protected SupplierWindow(ApplicationWindow mainWindow, CompanySettings settings, boolean flag) {
        super(mainWindow, settings);
        this.setPrintAction(true);
        if (flag) {
            this.initPanel();
            this.createRestorer();
        }

    }

    protected void initPanel() {
        this.panel = this.createPanel();
    }

    protected void createRestorer() {
        this.panel.setupFields();
    }

    /**
     * Subclasses override this to supply another panel. The true flag makes the panel run
     * configureQuery while it is being constructed.
     */
    protected SupplierPanel createPanel() {
        return new SupplierPanel(this, true);
    }

    @Override
    public void printCard() {
        this.getMainWindow().runReport("FichasProveedores", this.panel.getRecord());
    }
}
