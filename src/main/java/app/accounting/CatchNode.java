/*
 * Marks a catch block. The constructor resolves the token's slot in the current scope, registers
 * itself as the handler on the current TryFrame and records the goto target. Running it pops the
 * frame only when no finally is registered.
 */
package app.accounting;

class CatchNode extends Node {
    final int slot;
    private final TryFrame handler;
    final ExpressionContext interp;

    CatchNode(ExpressionContext interp, Token token, GotoNode target) {
        super(interp.interpreter, token, token.text);
        this.interp = interp;
        this.slot = interp.scope.resolveSlot(token);
        handler = interp.tryFrame;
        this.handler.handlers = this;
        handler.catchTarget = target;
    }

    @Override
    protected String describe() {
        return "catch ";
    }

    @Override
    protected Node resolve() {
        if (handler.finallyTarget == null) interp.tryFrame = handler.parent;
        return next;
    }
}
