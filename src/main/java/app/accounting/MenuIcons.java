package app.accounting;

import javax.swing.Icon;

/** Iconos de las entradas de menú que no usan el de su tipo. */
public final class MenuIcons {
  /** Entradas que editan un único registro (datos de la empresa, certificado...). */
  public static final Icon EDIT_ICON = IconRegistry.CONFIG_ICON;
  /** Procesos que generan listados. */
  public static final Icon LIST_ICON = IconRegistry.reportIcon;

  /**
   * Holds only constants, so no instances are created.
   */
  private MenuIcons() {
  }
}
