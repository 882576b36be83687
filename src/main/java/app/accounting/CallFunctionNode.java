/*
 * Calls a named NativeFunction with argCount arguments popped from the value stack. When deferred,
 * it pushes a lambda that makes the call; otherwise it calls at once and the value stack must then
 * be empty.
 */
package app.accounting;

class CallFunctionNode extends DeferredNode {
    private final int argCount;
    private NativeFunction function;
    final ExpressionContext interp;

    CallFunctionNode(ExpressionContext interp, Token token, int argCount, boolean sync) {
        super(interp.interpreter, token, token.text, sync);
        this.interp = interp;
        this.argCount = argCount;
    }

    @Override
    protected String describe() {
        return "call  ";
    }

    @Override
    protected Node evaluate() {
        Expression[] args = interp.popArguments(argCount, deferred);
        // The function is looked up by the token text in value on first use and then cached. An
        // unknown name throws on every evaluation, because function stays null.
        if (function == null) {
            function = (NativeFunction) interp.interpreter.functions.get((String) value);
            if (function == null) throw makeError("Unknown function");
        }
        if (deferred) {
            push(() -> function.run(interp.evaluateArgs(args)));
        } else {
            function.run(interp.evaluateArgs(args));
            assert interp.interpreter.valueStack.isEmpty() ;
        }
        return next;
    }
}
