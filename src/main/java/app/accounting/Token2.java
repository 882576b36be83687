package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lib.util.ValueHolder;

/**
 * Token of a query lexer. Codes index the names and byCode tables, so every code must stay within
 * 0..LAST_TOKEN. Keyword and ERROR tokens are shared singletons; literal, identifier and parameter
 * tokens are built fresh and carry a value.
 */
public final class Token2 implements ValueHolder {

    /**
     * Returns the shared token for a code. Only PARAM may have no shared instance, and it gets a
     * new token each call so that each parameter holds its own value. Other null slots (the
     * literal and operator codes) trip the assert, or return null when asserts are off.
     */
    public static Token2 forCode(int i) {
        Token2 token = Token2.byCode[i];
        if (token == null) {
            assert i == Token2.PARAM;
            token = new Token2(Token2.PARAM);
        }
        return token;
    }
    /**
     * Keyword lookup is an exact, case-sensitive match on the table names, so "select" becomes an
     * identifier, not SELECT. Any unmatched word, including the empty string, becomes an
     * IDENTIFICE token carrying that text.
     */
    public static Token2 forKeyword(String s) {
        Token2 token = (Token2) Token2.keywords.get(s);
        return token == null ? new Token2(Token2.IDENTIFICE, s) : token;
    }
    
    /**
     * Builds a valued token from a code and its value. Boolean and operator codes map onto the
     * shared constants, so no duplicate PLUS or TRUE tokens are created. The cast must match the
     * code, or a ClassCastException follows.
     */
    public static Token2 of(int i, Object obj) {
        switch (i) {
            case Token2.LOGIC:
                return Token2.forBoolean((Boolean) obj);
            case Token2.CHAR:
            case Token2.IDENTIFICE:
                return new Token2(i, (String) obj);
            case Token2.INTEGER:
                return new Token2(i, (Integer) obj);
            case Token2.DECIMAL:
                return new Token2(i, (BigDecimal) obj);
            case Token2.ADDOP:
                return Token2.forAddOp((String) obj);
            case Token2.MULOP:
                return Token2.forMulOp((String) obj);
            case Token2.RELOP:
                return Token2.forRelOp((String) obj);
            default:
                throw new AssertionError();
        }
    }
    /**
     * Mirror of write: the code tag has already been read, and this reads the payload that write
     * emitted for it. Payload reads must stay in the same order and format as the matching branch
     * in write.
     */
    public static Token2 read(int i, DataReader animVal) throws IOException {
        switch (i) {
            case Token2.LOGIC:
                return Token2.forBoolean(animVal.readBoolean());
            case Token2.ADDOP:
                return Token2.forAddOp(animVal.readString());
            case Token2.MULOP:
                return Token2.forMulOp(animVal.readString());
            case Token2.RELOP:
                return Token2.forRelOp(animVal.readString());
            case Token2.CHAR:
            case Token2.IDENTIFICE:
                return new Token2(i, animVal.readString());
            case Token2.DECIMAL:
                return new Token2(i, animVal.readDecimal());
            case Token2.INTEGER:
                return new Token2(i, animVal.readInt());
            // PARAM has no payload on the stream and is rebuilt empty, as write emits only the tag
            // for named codes.
            case Token2.PARAM:
                return new Token2(Token2.PARAM);
            // Named codes carry no payload, so the shared instance is returned.
            default:
                return Token2.forCode(i);
        }
    }

    private static Token2 forBoolean(boolean b) {
        return b ? Token2.TRUE_TOKEN : Token2.FALSE_TOKEN;
    }
    public static Token2 forAddOp(String s) {
        switch (s) {
            case "+":
                return Token2.PLUS;
            case "-":
                return Token2.MINUS;
            // Unknown operator text yields the ERROR token, not an exception, so callers must
            // check the code.
            default:
                return Token2.forCode(Token2.ERROR);
        }
    }
    public static Token2 forMulOp(String s) {
        switch (s) {
            case "*":
                return Token2.TIMES;
            case "/":
                return Token2.DIVIDE;
            default:
                return Token2.forCode(Token2.ERROR);
        }
    }
    public static Token2 forRelOp(String s) {
        switch (s) {
            case "<":
                return Token2.LESS;
            case "<=":
                return Token2.LESS_EQUAL;
            case ">":
                return Token2.GREATER;
            case ">=":
                return Token2.GREATER_EQUAL;
            case "<>":
                return Token2.NOT_EQUAL;
            case "=":
                return Token2.EQUAL;
            // "*=" is accepted as an outer join comparison, next to the usual relational
            // operators.
            case "*=":
                return Token2.OUTER_JOIN;
            default:
                return Token2.forCode(Token2.ERROR);
        }
    }
    
    /**
     * Fixed at construction. The value is final in practice for every code but PARAM, whose value
     * setObject replaces.
     */
    private final int code;
    private Object value;
    
    private Token2(int code) {
        this.code = code;
    }
    private Token2(int code, Object value) {
        this.code = code;
        this.value = value;
    }
    
    /**
     * Writes the code as a single tag, plus a payload only for codes without a fixed name. Codes
     * must fit in one byte, which holds while LAST_TOKEN is 103.
     */
    public void write(DataWriter dataWriter) throws IOException {
        dataWriter.writeTag(this.code);
        // Named codes, PARAM included, write no payload, so a parameter value is never serialized
        // here.
        if (Token2.names[this.code] == null) {
            switch (this.code) {
                case Token2.LOGIC:
                    dataWriter.writeBoolean((Boolean) this.value);
                    break;
                case Token2.CHAR:
                case Token2.IDENTIFICE:
                case Token2.ADDOP:
                case Token2.MULOP:
                case Token2.RELOP:
                    dataWriter.writeString((String) this.value);
                    break;
                case Token2.DECIMAL:
                    dataWriter.writeDecimal((BigDecimal) this.value);
                    break;
                case Token2.INTEGER:
                    dataWriter.writeInt((Integer) this.value);
                    break;
                default:
                    throw new AssertionError(this.code);
            }
        }
    }
    
    public int getCode() {
        return this.code;
    }
    /**
     * Only parameter tokens may take a value. Shared keyword singletons must never be changed this
     * way, or every user of them would see the change.
     */
    @Override
    public void setObject(Object value) {
        assert this.code == Token2.PARAM;
        this.value = value;
    }
    @Override
    public Object getObject() {
        return this.value;
    }
    
    /**
     * Named codes print their fixed text. The others print their value, so a valued token with a
     * null value throws here.
     */
    @Override
    public String toString() {
        String name = Token2.names[this.code];
        return name == null ? this.value.toString() : name;
    }
    
    // Token codes:
    
    // Special tokens
    public static final int ERROR = 0;
    public static final int LOGIC = 13;
    // Operator tokens
    public static final int ADDOP = 88;
    public static final int MULOP = 58;
    public static final int RELOP = 75;
    // Literal tokens
    public static final int CHAR = 15;
    public static final int DECIMAL = 64;
    public static final int IDENTIFICE = 60;
    public static final int INTEGER = 63;
    // Keyword tokens
    public static final int ADD = 1;
    public static final int ALL = 2;
    public static final int ALTER = 3;
    public static final int AND = 4;
    public static final int ANY = 5;
    public static final int ARRAY = 6;
    public static final int AS = 7;
    public static final int ASC = 8;
    public static final int AVG = 9;
    public static final int BIGINT = 10;
    public static final int BINARY = 11;
    public static final int BIT = 12;
    public static final int BY = 14;
    public static final int CALL = 16;
    public static final int CASCADE = 17;
    public static final int CHAR_TYPE = 18;
    public static final int CHECKPOINT = 19;
    public static final int COMMA = 20;
    public static final int COMMENT = 21;
    public static final int COMMIT = 22;
    public static final int COUNT = 23;
    public static final int CREATE = 24;
    public static final int DATABASE = 25;
    public static final int DATE_TYPE = 26;
    public static final int DECIMAL_TYPE = 27;
    public static final int DEFAULT = 28;
    public static final int DELETE = 29;
    public static final int DESC = 30;
    public static final int DISTINCT = 31;
    public static final int RIGHT_PAREN = 32;
    public static final int DROP = 33;
    public static final int EXCLUSIVE = 34;
    /**
     * Out of sequence with its neighbours. It equals LAST_TOKEN, so the tables must stay sized
     * LAST_TOKEN + 1 to hold it.
     */
    public static final int FIN_SENTENCIA = 103;
    public static final int FOREIGN = 36;
    public static final int FROM = 37;
    public static final int GET = 38;
    public static final int GRANT = 39;
    public static final int GROUP = 40;
    public static final int HAVING = 41;
    public static final int HOME = 42;
    public static final int IN = 44;
    public static final int INDEX = 45;
    public static final int INSERT = 46;
    public static final int INTEGER_TYPE = 47;
    public static final int INTO = 48;
    public static final int LEFT_PAREN = 49;
    public static final int IS = 50;
    public static final int KEY = 51;
    public static final int LIKE = 52;
    public static final int LOCK = 53;
    public static final int LONG = 54;
    public static final int MAX = 55;
    public static final int MIN = 56;
    public static final int MODE = 57;
    public static final int NCHAR = 59;
    public static final int NOT = 61;
    public static final int NULL = 62;
    public static final int ON = 65;
    public static final int OR = 66;
    public static final int ORDER = 67;
    public static final int PARAM = 68;
    public static final int PRIMARY = 69;
    public static final int PRIVILEGES = 70;
    public static final int PROCEDURE = 71;
    public static final int PUBLIC = 72;
    public static final int READ = 73;
    public static final int REFERENCES = 74;
    public static final int REVOKE = 76;
    public static final int ROLLBACK = 77;
    public static final int SAVEPOINT = 78;
    public static final int SCHEME = 79;
    public static final int SCRIPT = 80;
    public static final int SELECT = 81;
    public static final int SERIALIZABLE = 82;
    public static final int SET = 83;
    public static final int SHARED = 84;
    public static final int SMALLINT = 85;
    public static final int STRUCT = 86;
    public static final int SUM = 87;
    public static final int TABLE = 89;
    public static final int TIME = 90;
    public static final int TIMESTAMP = 91;
    public static final int TINYINT = 92;
    public static final int TO = 93;
    public static final int TRANSACTION = 94;
    public static final int UNCOMMITTED = 95;
    public static final int UNION = 96;
    public static final int UNIQUE = 97;
    public static final int UPDATE = 98;
    public static final int USER = 99;
    public static final int VALUES = 100;
    public static final int VIEW = 101;
    public static final int WHERE = 102;
    
    /**
     * Largest code in use. Adding a higher code means raising this value, or the table writes fail
     * at class initialisation.
     */
    public static final int LAST_TOKEN = 103;
    
    private static final Map keywords;
    private static final String[] names;
    private static final Token2[] byCode;
    
    /**
     * These constants must come before the static block, which puts TRUE_TOKEN and FALSE_TOKEN
     * into the keyword map. Static initialisers run in source order.
     */
    private static final Token2 TRUE_TOKEN = new Token2(Token2.LOGIC, true);
    private static final Token2 FALSE_TOKEN = new Token2(Token2.LOGIC, false);
    private static final Token2 PLUS = new Token2(Token2.ADDOP, "+");
    private static final Token2 MINUS = new Token2(Token2.ADDOP, "-");
    private static final Token2 TIMES = new Token2(Token2.MULOP, "*");
    private static final Token2 DIVIDE = new Token2(Token2.MULOP, "/");
    private static final Token2 LESS = new Token2(Token2.RELOP, "<");
    private static final Token2 LESS_EQUAL = new Token2(Token2.RELOP, "<=");
    private static final Token2 GREATER = new Token2(Token2.RELOP, ">");
    private static final Token2 GREATER_EQUAL = new Token2(Token2.RELOP, ">=");
    private static final Token2 NOT_EQUAL = new Token2(Token2.RELOP, "<>");
    private static final Token2 EQUAL = new Token2(Token2.RELOP, "=");
    private static final Token2 OUTER_JOIN = new Token2(Token2.RELOP, "*=");
    
    static {
        keywords = new HashMap();
        
        // Slots left null mark codes whose tokens carry a value. write and toString depend on
        // that.
        names = new String[Token2.LAST_TOKEN + 1];
        
        // Special tokens
        names[Token2.ERROR] = "ERROR";
        
        // Keyword tokens
        names[Token2.ADD] = "ADD";
        names[Token2.ALL] = "ALL";
        names[Token2.ALTER] = "ALTER";
        names[Token2.AND] = "AND";
        names[Token2.ANY] = "ANY";
        names[Token2.ARRAY] = "ARRAY";
        names[Token2.AS] = "AS";
        names[Token2.ASC] = "ASC";
        names[Token2.AVG] = "AVG";
        names[Token2.BIGINT] = "BIGINT";
        names[Token2.BINARY] = "BINARY";
        names[Token2.BIT] = "BIT";
        names[Token2.BY] = "BY";
        names[Token2.CALL] = "CALL";
        names[Token2.CASCADE] = "CASCADE";
        names[Token2.CHAR_TYPE] = "CHAR";
        names[Token2.CHECKPOINT] = "CHECKPOINT";
        names[Token2.COMMA] = ",";
        names[Token2.COMMENT] = "COMMENT";
        names[Token2.COMMIT] = "COMMIT";
        names[Token2.COUNT] = "COUNT";
        names[Token2.CREATE] = "CREATE";
        names[Token2.DATABASE] = "DATABASE";
        names[Token2.DATE_TYPE] = "DATE";
        names[Token2.DECIMAL_TYPE] = "DECIMAL";
        names[Token2.DEFAULT] = "DEFAULT";
        names[Token2.DELETE] = "DELETE";
        names[Token2.DESC] = "DESC";
        names[Token2.DISTINCT] = "DISTINCT";
        names[Token2.RIGHT_PAREN] = ")";
        names[Token2.DROP] = "DROP";
        names[Token2.EXCLUSIVE] = "EXCLUSIVE";
        names[Token2.FIN_SENTENCIA] = "FIN_SENTENCIA";
        names[Token2.FOREIGN] = "FOREIGN";
        names[Token2.FROM] = "FROM";
        names[Token2.GET] = "GET";
        names[Token2.GRANT] = "GRANT";
        names[Token2.GROUP] = "GROUP";
        names[Token2.HAVING] = "HAVING";
        names[Token2.HOME] = "HOME";
        names[Token2.IN] = "IN";
        names[Token2.INDEX] = "INDEX";
        names[Token2.INSERT] = "INSERT";
        names[Token2.INTEGER_TYPE] = "INTEGER";
        names[Token2.INTO] = "INTO";
        names[Token2.LEFT_PAREN] = "(";
        names[Token2.IS] = "IS";
        names[Token2.KEY] = "KEY";
        names[Token2.LIKE] = "LIKE";
        names[Token2.LOCK] = "LOCK";
        names[Token2.LONG] = "LONG";
        names[Token2.MAX] = "MAX";
        names[Token2.MIN] = "MIN";
        names[Token2.MODE] = "MODE";
        names[Token2.NCHAR] = "NCHAR";
        names[Token2.NOT] = "NOT";
        names[Token2.NULL] = "NULL";
        names[Token2.ON] = "ON";
        names[Token2.OR] = "OR";
        names[Token2.ORDER] = "ORDER";
        names[Token2.PARAM] = "?";
        names[Token2.PRIMARY] = "PRIMARY";
        names[Token2.PRIVILEGES] = "PRIVILEGES";
        names[Token2.PROCEDURE] = "PROCEDURE";
        names[Token2.PUBLIC] = "PUBLIC";
        names[Token2.READ] = "READ";
        names[Token2.REFERENCES] = "REFERENCES";
        names[Token2.REVOKE] = "REVOKE";
        names[Token2.ROLLBACK] = "ROLLBACK";
        names[Token2.SAVEPOINT] = "SAVEPOINT";
        names[Token2.SCHEME] = "SCHEME";
        names[Token2.SCRIPT] = "SCRIPT";
        names[Token2.SELECT] = "SELECT";
        names[Token2.SERIALIZABLE] = "SERIALIZABLE";
        names[Token2.SET] = "SET";
        names[Token2.SHARED] = "SHARED";
        names[Token2.SMALLINT] = "SMALLINT";
        names[Token2.STRUCT] = "STRUCT";
        names[Token2.SUM] = "SUM";
        names[Token2.TABLE] = "TABLE";
        names[Token2.TIME] = "TIME";
        names[Token2.TIMESTAMP] = "TIMESTAMP";
        names[Token2.TINYINT] = "TINYINT";
        names[Token2.TO] = "TO";
        names[Token2.TRANSACTION] = "TRANSACTION";
        names[Token2.UNCOMMITTED] = "UNCOMMITTED";
        names[Token2.UNION] = "UNION";
        names[Token2.UNIQUE] = "UNIQUE";
        names[Token2.UPDATE] = "UPDATE";
        names[Token2.USER] = "USER";
        names[Token2.VALUES] = "VALUES";
        names[Token2.VIEW] = "VIEW";
        names[Token2.WHERE] = "WHERE";
        
        byCode = new Token2[Token2.LAST_TOKEN + 1];
        
        // Codes that carry a value get no shared instance and no keyword entry. Every other code,
        // including unused numbers such as 35 and 43, gets a singleton, and its name goes in the
        // map. The null names of the unused codes end up as a null key, each later one replacing
        // the last.
        for (int i = 0; i <= Token2.LAST_TOKEN; i++) {
            switch (i) {
                case Token2.ERROR:
                    Token2.byCode[i] = new Token2(i);
                    break;
                case Token2.CHAR:
                case Token2.DECIMAL:
                case Token2.IDENTIFICE:
                case Token2.INTEGER:
                case Token2.LOGIC:
                case Token2.PARAM:
                    Token2.byCode[i] = null;
                    break;
                case Token2.ADDOP:
                    Token2.byCode[i] = null;
                    break;
                case Token2.MULOP:
                    Token2.byCode[i] = null;
                    break;
                case Token2.RELOP:
                    Token2.byCode[i] = null;
                    break;
                default:
                    Token2.byCode[i] = new Token2(i);
                    Token2.keywords.put(Token2.names[i], Token2.byCode[i]);
            }
        }
        
        // TRUE and FALSE resolve through the keyword map to LOGIC tokens, even though they have no
        // code of their own.
        Token2.keywords.put("TRUE", Token2.TRUE_TOKEN);
        Token2.keywords.put("FALSE", Token2.FALSE_TOKEN);
    }
    
}
