package app.accounting;

import static app.accounting.Block.paintChild;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import lib.util.XMap;

/**
 * Este Job escribe los datos de la contabilidad en formato XML, y escribe
 * los reports PDF.
 * 
 */
public abstract class ReportExporter extends Job {
  
  private final File folder;
  private final XMap params;
  final AbstractBalanceMemoryReport context;
  
  /**
   * Crea un nuevo proceso.
   */
  protected ReportExporter(AbstractBalanceMemoryReport context, File folder,
      XMap params) {
    
    this.context = context;
    this.folder = folder;
    this.params = params;
  }
  
  @Override
  public void run() throws FileNotFoundException, UnsupportedEncodingException {
    // The PDF is written first, so an error while building it stops the job before any XML file is
    // created.
    writePdf();
    writeXml();
  }
  
  private void writePdf() {
    File docs = new File(folder, "Documentos");
    docs.mkdirs();
    
    Dimension size = PageUnits.getPageSize();
    Insets margins = PageUnits.getMargins();
        
    // The printable box is the page minus the margins on each side; with a 600 wide page and
    // margins of 30 and 30, the content is 540 wide.
    Rectangle pageBox = new Rectangle(0, 0, size.width - margins.left
        - margins.right, size.height - margins.top - margins.bottom);
    PageFooter footer = context.buildHeader(pageBox);
    
    Rectangle bounds = footer.getBounds();
    // The content is laid out inside the bounds left by the footer, not the full page box.
    MemoryPageSource builder = context.createContent(bounds, params);
    // The total page count has to be known before any page is painted, because the footer takes
    // its page count from the finished builder.
    footer.setPageIndex(builder.getPageIndex());
    
    try (PdfDocument doc = new PdfDocument(new File(docs, "Memoria.pdf"))) {
      // Pages are numbered from 1, and the loop stops at the first index for which writePage
      // returns false.
      for (int i = 1; writePage(doc, builder, footer, i); i++) {
        // Vacío
      }
    }
  }
  
  /** Escribe en 'doc' la página 'pageIndex' del report en builder, y, si se le
   *  pasa, también el colontitulo 'footer'. Devuelve false si el report no
   *  tiene esa página.
   */
  private boolean writePage(PdfDocument doc, MemoryPageSource builder,
      PageFooter footer, int pageIndex) {
    
    InsetBox pageInfo = builder.pageAt(pageIndex);
    if (pageInfo == null) {
      return false;
    }
    
    // Situamos el contenido centrado horizontalmente
    Orientation orientation = Orientation.forPdf();
    Graphics2D g2d = doc.newPage();
    
    if (footer != null) {
      InsetBox colon = footer.pageAt(pageIndex);
      if (colon != null) {
        // The footer is painted before the page content on the same Graphics2D, so the content is
        // drawn over it wherever they overlap.
        paintChild(orientation, g2d, colon);
      }
    }
    
    // Imprimo la página
    paintChild(orientation, g2d, pageInfo);
    
    // Each page has its own Graphics2D, which is disposed after painting.
    g2d.dispose();
    return true;
  }
  
  private void writeXml() throws FileNotFoundException,
      UnsupportedEncodingException {
    
    RecordWriter recordWriter = new RecordWriter();
    // The declared encoding must match the UTF-8 writer used further down.
    recordWriter.append("<?xml version='1.0' encoding='UTF-8'?>");
    recordWriter.begin("Esquema xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
    fillXml(recordWriter);
    recordWriter.end("Esquema");
    
    File file = new File(folder, "DEPOSITO.XML");
    // The whole XML is built in memory first, so the file is only opened once fillXml has
    // finished.
    try (OutputStream os = new FileOutputStream(file);
        Writer writer = new OutputStreamWriter(os, "UTF-8");
        Writer bufWriter = new BufferedWriter(writer);) {
      
      bufWriter.write(recordWriter.toString());
    } catch (IOException e) {
      // Rethrows the IOException unchecked, so run() does not have to declare it.
      throw rethrow(e);
    }
  }
  
  protected Object getParam(String name) {
    if (!params.containsKey(name)) {
      // A missing key fails at once instead of quietly yielding null.
      throw new AssertionError("No existe la clave: " + name);
    }
    return params.get(name);
  }
  
  /**
   * Ha de sobrescribirse para que el proceso genere un XML.
   */
  protected abstract void fillXml(RecordWriter xml);
  
  /** Relanza 'thrown' sin tener que declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T {
    // The cast to T is erased at runtime, so any Throwable is thrown as it is. The declared return
    // type only lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }
}
