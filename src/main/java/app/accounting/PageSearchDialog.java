/*
 * Modal dialog that asks for a page number. Clicking the Accept button, or pressing Enter anywhere
 * in the window, marks the dialog confirmed and closes it. The caller sets the starting number
 * with setPageNumber, calls showCentered, then checks init to see whether the dialog was accepted
 * and reads the value with getPageNumber. ZoomFrame drives it this way and clamps the result to
 * the page range.
 */
package app.accounting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class PageSearchDialog extends BaseDialog {
    private boolean confirmed = false;
    private IntegerField pageField = new IntegerField(5);
    final ZoomFrame owner;

    PageSearchDialog(ZoomFrame frame, JFrame parent) {
        super(parent, "Buscar Página", true);
        this.owner = frame;
        ActionListener acceptListener = (event) -> {
            this.confirmed = true;
            this.requestClose();
        };
        ToolBarButton acceptButton = new ToolBarButton(IconRegistry.acceptIcon);
        String actionKey = PreferencesDialog.registerButton(acceptButton, "Aceptar", acceptListener);
        // Binding Enter in the focused window to the button's registered action key makes Enter
        // accept from inside the number field too.
        acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), actionKey);
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setBorderPainted(true);
        bar.setBorder(new EmptyBorder(2, 2, 3, 0));
        bar.add(acceptButton);
        bar.add(new JLabel("  Aceptar"));
        GridFormPanel fv = new GridFormPanel();
        fv.setBorder(new LabeledBorder());
        fv.addFieldWithIcon("Número de Página:", this.pageField, IconRegistry.acceptIcon);
        ((JComponent) this.getContentPane()).setBorder(new EmptyBorder(4, 4, 4, 4));
        this.getContentPane().add(bar, "North");
        this.getContentPane().add(fv, "Center");
        this.setResizable(false);
        this.pack();
        // The field is required, and its text is selected on focus so a typed number replaces the
        // current one.
        this.pageField.setOptional(false);
        this.pageField.setSelectOnFocus(true);
    }

    @Override
    public void showCentered() {
        // Resetting here means a dialog closed without Accept reports false from init.
        this.confirmed = false;
        SwingStyle.requestFocusLater(this.pageField);
        super.showCentered();
    }

    /**
     * Returns whether the last showing ended through Accept.
     */
    public boolean init() {
        return this.confirmed;
    }

    public void setPageNumber(int pageNumber) {
        this.pageField.setValue(Integer.valueOf(pageNumber));
    }

    public int getPageNumber() {
        return this.pageField.getValue();
    }
}
