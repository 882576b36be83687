/*
 * Represents the tokens of the SQL dialect, each identified by an integer code that also serves as
 * its serialized tag. Keyword and punctuation tokens are shared instances, looked up by code in
 * byCode or by spelling in keywords, and toString returns their spelling from names. Literals and
 * identifiers carry a value and are created for each occurrence. Booleans and operators map to
 * shared constants chosen by value. Each parameter marker gets its own instance because it stores
 * a bound value. write emits the code plus, for tokens without a fixed spelling, the value; read
 * rebuilds a token from a code the caller has already read.
 */
package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lib.util.ValueHolder;

public final class SqlToken implements ValueHolder {

    /**
     * byCode holds a shared instance for fixed-spelling codes and null for the value-carrying
     * ones. Of those, PARAM is the only one expected here, and it gets a new token so bound values
     * are never shared. Codes outside 0 to LAST_TOKEN throw ArrayIndexOutOfBoundsException.
     */
    public static SqlToken forCode(int i) {
        SqlToken token = SqlToken.byCode[i];
        if (token == null) {
            assert i == SqlToken.PARAM;
            token = new SqlToken(SqlToken.PARAM);
        }
        return token;
    }
    /**
     * The lookup is exact and case-sensitive. "SELECT" returns the shared SELECT token, while
     * "select" becomes a new identifier. "CHAR" gives the type keyword CHAR_TYPE rather than a
     * CHAR literal, and "TRUE" and "FALSE" give the logic constants. "?" is not registered, so it
     * also becomes an identifier.
     */
    public static SqlToken forKeyword(String s) {
        SqlToken token = (SqlToken) SqlToken.keywords.get(s);
        return token == null ? new SqlToken(SqlToken.IDENTIFICE, s) : token;
    }
    
    /**
     * Builds a token from a code and an already-parsed value. Operator strings outside the known
     * set yield the shared ERROR token. Any other code, PARAM included, raises AssertionError.
     */
    public static SqlToken of(int i, Object obj) {
        switch (i) {
            case SqlToken.LOGIC:
                return SqlToken.forBoolean((Boolean) obj);
            case SqlToken.CHAR:
            case SqlToken.IDENTIFICE:
                return new SqlToken(i, (String) obj);
            case SqlToken.INTEGER:
                return new SqlToken(i, (Integer) obj);
            case SqlToken.DECIMAL:
                return new SqlToken(i, (BigDecimal) obj);
            case SqlToken.ADDOP:
                return SqlToken.forAddOp((String) obj);
            case SqlToken.MULOP:
                return SqlToken.forMulOp((String) obj);
            case SqlToken.RELOP:
                return SqlToken.forRelOp((String) obj);
            default:
                throw new AssertionError();
        }
    }
    /**
     * Reverses write for a code the caller has already read. Operators are read as their symbol
     * and mapped back to the shared constants, and literals and identifiers read their payload.
     * PARAM yields a new unbound token, and every other code resolves through forCode to its
     * shared instance.
     */
    public static SqlToken read(int i, DataReader animVal) throws IOException {
        switch (i) {
            case SqlToken.LOGIC:
                return SqlToken.forBoolean(animVal.readBoolean());
            case SqlToken.ADDOP:
                return SqlToken.forAddOp(animVal.readString());
            case SqlToken.MULOP:
                return SqlToken.forMulOp(animVal.readString());
            case SqlToken.RELOP:
                return SqlToken.forRelOp(animVal.readString());
            case SqlToken.CHAR:
            case SqlToken.IDENTIFICE:
                return new SqlToken(i, animVal.readString());
            case SqlToken.DECIMAL:
                return new SqlToken(i, animVal.readDecimal());
            case SqlToken.INTEGER:
                return new SqlToken(i, animVal.readInt());
            case SqlToken.PARAM:
                return new SqlToken(SqlToken.PARAM);
            default:
                return SqlToken.forCode(i);
        }
    }

    /**
     * Shared constants, so every true literal is the same instance.
     */
    private static SqlToken forBoolean(boolean b) {
        return b ? SqlToken.TRUE_TOKEN : SqlToken.FALSE_TOKEN;
    }
    /**
     * An unknown symbol such as "%" maps to the ERROR token instead of throwing.
     */
    public static SqlToken forAddOp(String s) {
        switch (s) {
            case "+":
                return SqlToken.PLUS;
            case "-":
                return SqlToken.MINUS;
            default:
                return SqlToken.forCode(SqlToken.ERROR);
        }
    }
    public static SqlToken forMulOp(String s) {
        switch (s) {
            case "*":
                return SqlToken.TIMES;
            case "/":
                return SqlToken.DIVIDE;
            default:
                return SqlToken.forCode(SqlToken.ERROR);
        }
    }
    /**
     * "*=" is recognised as an outer-join comparison and returns OUTER_JOIN; any unmatched string
     * gives ERROR.
     */
    public static SqlToken forRelOp(String s) {
        switch (s) {
            case "<":
                return SqlToken.LESS;
            case "<=":
                return SqlToken.LESS_EQUAL;
            case ">":
                return SqlToken.GREATER;
            case ">=":
                return SqlToken.GREATER_EQUAL;
            case "<>":
                return SqlToken.NOT_EQUAL;
            case "=":
                return SqlToken.EQUAL;
            case "*=":
                return SqlToken.OUTER_JOIN;
            default:
                return SqlToken.forCode(SqlToken.ERROR);
        }
    }
    
    /**
     * Token kind; it is also the byte that write emits as the tag and the index into names and
     * byCode.
     */
    private final int code;
    /**
     * Holds the literal text or number, the boolean, the operator symbol, or, for PARAM, the value
     * bound later; it is null for keyword tokens.
     */
    private Object value;
    
    private SqlToken(int code) {
        this.code = code;
    }
    private SqlToken(int code, Object value) {
        this.code = code;
        this.value = value;
    }
    
    /**
     * Tokens with a spelling in names are written as the code alone. INTEGER 42 becomes tag 63
     * followed by 00 00 00 2A, and SELECT becomes the single byte 81. PARAM has the spelling "?",
     * so its bound value is never written.
     */
    public void write(DataWriter dataWriter) throws IOException {
        dataWriter.writeTag(this.code);
        if (SqlToken.names[this.code] == null) {
            switch (this.code) {
                case SqlToken.LOGIC:
                    dataWriter.writeBoolean((Boolean) this.value);
                    break;
                case SqlToken.CHAR:
                case SqlToken.IDENTIFICE:
                case SqlToken.ADDOP:
                case SqlToken.MULOP:
                case SqlToken.RELOP:
                    dataWriter.writeString((String) this.value);
                    break;
                case SqlToken.DECIMAL:
                    dataWriter.writeDecimal((BigDecimal) this.value);
                    break;
                case SqlToken.INTEGER:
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
    @Override
    public void setObject(Object value) {
        // Only parameter tokens take a value. Keyword, boolean and operator tokens are shared
        // instances, so binding a value to one of them would affect every use.
        assert this.code == SqlToken.PARAM;
        this.value = value;
    }
    @Override
    public Object getObject() {
        return this.value;
    }
    
    @Override
    public String toString() {
        // Value-carrying tokens print their raw value, so a CHAR literal prints without quotes.
        String name = SqlToken.names[this.code];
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
     * Highest code in use. names and byCode are sized LAST_TOKEN + 1 so that this code is a valid
     * index; any new code must stay at or below it, or the arrays must grow.
     */
    public static final int LAST_TOKEN = 103;
    
    private static final Map keywords;
    private static final String[] names;
    private static final SqlToken[] byCode;
    
    /**
     * These constants are set before the static block below runs, because static initialisers
     * execute in textual order; moving the block above them would register null for TRUE and
     * FALSE.
     */
    private static final SqlToken TRUE_TOKEN = new SqlToken(SqlToken.LOGIC, true);
    private static final SqlToken FALSE_TOKEN = new SqlToken(SqlToken.LOGIC, false);
    private static final SqlToken PLUS = new SqlToken(SqlToken.ADDOP, "+");
    private static final SqlToken MINUS = new SqlToken(SqlToken.ADDOP, "-");
    private static final SqlToken TIMES = new SqlToken(SqlToken.MULOP, "*");
    private static final SqlToken DIVIDE = new SqlToken(SqlToken.MULOP, "/");
    private static final SqlToken LESS = new SqlToken(SqlToken.RELOP, "<");
    private static final SqlToken LESS_EQUAL = new SqlToken(SqlToken.RELOP, "<=");
    private static final SqlToken GREATER = new SqlToken(SqlToken.RELOP, ">");
    private static final SqlToken GREATER_EQUAL = new SqlToken(SqlToken.RELOP, ">=");
    private static final SqlToken NOT_EQUAL = new SqlToken(SqlToken.RELOP, "<>");
    private static final SqlToken EQUAL = new SqlToken(SqlToken.RELOP, "=");
    private static final SqlToken OUTER_JOIN = new SqlToken(SqlToken.RELOP, "*=");
    
    static {
        keywords = new HashMap();
        
        // Spellings indexed by code; a null entry marks a token whose text is carried in its
        // value.
        names = new String[SqlToken.LAST_TOKEN + 1];
        
        // Special tokens
        names[SqlToken.ERROR] = "ERROR";
        
        // Keyword tokens
        names[SqlToken.ADD] = "ADD";
        names[SqlToken.ALL] = "ALL";
        names[SqlToken.ALTER] = "ALTER";
        names[SqlToken.AND] = "AND";
        names[SqlToken.ANY] = "ANY";
        names[SqlToken.ARRAY] = "ARRAY";
        names[SqlToken.AS] = "AS";
        names[SqlToken.ASC] = "ASC";
        names[SqlToken.AVG] = "AVG";
        names[SqlToken.BIGINT] = "BIGINT";
        names[SqlToken.BINARY] = "BINARY";
        names[SqlToken.BIT] = "BIT";
        names[SqlToken.BY] = "BY";
        names[SqlToken.CALL] = "CALL";
        names[SqlToken.CASCADE] = "CASCADE";
        names[SqlToken.CHAR_TYPE] = "CHAR";
        names[SqlToken.CHECKPOINT] = "CHECKPOINT";
        // Punctuation is stored like the keywords, so forKeyword also resolves ",", "(" and ")" to
        // their shared tokens.
        names[SqlToken.COMMA] = ",";
        names[SqlToken.COMMENT] = "COMMENT";
        names[SqlToken.COMMIT] = "COMMIT";
        names[SqlToken.COUNT] = "COUNT";
        names[SqlToken.CREATE] = "CREATE";
        names[SqlToken.DATABASE] = "DATABASE";
        names[SqlToken.DATE_TYPE] = "DATE";
        names[SqlToken.DECIMAL_TYPE] = "DECIMAL";
        names[SqlToken.DEFAULT] = "DEFAULT";
        names[SqlToken.DELETE] = "DELETE";
        names[SqlToken.DESC] = "DESC";
        names[SqlToken.DISTINCT] = "DISTINCT";
        names[SqlToken.RIGHT_PAREN] = ")";
        names[SqlToken.DROP] = "DROP";
        names[SqlToken.EXCLUSIVE] = "EXCLUSIVE";
        names[SqlToken.FIN_SENTENCIA] = "FIN_SENTENCIA";
        names[SqlToken.FOREIGN] = "FOREIGN";
        names[SqlToken.FROM] = "FROM";
        names[SqlToken.GET] = "GET";
        names[SqlToken.GRANT] = "GRANT";
        names[SqlToken.GROUP] = "GROUP";
        names[SqlToken.HAVING] = "HAVING";
        names[SqlToken.HOME] = "HOME";
        names[SqlToken.IN] = "IN";
        names[SqlToken.INDEX] = "INDEX";
        names[SqlToken.INSERT] = "INSERT";
        names[SqlToken.INTEGER_TYPE] = "INTEGER";
        names[SqlToken.INTO] = "INTO";
        names[SqlToken.LEFT_PAREN] = "(";
        names[SqlToken.IS] = "IS";
        names[SqlToken.KEY] = "KEY";
        names[SqlToken.LIKE] = "LIKE";
        names[SqlToken.LOCK] = "LOCK";
        names[SqlToken.LONG] = "LONG";
        names[SqlToken.MAX] = "MAX";
        names[SqlToken.MIN] = "MIN";
        names[SqlToken.MODE] = "MODE";
        names[SqlToken.NCHAR] = "NCHAR";
        names[SqlToken.NOT] = "NOT";
        names[SqlToken.NULL] = "NULL";
        names[SqlToken.ON] = "ON";
        names[SqlToken.OR] = "OR";
        names[SqlToken.ORDER] = "ORDER";
        names[SqlToken.PARAM] = "?";
        names[SqlToken.PRIMARY] = "PRIMARY";
        names[SqlToken.PRIVILEGES] = "PRIVILEGES";
        names[SqlToken.PROCEDURE] = "PROCEDURE";
        names[SqlToken.PUBLIC] = "PUBLIC";
        names[SqlToken.READ] = "READ";
        names[SqlToken.REFERENCES] = "REFERENCES";
        names[SqlToken.REVOKE] = "REVOKE";
        names[SqlToken.ROLLBACK] = "ROLLBACK";
        names[SqlToken.SAVEPOINT] = "SAVEPOINT";
        names[SqlToken.SCHEME] = "SCHEME";
        names[SqlToken.SCRIPT] = "SCRIPT";
        names[SqlToken.SELECT] = "SELECT";
        names[SqlToken.SERIALIZABLE] = "SERIALIZABLE";
        names[SqlToken.SET] = "SET";
        names[SqlToken.SHARED] = "SHARED";
        names[SqlToken.SMALLINT] = "SMALLINT";
        names[SqlToken.STRUCT] = "STRUCT";
        names[SqlToken.SUM] = "SUM";
        names[SqlToken.TABLE] = "TABLE";
        names[SqlToken.TIME] = "TIME";
        names[SqlToken.TIMESTAMP] = "TIMESTAMP";
        names[SqlToken.TINYINT] = "TINYINT";
        names[SqlToken.TO] = "TO";
        names[SqlToken.TRANSACTION] = "TRANSACTION";
        names[SqlToken.UNCOMMITTED] = "UNCOMMITTED";
        names[SqlToken.UNION] = "UNION";
        names[SqlToken.UNIQUE] = "UNIQUE";
        names[SqlToken.UPDATE] = "UPDATE";
        names[SqlToken.USER] = "USER";
        names[SqlToken.VALUES] = "VALUES";
        names[SqlToken.VIEW] = "VIEW";
        names[SqlToken.WHERE] = "WHERE";
        
        byCode = new SqlToken[SqlToken.LAST_TOKEN + 1];
        
        // Every code from 0 to LAST_TOKEN is visited. ERROR gets a shared instance but no keyword
        // entry. Value-carrying kinds stay null, so forCode and read build them per use. The
        // remaining codes get a shared instance registered under their spelling.
        for (int i = 0; i <= SqlToken.LAST_TOKEN; i++) {
            switch (i) {
                case SqlToken.ERROR:
                    SqlToken.byCode[i] = new SqlToken(i);
                    break;
                case SqlToken.CHAR:
                case SqlToken.DECIMAL:
                case SqlToken.IDENTIFICE:
                case SqlToken.INTEGER:
                case SqlToken.LOGIC:
                case SqlToken.PARAM:
                    SqlToken.byCode[i] = null;
                    break;
                case SqlToken.ADDOP:
                    SqlToken.byCode[i] = null;
                    break;
                case SqlToken.MULOP:
                    SqlToken.byCode[i] = null;
                    break;
                case SqlToken.RELOP:
                    SqlToken.byCode[i] = null;
                    break;
                default:
                    SqlToken.byCode[i] = new SqlToken(i);
                    SqlToken.keywords.put(SqlToken.names[i], SqlToken.byCode[i]);
            }
        }
        
        // Boolean literals are parsed as keywords but resolve to LOGIC tokens that carry a value.
        SqlToken.keywords.put("TRUE", SqlToken.TRUE_TOKEN);
        SqlToken.keywords.put("FALSE", SqlToken.FALSE_TOKEN);
    }
    
}
