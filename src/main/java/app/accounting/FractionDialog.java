/*
 * Splits an amount into a fraction. The dialog shows the original amount read-only, asks for a
 * fraction and checks it, then calls the named stored procedure with the owner id and the fraction
 * before running the onDone callback. show() must run first to set the owner and the original
 * amount. It also clears the previous fraction, so one instance can be reused.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

public class FractionDialog extends DataEntryDialog {

  private String procedureName;
  private Runnable onDone;

  private Integer ownerId;
  private DecimalField originalAmount = new DecimalField(9, 2);
  private DecimalField fractionAmount = new DecimalField(9,2);

  public FractionDialog(ApplicationWindow mainWindow, String title, String procedureName, Runnable onDone) {
    super(mainWindow, title + " - Fracción");
    this.procedureName = procedureName;
    this.onDone = onDone;
    bindFields();
    buildLayout();
  }

  private void bindFields() {
    getRecord().setColumn("FRACCION", fractionAmount);
    requireField(fractionAmount, "Fracción");
    originalAmount.setEnabled(false);
    // The check rejects zero and any fraction whose absolute value is not below the original's.
    // For example, with an original of -100.00, a fraction of 30 passes, while 0, 100 or -100 are
    // rejected with a SQLException that is rethrown unchecked.
    handleResult(() -> {
      try {
        BigDecimal originalImporte = originalAmount.getDecimal();
        BigDecimal importeFraccion = fractionAmount.getDecimal();
        if (importeFraccion.signum() == 0)
          throw new SQLException("El valor de la fracción no debe ser 0.");
        if (importeFraccion.abs().compareTo(originalImporte.abs()) >= 0)
          throw new SQLException("El valor de la fracción debe ser inferior al del importe original, en valor absoluto.");
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    });
  }

  private void buildLayout() {
    GridFormPanel mainPanel = new GridFormPanel();
    mainPanel.setBorder(new LabeledBorder());
    mainPanel.addFieldRow("Importe original:", originalAmount);
    mainPanel.addFieldWithIcon("Fracción:", fractionAmount, IconRegistry.acceptIcon);
    getContentPane().add(mainPanel);
    addEnterKeyListener((JComponent) fractionAmount);
  }

  public void show(Integer ownerId, BigDecimal originalImporte) {
    this.ownerId = ownerId;
    originalAmount.setDecimal(originalImporte);
    // The fraction is cleared so that a value from the last use never carries over.
    fractionAmount.setDecimal((BigDecimal) null);
    SwingStyle.requestFocusLater(fractionAmount);
    showCentered();
  }

  @Override
  public void accept()
      throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
        SocketException, SQLException {
    // The callback runs only if super.accept returns normally, so a failed check or procedure call
    // skips it.
    super.accept();
    onDone.run();
  }

  @Override
  public void execute() {
    // The procedure name is put directly into the CALL text, and its two parameters are the owner
    // id and the entered fraction.
    try (PreparedStatement pst = getConnection().prepareStatement("CALL " + procedureName + " (?,?)")) {
      pst.setObject(1, ownerId);
      pst.setObject(2, fractionAmount.getObject());
      pst.executeUpdate();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Relanza cualquier excepción sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
