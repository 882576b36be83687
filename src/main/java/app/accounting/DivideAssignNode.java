/*
 * Divides the Integer stored at a callStack slot by a divisor and stores the quotient back,
 * returning it. The divisor is popped first, then the slot index. In deferred mode the update is
 * pushed as a lambda; otherwise it runs now.
 */
package app.accounting;

class DivideAssignNode extends DeferredNode {
    final ExpressionContext interp;

    DivideAssignNode(ExpressionContext interp, Token token, boolean sync) {
        super(interp.interpreter, token, null, sync);
        this.interp = interp;
    }

    @Override
    protected String describe() {
        return "/=";
    }

    @Override
    protected Node evaluate() {
        final Expression divisor;
        final int local;
        divisor = (Expression) interp.interpreter.valueStack.pop();
        local = ((Expression) interp.interpreter.valueStack.pop()).asInt();
        if (deferred) {
            push(() -> divideInPlace(local, divisor));
        } else {
            divideInPlace(local, divisor);
        }
        return next;
    }

    private Object divideInPlace(int local, Expression divisor) {
        // Integer division truncates toward zero: a slot holding -7 divided by 2 stores -3. A zero
        // divisor throws ArithmeticException.
        Integer quotient = ((Integer) interp.interpreter.callStack.get(local)).intValue() / divisor.asInt();
        interp.interpreter.callStack.set(local,quotient);
        return quotient;
    }
}
