/*
 * Holds one value chosen from an option group offering SA, SL or a null-valued Otras: choice, plus
 * a text field enabled only for that last choice. getObject returns the selected option, or the
 * text when Otras: is selected; setObject routes SA and SL to the options and anything else to the
 * text. Focus listeners and focus ownership cover both children, so MemoriaPanel's focus tracking
 * sees focus inside either one.
 */
package app.accounting;

import java.awt.FlowLayout;
import java.awt.event.FocusListener;

import javax.swing.JPanel;

import lib.util.ValueHolder;

public class SelectorPanel extends JPanel implements ValueHolder {
  private final OptionGroup combo = new OptionGroup(false);
  private final ValidatedTextField textField = new ValidatedTextField(15);
  final MemoriaPanel owner;

  protected SelectorPanel(MemoriaPanel owner) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.owner = owner;
    combo.addItem("SA");
    combo.addItem("SL");
    combo.add("Otras:", null);
    combo.addChangeListener(ce -> {
      // Leaving Otras: clears the text so getObject never mixes a fixed option with stale text.
      final boolean activo = combo.getObject() == null;
      textField.setEnabled(activo);
      if (!activo) {
        textField.setText("");
      }
    });
    add(combo);
    add(textField);
  }

  @Override
  public void addFocusListener(FocusListener l) {
    combo.addFocusListener(l);
    textField.addFocusListener(l);
  }

  @Override
  public boolean isFocusOwner() {
    return combo.isFocusOwner() || textField.isFocusOwner();
  }

  @Override
  public Object getObject() {
    final String id = (String) combo.getObject();
    return id == null ? textField.getObject() : id;
  }

  @Override
  public void setObject(Object id) {
    if ("SA".equals(id) || "SL".equals(id)) {
      combo.setValue(id);
      textField.setText("");
    }
    else {
      combo.setValue(null);
      textField.setValue(id);
    }
  }
}
