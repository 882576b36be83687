/*
 * Holds the compiled program and the runtime stacks it uses. Compile-time calls mostly forward to
 * currentScope, which starts as the main scope; beginFunction switches it to a new function
 * context registered under its name, and endFunction switches back. The functions map holds native
 * and scripted ExpressionContext functions in one namespace. At run time, execute runs main code
 * on a freshly sized call stack. call runs one function by name and gives scripted functions their
 * own call-stack slots, which it discards afterwards.
 */
package app.accounting;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

class Interpreter {
    final Scope constants = new Scope();                    // named constants
    /**
     * Keyed by object identity, so distinct expression objects keep separate Boolean overrides;
     * DeferredNode.isEnabled falls back to the node's own flag when an expression has no entry.
     */
    final Map truthCache = new IdentityHashMap();           // per-expression overrides of the enabled flag
    final ExpressionContext mainScope = new ExpressionContext(this, "main", true);
    private ExpressionContext currentScope = mainScope;
    /**
     * Insertion order is kept, so toString lists functions in the order they were added.
     */
    Map functions = new LinkedHashMap();
    final LinkedList pendingNodes = new LinkedList();
    final ObjectStack callStack = new ObjectStack();        // variable slots
    final ObjectStack valueStack = new ObjectStack();       // operand stack
    static final Expression[] EMPTY = new Expression[0];

    protected void addFunction(String name, NativeFunction func) {
        // Names are never replaced: a second registration throws, whether the first entry was
        // native or scripted.
        if (functions.containsKey(name))
            throw new RuntimeException("Function already exists: " + name);
        functions.put(name, func);
    }

    /**
     * Unlike defineConstant, this applies no scope check and takes a plain name rather than a
     * token.
     */
    protected void setConstant(String name, Object value) {
        constants.defineConstant(name, value);
    }

    
    protected void beginFunction(Token token) {
        if (functions.containsKey(token.text))
            throw new RuntimeException("Function already exists" + token.describePosition());
        // From here until endFunction, every forwarding method below builds into this function's
        // context.
        currentScope = new ExpressionContext(this, token.text, false);
        functions.put(token.text, currentScope);
    }

    protected void endFunction() {
        // Functions do not nest: the previous scope is not kept, and main is restored.
        currentScope = mainScope;
    }

    protected void declareVariable(Token token) {
        currentScope.declareVariable(token);
    }

    protected void setVariableAt(Token token, int id, boolean parameter, boolean optional) {
        currentScope.setVariableAt(token, id, parameter, optional);
    }

    protected void pushBlock(Token token) {
        currentScope.pushBlock(token);
    }

    protected void popBlock(Token token) {
        currentScope.popBlock(token);
    }

    protected void enterScope(Token token) {
        currentScope.enterScope(token);
    }

    protected void defineConstant(Token token, Object value) {
        // Constants live in the one shared scope, so they may be defined only while building main
        // code.
        if (currentScope != mainScope)
            throw new RuntimeException("Constants must be in main scope" + token.describePosition());
        constants.defineConstant(token.text, value);
    }

    protected void setFlag(Token token, boolean enabled) {
        currentScope.setFlag(token, enabled);
    }

    protected void branchIf(Token token) {
        currentScope.branchIf(token);
    }

    protected void branchElse(Token token) {
        currentScope.branchElse(token);
    }

    protected void loopStart(Token token) {
        currentScope.loopStart(token);
    }

    protected void assignLiteral(Token token, Object value) {
        currentScope.assignLiteral(token, value);
    }

    protected void loopEnd(Token token) {
        currentScope.loopEnd(token);
    }

    protected void breakLoop(Token token) {
        currentScope.breakLoop(token);
    }

    protected void continueLoop(Token token) {
        currentScope.continueLoop(token);
    }

    protected void returnValue(Token token) {
        currentScope.returnValue(token);
    }

    protected void emitStatement(Token token) {
        currentScope.emitStatement(token);
    }

    protected void tryBlock(Token token) {
        currentScope.tryBlock(token);
    }

    protected void catchBlock(Token token) {
        currentScope.catchBlock(token);
    }

    protected void finallyBlock(Token token) {
        currentScope.finallyBlock(token);
    }

    protected void emitCall(Token token) {
        currentScope.emitCall(token);
    }

    protected void finishStatement() {
        currentScope.finishStatement();
    }

    protected void assignBool(Token token, boolean enabled) {
        currentScope.assignBool(token, enabled);
    }

    protected void assignBoolLocal(Token token, boolean enabled) {
        currentScope.assignBoolLocal(token, enabled);
    }

    protected void emitReturn(Token token) {
        currentScope.emitReturn(token);
    }

    protected void setOptional(Token token, boolean flag) {
        currentScope.setOptional(token, flag);
    }

    protected void pushInt(Token token) {
        // Integer.valueOf throws NumberFormatException if the token text is not a decimal integer.
        currentScope.pushValue(token, Integer.valueOf(token.text));
    }

    protected void pushObject(Token token) {
        currentScope.pushValue(token, token.text);
    }

    protected void pushBoolean(Token token) {
        // Boolean.valueOf yields true only for "true", ignoring case; any other text gives false.
        currentScope.pushValue(token, Boolean.valueOf(token.text));
    }

    protected void pushNull(Token token) {
        currentScope.pushValue(token, null);
    }

    protected void defineName(Token token, String name) {
        currentScope.defineName(token, name);
    }

    protected void defineNameOptional(Token token, String name, boolean useParameter, boolean declare) {
        currentScope.defineNameOptional(token, name, useParameter, declare);
    }

    protected void lookupName(Token token, String name, boolean declare) {
        currentScope.lookupName(token, name, declare);
    }

    protected void emitAdd(Token token) {
        currentScope.emitAdd(token);
    }

    protected void declareParam(Token token) {
        currentScope.declareParam(token);
    }

    protected void emitConditionJump(Token token) {
        currentScope.emitConditionJump(token);
    }

    protected void openSwitch(Token token) {
        currentScope.openSwitch(token);
    }

    protected void openDefault(Token token) {
        currentScope.openDefault(token);
    }

    protected void closeSwitch(Token token) {
        currentScope.closeSwitch(token);
    }

    // last node of the current scope's chain
    protected Node getCurrentChain() {
        return currentScope.lastNode;
    }

    // cut the chain after the given node, make it the current end and return the detached rest
    protected Node swapChain(Node nextNode) {
        // For a chain A -> B -> C, swapChain(A) returns B -> C and leaves A as the end of the
        // current scope's chain; linkChain(A, B) later restores it.
        Node chain = nextNode.next;
        nextNode.next = null;
        currentScope.lastNode = nextNode;
        return chain;
    }

    // reattach a chain and move the current end to its last node
    protected void linkChain(Node prev, Node next) {
        // prev must be a chain end, which is how swapChain leaves it.
        assert prev.next == null;
        prev.next = next;
        // Walks the whole attached chain so lastNode ends on its final node; a null next leaves
        // lastNode unchanged.
        for (Node cur = next; cur != null; cur = cur.next)
            currentScope.lastNode = cur;
    }

    protected void resetScopes() {
        mainScope.reset();
        for (NativeFunction f: (Collection<NativeFunction>)functions.values())
            if (f instanceof ExpressionContext)
                ((ExpressionContext)f).reset();
    }

    private void ensureStack(boolean forceSize) {
        // With forceSize, the call stack is always cleared and reserved to the main scope's slot
        // count. Otherwise this happens only when the stack holds fewer slots than main needs, so
        // existing main variables survive between calls.
        if (forceSize || callStack.size() < mainScope.slotSize) {
            callStack.clear();
            callStack.reserve(mainScope.slotSize);
        }
    }

    // run main code
    protected void execute() {
        // The value stack starts empty, and the call stack is always rebuilt for main.
        valueStack.clear();
        ensureStack(true);
        mainScope.run(EMPTY);
        // Every pushed operand must be consumed by the end of main.
        assert valueStack.isEmpty() : "Stack is not empty";
    }

    // invoke function by name
    protected Object call(String name, Object... args) {
        NativeFunction caller = (NativeFunction)functions.get(name);
        if (caller == null) throw new RuntimeException("Unknown function: " + name);
        // Only scripted ExpressionContext functions use call-stack slots; native functions run
        // with just the arguments.
        boolean native_ = !(caller instanceof ExpressionContext);
        if (!native_) {
            // Main's slots are ensured first. Then the function's slotSize slots are reserved, and
            // the same count is discarded after the run.
            ensureStack(false);
            callStack.reserve(((ExpressionContext)caller).slotSize);
        }
        Object result = caller.run(args);
        if (!native_) {
            callStack.discard(((ExpressionContext)caller).slotSize);
            assert valueStack.isEmpty() : "Stack is not empty";
        }
        return result;
    }

    protected boolean hasFunction(String name) {
        // This tests the mapped value, so a name mapped to null counts as absent.
        return functions.get(name) != null;
    }

    // dump of the main chain and of every scripted function
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        mainScope.describeTo(s);
        for (Object x: functions.entrySet()) {
            if (x == null) continue;
            Map.Entry entry = (Map.Entry)x;
            NativeFunction caller = (NativeFunction)entry.getValue();
            if (caller instanceof ExpressionContext) {
                // Only scripted functions are dumped, each under a "function name:" header after
                // the main chain.
                s.append("\nfunction ").append((String)entry.getKey()).append(":\n");
                ((ExpressionContext)caller).describeTo(s);
            }
        }
        return s.toString();
    }
}
