package app.accounting;

import java.util.Arrays;

/**
 * Slot 0 holds the count, so logical index i is stored at i+1. Reads past the end give 0.
 */
public class IntList {
    private int[] values = new int[10];

    public int getCount() { return values[0]; }

    public void setCount(int count) { values[0] = count; }

    public int get(int index) {
        index += 1;
        return index < values.length ? values[index] : 0;
    }

    public void set(int index, int value) {
        index += 1;
        int minLength = index + 1;
        if (values.length < minLength) {
            // The array grows by about 1.5 times. For example, set(12) needs length 14 and
            // allocates 22.
            values = Arrays.copyOf(values, minLength + (minLength >> 1) + 1);
        }
        values[index] = value;
    }

    /** Appends a value after the last one and raises the count. */
    public void add(int value) {
        int count = getCount();
        set(count, value);
        setCount(count + 1);
    }

    /** The values from index 0 to count - 1, as Integer. */
    public java.util.Iterator<Integer> iterator() {
        return java.util.stream.IntStream.range(0, getCount()).map(this::get).iterator();
    }
}
