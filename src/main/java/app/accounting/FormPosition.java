package app.accounting;

/** Posición del contenido de un formulario dentro de su panel. */
public enum FormPosition {
  /**
   * CENTER adds no filler, so the cells stay centred in the panel.
   */
  NORTH_WEST, SOUTH_WEST, CENTER
}
