/*
 * Unary minus node. evaluate pops the operand from the interpreter's value stack and pushes a lazy
 * value that gives the negated int when read, then hands control to the next node.
 */
package app.accounting;

class NegateExpr extends DeferredNode {
    final ExpressionContext context;

    NegateExpr(ExpressionContext context, Token token) {
        super(context.interpreter, token, null, true);
        this.context = context;
    }

    @Override
    protected String describe() {
        return "-1";
    }

    @Override
    protected Node evaluate() {
        Expression operand = (Expression) this.context.interpreter.valueStack.pop();
        // asInt runs only when the pushed value is read, not while this node evaluates.
        this.push(() -> {
            return -operand.asInt();
        });
        return this.next;
    }
}
