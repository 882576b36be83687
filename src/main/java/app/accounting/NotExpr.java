/*
 * Logical-not node. evaluate pops one expression from the interpreter's value stack and pushes a
 * lazy value that inverts its boolean when read. Control then passes to the next node.
 */
package app.accounting;

class NotExpr extends DeferredNode {
    final ExpressionContext context;

    NotExpr(ExpressionContext context_value, Token token) {
        super(context_value.interpreter, token, null, true);
        this.context = context_value;
    }

    @Override
    protected String describe() {
        return "!";
    }

    @Override
    protected Node evaluate() {
        final Expression argument = (Expression) this.context.interpreter.valueStack.pop();
        // asBoolean is called only when the pushed value is read, not during evaluate.
        this.push(() -> {
            return !argument.asBoolean();
        });
        return this.next;
    }
}
