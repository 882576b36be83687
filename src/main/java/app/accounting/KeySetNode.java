/*
 * Stores a value into an array, List or Map element. evaluate pops the value, the key and the
 * collection, in that order. In deferred mode the store is pushed as a lambda. Otherwise it stores
 * at once, first putting the collection and key in truthCache on the first direct call only.
 */
package app.accounting;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

class KeySetNode extends DeferredNode {
    final ExpressionContext interp;
    private boolean firstCall;
    KeySetNode(ExpressionContext interp, Token t,boolean sync) {
        super(interp.interpreter,t, null, sync);
        this.interp = interp;
        this.firstCall = !sync;
    }
    @Override
    protected String describe() {
        return "kset  ";
    }

    @Override
    protected Node evaluate() {
        final Expression value, right, left;
        value = (Expression) interp.interpreter.valueStack.pop();
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        if (deferred) {
            push(() -> setElement(left,right,value));
        } else {
            if (firstCall) {
                firstCall = false;
                interp.interpreter.truthCache.put(left, true);
                interp.interpreter.truthCache.put(right, true);
            }
            setElement(left, right, value);
        }
        return next;
    }

    /**
     * Runs the value, then the key, then the collection, and returns the stored value so the
     * assignment can serve as an expression.
     */
    private Object setElement(Expression left, Expression right, Expression value) {
        Object v = value.run();
        Object key = right.run();
        Object collection = left.run();
        if (collection.getClass().isArray()) Array.set(collection, (Integer) key, v);
        else if (collection instanceof List) {
            List list = (List) collection;
            int i = (Integer) key;
            // An index equal to the size appends: key 3 on a three-element list adds a fourth
            // element. A larger index makes List.set throw IndexOutOfBoundsException.
            if (i == list.size()) list.add(v);
            else list.set(i, v);
        } else ((Map) collection).put(key, v);
        return v;
    }
}
