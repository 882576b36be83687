/*
 * Pops right, then left, and pushes a lambda for left % right as ints. The remainder keeps the
 * sign of left, so -7 % 3 gives -1.
 */
package app.accounting;

class ModuloNode extends DeferredNode {
    final ExpressionContext interp;
    ModuloNode(ExpressionContext interp, Token t) {
        super(interp.interpreter,t, null, true);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "%";
    }

    @Override
    protected Node evaluate() {
        final Expression right, left;
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        push(() -> left.asInt() % right.asInt());
        return next;
    }
}
