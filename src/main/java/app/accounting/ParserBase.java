package app.accounting;

import java.io.IOException;

/**
 * Base de los analizadores: avanza por los tokens de un {@link TokenSource},
 * comprueba el tipo esperado y reenvía las acciones al {@link Interpreter}.
 * Implementa AutoCloseable.
 */
class ParserBase implements AutoCloseable
{
    private final TokenSource source;
    private Token current;
    private Token previous;
    private final Interpreter sink;
    
    /**
     * Reads the first token immediately, so current is valid from construction on.
     */
    protected ParserBase(final TokenSource src) {
        this.sink = new Interpreter();
        this.source = src;
        this.advance();
    }
    
    @Override
    public void close() {
        this.source.close();
    }
    
    protected Interpreter getSink() {
        return this.sink;
    }
    
    /**
     * Shifts current into previous and reads the next token, then returns the token just consumed.
     * IOException is wrapped unchecked and keeps its original stack trace.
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
            final RuntimeException rte = new RuntimeException(e);
            rte.setStackTrace(e.getStackTrace());
            throw rte;
        }
    }
    
    /**
     * Throws with the line, column and offending token when the type differs. Otherwise it
     * consumes the token and returns it.
     */
    protected Token expect(final TokenType expectedType) {
        if (this.current.type != expectedType) {
            throw new RuntimeException("Error (" + this.current.line + ":" + this.current.column + "): " + this.current + ". Esperaba: " + expectedType);
        }
        return this.advance();
    }
    
    protected TokenType currentType() {
        return this.current.type;
    }
    
    protected String currentText() {
        return this.current.text;
    }
    
    /**
     * Calls the named method on the interpreter with no arguments.
     */
    protected Object query(final String methodName) {
        return this.sink.call(methodName, new Object[0]);
    }
    
    /**
     * From here on, the sink callbacks receive previous, the token most recently consumed by
     * expect. They must therefore be called right after consuming the token they refer to.
     */
    protected void beginGroup() {
        this.sink.beginFunction(this.previous);
    }
    
    protected void endGroup() {
        this.sink.endFunction();
    }
    
    protected void applyCurrent() {
        this.sink.declareVariable(this.previous);
    }
    
    protected void applyFlag(final boolean flag) {
        this.sink.setFlag(this.previous, flag);
    }
    
    protected void applyNameFlags(final String name, final boolean a, final boolean b) {
        this.sink.defineNameOptional(this.previous, name, a, b);
    }
    
    protected void applyNameFlag(final String name, final boolean flag) {
        this.sink.lookupName(this.previous, name, flag);
    }
    
    /**
     * Unlike the callbacks that use previous, this one and the ones taking nameTok use the token
     * passed in.
     */
    protected void applyToken(final Token tok) {
        this.sink.pushBlock(tok);
    }
    
    protected void applyWithValue(final Token nameTok, final Object expr) {
        this.sink.defineConstant(nameTok, expr);
    }
    
    protected void applyWithFlags(final Token nameTok, final int flags, final boolean a, final boolean b) {
        this.sink.setVariableAt(nameTok, flags, a, b);
    }
    
    protected void applyValue(final Object obj) {
        this.sink.assignLiteral(this.previous, obj);
    }
    
    protected void applyBoolean(final boolean flag) {
        this.sink.assignBool(this.previous, flag);
    }
    
    protected void applyName(final String name) {
        this.sink.defineName(this.previous, name);
    }
    
    protected void applyColorFlag(final boolean flag) {
        this.sink.setOptional(this.previous, flag);
    }
    
    protected void applyTokenFlag(final Token nameTok, final boolean flag) {
        this.sink.assignBoolLocal(nameTok, flag);
    }
    
    protected void shadingStart() {
        this.sink.emitAdd(this.previous);
    }
    
    protected Node getOperand() {
        return this.sink.getCurrentChain();
    }
    
    /**
     * Returns what swapChain gives back. Callers can keep it to restore the chain later.
     */
    protected Node applyOperand(final Node node) {
        return this.sink.swapChain(node);
    }
    
    protected void applyOperandPair(final Node prev, final Node curr) {
        this.sink.linkChain(prev, curr);
    }
    
    protected void annotStart() {
        this.sink.emitSubtract(this.previous);
    }
    
    protected void annotEnd() {
        this.sink.emitMultiply(this.previous);
    }
    
    protected void formStart() {
        this.sink.emitDivide(this.previous);
    }
    
    protected void formEnd() {
        this.sink.emitModulo(this.previous);
    }
    
    protected void markedStart() {
        this.sink.emitNegate(this.previous);
    }
    
    protected void beginBlock() {
        this.sink.popBlock(this.previous);
    }
    
    protected void endBlock() {
        this.sink.enterScope(this.previous);
    }
    
    protected void markStart() {
        this.sink.branchIf(this.previous);
    }
    
    protected void markEnd() {
        this.sink.branchElse(this.previous);
    }
    
    protected void clipStart() {
        this.sink.loopStart(this.previous);
    }
    
    protected void clipEnd() {
        this.sink.loopEnd(this.previous);
    }
    
    protected void strokeStart() {
        this.sink.breakLoop(this.previous);
    }
    
    protected void strokeEnd() {
        this.sink.continueLoop(this.previous);
    }
    
    protected void fillStart() {
        this.sink.returnValue(this.previous);
    }
    
    protected void fillEnd() {
        this.sink.finallyBlock(this.previous);
    }
    
    protected void pathStart() {
        this.sink.emitCall(this.previous);
    }
    
    protected void pathEnd() {
        this.sink.emitStatement(this.previous);
    }
    
    protected void textStart() {
        this.sink.tryBlock(this.previous);
    }
    
    protected void textEnd() {
        this.sink.catchBlock(this.previous);
    }
    
    protected void resetState() {
        this.sink.finishStatement();
    }
    
    protected void colorStart() {
        this.sink.emitReturn(this.previous);
    }
    
    protected void imageStart() {
        this.sink.pushInt(this.previous);
    }
    
    protected void imageEnd() {
        this.sink.pushObject(this.previous);
    }
    
    protected void xObjectStart() {
        this.sink.pushBoolean(this.previous);
    }
    
    protected void xObjectEnd() {
        this.sink.pushNull(this.previous);
    }
}
