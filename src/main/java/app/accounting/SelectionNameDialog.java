/*
 * Asks for a selection name for both the add and the save actions of SelectionManager. open sets
 * the mode and title, and the starting text: empty for add, the current name for save. execute
 * then either inserts a new selection and stores its returned code, or updates the current code
 * with the entered name. In both cases it shows the name in the manager's nameField.
 */
package app.accounting;

class SelectionNameDialog extends DataEntryDialog {
    private ValidatedTextField nameInput;
    private boolean            addMode;

    final SelectionManager manager;

    SelectionNameDialog(SelectionManager p_owner) {
        super(p_owner.getOwner(), "");
        this.manager = p_owner;

        // Uses the same column width as the manager's display field.
        this.nameInput = new ValidatedTextField(manager.nameField.getColumns());
        getRecord().setColumn("NAME", nameInput);

        GridFormPanel fixContentBorder = new GridFormPanel();
        fixContentBorder.setBorder(new LabeledBorder());
        fixContentBorder.addLabelRow("Introduzca el nombre de la selecci\u00f3n:");
        fixContentBorder.addComponentRow(nameInput);

        getContentPane().add(fixContentBorder);

        requireField(nameInput, "nombre de la selecci\u00f3n");
    } // constructor SelectionNameDialog

    final void open(boolean p_addMode) {
        this.addMode = p_addMode;
        setTitle(addMode ? "A\u00f1adir nueva selecci\u00f3n" : "Guardar selecci\u00f3n");
        nameInput.setObject((Object) (this.addMode ? null : manager.nameField.getStringValue()));
        showCentered();
    } // open

    @Override
    public void execute() {
        String name = this.nameInput.getStringValue();

        if (addMode) {
            manager.selectedCode = manager.insertSelection(name);
        } else {
            manager.updateSelection(manager.selectedCode, name);
        } // if

        manager.nameField.setObject((Object) name);
    } // execute
}
