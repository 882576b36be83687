/*
 * A no-op marker for an else branch; at run time it falls through to next.
 */
package app.accounting;

class ElseNode extends Node {
    final ExpressionContext interp;
    ElseNode(ExpressionContext interp, Token token) {
        super(interp.interpreter,token, null);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "else";
    }

    @Override
    protected Node resolve() {
        return next;
    }
}
