/*
 * Growable, array-backed stack of objects whose live slots can also be read and written by index,
 * with negative indexes counting back from the top. Push, pop, reserve and discard move the top.
 * Every slot they vacate is set to null, so no popped object stays referenced and slots above the
 * top always hold null.
 */
package app.accounting;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class ObjectStack
{

    private Object[] elements = new Object[16];
    private int size;

    private void grow(int minCapacity)
    {
        int capacity = elements.length;
        // Grows by half, so 16 becomes 24; the requested minimum wins when it is larger.
        int newCapacity = capacity + (capacity >> 1);

        if(newCapacity < minCapacity)
            newCapacity = minCapacity;

        final Object[] newArray = new Object[newCapacity];
        System.arraycopy(elements, 0, newArray, 0, size);
        elements = newArray;
    }

    public Object get(int index)
    {
        // A negative index counts from the top: with size 5, -1 maps to 4 and -5 maps to 0.
        if(index < 0)
            index = size + index;

        if(index >= size)
            throw new ArrayIndexOutOfBoundsException();

        return elements[index];
    }

    public void set(int index, Object object)
    {
        if(index < 0)
            index = size + index;

        if(index >= size)
            throw new ArrayIndexOutOfBoundsException();

        elements[index] = object;
    }

    public void push(Object object)
    {
        if(size == elements.length)
            grow(size + 1);

        elements[size++] = object;
    }

    public Object pop()
    {
        if(size == 0)
            throw new NoSuchElementException("Empty stack");

        final Object object = elements[size -= 1];
        elements[size] = null;

        return object;
    }

    /**
     * Raises the size without storing values, so the new slots read as null; reserve(3) on size 2
     * gives size 5.
     */
    public void reserve(int slots)
    {
        if(slots < 0)
            throw new IllegalArgumentException();

        final int ns = size + slots;

        if(ns > elements.length)
            grow(ns);

        size = ns;
    }

    public void discard(int slots)
    {
        if(slots < 0)
            throw new IllegalArgumentException();

        // Fails before anything changes when fewer than slots elements exist.
        if(size < slots)
            throw new NoSuchElementException();

        final int os = size;
        size -= slots;
        Arrays.fill(elements, size, os, null);
    }

    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public void clear()
    {
        Arrays.fill(elements, 0, size, null);
        size = 0;
    }

    @Override
    public String toString()
    {
        final StringBuilder s = new StringBuilder();
        s.append('[');

        for(int i = 0; i < size; i++)
        {
            if(i > 0)
                s.append(", ");

            s.append(elements[i]);
        }

        s.append(']');

        return s.toString();
    }
}
