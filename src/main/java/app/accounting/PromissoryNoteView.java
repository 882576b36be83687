/*
 * Grid tab over TALONARIO rows that are children of the parent dialog's list panel. Search, new,
 * save and delete are off, and refresh is on. All seven key columns form the primary key, and the
 * same list is passed as the key set of the editable columns.
 */
package app.accounting;

class PromissoryNoteView extends EditTab {

    final DirectDebitDialog parent;

    PromissoryNoteView(DirectDebitDialog parent) {
        super(parent, "TALONARIO", "Pagarés");
        this.parent = parent;
        enableSearch(false);
        enableNew(false);
        enableSave(false);
        enableDelete(false);
        enableRefresh(true);
        bindFields();
    }

    private void bindFields() {
        DataRow r = getRecord();
        r.addColumn("DOMPAGO");
        r.addColumn("CONTIP");
        r.addColumn("CONCOD");
        r.addColumn("TIPO");
        r.addColumn("BANCO");
        r.addColumn("SERIE");
        r.addColumn("NUMERO");
        String mainCondition = "DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO";
        setPrimaryKey(mainCondition);
        setParentTable(parent.listPanel);
        DataGrid g = createGrid(11);
        g.addCheckColumn("CONTIP", "T", 1, mainCondition);
        g.addTextColumn("CONCOD", " Código ", parent.settings.getYearStartLevel(), mainCondition);
        g.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
        g.addLockedColumn("CONTACTOS.NOMBREF", "Nombre", 32);
        g.addImageColumn("FECHAVEN", " Vencimiento ");
        // Builds the document text from SERIE and NUMERO, so SERIE "A" and NUMERO 15 show "A-15".
        g.addHookColumn("Documento", 13, current -> current.getValueByName("SERIE") + "-"
                + current.getValueByName("NUMERO"));
        g.addNumberColumn("IMPORTE", "Importe", 9, 2);
        g.addField("FCARGO");
        // FCARGO is added as a field so this hook can read it. The button state is true when
        // FCARGO is not null.
        g.addButtonHookColumn("C", current -> !current.isNullByName("FCARGO"));
    }

    @Override
    public void beforeSave() {
        // Opens the TALONARIO form on the current grid row.
        getContext().openForm("TALONARIO", getRecord());
    }
}
