/*
 * Describes the columns shared by SQLRow records: an ordered list of Column entries plus a map
 * from name to 1-based id. Columns are added or retyped only while the type is open, under the
 * instance mutex. setClosed freezes it and is reached from every SQLRow constructor and from the
 * metadata computation. hasBlobs and getInternalCodes compute lazily, and once, a per-column code
 * array through SqlTypes together with a BLOB flag.
 */
package client.jdbc;

import app.accounting.SqlTypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.LockHandle;
import lib.util.Mutex;
import lib.util.XDate;
import lib.util.XTime;

import static java.sql.Types.*;

final
public class SQLRowType
{
    private final
    Mutex lock= new Mutex();

    /**
     * Maps each interned name to its Integer id, which is the list size just after the column was
     * appended.
     */
    private final
    HashMap indexByName= new HashMap();
    private final
    ArrayList<Column> columns= new ArrayList();

    private boolean closed;
    private boolean hasBlobFlag;
    private int[]   internalCodes;

    public SQLRowType () { }

    public SQLRowType newCopy() {
           // The copy starts open even when this type is closed, and its codes and BLOB flag are
           // recomputed on first use.
           SQLRowType copy = new SQLRowType();

           copy.columns.addAll  ( columns );
           copy.indexByName.putAll( indexByName );

           return copy;
    }

    public void setClosed() { try (LockHandle held = lock.acquire()) {
            // Idempotent: the list is trimmed only on the first call.
            if (!closed) {
                  closed = true;
                columns.trimToSize();
            }
        }
    }

    public void add (String column, int type) { add(column, type, null); }

    public void add (String column, int type, Object defaultValue) { try (LockHandle held = lock.acquire()) {
             assert !closed : "Tipo cerrado";
             column = column.intern();

            columns.add(new Column(column, type, defaultValue));

            // Repeated names throw AssertionError even with assertions disabled, because this is
            // an explicit throw and not an assert.
            if ( indexByName.put(column,columns.size()) != null)
                throw new AssertionError("Columna repetida: " +column);
          }
    }

    /**
     * Define una columna sin tipo de dato definido (constante OTHER).
     */
    public void add(String column) { add(column, OTHER); }

    public boolean contains(String column) { return indexByName.containsKey(column); }

    /**
     * Returns 0 for unknown names, the sentinel that callers test with k > 0. getId instead
     * asserts, and without assertions an unknown name throws NullPointerException on unboxing.
     */
    public int     searchId(String column) { Integer k = (Integer) indexByName.get(column);  return k == null ? 0 : k; }
    public int         getId(String column) { Integer  k = (Integer) indexByName.get(column); assert k != null : "No existe la columna " + column; return k; }
    public int getColumnCount() { return columns.size(); }
    public String   getName(int k) { return columns.get(k-1).name; }
    public   int    getType(int k) { return columns.get(k-1).sqlType;        }
    public   int    getType(String column) { return getType( getId(column) );  }

    public
    Object getDefault(int k) { return columns.get(k-1).defaultValue;        }
    public
    Object getDefault(String column) { return getDefault( getId(column) );  }

    public
    void setType(int k,int type) { setType(k, type, null); }

    public
    void setType(int k,int type, Object defaultValue) { try (LockHandle held = lock.acquire()) {
            assert !closed : "Tipo cerrado";

            // Keeps the name and position, so the name map needs no update. Omitting the default
            // resets it to null.
            String column = columns.get(k -1).name;
                   columns.set         (k -1, new Column(column, type, defaultValue));
          }
    }

    public void setType(String column, int type) { setType( getId(column), type ); }

    public void setType(String column, int type, Object defaultValue) { setType( getId(column), type, defaultValue ); }

    public static
    Object valueOf (int type,String value)
    { if (value == null) return null;

        switch (type) {
            case NCHAR:
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:return value;

            case INTEGER: return Integer.valueOf  (value);
                case BIGINT: return Long.valueOf  (value);
             case TINYINT: return Byte.valueOf(value);
           case SMALLINT: return Short.valueOf(value);

                    case BIT: if ("TRUE" .equalsIgnoreCase(value)) return Boolean.TRUE ;
                              if ("FALSE".equalsIgnoreCase(value)) return Boolean.FALSE;
                              throw new IllegalArgumentException("Valor booleano erróneo: " +value);

                case DECIMAL:case NUMERIC: return new BigDecimal(value);
                     case DATE: return XDate.get(value);
                     case TIME: return XTime.get(value);
             default : throw new AssertionError();
        }
    }

    public String enumColumns() {
            StringBuilder buf = new StringBuilder();

        // Each name is prefixed with a comma and substring(1) drops the first one, so columns a,
        // b, c give "a,b,c". With no columns, substring(1) on an empty string throws
        // StringIndexOutOfBoundsException.
        for (Column s : columns) { buf.append(',');
             buf.append(s.name);
        }
        return buf.substring(1);
    }

    final
    static
    Class BYTES_CLASS= new byte[0].getClass();

    protected final
    Column getColumn(int column) { return columns.get(column -1); }

    public boolean hasBlobs() {
        // A null internalCodes means the metadata has not been computed yet. Both checks run under
        // the lock, so it is computed once.
        try (LockHandle held = lock.acquire()) { if (internalCodes == null) computeMetadata();
            return hasBlobFlag;
        }
    }

    public int[] getInternalCodes() {
        try (LockHandle held = lock.acquire()) { if (internalCodes == null) computeMetadata();
          // Returns the cached array itself, not a copy.
          return internalCodes;
        }
    }

    private
    void computeMetadata() { setClosed();
        final int[] codes= new int[columns.size()];

        for (int i= 0; i < codes.length; i++) { int type= columns.get(i).sqlType;
                 if (type == BLOB)  hasBlobFlag = true; else
            if (type == OTHER) throw new AssertionError("Tipo no válido: hay columnas de tipo OTHER");

             codes[i] = SqlTypes.toInternalCode(type);
        }
        internalCodes = codes;
    }
}
