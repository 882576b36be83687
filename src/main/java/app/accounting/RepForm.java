/*
 * Edits sales representatives as contacts of type REPRESENTANTES, with the code field sized from
 * the company settings. When the query is requested, it binds the contact columns and adds a
 * detail table keyed by CODIGO. Saving an existing rep with no changes opens the
 * client-reassignment dialog.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class RepForm extends BaseContactForm {
    final SalesRepForm salesReps;

    protected RepForm(SalesRepForm owner, boolean configQuery) {
        super(owner, "REPRESENTANTES", "Representantes");
        this.salesReps = owner;
        this.code = new IntegerField(owner.company.getYearStartLevel());
        this.enableRefresh(true);
        // The flag lets a caller skip the query setup.
        if (configQuery) {
            this.configureQuery();
        }

    }

    @Override
    protected void configureQuery() {
        super.configureQuery();
        this.bindColumns("CODIGO,NOMBREF,NOMBREC,DNICIF", "REPRESENTANTES");
        DataRow fc = new DataRow();
        // fillRecord maps TIPO and CODIGO onto the detail row, so the REPRESENTANTES table follows
        // this form's type and code.
        this.fillRecord(fc);
        this.addDetailTable("CODIGO", fc, "REPRESENTANTES");
    }

    protected void fillRecord(DataRow vc) {
        vc.setColumn("TIPO", this.type);
        vc.setColumn("CODIGO", this.code);
    }

    @Override
    protected void setupFields() {
        this.tabs.addTab("General", this.buildAddressPanel());
        this.tabs.addTab("Observaciones", this.notes);
        this.tabs.addTab("Documentos", this.createMainPanel());
        JPanel cp = new JPanel(new BorderLayout());
        cp.add(this.buildHeaderPanel(), "North");
        cp.add(this.tabs, "Center");
        this.getContentContainer().add(cp);
    }

    @Override
    public void beforeSave() {
        // An unchanged existing record turns the save action into the reassignment entry point;
        // new or edited records are not handled here.
        if (!this.isModified() && !this.isNewRecord()) {
            this.openAssignDialog();
        }

    }

    protected void openAssignDialog() {
        // The dialog is created once and kept on SalesRepForm, so later openings reuse it.
        if (this.salesReps.assignForm == null) {
            this.salesReps.assignForm = new AssignReps(this.salesReps);
        }

        this.salesReps.assignForm.showCentered();
    }
}
