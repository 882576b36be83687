/*
 * Holds one record as an array of values indexed by the 1-based column ids of a shared SQLRowType,
 * which the row closes on construction. Values arrive from a ResultSet, an SQLQuery, an XMap or
 * another row, matched by column name. Every write funnels into set(int, Object), which stores the
 * value as is when its class equals the column's javaClass or the column is OTHER, and otherwise
 * checks or converts it against the column's SQL type. Typed getters cast the stored object back.
 * Equality, hashing and ordering walk the columns in id order.
 */
package client.jdbc;

import app.accounting.ValueUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import lib.util.ObjectUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

import static java.sql.Types.*;

final
public class SQLRow implements NamedRow, Comparable {

    private final SQLRowType type;
    private final Object[]   values;

    /**
     * Closing the type before sizing the array keeps the column count read here in step with the
     * type; from then on add and setType assert that the type is still open.
     */
    public SQLRow (SQLRowType type) { type.setClosed();
        this.type   = type; this.values = new Object[type.getColumnCount()];
    }

    /**
     * Shares the source's type and copies its value references, so mutable values such as byte[]
     * end up shared by both rows.
     */
    public SQLRow (SQLRow row) { this(row.type);
         System.arraycopy(row.values,0, values,0, values.length);
    }

    public SQLRow (SQLRowType type, ResultSet rs) throws SQLException
    {
        this(type); set(rs);
    }

    public SQLRow (SQLRowType type, SQLQuery query) throws SQLException
    {
        this(type); set( query );
    }

    public
    SQLRowType getType () { return type; }

    @Override
    public String toString () {
        // Requires at least one column, because values[0] is read before the loop.
        StringBuilder buf = new StringBuilder(); buf.append( values[0] );
        for (int i = 1; i < values.length; i++)  buf.append( ", " + values[i] );
        return buf.toString();
    }

    public void setNulls () { Arrays.fill(values, null); }

    public void setDefaults() {
        // The type's accessors are 1-based while the array is 0-based, hence i+1. Defaults are
        // stored directly, without passing through set's checks.
        for (int i = 0 ; i < values.length; i++)
             values[i] = type.getDefault(i+1);
    }

    /**
     * Ids run from 1 to the column count, as in JDBC. An id of 0 or past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object     get (int columnId) { return     values[columnId - 1]; }
    /**
     * getId asserts that the name exists. With assertions disabled, an unknown name unboxes null
     * and throws NullPointerException.
     */
    public Object     get (String column) { return get( type.getId(column) ); }

    @Override
    final
    public Object     getObject (String column) { return get( type.getId(column) ); }

    public boolean   isNull (int    columnId) { return get(columnId) == null;  }
    public boolean   isNull (String columnId) { return get(columnId) == null;  }

    private static
    boolean fitsByte (Object o) {
        // Accepts a Byte, or an Integer in -128..127, which is kept as an Integer. For example, -5
        // passes and 200 fails. Short and Long values never pass.
        return o instanceof Byte || o instanceof Integer &&
                             (Integer) o  >= Byte.MIN_VALUE  &&
                             (Integer) o  <= Byte.MAX_VALUE;
    }

    private static
    boolean fitsShort (Object o) {
        return o instanceof Short || o instanceof Integer &&
                             (Integer) o  >= Short.MIN_VALUE  &&
                             (Integer) o  <= Short.MAX_VALUE;
    }

    /**
     * Null is always stored, whatever the column type. The fast path needs the exact class, so a
     * subclass of the column's javaClass still goes through coerceAndStore.
     */
    public void set (int columnId, Object o) { if (o == null) values[columnId -1] = null;
         else {
             Column col = type.getColumn(columnId);
             if (o.getClass() == col.javaClass  ||  col.sqlType == OTHER)  values[columnId -1] = o;
             else coerceAndStore( columnId, col.sqlType, o);
         }
    }

    private void coerceAndStore (int columnId,  int type,  Object o)
    {
        // The parameter type shadows the field, which is why column names come from this.type.
        // Only two cases convert: Character becomes String, and Integer becomes Long for BIGINT.
        // Every other case only validates and throws AssertionError naming the column. SQL types
        // with no case, such as NUMERIC, hit default and throw.
        switch (type) {
            default:     throw new AssertionError(this.type.getName(columnId) +": Tipo no definido: "+ type);
            case OTHER:    if (o instanceof Character) o= o.toString(); break;
            case NCHAR:
            case CHAR:
            case VARCHAR:
            case LONGVARCHAR:
                if (o instanceof Character) o = o.toString();
                else if (!(o instanceof String))
                             throw new AssertionError(this.type.getName(columnId) +": El objeto no es String");
                break;
            case BIT       : if (!(o instanceof Boolean))    throw new AssertionError(this.type.getName(columnId) +": El objeto no es Boolean"); break;
            case TINYINT   : if (!fitsByte(o))               throw new AssertionError(this.type.getName(columnId) +": El objeto no es Byte"); break;
            case SMALLINT  : if (!fitsShort(o))              throw new AssertionError(this.type.getName(columnId) +": El objeto no es Short"); break;
            case INTEGER   : if (!(o instanceof Integer))    throw new AssertionError(this.type.getName(columnId) +": El objeto no es Integer"); break;
            // Example: an Integer 5 written to a BIGINT column is stored as Long 5, so a later
            // getLong cast succeeds.
            case BIGINT    : if (o instanceof Integer) o= Long.valueOf( (Integer) o ); else
                             if (!(o instanceof Long))       throw new AssertionError(this.type.getName(columnId) +": El objeto no es Long"); break;
            case BINARY:
            case VARBINARY:
            case LONGVARBINARY:  if (!(o instanceof byte[])) throw new AssertionError(this.type.getName(columnId) +": El objeto no es byte[]");
                                 break;
            case DECIMAL   : if (!(o instanceof BigDecimal)) throw new AssertionError(this.type.getName(columnId) +": El objeto no es BigDecimal");    break;
            case DATE      : if (!(o instanceof XDate))      throw new AssertionError(this.type.getName(columnId) +": El objeto no es XDate"); break;
            case TIME      : if (!(o instanceof XTime))      throw new AssertionError(this.type.getName(columnId) +": El objeto no es XTime"); break;
            case STRUCT    : if (!(o instanceof XMap))       throw new AssertionError(this.type.getName(columnId) +": El objeto no es XMap"); break;
            case ARRAY     : if (!(o instanceof XArray))     throw new AssertionError(this.type.getName(columnId) +": El objeto no es XArray"); break;
            case BLOB      : if (!(o instanceof InputStream)) throw new AssertionError(this.type.getName(columnId) +": El objeto no es java.io.InputStream"); break;
        }
        values[columnId -1] = o ;
    }

    public void setNull(String column) { set(type.getId(column), null); }

    public void set(String column, Object o) { set(type.getId(column), o);  }
    public void set(String column,SQLRow  o) { set(column, o, column); }
    public void set(String column,SQLQuery o) { set(column, o, column); }
    public void set(String column,ResultSet r)throws SQLException
                                             { set(column, r, column); }
    /**
     * Reads the source column by name from the current result-set row and sends it through the
     * same checks as any other write.
     */
    public void set(String column, ResultSet rs,String sourceColumn)throws SQLException
    { set(type.getId(column), rs.getObject(sourceColumn));       }

    /**
     * Copies only result-set columns whose names the type knows, since searchId returns 0 for
     * others. Name matching is exact and case-sensitive. Columns of the type that are absent from
     * the result set keep their current values.
     */
    public void set (ResultSet rs) throws SQLException {  ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 1, cols = metaData.getColumnCount(); i <= cols; ++i) {
            int k = type.searchId( metaData.getColumnName(i) );        if (k > 0)
                 set(k, rs.getObject(i));
          }
    }

    public void set(String column,SQLQuery query,String sourceColumn)
    { set(type.getId(column), query.get(sourceColumn));       }

    /**
     * Same name-matching walk as set(ResultSet), but over an SQLQuery's columns.
     */
    public void set(SQLQuery query) throws SQLException {
        for (int i = 1, cols = query.getColumnCount(); i <= cols; ++i) {
            int k = type.searchId( query.getColumnName(i) );        if (k > 0)
                 set(k, query.get(i));
          }
    }
    public void set(String column,XMap map,String key)
    { setFromMap( type.getId(column), map, key);       }

    /**
     * DATE, TIME and DECIMAL columns ask the map for a typed value through getDate, getTime and
     * getBigDecimal, so producing the XDate, XTime or BigDecimal is left to XMap. Other columns
     * take the raw map value.
     */
    private void setFromMap (int columnID,XMap map,String key)
    { switch ( type.getType(columnID) )
        {
            case DATE: set(columnID, map.getDate(key));   break;
            case TIME: set(columnID, map.getTime(key));   break;
          case DECIMAL: set(columnID, map.getBigDecimal(key));    break;

                default: set(columnID, map.get(key)); break;
        }
    }

    /**
     * Only names present as keys are copied. A key mapped to null still passes containsKey and
     * sets the column to null.
     */
    public void set (XMap map) {  int cols = type.getColumnCount ();
        for (int i = 1; i <= cols; ++i) {
            String name = type.getName (i);
            if (map.containsKey(name))  setFromMap(i, map, name);
        }
    }

    public void set(String column,SQLRow source,String sourceColumn)
    { set(type.getId(column), source.get(sourceColumn));       }

    public void set(SQLRow source) {
        if (this == source) return; // No copiar a sí mismo..

        // With the same type, values are copied position by position. Otherwise the loop runs over
        // whichever row has fewer columns and looks each name up in the other, skipping names it
        // lacks; equal counts loop over this row. Example: a 3-column destination and a 5-column
        // source check only the destination's 3 names.
        if (type == source.type)
            for (int i = 1; i <= values.length; i++)
                 set(i, source.get(i));
        else
        if (values.length <= source.values.length) {
            for (int i= 1; i <= values.length; i++) { String name= type.getName (i); // El origen tiene mas campos..
                  int id  = source.type.searchId(name);   if (id > 0)
                      set(i, source.get(id));
            }
        }
        else { for (int i= 1; i <= source.values.length; i++)  { String name= source.type.getName (i); // El destino tiene mas campos..
                   int id= type.searchId(name);   if (id > 0)
                       set(id, source.get(i));
            }
        }
    }

    /**
     * A null value reads as false. A non-Boolean value throws ClassCastException.
     */
    public boolean getBoolean(int columnID) { Boolean b = (Boolean) get(columnID);
        return b == null ? Boolean.FALSE : b;
    }

    public boolean getBoolean(String column) { return getBoolean( type.getId(column) ); }

    public
    char getChar (int columnId) { String s = (String) get( columnId );
                                          if (s == null) return '\0';
                                          switch ( s.length() ) {
                                      default: throw new AssertionError("El objeto no es un carácter");
                                      case 0:  return '\0';
                                      case 1:  return s.charAt(0);
                                          }
    }

    public char getChar (String column) { return getChar( type.getId(column) ); }

    public String getString (int columnId) { return (String) get(columnId);  }
    public String getString (String column) { return (String) get( column ); }

    /**
     * A null value reads as 0. Use getInteger to tell null apart from zero.
     */
    public int getInt (int columnId) { Integer i= (Integer) get(columnId);
        return i == null ? 0 : i;
    }

    public int getInt (String column) { return getInt( type.getId(column) ); }

    public Integer getInteger (int columnId) { return (Integer) get(columnId);   }
    public Integer getInteger (String column) { return (Integer) get( column ); }

    public Long    getLong (int columnId) { return (Long) get(columnId); }
    public Long    getLong (String column) { return (Long) get( column ); }

    public BigDecimal getBigDecimal (int columnId) { return (BigDecimal) get(columnId); }
    public BigDecimal getBigDecimal (String key) { return (BigDecimal) get(key);  }

    public XDate getDate (int columnId) { return XDate.get( get(columnId) ); }
    public XDate getDate (String key) { return XDate.get( get(key) );  }

    public XTime getTime (int columnId) { return XTime.get( get(columnId) ); }
    public XTime getTime (String key) { return XTime.get( get(key) );  }

    public void add (String column,int i) { add(type.getId(column),i); }

    /**
     * The current value must be a non-null Integer: null throws NullPointerException on unboxing,
     * and a stored Long throws ClassCastException.
     */
    public void add (int columnId,int i) { set(columnId, (Integer) get(columnId) + i); }

    public void add (String column,BigDecimal bd) { add(type.getId(column),bd); }

    /**
     * A null current value throws NullPointerException. BigDecimal.add keeps the larger scale, so
     * 1.5 plus 2.25 gives 3.75.
     */
    public void add (int columnId,BigDecimal bd)
    {
        set(columnId, ((BigDecimal) get(columnId)).add(bd));
    }

    /**
     * Returns the names of the columns whose values differ, compared with ObjectUtil.equal; both
     * rows should share the same type.
     */
    public HashSet getDifferentColumns(SQLRow other)
    { if (this == other)
            return new HashSet();

        assert type == other.type;
        final int cols = type.getColumnCount();
        // Names go into a HashSet, so iterating the result does not follow column order.
        final HashSet different= new HashSet(cols);

        for (int i= 1; i <= cols; i++) {
            if ( ObjectUtil.equal(get(i),other.get(i)) ) continue;  different.add(type.getName(i));
        }
        return different;
    }

    /**
     * Strings hash through the collated hash so that the hash stays consistent with equality under
     * collation, which equals delegates to ObjectUtil.equal.
     */
    @Override
    public int hashCode() {
        int h= 1;
        // Uses the usual 31-multiplier polynomial over the values in column order, with null
        // contributing 0. The type itself is not hashed.
        for (Object o : values)
             h= h * 31 + hashValue(o);
        return h;
    }

    private final int hashValue(Object o) {
        if (o == null) return 0;
        if (o instanceof String)
             return ValueUtils.collatedHash( (String) o );
        return o.hashCode();
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;

        if (!(o instanceof SQLRow)) return false;
        final SQLRow other= (SQLRow) o;

        assert type == other.type;
        final int cols = type.getColumnCount();
        // Stops at the first column where ObjectUtil.equal reports a difference.
        for (int i= 1; i <= cols; i++) {
             if ( ObjectUtil.equal(get(i), other.get(i)) )
                  continue;
                  return false;
        }
        return true;
    }

    public int compareTo(SQLRow other)
    { if (this == other) return 0;

        assert type == other.type;
        final int cols = type.getColumnCount();

        // Ordering is lexicographic by column id: the first column whose values differ decides.
        // The local variable type shadows the field and holds that column's SQL type.
        for (int i= 1; i <= cols; i++) {
             final int type = this.type.getType(i);

             int comparison = compareValues (type, get(i), other.get(i));
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    private final
    static
    int compareValues(int type, Object a, Object b) {
        // The same reference, including both null, compares equal. Otherwise null sorts before any
        // value.
        if (a == b) return 0;  if (a == null) return -1;
        if (b == null) return +1;

        // For OTHER columns, the comparison is picked from a's runtime class and b is cast to
        // match, so differing classes throw ClassCastException. Example: Integer 3 against Integer
        // 7 is treated as INTEGER and gives -1. A class outside this list keeps OTHER and throws
        // AssertionError.
        if (type == OTHER) // Tipo desconocido.
          { if (a instanceof Integer)
                type = INTEGER;
            else if (a instanceof Long)
                type = BIGINT;
            else if (a instanceof String)
                type = CHAR;
            else if (a instanceof Boolean)
                type = BIT;
            else if (a instanceof BigDecimal)
                type = DECIMAL;
            else if (a instanceof XDate)
                type = DATE;
            else if (a instanceof XTime)
                type = TIME;
        }
        switch (type)
        {   case OTHER:     throw new AssertionError("No se pueden comparar datos de tipo: " +a.getClass());
            default:        throw new AssertionError("Tipo no definido: " + type);

            case BIGINT:        return ((Long) a).compareTo((Long) b);
            case BIT:           return ((Boolean) a).compareTo((Boolean) b);
            case INTEGER:       return ((Integer) a).compareTo((Integer) b);
            case TINYINT:
            // Compared through intValue because a TINYINT or SMALLINT column may hold a Byte,
            // Short or Integer, as coerceAndStore leaves Integers unconverted.
            case SMALLINT:      return Integer.compare(((Number) a).intValue(), ((Number) b).intValue());
            case DECIMAL:       return ((BigDecimal) a).compareTo((BigDecimal) b);
            case DATE:          return ((XDate) a).compareTo((XDate) b);
            case TIME:          return ((XTime) a).compareTo((XTime) b);

            case VARCHAR:
            case LONGVARCHAR:
            // Character types compare with collation, matching the collated hash in hashCode.
            // NCHAR uses natural ordering instead.
            case CHAR:          return ValueUtils.compareCollated((String) a, (String) b);

            case NCHAR:         return ValueUtils.compareNatural((String) a, (String) b);

            // Binary columns always throw. BLOB, STRUCT and ARRAY fall to default and throw too.
            case BINARY:
            case LONGVARBINARY:
            case VARBINARY:     throw new AssertionError("No se ha definido la comparación de datos binarios.");
        }
    }

    /**
     * Returns the live backing array, so writes through it skip set's checks. toArray returns a
     * shallow copy instead.
     */
    public Object[] getArray() { return values; }
    public Object[] toArray() {
        Object[] a = new Object[values.length];
               System.arraycopy(values, 0, a, 0, a.length);
        return a;
    }

    @Override
    public int compareTo (Object o) {
        // Raw Comparable entry point. An argument that is not an SQLRow throws ClassCastException.
        return compareTo( (SQLRow) o );
    }
}
