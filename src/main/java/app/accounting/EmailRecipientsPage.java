/*
 * Grid tab over ENVIOMAILDIR listing recipients of the selected ENVIOMAIL record, keyed by CODIGO,
 * CONTIP and CONCOD and linked to the send form as its parent table. New and delete are off. The
 * save hook opens the contact's own form, chosen by the contact type.
 */
package app.accounting;

class EmailRecipientsPage extends EditTab {

    final EmailLogWindow parent;

    EmailRecipientsPage(EmailLogWindow parent) {
        super(parent, "ENVIOMAILDIR", "Destinatarios");
        this.parent = parent;
        enableNew(false);
        enableDelete(false);
        enableRefresh(true);
        bindFields();
        buildGrid();
    }

    private void bindFields() {
        DataRow detailRow = getRecord();
        detailRow.addColumn("CODIGO");
        detailRow.addColumn("CONTIP");
        detailRow.addColumn("CONCOD");
        setPrimaryKey("CODIGO,CONTIP,CONCOD");
        setParentTable(parent.sendForm);
    }

    private void buildGrid() {
        DataGrid g = createGrid(9);
        g.addField("CODIGO");
        g.addField("CONTIP");
        // The code column's width comes from the context's getYearStartLevel().
        g.addTextColumn("CONCOD", " Código ", parent.context.getYearStartLevel(),
                "CODIGO,CONTIP,CONCOD");
        // Joins CONTIP and CONCOD to TIPO and CODIGO of CONTACTOS, aliased C, so the locked
        // C.NOMBREF column can show the contact's name.
        g.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS C");
        g.addLockedColumn("C.NOMBREF", "Nombre", 20);
        g.addLockedColumnWithKeys("EMAIL", "e-mail", 25, "CODIGO,EMAIL,CONTIP,CONCOD");
        g.addButtonColumn("ENVIADO", " Enviado ", "CODIGO,ENVIADO,CONTIP,CONCOD");
    }

    @Override
    public void beforeSave() {
        // A row whose key is not fully filled opens nothing.
        if (isKeyIncomplete()) {
            return;
        }
        String tipo = getRecord().getStringByName("CONTIP");
        Integer codigo = getRecord().getInteger("CONCOD");
        DataRow r = new DataRow("TIPO", "CODIGO");
        r.setValueByName("TIPO", tipo);
        r.setValueByName("CODIGO", codigo);
        // Maps the type letter to a form: for example, CONTIP "P" with CONCOD 12 opens PROVEEDORES
        // with TIPO "P" and CODIGO 12.
        switch (tipo) {
            case "C":
                getContext().openForm("CLIENTES", r);
                break;
            case "P":
                getContext().openForm("PROVEEDORES", r);
                break;
            case "A":
                getContext().openForm("ACREEDORES", r);
                break;
            case "B":
                getContext().openForm("BANCOS", r);
                break;
            case "R":
                getContext().openForm("REPRESENTANTES", r);
                break;
            case "O":
                getContext().openForm("OPERARIOS", r);
                break;
            case "X":
                getContext().openForm("CONTACTOS", r);
                break;
            default:
                // Any type letter outside the seven listed throws AssertionError.
                throw new AssertionError();
        }
    }
}
