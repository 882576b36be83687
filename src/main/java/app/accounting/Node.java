/*
 * Base for compiled nodes linked through next. Each node packs its token's line and column into
 * one int and builds runtime errors tagged with that position.
 */
package app.accounting;

// Base node of a compiled node chain, carrying its source position

public abstract class Node {
    protected final int code;                   // line and column of the source token, packed
    protected Object value;                     // symbol or operand
    protected Node next;                        // next node in sequence
    final Interpreter interpreter;

    abstract protected String describe();
    abstract protected Node resolve();

    protected Node(Interpreter interpreter) {
        this.interpreter = interpreter;
        this.code = 0;
    }

    protected Node(Interpreter interpreter, Token token, Object value) {
        this.interpreter = interpreter;
        this.code = token.line << 8 | token.column;
        assert this.getGroup() == token.line;
        assert this.getIndex() == token.column;
        this.value = value;
    }

    protected final void setValue(Object value) {
        this.value = value;
    }

    protected final int getGroup() {
        return code >>> 8;
    }

    protected final int getIndex() {
        return code & 0xFF;
    }

    /**
     * Unwraps one level of cause and copies that error's stack trace onto the positioned
     * exception.
     */
    protected RuntimeException wrapError(Throwable error) {
        Throwable cause = error.getCause();
        if (cause != null) error = cause;
        RuntimeException e = makeError(error.toString());
        e.setStackTrace(error.getStackTrace());
        return e;
    }

    protected RuntimeException makeError(String s) {
        StringBuilder  sb = new StringBuilder();
        // The message reads like "msg (3:5): value", and the value suffix is left off when value
        // is null.
        sb.append(s + " (" + this.getGroup() + ":" + this.getIndex() + ")");
        if (this.value != null)
            sb.append(": " + this.value);
        return new RuntimeException(sb.toString());
    }
}
