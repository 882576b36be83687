package app.accounting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValue;

/**
 * Change of key of the current record, carried to every table that refers to it (UPDATE
 * CASCADE). The editable key columns of the form's cascade key get a field with their current
 * value; the other columns stay fixed and only select the row. Accepting with some new value runs
 * DataForm.updateCascade.
 */
class CascadeDialog {

  final DataForm form;

  CascadeDialog(DataForm form) {
    this.form = form;
  }

  void open() throws SQLException {
    DataRow keys = form.cascadeKeys;
    // Forms without a cascade table or cascade keys cannot change their key.
    if (form.cascadeTable == null || keys == null) {
      throw new SQLException("No se puede cambiar la clave de " + form.title + ".");
    }
    DataRow values = new DataRow();
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new EmptyBorder(8, 8, 8, 8));
    for (int i = 1; i <= keys.columnCount(); i++) {
      String name = keys.getColumnName(i);
      Object value = keys.getValue(i);
      // Only columns bound to a component are editable; the rest keep their value as a constant.
      if (keys.isInstanceAt(i, JComponent.class)) {
        // Integer keys get a 9-digit field; other keys get a text field at least 10 wide, wider
        // for a longer value (12 characters give width 12).
        ValidatedTextField field = value instanceof Integer ? new IntegerField(9, false)
            : new ValidatedTextField(Math.max(10, String.valueOf(value).length()), true);
        field.setObject(value);
        values.setColumn(name, field);
        panel.addFieldRow("Nuevo " + name + ":", field);
      } else {
        values.setColumn(name, new ConstantValue(value));
      }
    }
    Frame owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, form.getWindow());
    BaseDialog dialog = new BaseDialog(owner, "Cambio de clave - " + form.title, true);
    // Array so that the accept listener can set the flag.
    boolean[] accepted = {false};
    FormButton accept = new FormButton("Aceptar", true);
    FormButton cancel = new FormButton("Cancelar", true);
    accept.addActionListener(e -> {
      accepted[0] = true;
      dialog.requestClose();
    });
    cancel.addActionListener(e -> dialog.requestClose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(accept);
    buttons.add(cancel);
    dialog.getContentPane().add(panel, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    // The result is read only after showCentered returns and the dialog has been disposed.
    dialog.showCentered();
    dialog.dispose();
    // Cancelling, or accepting with every value unchanged, does not run the cascade.
    if (accepted[0] && !values.equals(keys)) {
      form.updateCascade(values);
    }
  }
}
