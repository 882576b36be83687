package app.accounting;

import java.util.Arrays;

/**
 * Pila de enteros.
 */
final class IntStack {
    private int[] values = new int[16];
    private int size;

    void push(int value) {
        // Capacity doubles when full, starting from 16.
        if (size == values.length) values = Arrays.copyOf(values, size << 1);
        values[size++] = value;
    }

    int pop() {
        // Popping an empty stack fails instead of returning a value.
        if (size == 0) throw new IllegalStateException("Pila vacía");
        return values[--size];
    }

    int size() {
        return size;
    }
}
