package app.accounting;

/**
 * Excepción con un mensaje libre.
 */
public class MessageException extends DbException {
    /**
     * Carries a free-form message with no fixed text.
     */
    public MessageException(String msg) {
        super(msg);
    }
}
