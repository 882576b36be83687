/*
 * Gives each table its own IntList, keyed by the table's full name and created on first use.
 * Counts and per-index values are read and written through that list. Positions are checked by
 * assertion against the table's treeCount.
 */
package app.accounting;

import java.util.HashMap;

public final class CounterMap {
    private final HashMap map;

    public CounterMap() {
        this.map = new HashMap();
    }

    /**
     * The HashMap copy constructor copies only the map, so both CounterMaps share the same IntList
     * objects and a change through one shows in the other.
     */
    public CounterMap(CounterMap other) {
        this.map = new HashMap(other.map);
    }

    /**
     * Never returns null: a table seen for the first time gets an empty IntList stored under its
     * name, so getCount and get on a new table return 0.
     */
    public IntList getList(TableDefinition table) {
        String name = table.getFullName();
        IntList list = (IntList) map.get(name);
        if (list == null) {
            map.put(name, list = new IntList());
        }
        return list;
    }

    public void setCount(TableDefinition table, int count) {
        getList(table).setCount(count);
    }

    public int getCount(TableDefinition table) {
        return getList(table).getCount();
    }

    public void set(TableDefinition table, int index, int value) {
        assert index < table.treeCount();
        getList(table).set(index, value);
    }

    public int get(TableDefinition table, int index) {
        assert index < table.treeCount();
        return getList(table).get(index);
    }
}
