/*
 * Builds the window for assigning collections: it keeps the company configuration and creates a
 * CobroFilterDialog that is given this window.
 */
package app.accounting;

public class AssignWindow extends BaseAction {
    CompanyConfig context;
    CobroFilterDialog panel3;

    public AssignWindow(ParentWindow parent, CompanyConfig context) {
        super(parent, "Asignación de cobros");
        this.context = context;
        this.panel3 = new CobroFilterDialog(this);
    }
}
