/*
 * A no-op marker for a default branch; running it only moves to next, so any branching to it comes
 * from other nodes.
 */
package app.accounting;

class DefaultNode extends Node {
    final ExpressionContext interp;
    DefaultNode(ExpressionContext interp, Token token) {
        super(interp.interpreter,token, null);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "default";
    }

    @Override
    protected Node resolve() {
        return next;
    }
}
