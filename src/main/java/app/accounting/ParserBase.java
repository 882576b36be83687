/*
 * Drives parsing over a token stream with one token of lookahead and turns each recognised
 * construct into a call on its own Interpreter. The constructor reads the first token into
 * current. expect() checks that token's type, moves it into previous and reads the next one. Most
 * emit, open and close methods pass previous to the interpreter, so a subclass calls them right
 * after the expect() that consumed the relevant token. parse() returns the interpreter holding
 * everything recorded so far, and close() closes the token source.
 */
package app.accounting;

import java.io.IOException;

/**
 * Base de los analizadores: avanza por los tokens de un {@link TokenSource},
 * comprueba el tipo esperado y reenvía las acciones al {@link Interpreter}.
 * Implementa AutoCloseable.
 */
class ParserBase implements AutoCloseable
{
    /**
     * The token source is released only through close().
     */
    private final TokenSource source;
    /**
     * current is the next token not yet consumed. previous is the token expect() returned last,
     * and it is null until the first expect().
     */
    private Token current;
    private Token previous;
    private final Interpreter sink;
    
    protected ParserBase(final TokenSource src) {
        this.sink = new Interpreter();
        this.source = src;
        // Loads the first token, so peekType() and currentText() are valid straight after
        // construction.
        this.advance();
    }
    
    @Override
    public void close() {
        this.source.close();
    }
    
    protected Interpreter parse() {
        return this.sink;
    }
    
    /**
     * Shifts the window by one token and returns the token just consumed.
     */
    private Token advance() {
        try {
            if (false) {
                throw (IOException) null;
            }
            this.previous = this.current;
            this.current = this.source.nextToken();
            return this.previous;
        }
        catch (IOException e) {
            // The wrapper is given the IOException's stack trace, so the failure points at the
            // read rather than at this method.
            final RuntimeException rte = new RuntimeException(e);
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        }
    }
    
    protected Token expect(final TokenType expectedType) {
        // A mismatch throws with the line and column of the unexpected token, and the token is not
        // consumed.
        if (this.current.type != expectedType) {
            throw new RuntimeException("Error (" + this.current.line + ":" + this.current.column + "): " + this.current + ". Esperaba: " + expectedType);
        }
        return this.advance();
    }
    
    protected TokenType peekType() {
        return this.current.type;
    }
    
    protected String currentText() {
        return this.current.text;
    }
    
    /**
     * Calls the interpreter directly with an empty argument array, and does not use any token.
     */
    protected Object callNoArgs(final String methodName) {
        return this.sink.call(methodName, new Object[0]);
    }
    
    protected void openFunction() {
        // Reads previous, so it must follow the expect() for the function's token; the other
        // forwarders that take no token argument follow the same rule.
        this.sink.beginFunction(this.previous);
    }
    
    protected void closeFunction() {
        this.sink.endFunction();
    }
    
    protected void declareVariable() {
        this.sink.declareVariable(this.previous);
    }
    
    protected void prepareAssign(final boolean flag) {
        this.sink.setFlag(this.previous, flag);
    }
    
    protected void emitStore(final String name, final boolean a, final boolean b) {
        this.sink.defineNameOptional(this.previous, name, a, b);
    }
    
    protected void emitStore(final String name, final boolean flag) {
        this.sink.lookupName(this.previous, name, flag);
    }
    
    protected void emitLoad(final Token tok) {
        // The given token is passed on, not previous, so it can refer to a token consumed earlier.
        this.sink.pushBlock(tok);
    }
    
    protected void defineConstant(final Token nameTok, final Object expr) {
        this.sink.defineConstant(nameTok, expr);
    }
    
    protected void emitCall(final Token nameTok, final int flags, final boolean a, final boolean b) {
        this.sink.setVariableAt(nameTok, flags, a, b);
    }
    
    protected void addCase(final Object obj) {
        this.sink.assignLiteral(this.previous, obj);
    }
    
    protected void emitStore(final boolean flag) {
        this.sink.assignBool(this.previous, flag);
    }
    
    protected void emitOp(final String name) {
        this.sink.defineName(this.previous, name);
    }
    
    protected void emitIndexStore(final boolean flag) {
        this.sink.setOptional(this.previous, flag);
    }
    
    protected void emitAccess(final Token nameTok, final boolean flag) {
        this.sink.assignBoolLocal(nameTok, flag);
    }
    
    protected void emitArg() {
        this.sink.emitAdd(this.previous);
    }
    
    protected Node lastNode() {
        // lastNode(), jumpTo() and link() work on the interpreter's current chain, not on tokens:
        // jumpTo() returns what swapChain gives back for the new node.
        return this.sink.getCurrentChain();
    }
    
    protected Node jumpTo(final Node node) {
        return this.sink.swapChain(node);
    }
    
    protected void link(final Node prev, final Node curr) {
        this.sink.linkChain(prev, curr);
    }
    
    protected void declareParam() {
        this.sink.declareParam(this.previous);
    }
    
    protected void emitConditionJump() {
        this.sink.emitConditionJump(this.previous);
    }
    
    protected void openSwitch() {
        this.sink.openSwitch(this.previous);
    }
    
    protected void openDefault() {
        this.sink.openDefault(this.previous);
    }
    
    protected void closeSwitch() {
        this.sink.closeSwitch(this.previous);
    }
    
    protected void closeScope() {
        this.sink.popBlock(this.previous);
    }
    
    protected void openScope() {
        this.sink.enterScope(this.previous);
    }
    
    protected void emitIfJump() {
        this.sink.branchIf(this.previous);
    }
    
    protected void openElse() {
        this.sink.branchElse(this.previous);
    }
    
    protected void markLabel() {
        this.sink.loopStart(this.previous);
    }
    
    protected void closeLoop() {
        this.sink.loopEnd(this.previous);
    }
    
    protected void emitBreak() {
        this.sink.breakLoop(this.previous);
    }
    
    protected void emitContinue() {
        this.sink.continueLoop(this.previous);
    }
    
    protected void emitThrow() {
        this.sink.returnValue(this.previous);
    }
    
    protected void openFinally() {
        this.sink.finallyBlock(this.previous);
    }
    
    protected void emitGet() {
        this.sink.emitCall(this.previous);
    }
    
    protected void closeIf() {
        this.sink.emitStatement(this.previous);
    }
    
    protected void openTry() {
        this.sink.tryBlock(this.previous);
    }
    
    protected void declareCatchVar() {
        this.sink.catchBlock(this.previous);
    }
    
    protected void closeTry() {
        // Unlike its neighbours, this passes no token to the interpreter.
        this.sink.finishStatement();
    }
    
    protected void emitReturn() {
        this.sink.emitReturn(this.previous);
    }
    
    protected void emitInt() {
        this.sink.pushInt(this.previous);
    }
    
    protected void emitString() {
        this.sink.pushObject(this.previous);
    }
    
    protected void emitBoolean() {
        this.sink.pushBoolean(this.previous);
    }
    
    protected void emitNull() {
        this.sink.pushNull(this.previous);
    }
}
