/*
 * Pops right, then left, and pushes a lambda that yields left / right as ints once it is run.
 * Division truncates, so 7 / 2 gives 3.
 */
package app.accounting;

class DivideNode extends DeferredNode {
    final ExpressionContext interp;
    DivideNode(ExpressionContext interp, Token token) {
        super(interp.interpreter, token,null, true);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "/";
    }

    @Override
    protected Node evaluate() {
        final Expression right, left;
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        push(() -> left.asInt() / right.asInt());
        return next;
    }
}
