package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * Documentos › Menú › "Guardar una copia del documento": once the copy has closed its connection, the
 * form no longer hands that closed connection to the Menú's commit, but its own. Documentos › Guardar:
 * an upload leaves the form on a clean record.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class DocumentCopyTest {

    @TempDir
    static Path base;

    private static Object previous;

    /** The two tests share the folder and the company: the program keeps its folder once it has opened it. */
    @BeforeAll
    static void company() throws Exception {
        // Skipping here skips both tests when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the entries window needs a display (Xvfb)");
        previous = TestCompany.useFolder(base);
        TestCompany.create("Docs SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
    }

    @AfterAll
    static void restoreFolder() throws Exception {
        TestCompany.restore(previous);
    }

    @Test
    void aCommitAfterTheCopyDoesNotGetItsClosedConnection() throws Exception {
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            DocumentForm[] form = new DocumentForm[1];
            TestCompany.onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                try {
                    form[0] = new JournalEntryFrame(window[0], new CompanySettings(window[0].getConnection())).lineTable;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // A connection of its own, wrapped below so that its close can be watched.
            Connection con = TestCompany.connect("CONT_2026_1");
            // Once the copy has closed its connection, whether the connection the Menú would commit on is closed.
            List<Boolean> closed = new ArrayList<>();
            // Every call goes through to con. On close it records whether the connection the form
            // hands out at that moment is closed.
            form[0].transactionConnection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(con, args);
                    if (method.getName().equals("close"))
                        closed.add(form[0].getConnection().isClosed());
                    return result;
                });
            Path copy = base.resolve("copia.txt");
            new DownloadTask(form[0], new ByteArrayInputStream("factura".getBytes()), copy.toFile(), 7, false).run();
            // One close, with the form's connection still open. "[true]" would mean the form still
            // handed out the closed connection; "[]" would mean the copy never closed it.
            assertEquals("[false]", closed.toString());
            assertEquals("factura", Files.readString(copy));
        } finally {
            TestCompany.dispose(window[0]);
        }
    }

    /**
     * After an upload the form is on a clean record whatever owns the focus (here nothing: the window
     * is not shown), so the next upload, with no description typed, stores its own file's name.
     */
    @Test
    void anUploadLeavesTheFormOnACleanRecord() throws Exception {
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            Connection c = TestCompany.connect("CONT_2026_1");
            TestCompany.run(c, "CALL NIC_CREAR_CUENTAS_RAIZ");
            // Entry 1: 10.00 on the debit of 5720000000 and 10.00 on the credit of 7000000000.
            TestCompany.post(c, 1, new XDate(2026, 2, 1), new Object[] {"5720000000", true, "10.00"},
                new Object[] {"7000000000", false, "10.00"});
            DocumentForm[] form = new DocumentForm[1];
            TestCompany.onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                window[0].setCredentials("DBA", "SQL");
                try {
                    JournalEntryFrame frame = new JournalEntryFrame(window[0], new CompanySettings(window[0].getConnection()));
                    DataRow key = new DataRow("CODIGO");
                    key.setValueByName("CODIGO", 1);
                    frame.edit(key);
                    frame.setCurrentTable(form[0] = frame.lineTable);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Limpiar, then a description typed once the work Limpiar leaves for later has run.
            TestCompany.onEventThread(() -> form[0].getNewListener().actionPerformed(null));
            // The description is typed for the first upload only.
            TestCompany.onEventThread(() -> form[0].getRecord().setValueByName("NOMBRE", "PRESUPUESTO P-3"));
            // Guardar and the file chosen, as confirmSave does for a new record, twice.
            for (String name : new String[] {"p3.pdf", "otro.pdf"}) {
                Path file = Files.writeString(base.resolve(name), "documento");
                form[0].putExtra("FILENAME", name);
                form[0].putExtra("FILESIZE", 9);
                form[0].putExtra("FILEBLOB", new ProgressInputStream(form[0], file.toFile()));
                new UploadTask(form[0]).run();
                // An empty task on the event thread waits until the work the upload queued there
                // has run, before the next upload starts.
                TestCompany.onEventThread(() -> { });
            }
            assertEquals("[]", errors.toString());
            // The first upload keeps the typed description. The second gets its file's name, which
            // shows the first left no description on the record.
            assertEquals("PRESUPUESTO P-3;otro.pdf;", TestCompany.rows(c, "SELECT NOMBRE FROM DOCASIENTOS ORDER BY FILE"));
        } finally {
            TestCompany.dispose(window[0]);
        }
    }
}
