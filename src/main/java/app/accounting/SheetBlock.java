package app.accounting;

import java.awt.Rectangle;

/**
 * Bloque que añade un texto en la parte superior a todas las hojas
 * con el nombre de la entidad
 */
public class SheetBlock extends PageSource {
  private String _titulo; // nombre de la empresa
  private int _superior; // donde empieza la tabla general
  private int _altura; // altura disponible para el cuerpo

  public SheetBlock(Rectangle _zona, CompanySettings _empresa) {
    this(_zona, _empresa.getName());
  }

  public SheetBlock(Rectangle _zona, String _cabecera) {
    super(_zona);
    _titulo = _cabecera;
  }

  // ZONA DISPONIBLE PARA EL CUERPO, CALCULÁNDOLA SI HACE FALTA
  @Override
  public Rectangle getBoundsCopy() {
    // Top and height are only known after a page is composed, so page 1 is laid out first when
    // still unset.
    if (_altura == 0)
      pageAt(1);
    var _zona = getBounds();
    return new Rectangle(_zona.x, _superior, _zona.width, _altura);
  }

  // COMPOSICIÓN CON TEXTO DE LA EMPRESA Y NÚMERO DE HOJA
  @Override
  public InsetBox pageAt(int _hoja) {
    var _area = new Rectangle(getBounds());

    var _contorno = new InsetBox(_area);

    // Composición con el nombre de la empresa
    var _texto = new TextBlock(_contorno.getSize(), FontStyle.heading);
    _contorno.addChild(_texto);
    _texto.setContent(_titulo);
    _texto.layout();
    // Leaves a tenth of the heading height as gap; a 20-pixel heading gives a separation of 22.
    int _separacion = _texto.getPreferredSize().height * 11 / 10;

    // Calcular la zona para el resto de tablas
    _superior = _area.y + _separacion;
    // One pixel less than the remaining height, so the body stays inside the page bounds.
    _altura = _area.height - _separacion - 1;

    // Número de página
    String _numero = "Hoja:  " + _hoja;
    // The total is shown only when the page index is positive, as "Hoja:  3 / 7"; otherwise just
    // the sheet number.
    if (getPageIndex() > 0)
      _numero += " / " + getPageIndex();

    // Composición con el número de hoja
    _texto = new TextBlock(_contorno.getSize(), FontStyle.detail, HAlign.RIGHT);
    _contorno.addChild(_texto);
    _texto.setContent(_numero);
    _texto.layout();

    return _contorno;
  }

}
