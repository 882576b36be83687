package app.accounting;

// Node that defers evaluation for an expression tree until runtime

public abstract class DeferredNode extends Node {
    private Expression expression;
    /**
     * Cached end of a run of deferred nodes, found on the first skip and reused afterwards.
     */
    DeferredNode tail;
    boolean enabled;
    protected final boolean deferred;
    final Interpreter interpreter2;

    protected DeferredNode(Interpreter interpreter , Token token, Object value, boolean deferred) {
        super(interpreter , token, value);
        this.interpreter2 = interpreter;
        this.deferred = deferred;
        // Deferred nodes start disabled, so a skip runs past them until a node that is enabled.
        this.enabled = !deferred;
    }

    // skip ahead once an expression is bound, otherwise evaluate
    @Override
    protected final Node resolve() {
        // The first pass builds and binds the expression; later passes reuse it and jump over the
        // nodes it already covers.
        return expression != null ? advance() : evaluate();
    }

    abstract protected Node evaluate();

    // bind the expression and push it on the value stack
    protected void push(Expression expression) {
        assert this.expression == null;
        this.expression = expression;
        // A first evaluation leaves the new expression as the operand for the next node.
        interpreter2.valueStack.push(expression);
    }

    // move past deferred nodes
    private Node advance() {
        DeferredNode tail = cachedTail();
        // On later passes the tail's expression stands for the whole run and is pushed in its
        // place.
        interpreter2.valueStack.push(tail.expression);
        return tail.next;
    }

    // get or find closed expression tail
    private DeferredNode cachedTail() {
        DeferredNode tail;
        if (this.tail != null)
            tail = this.tail;
        else
            this.tail = tail = findTail();
        return tail;
    }

    // find closed tail that completes the chain
    private DeferredNode findTail() {
        assert expression != null;
        tail = this;
        // Stops at the first enabled node, or where the chain leaves deferred nodes.
        while (!tail.isEnabled() && tail.next instanceof DeferredNode && ((DeferredNode)tail.next).deferred)
            tail = (DeferredNode)tail.next;
        return tail;
    }

    final boolean isEnabled() {
        Boolean value = (Boolean)interpreter2.truthCache.get(expression);
        // An entry in truthCache overrides the flag fixed at construction.
        return value == null ? this.enabled : value.booleanValue();
    }
}
