package app.accounting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Process for sending an e-mail message file to a selection of contacts. It holds the shared
 * classification panel, the chosen message file and the code of the last mailing created.
 */
public class EmailSendWindow extends SelectionWindow {
    CompanySettings session;
    /** When set the representative and route filters are offered too. */
    final boolean notify;
    FilterPanel selection;
    File attachment;
    Integer selectedCode;
    MailSendForm form;

    public EmailSendWindow(ApplicationWindow mainWindow, CompanySettings session, boolean notify) {
        super(mainWindow, "Personal - Proceso de envío de e-mail");
        this.session = session;
        this.notify = notify;
        selection = new FilterPanel(mainWindow);
        selection.selectItem(7);
        // The form is made last, once session, notify and selection are set.
        form = new MailSendForm(this);
    }

    String getOwnerWindow() {
        return getTitle();
    }

    /** Temporary file with the extension of the given name, removed when the program ends. */
    static File makeTempFile(String name) throws IOException {
        String suffix = null;
        // The suffix keeps the dot: "report.pdf" gives ".pdf" and "a.b.eml" gives ".eml". A null
        // name or a name with no dot gives null, and createTempFile then uses ".tmp".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot != -1) suffix = name.substring(dot);
        File file = File.createTempFile("eml__", suffix);
        // The file is removed only when the JVM ends normally.
        file.deleteOnExit();
        return file;
    }

    /** Writes the FILEBLOB column of the current row to the file. */
    static void writeBlobToFile(ResultSet rs, File file) throws IOException, SQLException {
        // getBinaryStream takes the value in any of its forms (bytes, stream, or the engine's blob).
        try (InputStream in = rs.getBinaryStream("FILEBLOB")) {
            // A null stream means FILEBLOB is SQL NULL.
            if (in == null)
                throw new SQLException("No se ha encontrado el fichero del envío.");
            // REPLACE_EXISTING is needed because a file from makeTempFile already exists; without
            // it Files.copy throws FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
