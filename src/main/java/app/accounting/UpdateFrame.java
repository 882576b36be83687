/*
 * Runs a Swing form that gathers a backup confirmation, login, password and server address for an
 * update. When given command-line arguments, it writes the update.txt properties file instead. The
 * constructor builds the form, fills it from update.txt and the compressed update.usr next to the
 * jar, and exits if DatabaseLock cannot be acquired. The update button checks the running flag,
 * offers to keep edited settings in the in-memory properties, disables the form and starts an
 * UpdateTask on this frame, which is ended through finishUpdate. The backup button runs a
 * ZipBackupThread and ticks the confirmation box when the backup succeeds.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.Diagnostics;
import lib.util.TextUtil;

public class UpdateFrame extends MainFrame {

  /**
   * Fields without a modifier are package-visible, so other classes in this package can read them.
   */
  ObjectCheckBox backupConfirm = new ObjectCheckBox(
    "He realizado una copia de seguridad."
  );

  ValidatedTextField addressField = new ValidatedTextField(60);
  ValidatedTextField loginField = new ValidatedTextField(30);
  SecureField passwordField = new SecureField(30);

  private FormButton updateButton = new FormButton(
    "Actualizar ",IconRegistry.updateIcon,true
  );
  private FormButton backupButton = new FormButton(
    "Realizar copia de seguridad ",IconRegistry.updateIcon,true
  );
  private FormButton helpButton = new FormButton(
    "Ayuda ",IconRegistry.helpIcon,true
  );

  SafeLabel statusLabel = new SafeLabel(" ");
  /**
   * Stops a second update from starting; it is set under the frame's lock in startUpdate and
   * cleared on cancel or on a failed finish.
   */
  private boolean running;

  /**
   * properties holds the update.txt settings, and loadSettings gives it a default TITULO;
   * credentials holds LOGIN and PASSWORD from update.usr.
   */
  Properties properties = new Properties();
  Properties credentials = new Properties();
  static File updateFile = new File(DataDirectory.getJarDir() + "update.txt");
  static File userFile = new File(DataDirectory.getJarDir() + "update.usr");

  public static void main(String[] args) {
    // With no arguments the form is built on the event thread; any arguments turn this into a
    // command-line tool that only writes update.txt.
    if (args.length == 0) {
      SwingStyle.initialize();
      java.awt.EventQueue.invokeLater(
        new Runnable() {
          public void run() {
            new UpdateFrame();
          }
        }
      );
    } else {
      writeUpdateFile(args);
    }
  }

  // Construye el diálogo principal.
  public UpdateFrame() {
    super("Actualización");
    setResizable(false);
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    addressField.setLimitLength(false);
    loginField.setLimitLength(false);
    statusLabel.setBorder(new EmptyBorder(1,2,1,1));
    GridFormPanel fv = new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldRow("",backupConfirm);
    fv.addVerticalSpace(4);
    fv.addFieldRow("Usuario:",loginField);
    fv.addFieldRow("Contraseña:",passwordField);
    fv.addVerticalSpace(4);
    fv.addFieldRow("Dirección:",addressField);

    updateButton.addActionListener(
      event -> {
        startUpdate();
      }
    );
    backupButton.addActionListener(
      event -> {
        startBackup();
      }
    );
    helpButton.addActionListener(
      event -> {
        showHelp();
      }
    );
    backupConfirm.addActionListener(
      event -> {
        showBackupHelp();
      }
    );

    JPanel leftPanel = new JPanel(
      new FlowLayout(FlowLayout.LEFT,0,0)
    );
    leftPanel.add(updateButton);
    leftPanel.add(new JLabel("   "));
    leftPanel.add(backupButton);

    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.setBorder(new EmptyBorder(4,2,4,2));
    topPanel.add(leftPanel,BorderLayout.WEST);
    topPanel.add(helpButton,BorderLayout.EAST);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(4,4,4,4));
    mainPanel.add(topPanel,BorderLayout.NORTH);
    mainPanel.add(fv,BorderLayout.CENTER);
    mainPanel.add(statusLabel,BorderLayout.SOUTH);
    getContentPane().add(mainPanel);

    loadSettings();
    pack();
    setLocationRelativeTo(null);
    showWindow();
    SwingStyle.requestFocusLater(updateButton);

    // If the lock cannot be taken, the user is told and the program exits with status 0 before
    // anything else can be started.
    if (!DatabaseLock.tryAcquire()) {
      Dialogs.showMessage(
        this,properties.getProperty("TITULO"),
        "El proceso de actualización se debe ejecutar solo.",
        "Aceptar",Dialogs.ERROR
      );
      System.exit(0);
    }
  }

  // Carga la configuración de la actualización.
  private void loadSettings() {
    try {
      // A fresh object is built, so the settings start from the default title alone.
      properties = new Properties();
      properties.setProperty("TITULO","Actualización");
      // Without update.txt the method returns before the credentials and fields are filled,
      // leaving the form empty.
      if (!updateFile.exists()) {
        return;
      }
      try (
        InputStream input = new BufferedInputStream(
          new FileInputStream(updateFile)
        );
      ) {
        properties.load(input);
      }
      // A file without TITULO falls back to the default, since dialog titles and the backup name
      // are built from it.
      if (properties.getProperty("TITULO") == null) {
        properties.setProperty("TITULO","Actualización");
      }

      if (userFile.exists()) {
        // update.usr is read through an InflaterInputStream, so it must hold zlib-compressed
        // properties text; a read error leaves the credentials empty.
        try (
          InputStream input = new BufferedInputStream(
            new InflaterInputStream(
              new FileInputStream(userFile)
            )
          );
        ) {
          credentials.load(input);
        } catch (IOException ex) {
          // Ignorar error de lectura de las credenciales.
        }
      } else {
        // Utilizar usuario demo si no hay otro.
        credentials.setProperty("LOGIN","demo");
        credentials.setProperty("PASSWORD","YOUR_PASSWORD");
      }

      setTitle(properties.getProperty("TITULO"));
      addressField.setObject(properties.getProperty("DIRECCION"));
      loginField.setObject(credentials.getProperty("LOGIN"));
      passwordField.setObject(credentials.getProperty("PASSWORD"));
    } catch (IOException ex) {
      // Ignorar error de lectura.
    }
  }

  // Comienza la actualización.
  private void startUpdate() {
    // The check and the set share one lock, so two rapid clicks cannot both pass; later resets of
    // running happen outside the lock.
    synchronized (this) {
      if (running) {
        return;
      } else {
        running = true;
      }
    }
    // Declining to keep the edited settings cancels the start and releases the flag.
    if (!confirmChanges()) {
      running = false;
      return;
    }
    setFormEnabled(false);
    // The form stays disabled until finishUpdate is called with true.
    new UpdateTask(this).start();
  }

  // Comprime el programa y su configuración.
  private void startBackup() {
    String name = properties.getProperty("TITULO") + " - Copia de seguridad";
    FileChooser dlgFile = new FileChooser();
    dlgFile.setTitle(name);
    dlgFile.setSelectedName("backup.zip");
    dlgFile.setExtension(".zip");
    if (!dlgFile.saveFile(this)) {
      return;
    }
    setFormEnabled(false);
    // The backup thread writes its progress text into statusLabel.
    ZipBackupThread backup = new ZipBackupThread(dlgFile.getSelectedFile(),statusLabel);
    // onFinish runs on the backup thread, so the result is passed to the event thread before any
    // Swing component is touched.
    backup.setOnFinish(
      () -> {
        EventQueue.invokeLater(
          () -> {
            Throwable error = backup.getError();
            if (error != null) {
              Dialogs.showMessage(this,name,error.toString(),"Aceptar",Dialogs.ERROR);
            } else {
              backupConfirm.setSelected(true);
            }
            setFormEnabled(true);
          }
        );
      }
    );
    backup.start();
  }

  // Pide confirmación si ha habido cambios.
  // Guarda los cambios si los confirma.
  private boolean confirmChanges() {
    // Saved values and field contents are compared null-safely; for example, changing only the
    // address is enough to bring up the dialog.
    if (
      !(
        TextUtil.equalsNullSafe(
          properties.getProperty("DIRECCION"),
          addressField.getStringValue()
        )
        && TextUtil.equalsNullSafe(
          credentials.getProperty("LOGIN"),
          loginField.getStringValue()
        )
        && TextUtil.equalsNullSafe(
          credentials.getProperty("PASSWORD"),
          passwordField.getPasswordText()
        )
      )
    ) {
      if (
        Dialogs.confirm(
          this,properties.getProperty("TITULO"),
          "Ha realizado cambios en la configuración de la actualización.\n\n"
            + "¿Desea continuar?",
          "Sí","No",Dialogs.QUESTION
        )
      ) {
        // Accepted edits go only into the in-memory Properties; this method writes nothing to
        // disk.
        setOrRemove(properties,"DIRECCION",addressField.getStringValue());
        setOrRemove(credentials,"LOGIN",loginField.getStringValue());
        setOrRemove(credentials,"PASSWORD",passwordField.getPasswordText());
      } else {
        return false;
      }
    }
    return true;
  }

  // Establece o elimina una propiedad.
  private void setOrRemove(
    Properties properties,
    String key,String value
  ) {
    // A null value removes the key, so a cleared field later matches a missing entry.
    if (value == null) {
      properties.remove(key);
    } else {
      properties.setProperty(key,value);
    }
  }

  // Termina la actualización.
  // Si hay error vuelve a activar el formulario; si no, detiene el programa.
  final void finishUpdate(boolean exitOnTrue,String message) {
    EventQueue.invokeLater(
      () -> {
        if (message != null) {
          Dialogs.showMessage(
            this,properties.getProperty("TITULO"),
            message,"Aceptar",
            exitOnTrue ? Dialogs.ERROR : Dialogs.INFORMATION
          );
        }
        if (exitOnTrue) {
          running = false;
          setFormEnabled(true);
        } else {
          System.exit(0);
        }
      }
    );
  }

  // Activa o desactiva el formulario.
  private void setFormEnabled(boolean value) {
    updateButton.setEnabled(value);
    backupButton.setEnabled(value);
    helpButton.setEnabled(value);
    backupConfirm.setEnabled(value);
    addressField.setEnabled(value);
    loginField.setEnabled(value);
    passwordField.setEnabled(value);
    // Only re-enabling moves focus and clears the status line; disabling leaves the progress text
    // visible.
    if (value) {
      SwingStyle.requestFocusLater(updateButton);
      statusLabel.setText(" ");
    }
  }

  // Muestra la ayuda de la actualización.
  private void showHelp() {
    Dialogs.showMessage(
      this,
      properties.getProperty("TITULO") + " - Ayuda",
      "Si la actualización necesita que se haga copia de seguridad"
        + " y no se ha marcado la opción \"he realizado copia de seguridad\","
        + " no se realizará el proceso de actualización.",
      "Aceptar",Dialogs.INFORMATION
    );
  }

  // Muestra la ayuda de la copia de seguridad.
  private void showBackupHelp() {
    // Only ticking the box shows the warning; unticking it is silent.
    if (!backupConfirm.isSelected()) {
      return;
    }
    Dialogs.showMessage(
      this,properties.getProperty("TITULO") + " - Copia de seguridad",
      "Acaba de indicar que ya ha realizado la copia de seguridad.\n\n"
      + "Si no es así y el proceso de actualización lo requiere,"
      + " en caso de error podría haber pérdida de datos.",
      "Aceptar",Dialogs.WARNING
    );
  }

  // Crea el archivo de propiedades.
  private static void writeUpdateFile(String[] args) {
    // Exactly nine values are required; any other count prints the usage text and exits.
    if (args.length != 9) {
      System.out.println(
        "Para generar el archivo de propiedades 'update.txt' hay que indicar los siguientes valores separados por espacios (null permite omitir un valor):\n" +
        "TITULO DIRECCION VERSION MINIMO JAVA BACKUP COMMIT UPDATE SETUP"
      );
      System.exit(0);
    }

    int i = 0;
    String value;
    Properties properties = new Properties();
    // The literal word null skips a key; for example, "Update null 1.2 ..." stores TITULO=Update
    // and VERSION=1.2 but no DIRECCION.
    if (!(value = args[i++]).equals("null")) {
      properties.put("TITULO",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("DIRECCION",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("VERSION",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("MINIMO",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("JAVA",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("BACKUP",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("COMMIT",value);
    }
    if (!(value = args[i++]).equals("null")) {
      properties.put("UPDATE",value);
    }
    // The file is opened by updateFile's bare name, so it is written in the current working
    // directory rather than the jar directory.
    try (
      OutputStream output = new BufferedOutputStream(
        new FileOutputStream(updateFile.getName())
      )
    ) {
      properties.store(output,null);
    } catch (IOException ex) {
      // Write errors are only reported, and the method returns normally.
      Diagnostics.printError(ex);
    }
  }
}
