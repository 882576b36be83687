/*
 * Frame for the ENVIOMAIL send log. It creates the send form first, then the recipients page,
 * which uses sendForm as its parent table. Only after that does it lay out the send form, because
 * that layout embeds recipientsPage's grid.
 */
package app.accounting;

public class EmailLogWindow extends FormFrame {

    CompanySettings context;

    EmailSendForm sendForm;
    EmailRecipientsPage recipientsPage;

    public EmailLogWindow(ApplicationWindow mainWindow, CompanySettings context) {
        super(mainWindow);
        this.context = context;
        setResizable(true);
        sendForm = new EmailSendForm(this);
        recipientsPage = new EmailRecipientsPage(this);
        sendForm.buildLayout();
    }

    public static QueryDialog buildListDefinition(ApplicationWindow mainWindow) {
        QueryDialog q = new QueryDialog(mainWindow,
                "Personal - Registro de envíos por e-mail", "ENVIOMAIL", "CODIGO");
        q.addColumn("CODIGO", "Código", 6, "CODIGO");
        q.addSearchField("FECHA", "Fecha");
        q.addInputField("EMLFILE", "CODE", "FILES");
        q.addLookupField("FILES.NAME", "Fichero EML", 40);
        return q;
    }
}
