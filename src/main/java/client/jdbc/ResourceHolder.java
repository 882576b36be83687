/*
 * Closes the resource held by the AutoCloser base and reports any failure from it, checked or not,
 * as an SQLException.
 */
package client.jdbc;

import java.sql.SQLException;

import lib.util.AutoCloser;
import lib.util.Diagnostics;

/**
 * Gestiona un único recurso AutoCloseable convirtiendo sus excepciones en SQLException.
 */
public class ResourceHolder extends AutoCloser {

    public ResourceHolder() {
    }
    
    public ResourceHolder(AutoCloseable resource) {
        super(resource);
    }

    @Override
    public void close() throws SQLException {
        try {
            super.close();
        }
        catch (Throwable ex) {
            // Errors are caught too, so callers only have to handle SQLException from close.
            throw Diagnostics.toSQLException(ex);
        }
    }
}
