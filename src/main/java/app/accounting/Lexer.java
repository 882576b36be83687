package app.accounting;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Analizador léxico de los scripts: palabras clave, identificadores, enteros, cadenas entre
 * comillas simples o dobles, operadores y comentarios de línea y de bloque.
 */
final class Lexer implements TokenSource {
    /**
     * Maps keyword spelling to TokenType, filled once when the class loads.
     */
    private static final Map KEYWORDS = new HashMap();

    static {
        for (TokenType type : TokenType.values()) {
            // Keywords are the TokenType constants declared up to and including WHILE, spelled in
            // lowercase. Reordering the enum changes which words are reserved.
            if (type.compareTo(TokenType.WHILE) <= 0) {
                KEYWORDS.put(type.name().toLowerCase(), type);
            }
        }
    }

    private final PushbackReader input;
    private int line = 1;
    private int column;

    Lexer(Reader input) {
        // At most one character is pushed back before the next read, so two slots are enough.
        this.input = new PushbackReader(input, 2);
    }

    /**
     * Column counts characters on the current line from 1, and a newline resets it to 0. End of
     * input changes neither line nor column.
     */
    private int read() throws IOException {
        int c = input.read();
        if (c == '\n') {
            line++;
            column = 0;
        } else if (c != -1) {
            column++;
        }
        return c;
    }

    /**
     * Reverses the count kept by read. Unreading a newline steps the line back but leaves the
     * column at 0.
     */
    private void unread(int c) throws IOException {
        if (c != -1) {
            input.unread(c);
            if (c == '\n') {
                line--;
            } else {
                column--;
            }
        }
    }

    private boolean accept(int expected) throws IOException {
        int c = read();
        if (c == expected) {
            return true;
        }
        unread(c);
        return false;
    }

    private Token token(TokenType type, String text, int line, int column) {
        // The node packing keeps 8 bits for the column.
        return new Token(type, text, line, Math.min(column, 255));
    }

    @Override
    public Token nextToken() throws IOException {
        int c = skipBlanks();
        // Taken after blanks and comments are skipped, so a token at the start of a line is at
        // column 1.
        int tokLine = line, tokColumn = column;
        if (c == -1) {
            return token(TokenType.EOF, "", tokLine, tokColumn);
        }
        if (Character.isJavaIdentifierStart(c)) {
            StringBuilder s = new StringBuilder();
            for (; c != -1 && Character.isJavaIdentifierPart(c); c = read()) {
                s.append((char) c);
            }
            unread(c);
            String text = s.toString();
            TokenType type = (TokenType) KEYWORDS.get(text);
            if (type == null) {
                // Lookup is case-sensitive: "True" is an ID, and only "true" and "false" are
                // BOOLEAN.
                type = text.equals("true") || text.equals("false") ? TokenType.BOOLEAN : TokenType.ID;
            }
            return token(type, text, tokLine, tokColumn);
        }
        if (Character.isDigit(c)) {
            StringBuilder s = new StringBuilder();
            // Digits only, with no sign, decimal point or range check: "12.5" gives INTEGER 12,
            // DOT, INTEGER 5.
            for (; c != -1 && Character.isDigit(c); c = read()) {
                s.append((char) c);
            }
            unread(c);
            return token(TokenType.INTEGER, s.toString(), tokLine, tokColumn);
        }
        if (c == '"' || c == '\'') {
            return token(TokenType.STRING, readString(c), tokLine, tokColumn);
        }
        TokenType type;
        String text = String.valueOf((char) c);
        switch (c) {
            case '?': type = TokenType.TIF; break;
            case ':': type = TokenType.COLON; break;
            case '{': type = TokenType.LCB; break;
            case '}': type = TokenType.RCB; break;
            case '[': type = TokenType.LSB; break;
            case ']': type = TokenType.RSB; break;
            case '(': type = TokenType.LPAR; break;
            case ')': type = TokenType.RPAR; break;
            case '.': type = TokenType.DOT; break;
            case ',': type = TokenType.COMMA; break;
            case ';': type = TokenType.END; break;
            case '|':
            case '&':
                // A single '|' or '&' is an error; only the doubled forms exist.
                if (!accept(c)) {
                    throw error("Carácter inesperado '" + text + "'", tokLine, tokColumn);
                }
                type = c == '|' ? TokenType.OR : TokenType.AND;
                text += text;
                break;
            case '!':
            case '=':
                if (accept('=')) {
                    type = TokenType.REL;
                    text += "=";
                } else {
                    type = c == '!' ? TokenType.NEG : TokenType.ASSIGN;
                }
                break;
            case '<':
            case '>':
                type = TokenType.REL;
                if (accept('=')) {
                    text += "=";
                }
                break;
            case '+':
            case '-':
                // "++" is tried before "+=", so "++=" lexes as SUM2 then ASSIGN.
                if (accept(c)) {
                    type = TokenType.SUM2;
                    text += text;
                } else if (accept('=')) {
                    type = TokenType.OPASSIGN;
                    text += "=";
                } else {
                    type = TokenType.SUM;
                }
                break;
            // '%' has no compound form, so "%=" lexes as MUL then ASSIGN.
            case '%':
                type = TokenType.MUL;
                break;
            // A '/' arrives here only when it is not followed by '/' or '*', since skipBlanks
            // consumes those as comments.
            case '*':
            case '/':
                if (accept('=')) {
                    type = TokenType.OPASSIGN;
                    text += "=";
                } else {
                    type = TokenType.MUL;
                }
                break;
            default:
                throw error("Carácter inesperado '" + text + "'", tokLine, tokColumn);
        }
        return token(type, text, tokLine, tokColumn);
    }

    /** Skips blanks and comments and returns the first character of the next token. */
    private int skipBlanks() throws IOException {
        for (;;) {
            int c = read();
            if (c == '/') {
                int d = read();
                if (d == '/') {
                    while ((c = read()) != -1 && c != '\n') {
                    }
                    continue;
                }
                if (d == '*') {
                    int prev = 0;
                    while ((c = read()) != -1 && !(prev == '*' && c == '/')) {
                        prev = c;
                    }
                    if (c == -1) {
                        // The position reported is the end of input, not where the comment opened.
                        throw error("Comentario sin cerrar", line, column);
                    }
                    continue;
                }
                // A lone '/' puts back the next character and is returned as the token start.
                unread(d);
                return c;
            }
            if (c == -1 || !Character.isWhitespace(c)) {
                return c;
            }
        }
    }

    private String readString(int quote) throws IOException {
        StringBuilder s = new StringBuilder();
        // A string ends only at the quote that opened it, so the other quote may appear unescaped.
        for (int c = read(); c != quote; c = read()) {
            if (c == -1 || c == '\n') {
                throw error("Cadena sin cerrar", line, column);
            }
            if (c == '\\') {
                c = read();
                // Unknown escapes keep the escaped character, so \" \' and \\ give the character
                // itself.
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'u':
                        char[] hex = new char[4];
                        for (int i = 0; i < 4; i++) {
                            hex[i] = (char) read();
                        }
                        c = Integer.parseInt(new String(hex), 16);
                        break;
                    case -1: throw error("Cadena sin cerrar", line, column);
                    default: break;
                }
            }
            s.append((char) c);
        }
        return s.toString();
    }

    /**
     * Errors are unchecked and carry the position first, e.g. "Error (3:7): Cadena sin cerrar".
     */
    private RuntimeException error(String message, int line, int column) {
        return new RuntimeException("Error (" + line + ":" + column + "): " + message);
    }

    @Override
    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            // Ignorado
        }
    }
}
