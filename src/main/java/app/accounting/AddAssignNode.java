/*
 * Compiles the += operator: pops the right-hand and slot-index expressions, then adds to that
 * call-stack slot at once, or inside an expression pushed for later evaluation.
 */
package app.accounting;

// Short-hand add-assign

class AddAssignNode extends DeferredNode {
    final ExpressionContext owner;

    AddAssignNode(ExpressionContext owner , Token token, boolean deferred) {
        super(owner.interpreter , token, null, deferred);
        this.owner = owner;
    }

    @Override
    protected String describe() {
        return "+=";
    }

    @Override
    protected Node evaluate() {
        final Expression rhs = (Expression)owner.interpreter.valueStack.pop();
        Expression call = (Expression)owner.interpreter.valueStack.pop();
        final int n = call.asInt();
        if (deferred)
            push(() -> addAssign(n , rhs));
        else
            addAssign(n , rhs);
        return next;
    }

    private Object addAssign(int n , Expression rhs) {
        Object call = owner.interpreter.callStack.get(n);
        // Integer slots add numerically (a slot holding 7 with rhs 2 becomes 9); any other slot is
        // cast to String and concatenated with rhs.run().
        Object result = (call instanceof Integer) ? (Integer)call + rhs.asInt() : (String)call + rhs.run();
        owner.interpreter.callStack.set(n , result);
        return result;
    }
}
