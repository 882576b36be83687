/*
 * Pops right, then left, and pushes a lambda that is true when left.asComparable() compares
 * greater than or equal to right; 5 and 5 give true.
 */
package app.accounting;

class GreaterEqualNode extends DeferredNode {
    final ExpressionContext interp;
    GreaterEqualNode(ExpressionContext interp, Token t) {
        super(interp.interpreter,t, null, true);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return ">=";
    }
    @Override
    protected Node evaluate() {
        final Expression right, left;
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        push(() -> left.asComparable().compareTo(right.asComparable()) >= 0);
        return next;
    }
}
