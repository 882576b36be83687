/*
 * Compiles :=, popping the value expression from the top and the slot-index expression beneath it,
 * then storing the value into that call-stack slot.
 */
package app.accounting;

// Assign value to variable

class AssignNode extends DeferredNode {
    final ExpressionContext owner;

    AssignNode(ExpressionContext owner , Token token, boolean deferred) {
        super(owner.interpreter , token, null, deferred);
        this.owner = owner;
    }

    @Override
    protected String describe() {
        return ":=";
    }

    @Override
    protected Node evaluate() {
        final Expression expr = (Expression)owner.interpreter.valueStack.pop();
        Expression call = (Expression)owner.interpreter.valueStack.pop();
        final int position = call.asInt();
        // A deferred assignment pushes an expression that stores and yields the value on each run;
        // an immediate one stores now and pushes nothing.
        if (deferred)
            push(() -> assign(position , expr));
        else
            assign(position , expr);
        return this.next;
    }

    private Object assign(int position , Expression expr) {
        Object result = expr.run();
        owner.interpreter.callStack.set(position , result);
        return result;
    }
}
