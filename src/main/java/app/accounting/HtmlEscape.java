package app.accounting;

/** Devuelve una versión escapada a HTML de la cadena que se le proporcione como argumento.
  * Se eliminan los espacios de inicio y final.
  * Todo el contenido se escapa (además, los espacios finales o repetidos se sustituyen por
  * &nbsp;) salvo que esté rodeado exactamente por las etiquetas <html>...</html>.
  */
public class HtmlEscape
{

  /** Devuelve una versión escapada a HTML.
    */
  public static String escape(String s)
  {
    if (s==null || s.isEmpty()) return "";
    String html = unwrapHtml(s);
    if (html != null) return html;
    StringBuilder builder = new StringBuilder(Math.max(s.length() * 2, 16));
    // Trims the text first, but text wrapped in <html> tags is returned unchanged and untrimmed.
    escapeTo(s.trim(), c -> builder.append(c));
    return builder.toString();
  }


  /** Envía a la función proporcionada una versión escapada a HTML.
    */
  public static void escapeTo(String s, CharConsumer builder)
  {
    if (s==null || s.isEmpty()) return;
    String html = unwrapHtml(s);
    final int size = s.length();
    if (html != null)
    {
      // No alterar el contenido: están encerrados entre etiquetas <html></html>
      for (int i=0; i<size; i++)
        builder.run(s.charAt(i));
    }
    else
    {
      for (int i=0; i<size; i++)
      {
        char ch = s.charAt(i);
        // A space becomes &nbsp; when it is the last character or follows another space, so "a  b"
        // keeps both spaces in HTML.
        if (ch==' ' && (i==size-1 || (i>0 && s.charAt(i-1)==' ')))
        {
          // "&nbsp;" (espacio duro) !
          builder.run('&');
          builder.run('n');
          builder.run('b');
          builder.run('s');
          builder.run('p');
          builder.run(';');
        }
        else
        {
          escapeChar(ch, builder);
        }
      }
    }
  }


  /** Envía a la función proporcionada una versión escapada a HTML.
    */
  public static void escapeChar(char ch, CharConsumer builder)
  {
    switch (ch)
    {
      case '&':
        builder.run('&'); builder.run('a'); builder.run('m'); builder.run('p'); builder.run(';');
        break;
      case '<':
        builder.run('&'); builder.run('l'); builder.run('t'); builder.run(';');
        break;
      case '>':
        builder.run('&'); builder.run('g'); builder.run('t'); builder.run(';');
        break;
      case '"':
        builder.run('&'); builder.run('q'); builder.run('u'); builder.run('o'); builder.run('t'); builder.run(';');
        break;
      case '\'':
      case 0x00b4:
        builder.run('&'); builder.run('a'); builder.run('p'); builder.run('o'); builder.run('s'); builder.run(';');
        break;
      case 0x20ac:
        builder.run('&'); builder.run('e'); builder.run('u'); builder.run('r'); builder.run('o'); builder.run(';');
        break;
      // A newline becomes a <br> tag.
      case '\n':
        builder.run('<'); builder.run('b'); builder.run('r'); builder.run('>');
        break;
      default:
        builder.run(ch);
    }
  }


  /** Solo desempaqueta si está rodeado por las etiquetas <html></html>. */
  private static String unwrapHtml(String s)
  {
    String open = "<html>";
    String close = "</html>";
    return (s.startsWith(open) && s.endsWith(close))
      ? s.substring(open.length(), s.length()-close.length())
      : null;
  }
}
