/*
 * Jumps to the Node stored in value when one is set; with a null value it simply falls through to
 * next.
 */
package app.accounting;

class GotoNode extends Node {
    final ExpressionContext interp;
    GotoNode(ExpressionContext interp, Token t, Node n) {
        super(interp.interpreter,t,n);
        this.interp = interp;
    }

    @Override
    protected String describe() {
        return "goto  ";
    }

    @Override
    protected Node resolve() {
        return value == null ? next : (Node) value;
    }
}
