/*
 * Dialog that shows the ErrorStream's text area next to the look-and-feel error icon, with a
 * two-button bar below. The constructor builds the layout and then shows the dialog centered. The
 * first button closes the dialog. The second copies the captured text, from the stack-trace marker
 * on, to the clipboard.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class ErrorDialog extends BaseDialog {

  final ErrorStream controller;
  private FormButton okButton;

  ErrorDialog(ErrorStream errorStream, Frame frame, String title) {
    super(frame, title, true);
    controller = errorStream;
    setResizable(true);
    init();
    showCentered();
  }

  private void init() {

    JPanel panel = new JPanel(new BorderLayout());
    getContentPane().add(panel);

    controller.textArea.setTabSize(4);
    controller.textArea.setLineWrap(true);
    controller.textArea.setWrapStyleWord(true);
    // The area is disabled so it cannot be edited. A black disabled-text color and the panel's
    // background keep it looking like ordinary text.
    controller.textArea.setEnabled(false);
    controller.textArea.setBorder(new EmptyBorder(10, 0, 0, 10));
    controller.textArea.setBackground(panel.getBackground());
    controller.textArea.setDisabledTextColor(Color.black);

    HelpScrollPane scrollPane = new HelpScrollPane(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    scrollPane.setBorder(null);
    scrollPane.setViewportView(controller.textArea);
    scrollPane.getVerticalScrollBar().setFocusable(false);
    scrollPane.getHorizontalScrollBar().setFocusable(false);

    // Label order matters: ConfirmButtonPanel maps index 0 to closing and index 1 to copying the
    // stack trace.
    ButtonBar buttonPanel = new ConfirmButtonPanel(this, "Aceptar", "Enviar");
    buttonPanel.setBorder(new EmptyBorder(10, 30, 10, 30));
    // Kept so that showCentered can put focus on the first button.
    okButton = buttonPanel.getButton(0);

    JLabel lbl = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
    lbl.setVerticalAlignment(SwingConstants.TOP);
    lbl.setBorder(new EmptyBorder(10, 10, 10, 10));

    panel.add(lbl, BorderLayout.WEST);
    panel.add(scrollPane, BorderLayout.CENTER);
    panel.add(buttonPanel, BorderLayout.SOUTH);

  }

  final void showStackTrace() {
    int i = controller.capturedText.indexOf("#StackTrace#");
    // With no marker in the captured text, the whole text is copied.
    if (i < 0) {
      i = 0;
    }
    ErrorStream.copyErrorToClipboard(
        this, controller.capturedText.substring(i));
  }

  @Override
  public void showCentered() {
    pack();
    // Packs before the focus request and the showing, so the dialog takes its preferred size
    // first.
    SwingStyle.requestFocusAfter(2, okButton);
    super.showCentered();
  }

}
