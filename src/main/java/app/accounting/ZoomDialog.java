/*
 * Modal zoom chooser with three mutually exclusive options: fit width, fit height, or an explicit
 * percentage. Selecting a fit option, by click or by focus, computes its percentage from the
 * owning ZoomFrame and puts it in the percent field. Clicking a fit option also accepts the dialog
 * and closes it, while the percent option only moves focus to the field. When the dialog closes
 * accepted, showCentered records the fit mode on the frame (TRUE for width, FALSE for height, null
 * for a fixed percentage) and applies the field value divided by 100 as the panel's zoom.
 */
package app.accounting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class ZoomDialog extends BaseDialog {
    private boolean confirmed = false;
    private RadioButton fitWidthOption;
    private RadioButton fitHeightOption;
    RadioButton percentOption;
    private DecimalField percentField;
    final ZoomFrame owner;

    ZoomDialog(ZoomFrame frame, JFrame parent) {
        super(parent, "Zoom", true);
        this.percentOption = new RadioButton("Porcentaje: ");
        this.percentField = new DecimalField(6, 2);
        this.owner = frame;
        OptionGroup og = new OptionGroup(true);
        og.setOptional(false);
        og.addItem("Ajuste horizontal");
        og.addItem("Ajuste vertical");
        og.addItem("Porcentaje: ");
        // The items are read back in the order they were added, so k = 0, 1, 2 gives width,
        // height, percent.
        int k = 0;
        this.fitWidthOption = og.getItem(k++);
        this.fitHeightOption = og.getItem(k++);
        this.percentOption = og.getItem(k++);
        ActionListener acceptListener = (event) -> {
            this.confirmed = true;
            this.requestClose();
        };
        ToolBarButton acceptButton = new ToolBarButton(IconRegistry.acceptIcon);
        String actionKey = PreferencesDialog.registerButton(acceptButton, "Aceptar", acceptListener);
        acceptButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), actionKey);
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setBorderPainted(true);
        bar.setBorder(new EmptyBorder(2, 2, 3, 0));
        bar.add(acceptButton);
        bar.add(new JLabel("  Aceptar"));
        GridFormPanel fv = new GridFormPanel();
        fv.setBorder(new LabeledBorder());
        fv.addCell(this.fitWidthOption);
        fv.newRow();
        fv.addCell(this.fitHeightOption);
        fv.newRow();
        fv.addCell(this.percentOption);
        fv.addComponent(this.percentField);
        fv.addIcon(IconRegistry.acceptIcon);
        ((JComponent) this.getContentPane()).setBorder(new EmptyBorder(4, 4, 4, 4));
        this.getContentPane().add(bar, "North");
        this.getContentPane().add(fv, "Center");
        this.setResizable(false);
        this.pack();
        // The ButtonGroup allows only one of the three options to be selected at a time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(this.fitWidthOption);
        bg.add(this.fitHeightOption);
        bg.add(this.percentOption);
        // Moving focus onto an option selects it and refreshes the field, so keyboard movement
        // previews the fit percentage.
        ZoomOptionFocusListener optionFocusListener = new ZoomOptionFocusListener(this, frame);
        this.fitWidthOption.addFocusListener(optionFocusListener);
        this.fitHeightOption.addFocusListener(optionFocusListener);
        this.percentOption.addFocusListener(optionFocusListener);
        ActionListener optionListener = (event) -> {
            this.updateZoomFromSelection();
            // The percent option moves focus to the field so a value can be typed. The fit options
            // accept at once.
            if (event.getSource() == this.percentOption) {
                this.percentField.requestFocusInWindow();
            } else {
                this.confirmed = true;
                this.requestClose();
            }

        };
        this.fitWidthOption.addActionListener(optionListener);
        this.fitHeightOption.addActionListener(optionListener);
        this.percentOption.addActionListener(optionListener);
        this.percentField.setOptional(false);
        this.percentField.setSelectOnFocus(true);
        // Focusing the percent field selects the percentage option.
        this.percentField.addFocusListener(new ZoomFieldFocusListener(this, frame));
    }

    /**
     * Fills the field with the fit percentage of the selected option. With the percentage option
     * selected, p stays null and the typed value is kept.
     */
    final void updateZoomFromSelection() {
        BigDecimal p = null;
        if (this.fitWidthOption.isSelected()) {
            p = this.owner.computeZoomPercent(Boolean.TRUE);
        } else if (this.fitHeightOption.isSelected()) {
            p = this.owner.computeZoomPercent(Boolean.FALSE);
        }

        if (p != null) {
            this.percentField.setDecimal(p);
        }

    }

    @Override
    public void showCentered() {
        this.confirmed = false;
        SwingStyle.requestFocusLater(this.fitWidthOption);
        super.showCentered();
        // Only an accepted dialog changes the frame. Closing it any other way leaves the zoom and
        // fit mode as they were.
        if (this.confirmed) {
            if (this.fitWidthOption.isSelected()) {
                this.owner.zoomFit = Boolean.TRUE;
            } else if (this.fitHeightOption.isSelected()) {
                this.owner.zoomFit = Boolean.FALSE;
            } else {
                this.owner.zoomFit = null;
            }

            this.owner.renderPanel.setZoom(this.init());
            this.owner.renderPanel.refresh();
        }

    }

    public double init() {
        BigDecimal zoom = this.percentField.getDecimal();
        // Converts the percentage to a scale factor. For example, 150.00 gives 1.5. An empty field
        // gives 1.0.
        return zoom == null ? 1.0 : zoom.doubleValue() / 100.0;
    }
}
