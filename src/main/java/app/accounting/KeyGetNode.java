/*
 * Pops the key, then the collection, and pushes a lambda that reads one element when run. The
 * collection is tested as an array, then a List, then a Map, and anything else is cast to
 * CharSequence.
 */
package app.accounting;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

class KeyGetNode extends DeferredNode {
    final ExpressionContext interp;
    KeyGetNode(ExpressionContext interp, Token t) {
        super(interp.interpreter,t, null, true);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "kget  ";
    }

    @Override
    protected Node evaluate() {
        Expression right, left;
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        push(() -> {
            Object key = right.run();
            Object collection = left.run();
            if (collection.getClass().isArray()) return Array.get(collection, (Integer) key);
            if (collection instanceof List) return ((List) collection).get((Integer) key);
            if (collection instanceof Map) return ((Map) collection).get(key);
            // Text yields a one-character String rather than a Character: "abc" with key 1 gives
            // "b".
            return Character.toString(((CharSequence) collection).charAt((Integer) key));
        });
        return next;
    }
}
