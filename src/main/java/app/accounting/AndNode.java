/*
 * Compiles && and is always deferred: it pops both operand expressions and pushes one expression
 * combining them.
 */
package app.accounting;

// Logical and of two expressions

class AndNode extends DeferredNode {
    final ExpressionContext owner;

    AndNode(ExpressionContext owner , Token token) {
        super(owner.interpreter , token, null, true);
        this.owner = owner;
    }

    @Override
    protected String describe() {
        return "&&";
    }

    @Override
    protected Node evaluate() {
        final Expression rhs = (Expression)owner.interpreter.valueStack.pop();
        final Expression lhs = (Expression)owner.interpreter.valueStack.pop();
        push(() -> {
            // Java's && short-circuits, so rhs is evaluated only when lhs is true.
            return lhs.asBoolean() && rhs.asBoolean();
        });
        return next;
    }
}
