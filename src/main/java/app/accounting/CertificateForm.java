/*
 * Edits one stored keystore record: the file's bytes, its name, an optional password and a flag
 * for signing with that password, all bound to columns of the PARKEYSTORE row. Saving is where
 * file work starts: beforeSave either imports a file at once or, when bytes are already held,
 * offers a menu to show details, import or export. Import reads a whole file into keystoreData and
 * puts its name in fileNameField, while export writes those bytes back out. The details view opens
 * the keystore with a password, taken from the field or through a dialog kept on the owner window,
 * and fills the read-only details area.
 */
package app.accounting;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.SimpleValueHolder;
import lib.util.ValueHolder;
import lib.util.XDate;

class CertificateForm extends GridTab {
    private ValidatedTextField fileNameField;
    /**
     * Holds the raw keystore bytes as a byte[] and has no widget. It is filled through the
     * KEYSTORE column or by loadFile, and read by saveFile and showCertificateInfo.
     */
    private ValueHolder keystoreData;
    private SecureField passwordField;
    private MultiLineField detailsArea;
    private ObjectCheckBox signPasswordCheck;
    /**
     * The owning window also caches the menu dialog and the password dialog, and exposes
     * certificateForm, which showCertificateInfo reads instead of this.
     */
    final CertificateWindow owner;

    CertificateForm(CertificateWindow owner) {
        super(owner, "PARKEYSTORE", "Certificado digital");
        this.fileNameField = new ValidatedTextField(40);
        this.keystoreData = new SimpleValueHolder();
        this.passwordField = new SecureField(40);
        this.detailsArea = new MultiLineField(9, 9);
        this.signPasswordCheck = new ObjectCheckBox("Usar esta contraseña para firmar documentos");
        this.owner = owner;
        this.enableSave(true);
        this.enableUndo(true);
        this.setRestartNeeded(true);
        // Details are written only by showCertificateInfo, so the user cannot type into them.
        this.detailsArea.setEditable(false);
        this.bindFields();
        this.buildLayout();
    }

    private void bindFields() {
        DataRow record = this.getRecord();
        record.addColumn("CODIGO");
        record.setColumn("NOMBRE", this.fileNameField);
        record.setColumn("KEYSTORE", this.keystoreData);
        record.setColumn("PASSWD", this.passwordField);
        record.setColumn("PASSWSIG", this.signPasswordCheck);
        // CODIGO is added as a plain column with no widget and serves as the primary key.
        this.setPrimaryKey("CODIGO");
        // Both the name and the byte holder go to requireField, each with the label shown to the
        // user.
        this.requireField(this.fileNameField, "Nombre");
        this.requireField(this.keystoreData, "Certificado");
    }

    private void buildLayout() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new EmptyBorder(1, 2, 4, 1));
        panel.addLabelRow("Nombre del fichero:");
        panel.addComponentRow(this.fileNameField);
        panel.addLabelRow("Contraseña (opcional):");
        panel.addComponentRow(this.passwordField);
        panel.addVerticalSpace(4);
        panel.addComponentRow(this.signPasswordCheck);
        LinearPanel container = new LinearPanel(true);
        container.add(panel);
        container.add(new JLabel(" Detalles del certificado:"));
        container.add(this.detailsArea, 1);
        this.getContentContainer().add(container);
    }

    /**
     * Clears details left from a previously shown record. They are not stored, so after a load
     * they would describe the wrong keystore.
     */
    @Override
    public void afterLoad() {
        this.detailsArea.setObject(null);
    }

    /**
     * Runs on save. With no bytes loaded there is nothing to show or export, so import is the only
     * action started.
     */
    @Override
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, RequiredFieldException {
        if (this.keystoreData.getObject() == null) {
            this.importCertificate();
        } else {
            StringBuilder builder = new StringBuilder();

            // The import label carries 30 trailing spaces. The menu result is matched with equals
            // against strings rebuilt on every call, so these texts must stay identical to the
            // ones stored in the cached dialog.
            for(int i = 0; i < 30; ++i) {
                builder.append(' ');
            }

            String detailsLabel = "Detalles del certificado";
            String importLabel = "Importar certificado" + builder.toString();
            String exportLabel = "Exportar certificado";
            // The menu is created once and kept on the owner, so later saves reuse it with the
            // labels added the first time.
            if (this.owner.certificate == null) {
                this.owner.certificate = new OptionDialog(this.getContext(), "Certificado digital - Menú");
                this.owner.certificate.addLabelOption(detailsLabel);
                this.owner.certificate.addLabelOption(importLabel);
                this.owner.certificate.addLabelOption(exportLabel);
            }

            // A result other than the three labels, for example null, performs no action.
            Object choice = this.owner.certificate.select();
            if (detailsLabel.equals(choice)) {
                this.showCertificateDetails();
            } else if (importLabel.equals(choice)) {
                this.importCertificate();
            } else if (exportLabel.equals(choice)) {
                this.exportCertificate();
            }

        }
    }

    private void importCertificate() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, RequiredFieldException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Importar certificado");
        // If no file is picked, nothing is read and the record keeps its old bytes and name.
        if (fileChooser.openFile(this.getWindow())) {
            this.runSafely(() -> {
                this.loadFile(fileChooser.getSelectedFile());
            });
        }

    }

    /**
     * Reads the whole file into one array, then stores it and the file name. The stream is closed
     * on both success and failure.
     */
    private void loadFile(File file) throws EOFException, FileNotFoundException {
        try {
            InputStream stream = new FileInputStream(file);
            Throwable failure = null;

            try {
                // The array is sized from file.length() before reading, so the loop below must
                // fill exactly that many bytes. An empty file yields an empty array and skips the
                // loop.
                byte[] bytes = new byte[(int)file.length()];
                int i = 0;

                // read may return fewer bytes than asked, so offset i advances by each return
                // value. A return below 1 before the array is full ends with EOFException; for
                // example, a file sized at 100 bytes that delivers only 60.
                while(i < bytes.length) {
                    int read = stream.read(bytes, i, bytes.length - i);
                    if (read < 1) {
                        throw new EOFException(file.toString());
                    }

                    i += read;
                }

                // Bytes are stored before the name, and neither is set if reading failed, so a
                // failed import leaves both fields as they were.
                this.keystoreData.setObject(bytes);
                String name = file.getName();
                // Names are cut to the 40 characters the field was built with, so a 45-character
                // name keeps its first 40.
                if (name != null && name.length() > 40) {
                    name = name.substring(0, 40);
                }

                this.fileNameField.setObject(name);
            } catch (Throwable thrown) {
                // The first failure is recorded so that a later close error is attached to it as
                // suppressed instead of replacing it.
                failure = thrown;
                throw thrown;
            } finally {
                if (stream != null) {
                    if (failure != null) {
                        try {
                            stream.close();
                        } catch (Throwable suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                    } else {
                        // On success, a close failure is thrown by itself.
                        stream.close();
                    }
                }

            }
        } catch (Throwable undeclared) {
            // Throwables are rethrown unchanged through sneakyThrow, so any checked type passes
            // out despite the narrower throws clause.
            throw sneakyThrow(undeclared);
        }

    }

    private void exportCertificate() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, RequiredFieldException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Exportar certificado");
        fileChooser.setSelectedName(this.fileNameField.getStringValue());
        if (fileChooser.saveFile(this.getWindow())) {
            this.runSafely(() -> {
                this.saveFile(fileChooser.getSelectedFile());
            });
        }

    }

    /**
     * Writes the held bytes to the chosen file in one call. Stream closing and error handling
     * mirror loadFile.
     */
    private void saveFile(File file) throws FileNotFoundException {
        try {
            OutputStream stream = new FileOutputStream(file);
            Throwable failure = null;

            try {
                // The cast expects keystoreData to hold a byte[]. This is reached only from the
                // export menu, which beforeSave shows only when the holder is non-null.
                byte[] content = (byte[])this.keystoreData.getObject();
                stream.write(content, 0, content.length);
            } catch (Throwable thrown) {
                failure = thrown;
                throw thrown;
            } finally {
                if (stream != null) {
                    if (failure != null) {
                        try {
                            stream.close();
                        } catch (Throwable suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                    } else {
                        stream.close();
                    }
                }

            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }

    }

    /**
     * Tries the keystore only with a typed password.
     */
    private void showCertificateDetails() {
        char[] password = this.passwordField.getPassword();
        // A null or empty password opens the owner's password dialog instead, which is created
        // once and reused.
        if (password != null && password.length != 0) {
            this.showCertificateInfo(password);
        } else {
            if (this.owner.passwordDialog == null) {
                this.owner.passwordDialog = new CertificatePasswordDialog(this.owner);
            }

            this.owner.passwordDialog.showCentered();
        }

    }

    /**
     * Package-visible, and reads through owner.certificateForm rather than this, so it can be
     * called from outside this form with a password obtained elsewhere.
     */
    void showCertificateInfo(char[] password) {
        try {
            try {
                byte[] keystoreBytes = (byte[])this.owner.certificateForm.keystoreData.getObject();
                // A wrong password or unreadable bytes throw here, and the catch below turns that
                // into the access-denied message.
                KeyStoreCredentials credentials = new KeyStoreCredentials(keystoreBytes, password);
                X509Certificate certificate = credentials.getCertificate();
                StringBuilder builder = new StringBuilder();
                builder.append("Válido desde: ");
                // Validity dates are formatted day-month-year through XDate, followed by the
                // issuer and subject names in RFC 1779 form, separated by blank lines.
                builder.append(XDate.get(certificate.getNotBefore()).getDMY());
                builder.append("\nVálido hasta: ");
                builder.append(XDate.get(certificate.getNotAfter()).getDMY());
                builder.append("\n\n");
                builder.append(certificate.getIssuerX500Principal().getName("RFC1779"));
                builder.append("\n\n");
                builder.append(certificate.getSubjectX500Principal().getName("RFC1779"));
                this.owner.certificateForm.detailsArea.setObject(builder.toString());
            } catch (Exception error) {
                // Every exception, whatever its cause, is reported with the same access-denied
                // text, plus the original's toString after the #StackTrace# marker. The original
                // stack trace is copied so the report points at the real failing call.
                SQLException failure = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n#StackTrace#\n" + error.toString());
                failure.setStackTrace(error.getStackTrace());
                throw failure;
            }
        } catch (Throwable undeclared) {
            // The SQLException is checked and not declared, so it leaves through sneakyThrow.
            throw sneakyThrow(undeclared);
        }
    }

    /** Runs a file task; a failure is shown to the user and does not reach the save flow. */
    private void runSafely(lib.util.ThrowingRunnable task) {
        try {
            task.run();
        } catch (AssertionError | Exception e) {
            this.handleError(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
