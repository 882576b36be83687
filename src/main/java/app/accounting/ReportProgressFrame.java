/*
 * Shows a progress window for a ReportJob: the label shows the current step, and a
 * WaitingTitleTimer started in restore animates the title. Closing asks for confirmation. Once the
 * user confirms, cancelable becomes false, so later showProgress calls throw. Three seconds after
 * confirming, the connection given through setConnection is disposed if it is a ClientConnection.
 * mayClose always returns false, so this path never closes the window.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import client.jdbc.ClientConnection;

/**
 * Cuadro de diálogo para el control de los progresos.
 */

class ReportProgressFrame extends DesktopFrame
{
  private JLabel messageLabel = new SafeLabel();

  private boolean cancelable = true;

  private Connection connection;

  private WaitingTitleTimer worker;

  final ReportJob owner;

  /**
   * Construye un diálogo de progresos.
   */

  public ReportProgressFrame(ReportJob owner)
  {
    super(owner.getTitle());

    this.owner = owner;

    setFrameIcon(IconRegistry.reportIcon);

    worker = new WaitingTitleTimer(this, owner.getTitle());
  }

  void setConnection(Connection cn)
  {
    connection = cn;
  }

  /**
   * Establece el formato visible del diálogo.
   */

  @Override
  public void restore()
  {
    messageLabel.setFont(SwingStyle.boldFont);

    // pack measures the label with this 50-character text, or with the title plus 12 characters if
    // that is longer. The text is then cleared, so the window stays wide enough for later
    // messages.
    String text = "12345678901234567890123456789012345678901234567890";

    if (text.length() < owner.getTitle().length() + 12)
    {
      text = owner.getTitle() + "XXXXXXXXXXXX";
    }

    messageLabel.setFont(SwingStyle.boldFont);
    messageLabel.setText(text);
    messageLabel.setBorder(new EmptyBorder(10, 10, 10, 10));

    getContentPane().add(messageLabel, BorderLayout.CENTER);

    pack();

    messageLabel.setText("");
    worker.start();

    super.restore();
  }

  @Override
  public boolean mayClose()
  {
    // The dialog appears only once, because after a "Sí" cancelable is false and later close
    // attempts skip it.
    if (cancelable && Dialogs.confirm(this, owner.getTitle(), "¿Desea cancelar el proceso?", " Sí ", " No ", Dialogs.QUESTION))
    {
    	cancelable = false;

    	messageLabel.setText("Cancelando...");

    	scheduleCancel();
    }

    return false;
  }

  /**
   * Cancela la conexión en curso tras una espera de tres segundos.
   */

  private void scheduleCancel()
  {
    ActionListener action = e ->
    {
    	try
    	{
    		// Reads the field once, because showProgress may set it to null after cancellation.
    		Connection conn = connection;

    		if (conn instanceof ClientConnection)
    		{
    			((ClientConnection)conn).disposeSession();

    			messageLabel.setText("Cancelando....");
    		}
		}
		catch (SQLException ex)
		{
			handleError(ex);
		}
    };

    Timer timer = new Timer(3000, action);

    timer.setRepeats(false);

    timer.start();
  }

  public void showProgress(String title)
  {
	// After the user confirms cancellation, the next progress report drops the connection
	// reference and throws, which stops the caller's work.
	if (!cancelable)
      {
        connection = null;

        throw new RuntimeException
        (
          "Se ha cancelado el proceso."
        );
      }

    messageLabel.setText(title);
  }
}
