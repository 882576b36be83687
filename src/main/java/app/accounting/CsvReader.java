package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.util.XDate;
import lib.util.XTime;

/** Permite procesar campos de un archivo CSV.
  * <p>Los CSV pueden tener un separador diferente ',', ';' o <i>tab</i>. Los campos vac¡os
  * se consideran como valor 'null'.
  * <p>Los separadores decimales pueden ser ',', con lo cual el s¡mbolo de miles ser¡ '.',
  * o viceversa.
  * <p>Tras llamar al constructor, el primer car cter deber¡a estar en la primera columna
  * (o el primero de una fila vacía) para poderlo leer como la primera columna.
  * Al terminar de leer una línea, la funci¢n 'nextLine' pasará a la siguiente línea leyendo
  * internamente todo hasta el final.
  */
public class CsvReader implements AutoCloseable
{
  /////////////////////////////////////////////////////////////////
  // Atributos    				                                         //
  /////////////////////////////////////////////////////////////////

  private Reader reader;         // Si el fuente es un 'Reader'
  private InputStream stream;    // Si el fuente es un 'Stream'
  private StringBuilder tokenBuffer = new StringBuilder();  // buffer de valores alfanum‚ricos
  private StringBuilder numberBuffer = new StringBuilder(); // buffer de valores num‚ricos
  private char separator;  // caracter separador (';' or ',')
  private char quoteChar;  // caracter de comillas
  private char decimalSeparator;
  private char groupingSeparator;
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  private DateFormat shortTimeFormat;
  private int current; // car cter actual pendiente de procesar
  private int pendingNewline; // equivale a 'current' si es un fin de línea
  private int lineNumber = 1; // número de línea
  private int columnNumber = 0; // número de columna (0 si todavía no se ha leído nada)
  private boolean endOfRecord; // true si el fin de columna es tambi‚n fin de registro


  /////////////////////////////////////////////////////////////////
  // Constructores    			                                       //
  /////////////////////////////////////////////////////////////////

  /** Crea un nuevo lector de CSV desde un fichero.
    * @param filename - nombre del fichero
    */
  public CsvReader(String filename) throws IOException
  {
    this(new File(filename));
  }

  /** Crea un nuevo lector de CSV desde un fichero.
    * @param file - fichero a leer
    */
  public CsvReader(File file) throws IOException
  {
    // Defaults: ';' separator, '"' quotes, ',' decimal (so '.' grouping), day/month/year dates,
    // windows-1252 text.
    this(file, false, ';', '"', ',', "dd/MM/yyyy");
  }
  
  /** Crea un nuevo lector de CSV desde un fichero.
    * @param filename - nombre del fichero
    * @param rawData  - si es true, se lee el archivo como flujo de bytes (convertidos con Cp437.toLatin1)
    */
  public CsvReader(String filename, boolean rawData, 
    char separator, char quoteChar, char decimalSeparator, String dateFormat) throws IOException
  {
    this(new File(filename), rawData, separator, quoteChar, decimalSeparator, dateFormat);
  }
  
  /** Crea un nuevo lector de CSV desde un fichero.
    * @param file     - fichero a leer
    * @param rawData  - si es true, se lee el archivo como flujo de bytes (convertidos con Cp437.toLatin1)
    */
  public CsvReader(File file, boolean rawData,
    char separator, char quoteChar, char decimalSeparator, String dateFormat) throws IOException
  {
    if (rawData)
      stream = new BufferedInputStream(new FileInputStream(file));
    else
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "windows-1252"));
    this.separator = separator;
    this.quoteChar = quoteChar;
    this.decimalSeparator = decimalSeparator;
    this.dateFormat = new SimpleDateFormat(dateFormat);
    this.timeFormat = new SimpleDateFormat("HH:mm:ss");
    this.shortTimeFormat = new SimpleDateFormat("HH:mm");
    // Only ',' and '.' are accepted as decimal separator; the grouping separator is always the
    // other one.
    if (this.decimalSeparator == ',')
      this.groupingSeparator = '.';
    else
    if (this.decimalSeparator == '.')
      this.groupingSeparator = ',';
    else
      throw new IllegalArgumentException();
    // Loads the first character so current is valid before any read method runs.
    advance();
  }


  /////////////////////////////////////////////////////////////////
  // Métodos    					                                       //
  /////////////////////////////////////////////////////////////////

  /** Cierra el reader subyacente. */
  @Override
  public void close() throws IOException
  {
    if (reader != null)
    {
      reader.close();
      reader = null;
    }
    if (stream != null)
    {
      stream.close();
      stream = null;
    }
  }
  
  
  private int readChar() throws IOException
  {
    // Cp437.toLatin1 receives -1 from stream.read() at end of input; hasChar() expects current to
    // stay -1 then.
    return (stream == null) ? reader.read() : Cp437.toLatin1(stream.read());
  }
  
  /**
   * Moves to the next character. A "\r\n" or "\n\r" pair becomes one '\n'. A repeated '\r' or '\n'
   * counts as a new line each time. Throws EOFException when called after end of input.
   */
  private void advance() throws IOException
  {
    if (!hasChar()) throw new EOFException();
    // Must be read before current is replaced: a field ends a record when the character it
    // consumes is the newline.
    endOfRecord = atNewline();
    current = readChar();
    if (current == '\n' || current == '\r')
    {
      // A first newline character, or the same one again (blank line), is kept and normalised to
      // '\n'.
      if (pendingNewline==0 || pendingNewline==current)
      {
        pendingNewline = current;
        current = '\n';
      }
      else
      {
        // The second half of a mixed pair is dropped and the next real character is read instead.
        pendingNewline = 0;
        current = readChar();
        if (current == '\n' || current == '\r')
        {
          pendingNewline = current;
          current = '\n';
        }
      }
    }
    else
      pendingNewline = 0;
  }
  
  private boolean atNewline()
  {
    return current == '\n';
  }

  public boolean hasChar()
  {
    return current != -1;
  }

  public boolean hasColumn()
  {
    // A blank line has no column: its newline comes before any field.
    return hasChar() && !endOfRecord && !(columnNumber == 0 && atNewline());
  }

  public void checkNoMoreColumns() throws IOException
  {
    if (hasColumn()) throw new IOException(
      "No se permite más de " + columnNumber + " columnas.");
  }

  /** Recorre todos los campos hasta posicionarse en la primera columna de la
    * línea siguiente. Equivale a saltarse todos los campos restantes incluyendo
    * el salto de rengl¢n final.
    */
  public void nextLine() throws IOException
  {
    // Counters move only while input remains, so error positions stay on the last line at end of
    // file.
    if (hasChar()) { lineNumber++; columnNumber = 0; }
    // Skips the rest of the record; stops right after its newline or at end of input.
    while (!endOfRecord && hasChar())
      advance();
    // Cleared so the first column of the new line is reported by hasColumn().
    endOfRecord = false;
  }


  private void skipWhitespace() throws IOException
  {
    // Stops at a newline even though '\n' is whitespace, so an empty last column is not merged
    // into the next line.
    while (!atNewline() && !atSeparator() && Character.isWhitespace(current))
      advance();
  }

  private boolean atFieldEnd()
  {
    return atSeparator() || atNewline() || !hasChar();
  }
  
  private boolean atSeparator()
  {
    return current == separator;
  }
  
  private boolean atQuote()
  {
    return current == quoteChar;
  }

  /** Lee el texto (plano o encerrado por comillas), procesando los
    * doblados <code>quoteChar</code> o no. Acumula todos los caracteres
    * leídos en <code>strbuf</code>, o los descarta si es null.
    */
  private void readField(StringBuilder strbuf)
  {
    try
    {
      // Reading past the last column is an error, not an empty value.
      if (!hasColumn()) throw newError("No hay siguiente columna");

      if (strbuf != null)
        strbuf.setLength(0);
      columnNumber++;
      skipWhitespace();
      
      if (atQuote())
        readQuotedField(strbuf);
      else
      if (!atFieldEnd())
        readPlainField(strbuf);
        
      skipWhitespace();
      // Consumes the terminator; a newline here sets endOfRecord on the following advance.
      if (atSeparator() || atNewline())
        advance();
    }
    catch (Throwable e) {throw rethrowUnchecked(e);}
  }
  
  
  private void readQuotedField(StringBuilder strbuf) throws IOException
  {
    // El campo está entrecomillado: leer hasta la comilla de salida
    advance();
    for (;;)
    {
      if (atQuote())
      {
        // El proximo car cter puede ser una comilla doblada o terminar el campo
        advance();
        // Two quotes in a row stand for one literal quote; a single one closes the field.
        if (atQuote())
        {
          advance();
          if (strbuf != null)
            strbuf.append(quoteChar);
        }
        else
        {
          skipWhitespace();
          // After the closing quote only blanks may come before the separator or newline, e.g.
          // "ab" ;.
          if (!atFieldEnd())
            throw newError("Se ha encontrado un separador de texto que no va seguido de otro igual, ni de un separador, ni de un fin de línea");
          break;
        }
      }
      else
      if (hasChar())
      {
        readCharInto(strbuf);
      }
      else break;
    }
  }
  
  
  private void readPlainField(StringBuilder strbuf) throws IOException
  {
    while (!atFieldEnd())
    {
      if (atQuote())
        throw newError("Hay un separador de texto mal situado");
      
      // A run of spaces becomes one, and trailing spaces before the separator are dropped: "a   b
      // " gives "a b".
      if (current == ' ')
      {
        // Descartar todos los blancos seguidos: podr¡a haber un fin de l¡nea m s adelante
        do { advance(); } while (current == ' ');
        if (atFieldEnd()) break;
        if (strbuf != null && strbuf.length() > 0)
          strbuf.append(' '); // si hay texto previo, sustituir por uno s¢lo
      }
      readCharInto(strbuf);
    }
  }

  private void readCharInto(StringBuilder strbuf) throws IOException
  {
    int ch = current;
    advance();
    // The two characters '\' 'n' decode to a newline, and '\f' is read as '\n', mirroring
    // CsvWriter output.
    if (ch == '\\' && current == 'n')
    {
      if (strbuf != null) strbuf.append('\n');
      advance();
    }
    else
    {
      if (strbuf != null)
        strbuf.append((ch == '\f') ? '\n' : (char)ch);
    }
  }


  ////////////////////////////////////////////////////////////////////
  // Procedimientos para extraer el contenido de cada celda    //
  ////////////////////////////////////////////////////////////////////
    
  /** Obtiene la columna actual como una cadena. Si la funci¢n devuelve <tt>null</tt>,
    * se trata de una celda vac¡a.
    */
  public String readString()
  {
    readField(tokenBuffer);
    // Whitespace-only or empty cells return null, never "".
    String value = tokenBuffer.toString().trim(); // eliminar blancos de inicio y final
    return value.isEmpty() ? null : value;
  }

  /**
   * Obtiene una celda y la trunca para que no tenga más de 'maxLength'
   * caracteres. Todos los saltos de l¡nea se eliminan.
   * <p>(Empleado para textos en columnas con restricci¢n de longitud.)
   * @param maxLength
   * @return Valor truncado (o <i>null</i> si no tiene valor).
   */
  public String readStringMax(int maxLength)
  {
    String value = readString();
    if (value != null)
    {
      // Newlines become spaces before truncating, so the limit counts the final text.
      if (value.indexOf('\n') != -1)
        value = value.replace('\n',' ').trim();
      if (value.length() > maxLength)
        value = value.substring(0,maxLength).trim();
    }
    return value;
  }

  /** Obtiene la columna actual como un entero. Si la funci¢n devuelve <tt>null</tt>,
    * se trata de una celda vac¡a.
    */
  public Integer readInteger()
  {
    String value = readString();
    // Non-numeric text throws NumberFormatException.
    return (value == null) ? null : Integer.valueOf(value);
  }
  
  /** Obtiene la columna actual como un valor boolean. Si la funci¢n devuelve <tt>null</tt>,
    * se trata de una celda vac¡a.
    */
  public Boolean readBoolean() throws IOException
  {
    String value = readString();
    if (value == null) return null;
    // Upper-cased, so "true", "t" and "1" are all accepted.
    value = value.toUpperCase();
    if (value.equals("1") || value.equals("T") || value.equals("TRUE"))
      return Boolean.TRUE;
    else
    if (value.equals("0") || value.equals("F") || value.equals("FALSE"))
      return Boolean.FALSE;
    else
      throw new IOException("Valor 'Boolean' incorrecto: " + value);
  }

  /** Obtiene la columna actual como un decimal.
    * Si la funci¢n devuelve <tt>null</tt>, se trata de una celda vac¡a.
    */
  public BigDecimal readDecimal()
  {
    String value = readString();
    if (value == null) return null;
    int size = value.length();
    numberBuffer.setLength(0);
    // En lugar de usar replace, iterar y omitir el s¡mbolo de millares
    for (int i=0; i<size; i++)
    {
      final char ch = value.charAt(i);
      // With ',' as decimal, "1.234,5" becomes "1234.5". Grouping characters are dropped anywhere
      // in the text, not only between thousands.
      if (ch != groupingSeparator)
      {
        numberBuffer.append((ch==decimalSeparator) ? '.' : ch);
      }
    }
    return new BigDecimal(numberBuffer.toString());
  }

  /** Obtiene la columna actual como un decimal.
    * Si la funci¢n devuelve <tt>null</tt>, se trata de una celda vac¡a.
    * @param scale - n£mero de decimales, que ser  redondeado con HALF_UP.
    */
  public BigDecimal readDecimalScaled(int scale)
  {
    BigDecimal value = readDecimal();
    if (value != null)
      value = value.setScale(scale, RoundingMode.HALF_UP);
    return value;
  }

  /** Obtiene la columna actual como fecha, empleando el formato con que se
    * inicializó el formatter.
    * Si la funci¢n devuelve <tt>null</tt>, se trata de una celda vac¡a.
    */
  public XDate readDate()
  {
    try
    {
      String s = readString();
      if (s==null) return null;
      try
      {
        return new XDate(dateFormat.parse(s));
      }
      catch (ParseException e)
      {
        IOException ex = new IOException("Fecha errónea: " + s);
        // Keeps the parse failure's stack trace on the new message.
        ex.setStackTrace(e.getStackTrace());
        throw ex;
      }
    }
    catch (Throwable e) {throw rethrowUnchecked(e);}
  }

  /** Obtiene la columna actual como una hora.
    * Si la funci¢n devuelve <tt>null</tt>, se trata de una celda vac¡a.
    */
  public XTime readTime()
  {
    try
    {
      String s = readString();
      if (s==null) return null;
      try
      {
        // Text longer than 5 characters is parsed as HH:mm:ss, otherwise as HH:mm, e.g. "9:30" or
        // "09:30".
        Date d = (s.length() > 5) ? timeFormat.parse(s) : shortTimeFormat.parse(s);
        return new XTime(d);
      }
      catch (ParseException e)
      {
        IOException ex = new IOException("Hora errónea: " + s);
        ex.setStackTrace(e.getStackTrace());
        throw ex;
      }
    }
    catch (Throwable e) {throw rethrowUnchecked(e);}
  }


  private IOException newError(String detail)
  {
    return new IOException(detail + ". Posición: fila " + lineNumber + ", columna " + columnNumber + ".");
  }

  /** Relanza cualquier excepción sin necesidad de declararla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
