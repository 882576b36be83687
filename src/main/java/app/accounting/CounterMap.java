package app.accounting;

import java.util.HashMap;

public final class CounterMap {
    private final HashMap map;

    public CounterMap() {
        this.map = new HashMap();
    }

    public CounterMap(CounterMap other) {
        this.map = new HashMap(other.map);
    }

    /**
     * Lists are keyed by the table's full name, so two table objects with the same name share one
     * list. A list is created on first access.
     */
    public IntList getList(Table2 table) {
        String name = table.getFullName();
        IntList list = (IntList) map.get(name);
        if (list == null) {
            map.put(name, list = new IntList());
        }
        return list;
    }

    public void setCount(Table2 table, int count) {
        getList(table).setCount(count);
    }

    public int getCount(Table2 table) {
        return getList(table).getCount();
    }

    public void set(Table2 table, int index, int value) {
        assert index < table.treeCount();
        getList(table).set(index, value);
    }

    public int get(Table2 table, int index) {
        assert index < table.treeCount();
        return getList(table).get(index);
    }
}
