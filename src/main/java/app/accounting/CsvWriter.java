/*
 * Writes CSV rows one field at a time, turning each supported value type into text. A field is
 * quoted only when it contains the quote character or the column separator. The separator string
 * may hold a '#', which is replaced by the current column count. columnCount is reset by endLine
 * and tells the first field of a row from the rest. The Channel methods delegate to writeObject,
 * writeText and endLine. Output to a file is buffered, so close must be called to flush it.
 */
package app.accounting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import lib.util.XDate;
import lib.util.XTime;

/** Genera la salida de un archivo CSV, con la posibilidad opcional de encerrar
  * los campos en comillas.
  */
public class CsvWriter implements Channel
{
  /////////////////////////////////////////////////////////////////
  // Atributos    				                                         //
  /////////////////////////////////////////////////////////////////

  private Writer out; // destino de la salida
  private String prefix; // separador de columnas ('#' se sustituye por el número de columna)
  private Character quoteChar; // caracter de comillas
  private Character decimalSeparator;
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private int columnCount = 0; // contador de columnas para distinguir campo inicial (no lleva separador)


  /////////////////////////////////////////////////////////////////
  // Constructores    		                                       //
  /////////////////////////////////////////////////////////////////

  public CsvWriter(File file)
    throws FileNotFoundException, UnsupportedEncodingException
  {
    this(file, ";", '"', ',', "dd/MM/yyyy"); // separador, comillas, separador decimal, formato de fecha
  }
  
  /** Crea un nuevo escritor de CSV sobre un fichero.
    * @param filename - nombre del fichero
    */
  public CsvWriter(String filename, String prefix,
    Character quoteChar, Character decimalSeparator, String dateFormat)
    throws FileNotFoundException, UnsupportedEncodingException
  {
    this(new File(filename), prefix, quoteChar, decimalSeparator, dateFormat);
  }
  
  public CsvWriter(File file, String prefix,
    Character quoteChar, Character decimalSeparator, String dateFormat)
    throws FileNotFoundException, UnsupportedEncodingException
  {
    // Files are written in windows-1252, the same encoding CsvReader uses when it does not read
    // raw bytes.
    this(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "windows-1252")),
      prefix, quoteChar, decimalSeparator, dateFormat);
  }

  /**
   * A null quoteChar turns quoting off, and a null decimalSeparator keeps '.' in decimals.
   */
  public CsvWriter(Writer out, String prefix,
    Character quoteChar, Character decimalSeparator, String dateFormat)
  {
    this.out = out;
    this.prefix = prefix;
    this.quoteChar = quoteChar;
    this.decimalSeparator = decimalSeparator;
    this.dateFormat = new SimpleDateFormat(dateFormat);
    this.timeFormat = new SimpleDateFormat("HH:mm:ss");
  }


  /////////////////////////////////////////////////////////////////
  // Métodos    					                                       //
  /////////////////////////////////////////////////////////////////

  /** Cierra el writer subyacente. */
  @Override
  public void close() throws IOException
  {
    if (out != null)
    {
      out.close();
      // Clearing out makes a second close do nothing.
      out = null;
    }
  }

  public void writeObject(Object value) throws IOException
  {
    if (value == null)
    {
      // A null value becomes an empty field, which is the same output as emitBlank.
      writeText("");
    }
    else
    if (value instanceof String)
    {
      writeText((String)value);
    }
    else
    if (value instanceof Integer)
    {
      writeText(value.toString());
    }
    else
    if (value instanceof Boolean)
    {
      writeText((Boolean)value ? "TRUE" : "FALSE");
    }
    else
    if (value instanceof BigDecimal)
    {
      String strval = value.toString();
      // Only the decimal point is swapped and no grouping symbol is added, so 1234.50 with ',' is
      // written as 1234,50.
      if (decimalSeparator != null && decimalSeparator.charValue() != '.')
        strval = strval.replace('.', decimalSeparator.charValue());
      writeText(strval);
    }
    else
    if (value instanceof XDate)
    {
      XDate date = (XDate)value;
      writeText(dateFormat.format(date));
    }
    else
    if (value instanceof XTime)
    {
      XTime time = (XTime)value;
      writeText(timeFormat.format(time));
    }
    else throw new IllegalArgumentException("Tipo de dato no soportado: " + value.getClass());
  }

  private void writeText(String strval) throws IOException
  {
    String currentPrefix = resolvePrefix();
    // The first field of a row gets no separator unless '#' substitution changed it. With ';#' the
    // first field is preceded by ';0'.
    if (columnCount > 0 || !currentPrefix.equals(prefix))
      out.write(currentPrefix);
    int size = strval.length();
    // Quoting is tested against the unresolved prefix. With ';', the value a;b is written as "a;b"
    // and the value say "hi" is written as "say ""hi""".
    boolean needQuotes = quoteChar!=null && (strval.indexOf(quoteChar.charValue())!=-1 || strval.contains(prefix));
    if (needQuotes) out.write(quoteChar);
    for (int i=0; i<size; i++)
    {
      final char ch = strval.charAt(i);
      // CsvReader turns the '\f' back into a newline when it reads the field.
      out.write((ch=='\n') ? '\f' : ch); // escapar los saltos de línea como '\f'
      // doblar las comillas
      if (quoteChar!=null && ch==quoteChar)
      {
        // Any quote character in the value has already set needQuotes, so the doubled quote always
        // falls inside quotes.
        assert needQuotes;
        out.write(quoteChar);
      }
    }
    if (needQuotes) out.write(quoteChar);
    columnCount++;
  }

  public void endLine() throws IOException
  {
    String currentPrefix = resolvePrefix();
    // A numbered separator is also written before the newline. With ';#', the fields a and b
    // become ;0a;1b;2 followed by the newline.
    if (!currentPrefix.equals(prefix))
      out.write(currentPrefix);
    out.write('\n');
    columnCount = 0;
  }


  /** Sustituye el '#' del separador por el número de columna actual. */
  private String resolvePrefix()
  {
    String currentPrefix = prefix;
    int pos = currentPrefix.indexOf('#');
    // Only the first '#' is replaced, and only when it is past index zero, so a prefix that starts
    // with '#' is written as it is.
    if (pos > 0 && currentPrefix.length() > 1)
    {
      String newPrefix = currentPrefix.substring(0,pos);
      newPrefix += columnCount;
      newPrefix += currentPrefix.substring(pos+1);
      currentPrefix = newPrefix;
    }
    return currentPrefix;
  }
  

  @Override
  public void emitBlank() throws IOException
  {
    writeText("");
  }

  @Override
  public void emit(Object value) throws IOException
  {
    writeObject(value);
  }

  @Override
  public void endRow() throws IOException
  {
    endLine();
  }
}
