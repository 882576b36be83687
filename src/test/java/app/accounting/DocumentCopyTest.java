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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * Documentos › Menú › "Guardar una copia del documento": once the copy has closed its connection, the
 * form no longer hands that closed connection to the Menú's commit, but its own.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class DocumentCopyTest {

    @TempDir
    Path base;

    @Test
    void aCommitAfterTheCopyDoesNotGetItsClosedConnection() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the entries window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        MainWindow2[] window = new MainWindow2[1];
        try {
            TestCompany.create("Docs SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
            DocumentForm[] form = new DocumentForm[1];
            TestCompany.onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                try {
                    form[0] = new JournalEntryFrame(window[0], new CompanySettings(window[0].getConnection())).lineTable;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            Connection con = TestCompany.connect("CONT_2026_1");
            // Once the copy has closed its connection, whether the connection the Menú would commit on is closed.
            List<Boolean> closed = new ArrayList<>();
            form[0].transactionConnection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(con, args);
                    if (method.getName().equals("close"))
                        closed.add(form[0].getConnection().isClosed());
                    return result;
                });
            Path copy = base.resolve("copia.txt");
            new DownloadTask(form[0], new ByteArrayInputStream("factura".getBytes()), copy.toFile(), 7, false).run();
            assertEquals("[false]", closed.toString());
            assertEquals("factura", Files.readString(copy));
        } finally {
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }
}
