/*
 * Builds the window for grouping pending collections: it keeps the company settings and creates
 * its GroupPanel, and execute asks that panel to restore itself.
 */
package app.accounting;

public class GroupWindow extends BaseAction {
    CompanySettings context;
    GroupPanel panel2;

    public GroupWindow(ApplicationWindow parent, CompanySettings context) {
        super(parent, "Agrupaci\u00f3n de cobros pendientes");
        this.context = context;
        this.panel2 = new GroupPanel(this);
    }

    @Override
    public void execute() {
        this.panel2.restore();
    }
}
