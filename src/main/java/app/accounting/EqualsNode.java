/*
 * Pops right, then left, and pushes a lambda comparing their run values with ObjectUtil.equal.
 * Both sides are evaluated, left first, only when the pushed value runs.
 */
package app.accounting;

import lib.util.ObjectUtil;

class EqualsNode extends DeferredNode {
    final ExpressionContext interp;
    EqualsNode(ExpressionContext interp, Token t) {
        super(interp.interpreter,t, null, true);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "==";
    }
    @Override
    protected Node evaluate() {
        final Expression right, left;
        right = (Expression) interp.interpreter.valueStack.pop();
        left = (Expression) interp.interpreter.valueStack.pop();
        push(() -> ObjectUtil.equal(left.run(),right.run()));
        return next;
    }
}
