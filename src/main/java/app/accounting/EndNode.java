/*
 * Constructing this node restores the enclosing Scope, undoing the Scope that BeginNode's
 * constructor installed; at run time it passes to next.
 */
package app.accounting;

class EndNode extends Node {
    final ExpressionContext interp;
    EndNode(ExpressionContext interp,Token t) {
        super(interp.interpreter,t,null);
        this.interp = interp;
        interp.scope = interp.scope.getOuter();
    }

    @Override
    protected String describe() {
        return "end";
    }

    @Override
    protected Node resolve() {
        return next;
    }
}
