/*
 * Pops the condition expression and branches on asBoolean: true continues to next, and false jumps
 * to the Node stored in value.
 */
package app.accounting;

class IfNode extends Node {
    final ExpressionContext interp;

    IfNode(ExpressionContext interp, Token token) {
        super(interp.interpreter, token, null);
        this.interp = interp;
    }

    @Override
    protected String describe() {
        return "if    ";
    }

    @Override
    protected Node resolve() {
        return ((Expression) interp.interpreter.valueStack.pop()).asBoolean() ? next : (Node) value;
    }
}
