package client.jdbc;

import java.sql.Connection;

/**
 * Closing without a commit rolls back, so a try-with-resources block undoes any work that was not
 * committed.
 */
public final class TransactionScope implements AutoCloseable {
    private final Connection connection;

    public TransactionScope(Connection con) {
        this.connection = con;
    }

    /**
     * Commits the changes made on the connection. Any exception is rethrown unchecked.
     */
    public void commit() {
        try {
            connection.commit();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Rolls back whatever has not been committed.
     */
    @Override
    public void close() {
        try {
            connection.rollback();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The cast is unchecked, so checked exceptions pass through undeclared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
