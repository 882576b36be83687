package app.accounting;

import java.io.IOException;

/**
 * Atiende, en el hilo del llamador, las peticiones que una conexión en proceso ha dejado en reader y
 * escribe las respuestas en writer.
 */
public interface PageAction {

    /**
     * An IOException from reader or writer goes back to the caller.
     */
    void run(DataReader reader, DataWriter writer) throws IOException;
}
