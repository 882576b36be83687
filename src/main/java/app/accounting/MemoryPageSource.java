package app.accounting;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XMap;

/**
 * Report base para las páginas de la memoria, con tablas de texto e
 * importes.
 * 
 */
public class MemoryPageSource extends PageSource {
  
  /**
   * Holds the values read by getParam; keys must exist or getParam throws AssertionError.
   */
  private final XMap params;
  /**
   * Every page created through newPage is kept here in creation order. List index 0 is page 1.
   */
  private final ArrayList rows = new ArrayList();
  /**
   * Template only: it is never added to a page itself, and newRowTable places copies of it.
   */
  private final TableLayout table;
  /**
   * Shared by every IMPORTE and ANTERIOR column that this source builds.
   */
  protected final DecimalFormatter amountFormat = new DecimalFormatter(10, 2);
  /**
   * Read by addHeaderRow for the year shown in the amount headers.
   */
  final AbstractBalanceMemoryReport context;
  
  /**
   * Construye un nuevo generador de informes para un escritorio virtual
   * de las dimensiones indicadas.
   */
  protected MemoryPageSource(AbstractBalanceMemoryReport context,
      Rectangle bounds, XMap params) {
    
    super(bounds);
    this.context = context;
    this.params = params;
    // createTable sizes the table from getSize, so it relies on the bounds already passed to
    // super.
    table = createTable();
  }
  
  /**
   * Crea la tabla base sobre la que construir los informes.
   */
  private TableLayout createTable() {
    // The base table gets the section, title and text columns, and fitWidth is called after each
    // one. newRowTable copies this base table onto every new page.
    TableLayout result = new TableLayout(getSize(), FontStyle.BASE);
    result.addColumn("SECCION", FontStyle.SECTION);
    result.fitWidth();
    result.addColumn("TITULO", FontStyle.TITLE);
    result.fitWidth();
    result.addColumn("TEXTO", FontStyle.TEXT);
    result.fitWidth();
    return result;
  }
  
  /**
   * Only the presence of the key is checked. Callers cast the result to the type they expect, such
   * as String in addText.
   */
  protected Object getParam(String name) {
    if (!params.containsKey(name)) {
      throw new AssertionError("No existe la clave: " + name);
    }
    return params.get(name);
  }
  
  /**
   * Crea una nueva página del report y la guarda en la lista de páginas.
   */
  @Override
  public InsetBox newPage() {
    InsetBox result = super.newPage();
    // Every page that is created is recorded, so getPageIndex and pageAt cover all of them.
    rows.add(result);
    return result;
  }
  
  /**
   * Devuelve la última página creada en el report actual.
   */
  protected InsetBox lastRow() {
    // Fails when no page has been created yet, because the index would be -1.
    return (InsetBox) rows.get(rows.size() - 1);
  }
  
  /**
   * Crea una nueva página en el report actual, y crea en ella una copia de la
   * tabla base.
   */
  protected TableLayout newRowTable() {
    InsetBox pageInfo = newPage();
    // Each page gets its own copy of the base table, so filling one page leaves the template
    // unchanged.
    TableLayout result = new TableLayout(table);
    pageInfo.addChild(result);
    return result;
  }
  
  /**
   * Si en 'aligner' queda menos de 25 de espacio en TEXTO, continúa en una
   * tabla nueva. A continuación, sitúa 'value' en la celda SECCION.
   */
  protected TableLayout addSection(TableLayout aligner, String value) {
    // A section heading needs at least 25 units left in TEXTO; otherwise it starts on a new page
    // so it is not left alone at the bottom.
    if (aligner.getRemainingLines("TEXTO") < 25) {
      aligner = newRowTable();
    }
    aligner.setValue("SECCION", value);
    aligner.updateLayout();
    aligner.updateLayout();
    // The caller must keep using the returned table, which is a new one when the heading did not
    // fit.
    return aligner;
  }
  
  /**
   * Si en 'aligner' queda menos de 7 de espacio en TEXTO, continúa en una
   * tabla nueva. A continuación, sitúa 'value' en la celda TITULO.
   */
  protected TableLayout addTitle(TableLayout aligner, String value) {
    // A title needs only 7 units left, which is a smaller margin than a section heading.
    if (aligner.getRemainingLines("TEXTO") < 7) {
      aligner = newRowTable();
    }
    aligner.setValue("TITULO", value);
    aligner.updateLayout();
    aligner.updateLayout();
    // As in addSection, the returned table may be a new one.
    return aligner;
  }
  
  /**
   * Añade el párrafo indicado por 'property' al report actual.
   */
  protected TableLayout addText(TableLayout aligner, String property) {
    // Starts false, so blank lines at the start of a call are printed. Only a page break inside
    // this call suppresses them.
    boolean fueraDeLinea = false;
    // The text comes from params; a key that is absent throws AssertionError.
    String text = (String) getParam(property);
    // The paragraph comes back split into the lines it occupies in TEXTO, and each one is set
    // separately below.
    LinkedList lineas = aligner.getColumnValues("TEXTO", text);
    // Dejo una línea en blanco después de cada bloque de texto
    lineas.add("");
    
    // The space check runs before every line, including the trailing blank. A paragraph that ends
    // exactly at the bottom of a page therefore leaves no blank line at the top of the next one.
    for (Iterator i = lineas.iterator(); i.hasNext();) {
      String linea = (String) i.next();
      // Si no queda sitio, continúa en una tabla nueva
      if (aligner.getRemainingLines("TEXTO") == 0) {
        // Blank lines are suppressed only after this page break and until the first line that is
        // not blank.
        aligner = newRowTable();
        fueraDeLinea = true;
      }
      // A null line counts as blank here.
      if (linea != null && !linea.trim().isEmpty()) {
        fueraDeLinea = false;
      }
      // Las líneas en blanco al principio de una tabla nueva se omiten
      if (!fueraDeLinea) {
        aligner.setValue("TEXTO", linea);
        aligner.updateLayout();
      }
    }
    // This can be a different table from the one passed in, if a page break happened. Callers must
    // continue with the returned table.
    return aligner;
  }
  
  /**
   * Devuelve un TableLayout del ancho del report actual con las columnas
   * NOMBRE e IMPORTE, y sobre ellas las columnas de título TITULO y TI.
   * <p>
   * En este TableLayout puede construirse una línea de tipo "Impuestos
   * diferidos ... 393,72" por ejemplo.
   * <p>
   * El texto de la columna NOMBRE (impuestos diferidos, en el ejemplo)
   * es indicado como parámetro.
   */
  protected TableLayout buildNameRow(String text) {
    TableLayout result = new TableLayout(getSize(), FontStyle.BASE);
    // The flexible spacers at both ends keep the NOMBRE and IMPORTE block centred across the page
    // width.
    result.addSpacer(-1);
    result.addColumn("NOMBRE", new TextFormatter(text), HAlign.RIGHT);
    result.addNewColumnBlock();
    result.addColumn("IMPORTE", amountFormat);
    result.addSpacer(-1);
    result.fitWidth();
    
    // Relleno los apartados de título
    Rectangle nom = result.getBounds("NOMBRE");
    // TITULO and TI reuse the x and width of NOMBRE and IMPORTE, so fitWidth must run before these
    // bounds are read.
    result.addColumn("TITULO", nom.x, nom.width, HAlign.CENTER);
    Rectangle imp = result.getBounds("IMPORTE");
    result.addColumn("TI", imp.x, imp.width, HAlign.CENTER);
    return result;
  }
  
  /**
   * Añade una línea de título al report actual con el formato correspondiente.
   * @param aligner debe ser una tabla devuelta por buildNameRow.
   */
  protected void addTitleAmountRow(TableLayout aligner, String title,
      String amountTitle) {
    
    aligner.setValue("TITULO", title);
    aligner.setValue("TI", amountTitle);
    aligner.addRuleAcross("TITULO", "IMPORTE");
  }
  
  /**
   * Añade una línea con los valores indicados a la tabla devuelta por
   * buildNameRow.
   */
  protected void addNameAmountRow(TableLayout aligner, String name,
      String amountKey) {
    
    aligner.setValue("NOMBRE", name);
    // The amount comes from params under amountKey; a missing key throws AssertionError.
    aligner.setValue("IMPORTE", getParam(amountKey));
    aligner.updateAndUnderline("IMPORTE", "IMPORTE");
  }
  
  /**
   * Devuelve un TableLayout exactamente como buildNameRow, con la excepción
   * de que añade una columna para escribir el año anterior.
   */
  protected TableLayout buildNameAmountPreviousRow(String text) {
    // This mirrors buildNameRow with a third ANTERIOR block. A layout change made in one method is
    // not picked up by the other.
    TableLayout result = new TableLayout(getSize(), FontStyle.BASE);
    result.addSpacer(-1);
    result.addColumn("NOMBRE", new TextFormatter(text), HAlign.RIGHT);
    result.addNewColumnBlock();
    result.addColumn("IMPORTE", amountFormat);
    result.addNewColumnBlock();
    result.addColumn("ANTERIOR", amountFormat);
    result.addSpacer(-1);
    result.fitWidth();
    
    // Relleno los apartados de título
    Rectangle nom = result.getBounds("NOMBRE");
    // As in buildNameRow, the title columns copy bounds computed by fitWidth above, so they must
    // be added after it.
    result.addColumn("TITULO", nom.x, nom.width, HAlign.CENTER);
    Rectangle imp = result.getBounds("IMPORTE");
    result.addColumn("TI", imp.x, imp.width, HAlign.CENTER);
    Rectangle ant = result.getBounds("ANTERIOR");
    // T0 holds the previous-year header that addHeaderRow writes.
    result.addColumn("T0", ant.x, ant.width, HAlign.CENTER);
    return result;
  }
  
  /**
   * Añade una línea de título al report actual con el formato correspondiente.
   * Las columnas de importe llevan como título el año actual y el anterior.
   * @param aligner debe ser una tabla devuelta por buildNameAmountPreviousRow.
   */
  protected void addHeaderRow(TableLayout aligner, String title) {
    aligner.setValue("TITULO", title);
    // The header years come from context.info; for a year of 2023 the headers are "Importe 2023"
    // and "Importe 2022".
    aligner.setValue("TI", "Importe " + context.info.getStartDays());
    aligner.setValue("T0", "Importe " + (context.info.getStartDays() - 1));
    // The rule spans NOMBRE to ANTERIOR, covering both amount columns.
    aligner.addRuleAcross("NOMBRE", "ANTERIOR");
  }
  
  /**
   * Añade una línea con los valores indicados a la tabla devuelta por
   * buildNameAmountPreviousRow.
   */
  protected void addNameAmountPreviousRowTo(TableLayout aligner, String name,
      String property) {
    aligner.setValue("NOMBRE", name);
    aligner.setValue("IMPORTE", getParam(property));
    // The previous-year value is read from the same key with "0" appended: "ventas" reads
    // "ventas0". Both keys must exist.
    aligner.setValue("ANTERIOR", getParam(property + "0"));
    aligner.addUnderline("IMPORTE", "IMPORTE");
    aligner.addUnderline("ANTERIOR", "ANTERIOR");
    aligner.updateLayout();
  }
  
  // El resto de métodos son requeridos por PageSource
  @Override
  public InsetBox pageAt(int index) {
    // Page indexes are 1-based, so index 1 maps to list element 0. An index of 0 or less becomes
    // negative and throws instead of returning null.
    index--;
    // An index past the last created page returns null. No page is created here.
    return index < rows.size() ? (InsetBox) rows.get(index) : null;
  }
  
  @Override
  public int getPageIndex() {
    // The number of pages created so far, which is also the last valid index for pageAt.
    return rows.size();
  }
  
}
