/*
 * Holds table definitions in a TreeMap keyed by full name, so iteration follows name order. add
 * and remove treat a duplicate or absent name as an AssertionError. Equality compares tables
 * pairwise by structure in that order. The static helpers detect names that end in an underscore,
 * four digits, another underscore and more digits.
 */
package app.accounting;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public final class Schema {


    private final TreeMap tables;


    public Schema() {
        tables = new TreeMap<>();
    }

    public Schema(Schema other) {
        // Copies the map only; both schemas then share the same TableDefinition objects.
        tables = new TreeMap<>(other.tables);
    }


    public void add(TableDefinition smallTable) {
        if (tables.put(smallTable.getFullName(), smallTable) != null) {
            throw new AssertionError();
        }
    }

    public TableDefinition get(String fullTableName) {
        return (TableDefinition) tables.get(fullTableName);
    }

    public void remove(String fullTableName) {
        if (tables.remove(fullTableName) == null) {
            throw new AssertionError();
        }
    }

    public Set getNames() {
        // Read-only views that still reflect later add and remove calls.
        return Collections.unmodifiableSet(tables.keySet());
    }

    public Collection getTables() {
        return Collections.unmodifiableCollection(tables.values());
    }


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof Schema) == false) {
            return false;
        }
        Schema other = (Schema) obj;

        int count = tables.size();
        if (count != other.tables.size()) {
            return false;
        }

        Iterator it1 = tables.values().iterator();
        Iterator it2 = other.tables.values().iterator();
        // Both maps are sorted by name, so the i-th values pair up; the keys themselves are not
        // compared, only hasSameStructure.
        for (int i = 0; i < count; i++) {
            if (((TableDefinition) it1.next()).hasSameStructure((TableDefinition) it2.next()) == false) {
                return false;
            }
        }

        assert (it1.hasNext() == false && it2.hasNext() == false);

        return true;
    }

    public int hashCode() {
        // Only the size is hashed, which stays consistent with equals because equal schemas always
        // have the same size.
        return tables.size();
    }


    public static String unqualify(String tableName) {
        String early = stripSuffix(tableName);
        // For "A/B_0001_5" the stripped prefix is "A/B", and everything up to the first slash is
        // dropped, giving "B"; names without the suffix give null.
        return early == null ? null : early.substring(tableName.indexOf('/') + 1);
    }

    // Returns the part before a "_dddd_d..." suffix, or null when the name has no such suffix.
    public static String stripSuffix(String tableName) {
        int pos = tableName.indexOf('_');
        // Needs room for the underscore, four digits, a second underscore and at least one digit:
        // "T_0001_5" yields "T", while "T_01" yields null.
        if (pos == -1 || tableName.length() < pos + 7) {
            return null;
        }
        if (tableName.charAt(pos + 5) != '_') {
            return null;
        }
        int end1 = pos + 1;
        int end = end1 + 4;
        while (end1 < end) {
            if (Character.isDigit(tableName.charAt(end1)) == false) {
                return null;
            }
            end1++;
        }
        int length = tableName.length();
        end1 = pos + 6;
        while (end1 < length) {
            if (Character.isDigit(tableName.charAt(end1)) == false) {
                return null;
            }
            end1++;
        }
        return tableName.substring(0, pos);
    }

    public static boolean isPlain(String tableName) {
        return stripSuffix(tableName) == null;
    }

}
