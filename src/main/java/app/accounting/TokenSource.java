package app.accounting;

import java.io.IOException;

/**
 * Origen de los tokens que lee un analizador.
 */
interface TokenSource {

    /**
     * Each call returns the next token. A failed read throws IOException.
     */
    Token nextToken() throws IOException;

    void close();
}
