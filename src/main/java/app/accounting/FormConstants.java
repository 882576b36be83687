package app.accounting;

/** Constantes de composición de formularios. */
public final class FormConstants {
  /** Peso de una fila que ocupa el alto sobrante. */
  public static final int FILL = 1;

  /**
   * Private so the class only serves as a holder of constants.
   */
  private FormConstants() {
  }
}
