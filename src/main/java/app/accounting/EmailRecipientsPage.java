package app.accounting;

/**
 * Recipients of the selected send; rows can be edited but not added or deleted.
 */
class EmailRecipientsPage extends EditTab {

    final EmailLogWindow parent;

    EmailRecipientsPage(EmailLogWindow parent) {
        super(parent, "ENVIOMAILDIR", "Destinatarios");
        this.parent = parent;
        setInsertAllowed(false);
        setDeleteAllowed(false);
        setExtraActionEnabled(true);
        buildTitle();
        resolveRelations();
    }

    private void buildTitle() {
        DataRow detailRow = getRow();
        detailRow.addColumn("CODIGO");
        detailRow.addColumn("CONTIP");
        detailRow.addColumn("CONCOD");
        setKeyColumns("CODIGO,CONTIP,CONCOD");
        // Rows follow the current record of the send form.
        setMaster(parent.sendForm);
    }

    private void resolveRelations() {
        DataGrid g = createGrid(9);
        g.addField("CODIGO");
        g.addField("CONTIP");
        g.addTextColumn("CONCOD", " Código ", parent.context.getYearStartLevel(),
                "CODIGO,CONTIP,CONCOD");
        // Alias C lets the name column below refer to C.NOMBREF.
        g.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS C");
        g.addLockedColumn("C.NOMBREF", "Nombre", 20);
        g.addLockedColumnWithKeys("EMAIL", "e-mail", 25, "CODIGO,EMAIL,CONTIP,CONCOD");
        g.addButtonColumn("ENVIADO", " Enviado ", "CODIGO,ENVIADO,CONTIP,CONCOD");
    }

    @Override
    public void beforeSave() {
        // Does nothing when no row is selected.
        if (isRecordEmpty()) {
            return;
        }
        String tipo = getRow().getStringByName("CONTIP");
        Integer codigo = getRow().getInteger("CONCOD");
        DataRow r = new DataRow("TIPO", "CODIGO");
        r.setValueByName("TIPO", tipo);
        r.setValueByName("CODIGO", codigo);
        // Opens the form that matches the contact type letter. Any other letter throws
        // AssertionError, and a null type throws NullPointerException in the switch.
        switch (tipo) {
            case "C":
                getMainWindow().openForm("CLIENTES", r);
                break;
            case "P":
                getMainWindow().openForm("PROVEEDORES", r);
                break;
            case "A":
                getMainWindow().openForm("ACREEDORES", r);
                break;
            case "B":
                getMainWindow().openForm("BANCOS", r);
                break;
            case "R":
                getMainWindow().openForm("REPRESENTANTES", r);
                break;
            case "O":
                getMainWindow().openForm("OPERARIOS", r);
                break;
            case "X":
                getMainWindow().openForm("CONTACTOS", r);
                break;
            default:
                throw new AssertionError();
        }
    }
}
