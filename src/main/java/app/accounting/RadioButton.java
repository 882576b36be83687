package app.accounting;

import javax.swing.JRadioButton;

/** Botón de opción de los grupos de opciones y diálogos. */
public class RadioButton extends JRadioButton {

  public RadioButton(String text) {
    super(text);
  }

  /** Activa o desactiva el botón. */
  public void applyEnabled(boolean enabled) {
    // Only the enabled state changes; the selection is kept.
    setEnabled(enabled);
  }
}
