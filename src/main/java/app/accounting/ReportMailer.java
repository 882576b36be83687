/*
 * Builds a signed PDF from a named report builder and an argument map, with an optional companion
 * file, and mails the results to one recipient. `processArray` reads the arguments by position and
 * calls `sendReport`. `sendReport` rejects a blank recipient, then runs a `SignedPdfExport`
 * attached to this session and sends the mail. After sending it calls `replaceFile` and always
 * deletes the temporary files. Any failure surfaces as an `SQLException` built by `Diagnostics`.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.Diagnostics;
import lib.util.FileBase64Encoder;
import lib.util.MailSettings;
import lib.util.XArray;
import lib.util.XMap;

/**
 * Genera un informe en PDF, con un fichero adjunto opcional, y lo envía por
 * correo electrónico.
 */
public class ReportMailer extends DatabaseCopier {

    @Override
    public void processArray(XArray cmd) throws SQLException {
        Iterator<?> it = cmd.iterator();
        // The first argument names the procedure to create; it must be a `ReportBuilder`.
        ReportBuilder builder = (ReportBuilder) createProcedure((String) it.next());
        XMap map = (XMap) it.next();
        byte[] docuFile = (byte[]) it.next();
        byte[] docuPass = (byte[]) it.next();
        boolean xmlMail = (Boolean) it.next();
        String tmail = (String) it.next();
        String stitle = (String) it.next();
        String message = (String) it.next();
        assert !it.hasNext();
        sendReport(builder, map, docuFile, docuPass, xmlMail, tmail, stitle, message);
    }

    public void sendReport(ReportBuilder builder, XMap map,byte[] docuFile, byte[] docuPass,
                boolean xmlMail, String tmail, String stitle, String message) throws SQLException {
        // A null or blank recipient fails before any report is generated.
        if (tmail == null || tmail.trim().isEmpty()) {
            throw new SQLException("No se ha indicado el destinatario.");
        }
        publishMessage("Enviando e-mail...", false);
        File file = null;
        File meta = null;
        // Try-with-resources closes the export even when generation or sending fails.
        try (SignedPdfExport export = new SignedPdfExport()) {
            export.attach(this);
            export.writeSigned(builder, map, docuFile, docuPass, xmlMail);
            file = export.getFile();
            // May be null, in which case only the PDF is attached.
            meta = export.fileFor(map, docuPass);
            sendMail(export, file, meta, tmail, stitle, message);
            // Runs only after the mail has been sent without error.
            export.replaceFile(file, meta);
        }
        catch (Exception ex) {
            // Any failure becomes an `SQLException`, the only checked type this method declares.
            throw Diagnostics.toSQLException(ex);
        }
        finally {
            // Temporary files are deleted whether or not sending succeeded.
            if (file != null) {
                FileUtils.delete(file);
            }
            if (meta != null) {
                FileUtils.delete(meta);
            }
        }
    }

    private void sendMail(SignedPdfExport export, File file, File meta, String tmail,
                String stitle, String message) throws InterruptedIOException, SocketException, SQLException {
        MailSettings ms = export.getSender();
        // No sender settings means mail cannot be sent, reported as a configuration error.
        if (ms == null) {
            throw new SQLException("El envío de e-mail no está configurado.");
        }
        ArrayList<FileBase64Encoder> args = new ArrayList<>();
        args.add(new FileBase64Encoder(file, pdfFileName(stitle)));
        if (meta != null) {
            args.add(new FileBase64Encoder(meta, attachmentFileName(meta, stitle)));
        }
        ms.send(tmail, stitle, message, args.toArray(new FileBase64Encoder[args.size()]));
    }

    public static String pdfFileName(String stitle) {
        // The extension is appended after sanitizing, so its dot is kept.
        return sanitizeName(stitle) + ".pdf";
    }

    public static String attachmentFileName(File meta, String stitle) {
        String name = meta.getName();
        // The text after the last dot, lower-cased; anything other than xml or xsig becomes xml,
        // so "datos.XSIG" keeps "xsig" and "datos.txt" gets "xml".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (!extension.equals("xml") && !extension.equals("xsig")) {
            extension = "xml";
        }
        return sanitizeName(stitle) + '.' + extension;
    }

    private static String sanitizeName(String name) {
        // Adapta el título para usarlo como nombre de fichero.
        name = name.replace(' ', '_').replace(":", "").replace('.', '-');
        // Worked case: "Nº 12: Venta.A" becomes "Nº_12:_Venta.A", then "Nº_12_Venta.A", then
        // "Nº_12_Venta-A", and dropping the three-character prefix leaves "12_Venta-A".
        if (name.startsWith("N\u00ba_")) {
            name = name.substring(3);
        }
        return name;
    }
}
