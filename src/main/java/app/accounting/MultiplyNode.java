/*
 * Pops right, then left, and pushes a lambda for left * right as ints, evaluated only when the
 * value is run; overflow wraps silently.
 */
package app.accounting;

class MultiplyNode extends DeferredNode {
    final ExpressionContext interp;
    MultiplyNode(ExpressionContext interp, Token t) {
        super(interp.interpreter,t, null, true);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "*";
    }

    @Override
    protected Node evaluate() {
        final Expression right, left;
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        push(() -> left.asInt() * right.asInt());
        return next;
    }
}
