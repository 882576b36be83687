package app.accounting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * `Cont update`: the 9-argument mode (Launcher) writes update.txt; ZipBackupThread zips the program
 * folder; the update window fetches update.txt and the jar it names from the stand-in server
 * (stubs/update-server) with Basic authentication. The saved address and credentials are the ones
 * typed, so no confirmation is asked; the success message is left open (accepting it ends the
 * program), and nothing waits for a click.
 */
class UpdateFetchTest {

  @TempDir
  Path base;

  /** Each test opens its own update window, and each window takes the program's lock (DatabaseLock) once. */
  @BeforeEach
  void freeTheLock() throws ReflectiveOperationException {
    Field locked = DatabaseLock.class.getDeclaredField("locked");
    locked.setAccessible(true);
    // The lock is static; clearing it lets this test's window take it again after another test's
    // window did.
    locked.set(null, null);
  }

  /** Runs the program's 9-argument mode in the given folder, where it writes update.txt. */
  private static void writeUpdateTxt(File folder, String... values) throws Exception {
    // Runs in a separate JVM with the same classpath. The working folder decides where update.txt
    // is written.
    List<String> command = new ArrayList<>(List.of(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
    command.addAll(List.of(values));
    Process p = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
    // The output is read to the end before waitFor, so a full pipe cannot stall the child. It is
    // also the message of both assertions.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
    assertEquals(0, p.exitValue(), out);
  }

  private static AbstractButton button(Container root, String text) {
    for (Component c : root.getComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText().trim())) {
        return (AbstractButton) c;
      }
      if (c instanceof Container) {
        AbstractButton found = button((Container) c, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static String text(Container root) {
    for (Component c : root.getComponents()) {
      // Returns the first JTextArea found, depth first.
      String t = c instanceof JTextArea ? ((JTextArea) c).getText()
          : c instanceof Container ? text((Container) c) : null;
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  /** The message window that the update task ends with, once it shows. */
  private static Window shownMessage(UpdateFrame frame) throws InterruptedException {
    // 600 polls of 100 ms give about 60 s. Null is returned if no CountdownDialog shows by then.
    for (int i = 0; i < 600; i++) {
      Thread.sleep(100);
      for (Window w : frame.getOwnedWindows()) {
        if (w instanceof CountdownDialog && w.isShowing()) {
          return w;
        }
      }
    }
    return null;
  }

  private static Properties load(File file) throws IOException {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(file)) {
      p.load(in);
    }
    return p;
  }

  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void anUpdateIsFetchedFromTheServerAfterABackup() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the update window needs a display (Xvfb)");
    File program = Files.createDirectory(base.resolve("prog")).toFile();
    File server = Files.createDirectory(base.resolve("server")).toFile();
    Field dir = DataDirectory.class.getDeclaredField("jarDir");
    dir.setAccessible(true);
    // Only prog is the program folder, so the backup holds just the two files written there.
    dir.set(null, program.getPath() + File.separator);
    UpdateFrame.updateFile = new File(program, "update.txt");
    UpdateFrame.userFile = new File(program, "update.usr");
    File jar = new File(server, "cont.jar");
    // One entry, version.txt; the fetched copy is compared byte for byte.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("version.txt"));
      out.write("8.3.2".getBytes());
    }
    int port;
    // Port 0 picks a free port. The socket is closed at once so the stub can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String address = "http://127.0.0.1:" + port + "/";
    // Nine arguments in order; the literal "null" leaves a value unset. The server copy names
    // 8.3.2, the program copy 8.3.1.
    writeUpdateTxt(server, "Contabilidad", address, "8.3.2", "null", "17", "S", "S", "cont.jar", "null");
    writeUpdateTxt(program, "Contabilidad", address, "8.3.1", "null", "null", "null", "null", "null", "null");
    assertEquals(address, load(UpdateFrame.updateFile).getProperty("DIRECCION"));
    Properties user = new Properties();
    user.setProperty("LOGIN", "cont");
    user.setProperty("PASSWORD", "cont");
    // The credentials are stored deflated; the window is expected to read "cont" back as the
    // login.
    try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(UpdateFrame.userFile))) {
      user.store(out, null);
    }
    Process stub = new ProcessBuilder("python3", "stubs/update-server/server.py", server.getPath(),
        String.valueOf(port)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      // Up to about 101 tries 100 ms apart. The last IOException is rethrown if the stub never
      // accepts.
      for (int i = 0; ; i++) {
        try (Socket s = new Socket("127.0.0.1", port)) {
          break;
        } catch (IOException e) {
          if (i > 100) {
            throw e;
          }
          Thread.sleep(100);
        }
      }
      File zip = new File(base.toFile(), "copia.zip");
      ZipBackupThread backup = new ZipBackupThread(zip, new SafeLabel(" "));
      backup.start();
      backup.join();
      assertNull(backup.getError());
      TreeSet<String> names = new TreeSet<>();
      try (ZipFile z = new ZipFile(zip)) {
        z.stream().forEach(e -> names.add(e.getName()));
      }
      assertEquals("[update.txt, update.usr]", names.toString());

      UpdateFrame[] window = new UpdateFrame[1];
      SwingStyle.initialize();
      // Built on the event thread; the array carries the window out of the lambda.
      EventQueue.invokeAndWait(() -> window[0] = new UpdateFrame());
      UpdateFrame frame = window[0];
      assertEquals("cont", frame.loginField.getStringValue());
      EventQueue.invokeAndWait(() -> {
        frame.backupConfirm.setSelected(true);
        button(frame.getContentPane(), "Actualizar").doClick();
      });
      // the task ends showing its message, which is left open: accepting it ends the program
      assertEquals("La actualización se ha obtenido correctamente.", text(shownMessage(frame)));
      // The fetched jar is saved beside update.txt as cont_update.jar.
      File fetched = new File(program, "cont_update.jar");
      assertEquals("8.3.2", load(UpdateFrame.updateFile).getProperty("VERSION"));
      assertEquals("S", load(UpdateFrame.updateFile).getProperty("COMMIT"));
      assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(fetched.toPath()));
      assertTrue(DatabaseUpdater.hasPendingCommit());
    } finally {
      // Destroyed in finally, so the stub does not outlive a failed test.
      stub.destroy();
    }
  }

  /** Actualizar with Dirección empty says so, and the window is ready again. */
  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void anEmptyAddressIsReported() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the update window needs a display (Xvfb)");
    Object previous = TestCompany.useFolder(base);
    UpdateFrame.updateFile = base.resolve("update.txt").toFile();
    UpdateFrame.userFile = base.resolve("update.usr").toFile();
    UpdateFrame[] window = new UpdateFrame[1];
    try {
      SwingStyle.initialize();
      EventQueue.invokeAndWait(() -> window[0] = new UpdateFrame());
      UpdateFrame frame = window[0];
      // base has no update.txt yet, so the address starts empty.
      assertNull(frame.addressField.getStringValue());
      EventQueue.invokeAndWait(() -> {
        frame.backupConfirm.setSelected(true);
        button(frame.getContentPane(), "Actualizar").doClick();
      });
      Window message = shownMessage(frame);
      assertEquals("No se ha indicado la dirección.", text((Container) message));
      // The message is closed before the field is checked; both run on the event thread.
      EventQueue.invokeAndWait(message::dispose);
      EventQueue.invokeAndWait(() -> assertTrue(frame.addressField.isEnabled()));
    } finally {
      if (window[0] != null) {
        EventQueue.invokeAndWait(window[0]::dispose);
      }
      TestCompany.restore(previous);
    }
  }
}
