/*
 * Multiplies the Integer stored at a callStack slot by a popped multiplier and stores the product
 * back, returning it. The multiplier is popped before the slot index. In deferred mode the update
 * is pushed as a lambda; otherwise it runs now.
 */
package app.accounting;

class MultiplyAssignNode extends DeferredNode {
    final ExpressionContext interp;
    MultiplyAssignNode(ExpressionContext interp, Token token, boolean sync) {
        super(interp.interpreter, token,null, sync);
        this.interp = interp;
    }
    @Override
    protected String describe() {
        return "*=";
    }
    @Override
    protected Node evaluate() {
        final Expression multiplier;
        final int local;
        multiplier = (Expression) interp.interpreter.valueStack.pop();
        local = ((Expression) interp.interpreter.valueStack.pop()).asInt();
        if (deferred) {
            push(() -> multiplyInPlace(local, multiplier));
        } else {
            multiplyInPlace(local, multiplier);
        }
        return next;
    }

    private Object multiplyInPlace(int local, Expression multiplier) {
        // int multiplication wraps on overflow: a slot holding 65536 multiplied by 65536 stores 0.
        Integer product = ((Integer) interp.interpreter.callStack.get(local)).intValue() * multiplier.asInt();
        interp.interpreter.callStack.set(local,product);
        return product;
    }
}
