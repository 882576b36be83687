package app.accounting;

import java.util.Arrays;

/**
 * Objeto reutilizable a modo de StringBuilder. También se encarga de la conversión de páginas
 * de códigos.
 */
public final class StringAppender {
    /**
     * Starts at 64 chars and doubles when full; the array is kept across clear calls so the object
     * can be reused.
     */
    private char[] chars = new char[64];
    private int length;   

    /**
     * Vacía el buffer.
     * @return this
     */
    public StringAppender clear() {
        length = 0;
        return this;
    }

    /**
     * Añade un carácter.
     * @param ch carácter a añadir.
     */
    public void append(char ch) {
        // Grows just when full, e.g. 64 to 128 on the 65th char.
        if (length == chars.length) chars = Arrays.copyOf(chars, length << 1);
        chars[length++] = ch;
    }
    
    /**
     * Obtiene la cadena acumulada.
     */
    @Override
    public String toString() {
        // Avoids allocating a new String when nothing has been appended.
        return length == 0 ? "" : new String(chars, 0, length);
    }                
    
    /**
     * Convierte un código numérico a un carácter.
     * 
     * @param n número a convertir.
     * @return carácter.
     */
    public static char toChar(int n) {        
        // Code 128 maps to the euro sign; every other code is taken as the char of the same value.
        return (char)(n == 128 ? '\u20AC' : n);
    }

    /**
     * Convierte un carácter de 16 bits a 8.
     * 
     * @param ch carácter a convertir.
     * @return número.
     */
    public static int toCode(char ch) {
        // Chars 1..255 map to themselves; 0 and anything above 255 go through the table below.
        return ch > 0 && ch < 256 ? ch : toLegacyCode(ch);
    }
    
    /**
     * Convierte un carácter fuera del rango de un byte a la página de códigos.
     * 
     * @param ch carácter a convertir.
     * @return código equivalente, o el de reemplazo (·) si no lo hay.
     */
    private static int toLegacyCode(char ch) {
        switch (ch) {
            case '\u2018':  // 'LEFT SINGLE QUOTATION MARK'
            case '\u2019':  // 'RIGHT SINGLE QUOTATION MARK'
            case '\u201B':  // 'SINGLE HIGH-REVERSED-9 QUOTATION MARK'
            case '\u2032':  // 'PRIME'
                return '\'';
            case '\u201A':  // 'SINGLE LOW-9 QUOTATION MARK'
                return ',';
            case '\u201C':  // 'LEFT DOUBLE QUOTATION MARK'
            case '\u201D':  // 'RIGHT DOUBLE QUOTATION MARK'
            case '\u201F':  // 'DOUBLE HIGH-REVERSED-9 QUOTATION MARK'
            case '\u2033':  // 'DOUBLE PRIME'
                return '"';
            case '\u20AC':  // Euro
                return 128;
            default:
                // Characters with no equivalent become 183, the replacement code.
                return 183;
        }
    }
}
