package app.accounting;

/**
 * Excepción base de la que derivan las demás excepciones.
 */
public class DbException extends RuntimeException {
    private String detail;

    public DbException() {
        super();
    }

    public DbException(String message) {
        super(message);
    }

    /**
     * Reuses the cause's stack trace so the report points at the original failure; the cause is
     * not chained.
     */
    public DbException(Throwable cause) {
        super(obtenerMensaje(cause));
        this.setStackTrace(cause.getStackTrace());
    }

    /**
     * Usada por el constructor para extraer un mensaje.
     * @param cause excepción original.
     */
    private static String obtenerMensaje(Throwable cause) {
        String msg = cause.getMessage();
        // A blank message from another DbException stays null, while other throwables fall back to
        // toString so the class name is kept.
        if (msg == null || msg.trim().length() == 0) {
            if (cause instanceof DbException)
                msg = null;
            else msg = cause.toString();
        }
        return msg;
    }

    /**
     * Optional extra text kept apart from the main message.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
