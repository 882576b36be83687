/*
 * Three vertical alignment choices. valuesArray returns a copy of values() that the caller may
 * change freely.
 */
package app.accounting;

public enum VerticalAlign {
    TOP,
    CENTER,
    BOTTOM;

    public static VerticalAlign[] valuesArray() {
        return values().clone();
    }
}
