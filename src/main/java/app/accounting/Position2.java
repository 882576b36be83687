package app.accounting;

/** Posición del contenido de un formulario dentro de su panel. */
public enum Position2 {
  NORTH_WEST, SOUTH_WEST, CENTER
}
