package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The start's option handling (AppLauncher, as Cont uses it), with options that open no window. */
class AppLauncherTest {

  static class Launcher extends AppLauncher {
    final List<String> runs = new ArrayList<>();

    Launcher(boolean twoDefaults) {
      super(new ProductInfo());
      // prog is the only default here, so arguments that match no key go to it.
      addOption("prog", "Contabilidad", true, false);
      addOption("cont", "Contabilidad");
      addOption("xls", "Consultar hacia archivo xls");
      if (twoDefaults) {
        // A second default, used by main and so by the help test.
        addOption("admin", "Administración", true, false);
      }
    }

    @Override
    protected void execute(String option, String[] args) {
      runs.add(option + " " + Arrays.toString(args));
    }

    public static void main(String[] args) {
      new Launcher(true).run(args);
    }
  }

  @Test
  void aKeyIsConsumedAndTheOnlyDefaultRunsOtherwise() {
    Launcher l = new Launcher(false);
    // A first argument that matches a key is consumed; the rest are passed as arguments.
    l.run(new String[] {"xls", "CONT", "DBA"});
    l.run(new String[] {"cont"});
    l.run(new String[] {"datos.csv"});
    assertEquals(List.of("Consultar hacia archivo xls [CONT, DBA]", "Contabilidad []",
        "Contabilidad [datos.csv]"), l.runs);
    // Adding a key that already exists is refused.
    assertThrows(IllegalArgumentException.class, () -> l.addOption("xls", "Otra"));
  }

  @Test
  void helpPrintsEachValueOnceAndExits() throws Exception {
    // Help ends the process, so it runs in a separate JVM, headless so that no window opens.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        Launcher.class.getName(), "-?").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(0, p.waitFor());
    assertTrue(out.contains("-?, -help : Mostrar esta ayuda\n"), out);
    assertTrue(out.contains("     prog : Contabilidad\n"), out);
    assertTrue(out.contains("    admin : Administración\n"), out);
    // cont shares the text "Contabilidad" with prog, so the help prints that value once, under
    // prog.
    assertTrue(!out.contains(" cont : "), out);
  }
}
