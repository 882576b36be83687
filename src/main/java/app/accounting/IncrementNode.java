/*
 * Compiles ++ on a variable: pops the slot-index expression and increments the Integer in that
 * call-stack slot, at once or inside a pushed expression.
 */
package app.accounting;

// Increment of a variable slot, prefix or postfix

class IncrementNode extends DeferredNode {
    private final boolean assign;
    final ExpressionContext owner;

    IncrementNode(ExpressionContext owner , Token token, boolean deferred, boolean atom) {
        super(owner.interpreter , token, null, deferred);
        this.owner = owner;
        // The atom flag selects the postfix form, which yields the old value.
        this.assign = atom;
    }

    @Override
    protected String describe() {
        return assign ? "x++" : "++x";
    }

    @Override
    protected Node evaluate() {
        Expression expr = (Expression)owner.interpreter.valueStack.pop();
        int position = expr.asInt();
        if (deferred)
            push(() -> increment(position));
        else
            increment(position);
        return next;
    }

    private Object increment(int position) {
        Integer value = (Integer)owner.interpreter.callStack.get(position);
        Integer valueNew = value + 1;
        owner.interpreter.callStack.set(position , valueNew);
        // For example, a slot holding 4 becomes 5; postfix yields 4, prefix yields 5.
        return this.assign ? value : valueNew;       // postfix looks at old value
    }
}
