package app.accounting;

/**
 * Action for assigning collections; it builds its filter dialog at construction.
 */
public class CollectionAssignmentDialog extends BaseAction {
    CompanySettings session;
    CobroFilterDialog filterDialog;

    public CollectionAssignmentDialog(ApplicationWindow parent, CompanySettings context) {
        super(parent, "Asignación de cobros");
        this.session = context;
        // Assigned after session, so session is already set while the filter dialog is built from
        // this action.
        this.filterDialog = new CobroFilterDialog(this);
    }

    ApplicationWindow getMainWindow() {
        return getContext();
    }
}
