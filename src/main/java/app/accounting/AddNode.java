/*
 * Compiles binary + and is always deferred: it pops both operand expressions and pushes one
 * expression that adds or concatenates them each time it runs.
 */
package app.accounting;

// Add two values or concat strings

class AddNode extends DeferredNode {
    final ExpressionContext owner;

    AddNode(ExpressionContext owner, Token token) {
        super(owner.interpreter , token, null, true);
        this.owner = owner;
    }

    @Override
    protected String describe() {
        return "+";
    }

    @Override
    protected Node evaluate() {
        final Expression rhs = (Expression)owner.interpreter.valueStack.pop();
        final Expression lhs = (Expression)owner.interpreter.valueStack.pop();
        push(() -> {
            Object l = lhs.run() , r;
            r = rhs.run();
            // One String side is enough for concatenation ("a" and 1 give "a1"); otherwise both
            // sides are cast to Integer and added.
            if (l instanceof String || r instanceof String)
                return l + "" + r;      // concat
            return (Integer) l + (Integer) r;
        });
        return next;
    }
}
