/*
 * A no-op marker closing an if; running it just passes control to next.
 */
package app.accounting;

class EndIfNode extends Node {
    final ExpressionContext interp;
    EndIfNode(ExpressionContext interp, Token token) {
        super(interp.interpreter,token, null);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "endif";
    }

    @Override
    protected Node resolve() {
        return next;
    }
}
