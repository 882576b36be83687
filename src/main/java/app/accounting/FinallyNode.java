/*
 * Marks a finally block. It registers itself on the current TryFrame and points an existing catch
 * goto at itself, so that jump lands here. Passing it at run time pops the frame to its parent.
 */
package app.accounting;

class FinallyNode extends Node {
    private final TryFrame handler;
    final ExpressionContext interp;

    FinallyNode(ExpressionContext interp, Token token) {
        super(interp.interpreter, token, null);
        this.interp = interp;
        handler = interp.tryFrame;
        handler.finallyTarget = this;
        if (handler.catchTarget != null) handler.catchTarget.value = this;
    }

    @Override
    protected String describe() {
        return "finally";
    }

    @Override
    protected Node resolve() {
        interp.tryFrame = handler.parent;
        return next;
    }
}
