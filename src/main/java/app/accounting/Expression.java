package app.accounting;

/**
 * Valor de una expresión de script ya compilada; se calcula cada vez que se llama a run().
 */
interface Expression {

    Object run();

    default int asInt() {
        // A non-Integer result throws ClassCastException and a null one NullPointerException;
        // asBoolean behaves the same way.
        return (Integer) run();
    }

    default boolean asBoolean() {
        return (Boolean) run();
    }

    default Comparable asComparable() {
        return (Comparable) run();
    }
}
