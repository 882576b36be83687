/*
 * Edits one company record: every data widget is bound to a column of the form's DataRow, with the
 * code and name fields taken from the owning CompaniesPanel so both views share them. The
 * constructor sets up column bindings, the key, code lookups, the required name and the default
 * country. buildLayout places the form at the top, the letterhead phones in the centre and the
 * panel's exercises grid on the right. Deletion runs a stored procedure after a warning prompt.
 */
package app.accounting;

import java.sql.PreparedStatement;

class CompanyDialog extends FormTab {

    private ValidatedTextField taxId = new TaxIdField();
    private ValidatedTextField countryCode = new ValidatedTextField(2, true);
    private ValidatedTextField address1 = new ValidatedTextField(40);
    private ValidatedTextField address2 = new ValidatedTextField(40);
    private ValidatedTextField postalCode = new ValidatedTextField(8, true);
    private ValidatedTextField city = new ValidatedTextField(40);
    private ValidatedTextField province = new ValidatedTextField(40);
    private ValidatedTextField group = new IntegerField(4);
    private ValidatedTextField groupList = new ValidatedTextField(30);
    private ValidatedTextField menuPermissions = new IntegerField(6);
    private ValidatedTextField menuPermissionList = new ValidatedTextField(40);
    /**
     * Radio-style choice whose items store "J" (legal entity) or "F" (natural person) in FACETIPO.
     */
    private OptionGroup companyType = new OptionGroup(false);
    private MultiLineField phones = new MultiLineField(2, 2);
    /**
     * Owning panel; its code field, name field and detail grid are reused here rather than created
     * by this dialog.
     */
    final CompaniesPanel panel;

    CompanyDialog(CompaniesPanel contextPanel) {
        super(contextPanel, "EMPRESAS", "Empresas");
        this.panel = contextPanel;
        contextPanel.setResizable(true);
        this.companyType.refresh();
        // The items are added after refresh() on the fresh group.
        this.companyType.addItem("Persona jurídica", "J");
        this.companyType.addItem("Persona física", "F");
        DataRow rec = getRecord();
        rec.setColumn("CODIGO", contextPanel.companyCodeField);
        rec.setColumn("NOMBRE", contextPanel.companyNameField);
        rec.setColumn("DNICIF", this.taxId);
        rec.setColumn("CODPAIS", this.countryCode);
        rec.setColumn("DOMICILIO", this.address1);
        rec.setColumn("DOMICILIO2", this.address2);
        rec.setColumn("CPOSTAL", this.postalCode);
        rec.setColumn("POBLACION", this.city);
        rec.setColumn("PROVINCIA", this.province);
        rec.setColumn("TELEFONOS", this.phones);
        rec.setColumn("FACETIPO", this.companyType);
        rec.setColumn("GRUPO", this.group);
        rec.setColumn("MENPERMISO", this.menuPermissions);
        setPrimaryKey("CODIGO");
        addSameTable("CODIGO");
        addSameTable("NOMBRE");
        // groupList and menuPermissionList are bound to no column, so only the numeric codes in
        // GRUPO and MENPERMISO are stored; the list fields only show the matching GEMPRESAS or
        // MENPERMISOS entry.
        addKeyLookupPair(this.group, this.groupList, "GEMPRESAS", "Grupo");
        addKeyLookupPair(this.menuPermissions, this.menuPermissionList, "MENPERMISOS", "Permisos de Menús");
        requireField(contextPanel.companyNameField, "Nombre");
        // A new company starts with country code "ES" until the user changes it.
        setFieldDefault(this.countryCode, "ES");
    }

    final void buildLayout() {
        GridFormPanel fpanel = new GridFormPanel();
        fpanel.setBorder(new LabeledBorder());
        fpanel.addFieldRow("Código:", this.panel.companyCodeField);
        fpanel.addFieldRow("Nombre:", this.panel.companyNameField);
        fpanel.addFieldRow("DNI o CIF:", this.taxId);
        fpanel.addLabeledComponent(" País:", this.countryCode);
        fpanel.addLabeledComponent(" C. postal:", this.postalCode);
        fpanel.addFieldRow("Domicilio:", this.address1);
        // The ditto label marks the second address line that continues the one above.
        fpanel.addFieldRow("'' :", this.address2);
        fpanel.addFieldRow("Población:", this.city);
        fpanel.addFieldRow("Provincia:", this.province);
        fpanel.addVerticalSpace(4);
        fpanel.addFieldRow("Tipo:", this.companyType);
        fpanel.addVerticalSpace(4);
        fpanel.addFieldWithExtra("Grupo de empresas:", this.group, this.groupList);
        fpanel.addFieldWithExtra("Permisos de menús:", this.menuPermissions, this.menuPermissionList);

        TabbedPane phoneTabs = new TabbedPane();
        styleTabs(phoneTabs, true);
        phoneTabs.addTab("Teléfonos en membrete", this.phones);

        TabbedPane exerciseTabs = new TabbedPane();
        styleTabs(exerciseTabs, true);
        exerciseTabs.addTab("Ejercicios", this.panel.detailPanel.getGrid());
        getContentContainer().add(fpanel, "North");
        getContentContainer().add(phoneTabs, "Center");
        // The grid belongs to the panel's detail panel, so exercises shown here follow that
        // panel's current company.
        getContentContainer().add(exerciseTabs, "East");
    }

    @Override
    public void deleteRecord() {
        try {
            // The procedure receives only the company code, read from the shared panel field at
            // the moment of deletion.
            try (PreparedStatement ps = getConnection().prepareStatement("CALL BORRAR_EMPRESA (?)")) {
                ps.setObject(1, this.panel.companyCodeField.getObject());
                ps.executeUpdate();
            }
        } catch (Throwable throwable) {
            // The overridden method declares no checked exceptions, so any SQLException is
            // rethrown unchanged without wrapping.
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public boolean confirmDelete() {
        // The prompt warns that all exercises and linked documents go with the company;
        // Dialogs.confirm's answer is returned as is.
        return Dialogs.confirm(getContext(), getFullName(),
                "¿Desea borrar la empresa actual?\n\n¡¡ ATENCIÓN !!\n\nTenga en cuenta que se borrarán todos sus ejercicios y todos sus documentos asociados.",
                "Sí",
                "No",
                Dialogs.WARNING);
    }

    // Rethrows any exception without declaring it
    /** The sheet's tab strips sit below their pages, as in LoginDialog. */
    private static void styleTabs(TabbedPane tabs, boolean bottom) {
        // false would put the strip on top; both calls in this class pass true.
        tabs.setTabPlacement(bottom ? javax.swing.JTabbedPane.BOTTOM : javax.swing.JTabbedPane.TOP);
    }

    /**
     * The cast to T is erased at run time, so the original Throwable leaves unchanged; the
     * RuntimeException return type lets callers write throw rethrowUnchecked(e) so the compiler
     * sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
