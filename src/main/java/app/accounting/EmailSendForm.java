/*
 * Shows one ENVIOMAIL log entry: code, date, sender address, the EML file name linked through the
 * FILES table, and an errors text. The owning window's recipients grid appears in a tab, so
 * buildLayout needs parent.recipientsPage. Date, email and errors are disabled. The save hook
 * shows a menu that either queues sending of pending messages through the ENVIOMAIL process, or
 * saves a copy of the EML file fetched in the background from the FRM_ENVIOMAIL procedure with a
 * GET request.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.SimpleValueHolder;
import lib.util.XMap;

class EmailSendForm extends FormTab {

    private IntegerField code = new IntegerField(6);
    private DateField date = new DateField();
    private ValidatedTextField email = new ValidatedTextField(40);
    /**
     * A plain value holder with no widget that carries the EMLFILE value. It is shared with the
     * FILES row built in bindFields.
     */
    private SimpleValueHolder emlFile = new SimpleValueHolder();
    private ValidatedTextField fileName = new ValidatedTextField(80);
    private MultiLineField errors = new MultiLineField(2, 2);

    final EmailLogWindow parent;
    private OptionDialog menu;

    EmailSendForm(EmailLogWindow parent) {
        super(parent, "ENVIOMAIL", "Personal - Registro de envíos por e-mail");
        this.parent = parent;
        setProcedureName("FRM_ENVIOMAIL");
        enableNew(false);
        enableRefresh(true);
        email.setLimitLength(false);
        fileName.setLimitLength(false);
        bindFields();
    }

    private void bindFields() {
        DataRow r = getRecord();
        r.setColumn("CODIGO", code);
        r.setColumn("FECHA", date);
        r.setColumn("EMAIL", email);
        r.setColumn("EMLFILE", emlFile);
        r.setColumn("ERRORES", errors);
        setPrimaryKey("CODIGO");
        addSameTable("CODIGO");
        // r2 reuses the emlFile holder as its CODE column, so it sees the same value as the main
        // row's EMLFILE. It is handed to showMessage with the FILES table together with fileName
        // as NAME.
        DataRow r2 = new DataRow();
        r2.setColumn("CODE", emlFile);
        r2.setColumn("NAME", fileName);
        showMessage("CODE", r2, "FILES");
        setEnabledFor(date, false);
        setEnabledFor(email, false);
        setEnabledFor(errors, false);
    }

    final void buildLayout() {
        GridFormPanel p = new GridFormPanel();
        p.setBorder(new LabeledBorder());
        p.addFieldRow("Código:", code);
        p.addLabeledComponent("  Fecha:", date);
        p.addLabeledComponent("  Remitente:", email);
        p.addFieldRow("Fichero EML:", fileName);
        TabbedPane t = new TabbedPane();
        t.addTab("Destinatarios", parent.recipientsPage.getGrid());
        t.addTab("Errores", errors);
        getContentContainer().add(p, BorderLayout.NORTH);
        getContentContainer().add(t, BorderLayout.CENTER);
    }

    @Override
    public void beforeSave() throws SQLException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        if (isKeyIncomplete()) {
            return;
        }
        String sendMessages = "Enviar los mensajes pendientes";
        String viewFile = "Guardar una copia del fichero EML";
        // The menu is built on first use and reused afterwards. The selection is compared by
        // equals with the same label strings, so the labels and the comparisons must stay
        // identical. Any other result does nothing.
        if (menu == null) {
            menu = new OptionDialog(getContext(),
                    "Personal - Registro de envíos por e-mail - Menú");
            menu.addLabelOption(sendMessages);
            menu.addLabelOption(viewFile);
        }
        Object selected = menu.select();
        if (sendMessages.equals(selected)) {
            queueSend();
        } else if (viewFile.equals(selected)) {
            saveEmlCopy();
        }
    }

    private void queueSend() {
        // The process receives a row holding only CODIGO and runs later, not inside this call.
        DataRow r = new DataRow("CODIGO");
        r.setValueByName("CODIGO", code.getObject());
        getContext().runProcessLater("ENVIOMAIL", r);
    }

    private void saveEmlCopy() throws SQLException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        FileChooser c = new FileChooser();
        c.setTitle("Guardar fichero EML");
        c.setSelectedName(fileName.getStringValue());
        // Nothing is fetched if the chooser is not confirmed.
        if (!c.saveFile(getContext())) return;
        File f = c.getSelectedFile();
        // The fetch runs in the background with the window's output and error streams. Exceptions
        // inside it go to handleError and are not thrown to the caller.
        lib.util.Tasks.runInBackground(getWindow().getOutStream(), getWindow().getErrorOutput(), () -> {
            XMap request = new XMap();
            request.put("CODIGO", code.getValue());
            request.put("EMLFILE", true);
            try (PreparedStatement st = getConnection().
                    prepareStatement("CALL FRM_ENVIOMAIL (?,?)")) {
                st.setObject(1, "GET");
                st.setObject(2, request);
                ResultSet r = st.executeQuery();
                r.next();
                EmailSendWindow.writeBlobToFile(r, f);
            } catch (Exception ex) {
                handleError(ex);
            }
        });
    }
}
