package app.accounting;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/** Ventana modal «Acerca de...»: el panel del producto y, debajo, el de estado; se cierra con un clic. */
public final class AboutDialog {

  private AboutDialog() {
  }

  /**
   * The dialog is modal and cannot be resized. Clicking the product panel closes it.
   */
  public static void show(ApplicationWindow window, JPanel panel, JPanel statusPanel) {
    BaseDialog dialog = new BaseDialog(window, "Acerca de...", true);
    dialog.setResizable(false);
    JPanel content = new JPanel(new BorderLayout());
    content.add(panel, BorderLayout.CENTER);
    // statusPanel may be null. The dialog then shows only the product panel.
    if (statusPanel != null) {
      content.add(statusPanel, BorderLayout.SOUTH);
    }
    panel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        dialog.requestClose();
      }
    });
    dialog.getContentPane().add(content);
    // pack sizes the fixed-size dialog to its panels before it is centred.
    dialog.pack();
    dialog.showCentered();
    // The panels are reused by the next call, so they are taken out before disposing.
    content.removeAll();
    dialog.dispose();
  }
}
