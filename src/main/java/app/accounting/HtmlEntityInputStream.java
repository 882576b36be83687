/*
 * Filters a byte stream, replacing each byte that matches a listed accented letter or symbol with
 * its named HTML entity, one character per read. A matched byte starts a pending entity string
 * that later reads drain before the next byte is taken from the wrapped stream.
 */
package app.accounting;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

// STREAM
public class HtmlEntityInputStream extends InputStream {
    private InputStream input;
    /**
     * Entity being emitted and the index of its next character; a null or exhausted value means
     * the next read pulls from input.
     */
    private String pending;
    private int pendingPos;
    /**
     * Keys are Integer code points below 256 and values are entity strings; the map is filled once
     * here and only read afterwards.
     */
    private static final HashMap entities = new HashMap();
    static {
        entities.put(0x00E1,"&aacute;");
        entities.put(0x00E9,"&eacute;");
        entities.put(0x00ED,"&iacute;");
        entities.put(0x00F3,"&oacute;");
        entities.put(0x00FA,"&uacute;");
        entities.put(0x00C1,"&Aacute;");
        entities.put(0x00C9,"&Eacute;");
        entities.put(0x00CD,"&Iacute;");
        entities.put(0x00D3,"&Oacute;");
        entities.put(0x00DA,"&Uacute;");
        entities.put(0x00E0,"&agrave;");
        entities.put(0x00E8,"&egrave;");
        entities.put(0x00EC,"&igrave;");
        entities.put(0x00F2,"&ograve;");
        entities.put(0x00F9,"&ugrave;");
        entities.put(0x00C0,"&Agrave;");
        entities.put(0x00C8,"&Egrave;");
        entities.put(0x00CC,"&Igrave;");
        entities.put(0x00D2,"&Ograve;");
        entities.put(0x00D9,"&Ugrave;");
        entities.put(0x00E4,"&auml;");
        entities.put(0x00EB,"&euml;");
        entities.put(0x00EF,"&iuml;");
        entities.put(0x00F6,"&ouml;");
        entities.put(0x00FC,"&uuml;");
        entities.put(0x00C4,"&Auml;");
        entities.put(0x00CB,"&Euml;");
        entities.put(0x00CF,"&Iuml;");
        entities.put(0x00D6,"&Ouml;");
        entities.put(0x00DC,"&Uuml;");
        entities.put(0x00E7,"&ccedil;");
        entities.put(0x00C7,"&Ccedil;");
        entities.put(0x00F1,"&ntilde;");
        entities.put(0x00D1,"&Ntilde;");
        entities.put(0x00B4,"&acute;");
        entities.put(0x00AA,"&ordf;");
        entities.put(0x00BA,"&ordm;");
        entities.put(0x00A1,"&iexcl;");
        entities.put(0x00BF,"&iquest;");
        entities.put(0x00AE,"&reg;");
        entities.put(0x00A9,"&copy;");
        entities.put(0x00BD,"&frac12;");
        entities.put(0x00BC,"&frac14;");
        entities.put(0x00BE,"&frac34;");
        entities.put(0x00B0,"&deg;");
        entities.put(0x00A8,"&uml;");
        entities.put(0x00B7,"&middot;");
        entities.put(0x00B9,"&sup1;");
        entities.put(0x00B2,"&sup2;");
        entities.put(0x00B3,"&sup3;");
    }
    public HtmlEntityInputStream(InputStream input) {
        this.input = input;
    }
    public int read() throws IOException {
        if (pending==null || pendingPos>=pending.length()) {
            // Each byte is looked up by its value, so a character is replaced only when the source
            // stores it as that single byte, as ISO-8859-1 does.
            int c = input.read();
            if (c==-1) return -1;
            // Example: byte 0xE9 sets pending to the eight-character entity and returns '&'; the
            // next seven reads return "eacute;" before input is read again.
            if ((pending=(String)entities.get(c))!=null) {
                pendingPos = 0;
                return pending.charAt(pendingPos++);
            }
            return c;
        }
        return pending.charAt(pendingPos++);
    }
    public void close() throws IOException {
        if (input!=null) {
            input.close();
            input = null;
        }
    }
    
}
