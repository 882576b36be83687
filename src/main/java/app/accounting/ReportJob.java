package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

import lib.util.ValueHolder;
import lib.util.XArray;

/**
 * Trabajo de formulario de un informe.
 */
public abstract class ReportJob
{
  /**
   * Held weakly so this job does not keep the forms system alive; getOwner returns null once the
   * owner has been collected.
   */
  private WeakReference owner;

  String title;

  /**
   * Diálogo o marco asociado.
   */
  FormDialog window;

  /**
   * Diálogo principal del informe.
   */
  DataEntryDialog frame;

  /**
   * Valor intercambiado con el usuario.
   */
  String value;

  boolean autoFit = true;

  boolean fullPage = true;

  /**
   * Indica si se usa un hilo adicional de ejecución.
   */
  boolean async = true;

  boolean hasWindow;

  int columns = 1;

  int rows = 1;

  Rectangle bounds;

  Dimension pageSize = PageUnits.getPageSize();

  Insets margins = PageUnits.getMargins();

  boolean landscape = true;

  private static final Insets NO_MARGINS = new Insets(0, 0, 0, 0);

  String destinationKind;

  private ValueHolder destination = new lib.util.SimpleValueHolder("Pantalla");

  private String fileExtension;

  private String initialName;

  /**
   * Crea un trabajo asociado al sistema de formularios especificado.
   *
   * @param owner El sistema de formularios a que está asociado.
   * @param title Rótulo principal del informe.
   */

  public ReportJob(ApplicationWindow owner, String title)
  {
    this.owner = new WeakReference(owner);
    this.title = title;

    // Only an owner with session info gets a window.
    hasWindow = owner.getSessionInfo() != null;
  }

  /**
   * Anula los márgenes de la página.
   */

  public void resetMargins()
  {
    // Replaces the shared margins with a zero instance; later writes to margins would change
    // NO_MARGINS for every job.
    margins = NO_MARGINS;
  }

  /**
   * Intercambia el ancho y la altura del informe
   */

  public void setLandscape(boolean value)
  {
    // Runs only when the orientation actually changes, so calling this twice with the same value
    // does not swap the size back.
    if (landscape ^ value)
    {
      landscape = value;

      // Swaps width and height in place, e.g. 800x600 becomes 600x800; pageSize is the object
      // returned by PageUnits.getPageSize(), so anyone else holding it sees the swap.
      int x = pageSize.width;

      pageSize.width = pageSize.height;
      pageSize.height = x;
    }
  }

  /**
   * @param value El número de columnas por página.
   */

  public void setColumns(int value)
  {
    columns = value;
  }

  /**
   * @param value El número de renglones por página.
   */

  public void setRows(int value)
  {
    rows = value;
  }

  public void setAsync(boolean value)
  {
    // A job that is not async never prints full pages; switching back to async does not restore
    // fullPage.
    if (!value)
      fullPage = false;

    async = value;
  }

  /**
   * Crea reflejo para el valor intercambiado con el usuario.
   */

  public ValueHolder createValueHolder()
  {
    return new JobValueHolder(this);
  }

  public void setDestination(Object value)
  {
    // "Mail" is kept apart from the holder, so the holder keeps its last choice and getDestination
    // reports "Mail" until another value is set.
    if ("Mail".equals(value))
      destinationKind = (String)value;
    else
    {
      destinationKind = null;
      destination.setObject(value);
    }
  }

  public String getDestination()
  {
    // The cast requires the holder to contain a String or null.
    return destinationKind != null ? destinationKind : (String)destination.getObject();
  }

  private static OptionGroup createDestinations(boolean tiffOk, boolean excelOk)
  {
    OptionGroup result = new OptionGroup(false);

    result.refresh();
    result.addItem("Pantalla");
    result.addItem("Impresora");
    result.addItem("PDF");

    if (tiffOk)
      result.addItem("PDF separados");

    if (excelOk)
      result.addItem("Excel");

    return result;
  }

  public OptionGroup reconnect()
  {
    // Creates the destination list on first use without mail or TIFF, and reuses it afterwards.
    return destination instanceof OptionGroup ? (OptionGroup)destination : ensureDestinations(false);
  }

  public OptionGroup ensureDestinations(boolean tiffOk)
  {
    return initDestinations(false, tiffOk);
  }

  public OptionGroup initDestinations(boolean mailOk, boolean tiffOk)
  {
    // The list may be built only once; a second call fails even with other flags.
    if (destination instanceof OptionGroup)
    {
      throw new AssertionError("El campo destino sólo se puede crear una vez.");
    }

    // Reads the current choice before the holder is replaced, so it carries over into the new
    // list.
    String oldDestination = getDestination();

    // The first flag is passed as createDestinations' tiffOk and the second as excelOk, so mailOk
    // governs "PDF separados" and tiffOk governs "Excel".
    destination = createDestinations(mailOk, tiffOk);

    // A file destination registered earlier through setFileDestination is added only now, once the
    // list exists.
    if (initialName != null)
      ((OptionGroup)destination).addItem(initialName, "File");

    destination.setObject(oldDestination);

    return (OptionGroup)destination;
  }

  public JPanel createOptionsPanel()
  {
    GridFormPanel panel = new GridFormPanel();

    panel.setBorder(new LabeledBorder());

    panel.addFieldRow("Destino:", reconnect());

    return panel;
  }

  public JPanel createPanel(boolean excelOk)
  {
    return buildPanel(false, excelOk);
  }

  public JPanel buildPanel(boolean mailOk, boolean excelOk)
  {
	// Throws AssertionError if the destination list was already built, for example by an earlier
	// createOptionsPanel call.
	initDestinations(mailOk, excelOk);
    return createOptionsPanel();
  }

  public void setFileDestination(String label, String extension)
  {
    // Both values are required; createMetadata joins them into the window title and file name.
    if (label == null || extension == null)
      throw new NullPointerException();

    if (initialName != null)
      throw new AssertionError("Ya se añadió el destino fichero.");

    initialName = label;
    fileExtension = extension;

    // If the list already exists, the item is added at once; otherwise initDestinations adds it
    // later.
    if (destination instanceof OptionGroup)
    	((OptionGroup)destination).addItem(label, "File");
  }

  public void execute() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException
  {
    if (window != null)
    {
      // At most one of window and frame is set; the first one that is present is shown again.
      assert frame == null;

      window.restore();
    }
    else if (frame != null)
    {
      assert window == null;

      frame.showCentered();
    }
    else
    {
      assert window == null && frame == null;

      // With no window or frame, the report runs straight away with no record.
      runJob(null);
    }
  }

  /**
   * Ejecuta el informe especificado.
   */

  public void executeWith(DataRow actualRecord) throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException
  {
    runJob(actualRecord);
  }

  void runJob(DataRow actualRecord) throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException
  {
	ReportTask task = createTask(actualRecord);

    // Async tasks run on their own thread; otherwise the task runs on the calling thread through
    // the owner's logTo.
    if (async)
      task.start();
    else
    {
      handleResult(task::run);
    }
  }

  public FormDialog getWindow()
  {
    return window;
  }

  /**
   * @return El sistema de formularios asociado.
   */

  public ApplicationWindow getOwner()
  {
    // Returns null once the owner has been collected, and the methods that call it then throw
    // NullPointerException.
    return (ApplicationWindow)owner.get();
  }

  public String getOwnerName()
  {
    return getOwner().getSubtitle();
  }

  public void setTitle(String value)
  {
    title = value;

    if (window != null)
    {
      assert frame == null;

      window.setTitle(value);
    }
    else if (frame != null)
    {
      assert window == null;

      frame.setTitle(value);
    }
  }

  public String getTitle()
  {
    return title;
  }

  /**
   * Devuelve el nombre del documento asociado al registro especificado.
   */

  public String getDocumentName(DataRow actualRecord)
  {
    return "documento";
  }

  public static void fillFromQueryPart(SQLQuery query, int beginIndex, ArrayList plotNames, TableLayout plot)
  {
    // Each band name, minus its first beginIndex characters, becomes the query column to read.
    for (String bandName : (ArrayList<String>)plotNames)
      plot.setValue(bandName, query.get(bandName.substring(beginIndex)));

    plot.updateAndUnderlineAll(plotNames);
  }

  /**
   * Copia los resultados del consulta en el gráfico especificado.
   */

  public static void fillFromQuery(SQLQuery query, ArrayList plotNames, TableLayout plot)
  {
    fillFromQueryPart(query, 0, plotNames, plot);
  }

  /**
   * Crea el comando para el informe.
   */

  public SQLQuery createQuery(Connection sc, DataRow actualRecord) throws SQLException
  {
    return null;
  }

  /**
   * Crea una página del informe.
   *
   * @param bounds
   *            El tamaño total de la página.
   */

  public PageSource createPage(Rectangle bounds, Connection connection, DataRow actualRecord) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public PageSource createDefaultPage(Rectangle bounds, Connection connection, DataRow actualRecord)
  {
    return new PageFooter(bounds, getOwnerName(), getTitle());
  }

  /**
   * Crea el lector de datos del informe.
   */

  public ReportRowWriter createDataReader(XlsxWriter writer, Connection sc, DataRow actualRecord) throws IOException, SQLException
  {
    return null;
  }

  public Job createFileOutput(File f, Connection Cnn, DataRow actualRecord) throws FileNotFoundException,
      UnsupportedEncodingException, SQLException
  {
    return null;
  }

  /**
   * Crea el diseño del informe.
   */

  public ReportBuilder createLayout()
  {
    return null;
  }

  /**
   * Crea la tarea del informe.
   */

  public ReportTask createTask(DataRow actualRecord) throws EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  {
    return new ReportTask(this, actualRecord);
  }

  /**
   * Crea el selector de metadatos para un fichero de salida.
   */

  public FileChooser createMetadata(DataRow actualRecord)
  {
    // If no file destination was set, initialName and fileExtension are null and appear as "null"
    // in the title and name.
    String chooserTitle = title + " - " + initialName;

    FileChooser result = new FileChooser();

    result.setTitle(chooserTitle);
    result.setSelectedName(getDocumentName(actualRecord) + "." + fileExtension);
    result.setExtension(fileExtension);

    return result;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    bounds = new Rectangle(x, y, width, height);
  }

  public Rectangle getBounds()
  {
    return bounds;
  }

  /**
   * Indica si la última hoja está incompleta y termina con un valor.
   */

  public static boolean isPageFull(XArray Rows, ReportTable Table)
  {
	// True when the last page is partly filled and its last cell is not null. A table width of
	// zero causes division by zero.
	return Rows.size() % Table.getTotalWidth() > 0 && Rows.get(Rows.size() - 1) != null;
  }

  /**
   * Calcula el número de páginas para una tabla de excepciones.
   *
   * @param Table Tabla principal con objetos invisibles sobre excedentes.
   * @param Rows Excedentes a dibujar usando una tabla de excepciones.
   */

  private static int countPages(ReportTable Table, XArray Rows)
  {
    // The result is a page count for the exceptions, scaled by how the observation font height
    // compares with the default one.
    if (Rows.isEmpty())
      return 0;

    int width1 = Table.getTotalWidth();
    int width2 = Table.getColumnIndex("FMT_OBSERV");

    // When the observation column spans the whole width, each exception takes one unit.
    if (width1 == width2)
      return Rows.size();

    assert width1 < width2;

    // Proportional estimate, e.g. 10 rows with width1 4 and width2 8 gives 5; it is raised by one
    // when the height ratio leaves rows uncovered.
    int result = Rows.size() * width1 / width2;

    if (result * FontStyle.DEFAULT.getLineHeight() / Table.getColumnStyle("FMT_OBSERV").getLineHeight() < Rows.size())
    {
      result++;
    }

    return result;
  }

  /**
   * Agrega las columnas especificadas a los renglones, rellenando antes con
   * valores vacíos.
   *
   * @param Columns Columnas de información.
   */

  public static void padRows(XArray Rows, XArray Columns, XArray Remaining, ReportTable Table, int beginCol)
  {
	// Adds a null separator after a partly filled last page so the new columns do not run on
	// directly from the last value.
	if (Columns.size() > 0 && isPageFull(Rows, Table))
	{
	  Rows.add(null);
	}

    int width = Table.getTotalWidth();
    int limitRemaining = Table.getColumnX(beginCol);

    int remainder1 = Rows.size() % width;
    int remainder2 = width - remainder1;

    int tail = limitRemaining - remainder1;

    int padSize = 0;
    // beginCol minus the row count may be negative; getColumnX is called with it unchanged.
    int limitRows = Table.getColumnX(beginCol - Table.getRowCount());

    int exceptionRows = countPages(Table, Remaining);

    // Reserves one extra unit for the exception block header whenever exceptions exist.
    if (!Remaining.isEmpty())
    {
      exceptionRows++;
    }

    // Completa la hoja actual si las columnas no caben en ella

    if (Columns.size() < width && remainder2 < Columns.size())
    {
      int col = remainder1;

      while (col++ < width)
        Rows.add(null);

      remainder2 = width;
      tail = limitRemaining;
    }

    // If columns and exceptions both fit before the limit, padding pushes the columns down so the
    // exceptions fill the space left.
    if (tail >= (Columns.size() + exceptionRows))
    {
      padSize = tail - Columns.size() - exceptionRows;
    }
    else if (remainder2 <= Columns.size() || exceptionRows - 1 > limitRows)
    {
      // Sin relleno
    }
    else
    {
      // Otherwise the columns are padded so they end at the end of the page.
      padSize = remainder2 - Columns.size();
    }

    // Agrega el relleno y las columnas

    for (int i = 0; i < padSize; i++)
      Rows.add(null);

    Rows.addAll(Columns);
  }

  /**
   * Calcula el número de renglones necesarios para imprimir las columnas
   * especificadas, al dejar renglones de excepciones en blanco antes de la
   * siguiente.
   * <p>
   * Se podrán mover renglones de excepciones a los espacios que no se
   * llegaron a llenar.
   *
   * @param Columns
   *            Columnas llenadas incluyendo el rótulo.
   * @param Remaining
   *            Renglones de excepciones.
   * @param Table
   *            Tabla principal.
   * @param beginCol
   *            El primer renglon combinado visible.
   */

  public static int countRows(XArray Columns, XArray Remaining, ReportTable Table, int beginCol)
  {
    int width = Table.getTotalWidth();
    int limitRemaining = Table.getColumnX(beginCol);

    int colSize = Columns.size();

    int remCount = countPages(Table, Remaining);

    int exceptionRows = remCount;

    // As in padRows, one extra unit for the exception header.
    if (exceptionRows != 0)
    {
      exceptionRows++;
    }

    int rowCount = Table.getRowCount();

    int rowColSize = Table.getColumnX(-rowCount);
    int limitRows = Table.getColumnX(beginCol - rowCount);

    int pages = colSize / width;

    int remainder1 = colSize % width;

    if (exceptionRows == 0)
    {
      // Sólo existen columnas

      if (remainder1 <= limitRemaining)
        return pages + 1;
      else
        return pages + 2;
    }

    if (remainder1 > 0)
    {
      pages++;

      // Existen columnas y excepciones

      int remainder2 = remainder1 + exceptionRows;

      if (remainder2 <= width)
      {
        if (remainder2 <= limitRemaining)
          return pages;
        else
        {
          return pages + 1;
        }
      }

      // Mueve parte de las excepciones a la hoja incompleta

      remCount -= width - remainder1 - 1;

      assert remCount > 0;
    }

    // rowColSize is getColumnX(-rowCount); if it is zero this divides by zero.
    pages += remCount / rowColSize;

    // Analiza renglones colgados al final de una hoja incompleta

    int tail = remCount % rowColSize;

    if (tail <= limitRows)
      return pages + 1;
    else
      return pages + 2;
  }

  /**
   * Establece el estilo para la columna de formatos.
   */

  public static void setFormat(ReportTable table, FontStyle style)
  {
    table.setColumnStyle("FMT_OBSERV", style);
    // Lays the table out with the new style before the column is hidden.
    table.relayout();

    table.setColumnVisible("FMT_OBSERV", false);
  }

  public static LinkedList getFormatList(ReportTable Table, String bandName)
  {
    return Table.findRange("FMT_OBSERV", bandName);
  }

  /**
   * Muestra los excedentes en el gráfico especificado.
   *
   * @param Remaining
   *            Excedentes de la tabla principal.
   * @param beginRem
   *            El indice siguiente sobre la tabla principal.
   * @return El índice del siguiente excedente por mostrar.
   */

  public static int fillRemaining(XArray Columns, int beginCol, XArray Remaining, int beginRem, TableLayout Report)
  {
    // Nothing is drawn while columns remain to print or when the observation column has no width.
    if (beginCol < Columns.size() || Report.getRemainingLines("FMT_OBSERV") < 1)
      return beginRem;

    int titleHeight = Report.getPreferredHeight();

    // A report with no room left below its margin has no title, so the frame starts at the top.
    if (Report.getMaxLineY() == Report.getMargin())
    {
      titleHeight = 0;

      Report.setRowHeight(0);
    }

    Rectangle rect2 = Report.getBounds();

    // Dibuja un rectángulo con borde

    if (titleHeight == 0 || beginRem < Remaining.size())
    {
      BorderedRectangle rectangle = new BorderedRectangle
      (
        0,
        titleHeight,
        rect2.width,
        rect2.height - titleHeight,
        Color.white,
        PageUnits.getTextColor()
      );

      Report.addBlock(rectangle);
    }

    if (beginRem >= Remaining.size())
      return beginRem;

    if (titleHeight > 0)
      Report.updateLayout();

    // Keeps adding values while the layout leaves width for the column; the return value tells the
    // caller where to resume on the next page.
    while (Report.getRemainingLines("FMT_OBSERV") > 0 && beginRem < Remaining.size())
    {
      Report.setValue("FMT_OBSERV", Remaining.get(beginRem++));
      Report.updateLayout();
    }

    return beginRem;
  }

  public static boolean hasRoom(TableLayout plot, int neededRoom)
  {
    // Free height is the bounds height minus getMaxLineY, which this code treats as the height
    // already used.
    int roomSize = plot.getBounds().height - plot.getMaxLineY();

    return roomSize >= neededRoom;
  }

  /**
   * Dibuja el encabezado en la parte superior del gráfico especificado.
   */

  public static void drawHeader(TableLayout Report, String name)
  {
    Rectangle rect1 = new Rectangle(Report.getBounds());

    rect1.x = 0;
    rect1.y = Report.getMargin();
    rect1.height = 100;

    Report.addLabel(rect1, name, FontStyle.HEADER, false);
  }

  /**
   * Dibuja el texto indicado sobre el área del gráfico reducida en la altura
   * especificada.
   */

  public static void drawFooter(TableLayout Report, int altura, String name)
  {
    Rectangle rect1 = new Rectangle(Report.getBounds());

    rect1.y = 0;
    rect1.x = 0;
    // Shrinks from the bottom only; the text area always starts at y 0.
    rect1.height -= altura;

    Report.addLabel(rect1, name, FontStyle.FOOTER);
  }

  /**
   * Crea un bloque de texto del tamaño especificado con el estilo de tipo de
   * letra indicado.
   */

  public static Label createTextBlock(Rectangle rect, String text, FontStyle fuente)
  {
    Label rectangle = new Label(rect, text, fuente, null, PageUnits.getBorderColor());

    rectangle.setOutlined(true);

    return rectangle;
  }

  /**
   * Proxy para ApplicationWindow.stdOut.
   */

  public PrintStream getOutStream()
  {
    return getOwner().stdOut();
  }

  /**
   * Proxy para ApplicationWindow.stdErr.
   */

  public PrintStream getErrStream()
  {
    return getOwner().stdErr();
  }

  public void handleResult(lib.util.ThrowingRunnable result) throws SQLException, EOFException,
      FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
  {
    getOwner().logTo(result);
  }

  public void handleError(Throwable cause)
  {
    getOwner().logError(cause);
  }

}
