/*
 * Builds a company database with three journal entries, each with a stored file linked through
 * DOCASIENTOS, and drives the document export through a window connected to that database. The
 * window and the exporters are created on the Swing event thread. The test thread then polls until
 * the ProgressFrame is gone or an error has been logged. Errors reach the test through the
 * window's overridden logError, so the errors list is shared by both threads. A second export
 * cancels itself from getDocumentName, which leaves the first file short. The test checks the
 * logged message and then exports into the same folder again, where the first file is rewritten in
 * full.
 */
package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class JournalEntryExportTest {

    /**
     * JUnit gives each test a fresh directory here; it holds the company data and both export
     * folders.
     */
    @TempDir
    Path base;

    /** Runs the export of the period into {@code folder}; returns its files as "name size;". */
    private static String export(ApplicationWindow window, List<String> errors, File folder, XDate from, XDate to)
            throws Exception {
        // The exporter creates Swing components, so it is built on the event thread; the polling
        // below allows for the export still running after invokeAndWait returns.
        EventQueue.invokeAndWait(() -> {
            JournalEntryExport export = new JournalEntryExport(window);
            export.dateFrom.setObject(from);
            export.dateTo.setObject(to);
            new DocumentExporter(export, export.getDocumentIds(), folder);
        });
        // Checks every 100 ms, at most 200 times (about 20 seconds), and stops early once an error
        // is logged or no ProgressFrame is left on the desktop; if the frame never goes away, the
        // loop just ends and the assertions decide.
        for (int i = 0; i < 200 && errors.isEmpty()
                && Arrays.stream(window.getDesktop().getAllFrames()).anyMatch(f -> f instanceof ProgressFrame); i++) {
            Thread.sleep(100);
        }
        // Comparing the printed list with "[]" shows any logged messages in the failure report.
        assertEquals("[]", errors.toString());
        StringBuilder out = new StringBuilder();
        File[] files = folder.listFiles();
        // listFiles gives no fixed order, so sorting by name keeps the result stable, e.g. "a 1;b
        // 2;c 3;".
        Arrays.sort(files);
        for (File f : files) {
            out.append(f.getName()).append(' ').append(f.length()).append(';');
        }
        return out.toString();
    }

    /**
     * Contable › Asientos › Export. documentos (JournalEntryExport): the documents of the entries
     * from the first to the last day of the period are written to the folder, and a document cut
     * short by closing the progress window is written again by the next export.
     */
    @Test
    void theDocumentsOfTheEntriesInThePeriodGoToTheFolder() throws Exception {
        // The export opens a ProgressFrame, which cannot exist without a display, so the test is
        // skipped when headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the progress frame needs a display (Xvfb)");
        // The folder setting in use is returned and put back in the finally block.
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // A one-element array lets the lambda that runs on the event thread hand the window back.
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Documentos SL", "B55667788", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            // The first and last dates are the export bounds, so the listing shows whether entries
            // on both boundary days are included.
            XDate[] dates = {new XDate(2024, 2, 1), new XDate(2024, 3, 15), new XDate(2024, 3, 31)};
            FileStore files = new FileStore();
            Connection c = connect("CONT_2024_1");
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
            }
            files.attach(c);
            // Entry n gets dates[n - 1] and a file of n bytes, so the sizes 1, 2 and 3 in the
            // expected listing tell which document each file is and whether it is complete.
            for (int n = 1; n <= 3; n++) {
                TestCompany.post(c, n, dates[n - 1], new Object[] {"5720000000", true, "10.00"},
                    new Object[] {"7000000000", false, "10.00"});
                int file = files.saveFile("f" + n + ".txt", n, new ByteArrayInputStream(new byte[n]));
                // Links the stored file id to entry code n, with the entry's own date.
                run(c, "INSERT INTO DOCASIENTOS (CODIGO,FILE,FECHA,NOMBRE) VALUES (?,?,?,?)", n, file, dates[n - 1], "Doc");
            }
            EventQueue.invokeAndWait(() -> {
                // logError collects messages, and String.valueOf turns a null message into "null"
                // rather than failing; createSearch returns the journal types list.
                window[0] = new ApplicationWindow("Contabilidad") {
                    @Override
                    public void logError(Throwable e) {
                        errors.add(String.valueOf(e.getMessage()));
                    }

                    @Override
                    protected QueryDialog createSearch(String tableName) {
                        return JournalTypesFrame.createTypeList(this);
                    }
                };
                try {
                    window[0].setDatabaseName(null);
                    window[0].setCredentials("DBA", "SQL");
                    // Runnable cannot throw checked exceptions, so a connection failure is
                    // rethrown unchecked and reaches the test through invokeAndWait.
                    window[0].setConnection(window[0].connect("CONT_2024_1", "DBA", "SQL"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            File folder = base.resolve("export").toFile();
            folder.mkdirs();
            // Each name begins with the entry's date and ends with the stored file's name, and
            // each size matches the bytes saved for that entry.
            assertEquals("2024-02-01_1__1_f1.txt 1;2024-03-15_2__2_f2.txt 2;2024-03-31_3__3_f3.txt 3;",
                export(window[0], errors, folder, dates[0], dates[2]));

            // The user closes the progress window as the first document is written: the export
            // stops with an error and leaves that file short; the next export writes it in full.
            File again = base.resolve("again").toFile();
            again.mkdirs();
            // A one-element array lets the overridden method reach an exporter that is created
            // only after the export object.
            DocumentExporter[] exporter = new DocumentExporter[1];
            EventQueue.invokeAndWait(() -> {
                JournalEntryExport export = new JournalEntryExport(window[0]) {
                    @Override
                    protected String getDocumentName(ResultSet docs) throws SQLException {
                        // The cancel happens before the first document's name is returned, so the
                        // first file is cut short.
                        exporter[0].cancel(); // what mayClose does when the user confirms
                        return super.getDocumentName(docs);
                    }
                };
                exporter[0] = new DocumentExporter(export, export.getDocumentIds(), again);
            });
            // Waits only for the error, up to about 20 seconds, since the cancel is expected to
            // produce one.
            for (int i = 0; i < 200 && errors.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The message names the full path of the first file inside the "again" folder.
            assertEquals("[No se ha obtenido el fichero completamente: " + new File(again, "2024-02-01_1__1_f1.txt") + "]",
                errors.toString());
            // Clearing the list lets the helper's empty-list check apply to the rerun alone.
            errors.clear();
            // Exporting into the same folder again gives the first file its full size of 1 byte.
            assertEquals("2024-02-01_1__1_f1.txt 1;2024-03-15_2__2_f2.txt 2;2024-03-31_3__3_f3.txt 3;",
                export(window[0], errors, again, dates[0], dates[2]));
            c.close();
        } finally {
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }
}
