package app.accounting;

/**
 * Datos del producto que muestran la ventana «Acerca de...» y los títulos de las ventanas.
 */
public class ProductInfo implements lib.util.AppInfo {

  static final String NAME = "Cont4";
  static final String VERSION = "8.3.1";

  /** Título de ventana de un módulo: "Cont4 - Contabilidad". */
  public static String identity(String title) {
    // A null title gives the product name alone.
    return title == null ? NAME : NAME + " - " + title;
  }

  @Override
  public String getTitle() {
    return NAME + " ®";
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  @Override
  public String getCopyright() {
    return "Copyright © " + NAME + ". Todos los derechos reservados.";
  }
}
