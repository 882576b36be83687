package app.accounting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Numbered slots from 1 (the client takes 0 as "no statement yet"); a freed number is given to the
 * next object added.
 */
public final class SlotArray implements Iterable {

    private final ArrayList slots = new ArrayList();

    public int add(Object o) {
        int i = slots.indexOf(null);
        if (i < 0) {
            // No free slot exists, so the object is appended. The new size is its number, which is
            // one more than its index.
            slots.add(o);
            return slots.size();
        }
        // A freed slot is reused. For example, with slots [a, null, c], adding d fills index 1 and
        // returns 2.
        slots.set(i, o);
        return i + 1;
    }

    public Object get(int i) {
        return i < 1 || i > slots.size() ? null : slots.get(i - 1);
    }

    public Object removeAt(int i) {
        // The previous occupant is returned, or null if the number is out of range. The slot stays
        // reserved for reuse.
        return i < 1 || i > slots.size() ? null : slots.set(i - 1, null);
    }

    @Override
    public Iterator iterator() {
        // Iteration skips freed slots and keeps slot order.
        return slots.stream().filter(Objects::nonNull).iterator();
    }
}
