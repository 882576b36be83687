/*
 * A no-op marker that holds a case label value; at run time it only passes control to next.
 */
package app.accounting;

class CaseNode extends Node {
    final ExpressionContext interp;
    CaseNode(ExpressionContext interp, Token t, Object value) {
        super(interp.interpreter,t,value);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "case  ";
    }

    @Override
    protected Node resolve() {
        return next;
    }
}
