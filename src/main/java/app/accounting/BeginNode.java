/*
 * Constructing this node installs a new Scope chained to the current one, so later nodes resolve
 * their names there; at run time it just passes to next.
 */
package app.accounting;

/*
Opens a new variable scope.
 */
class BeginNode extends Node {
    final ExpressionContext interp;
    BeginNode(ExpressionContext interp, Token token) {
        super(interp.interpreter,token, null);
        this.interp = interp;
        interp.scope = new Scope(interp.interpreter.constants,interp.scope);
    }
    @Override
    protected String describe() {
        return "begin";
    }

    @Override
    protected Node resolve() {
        return next;
    }
}
