package client.jdbc;

import java.sql.Savepoint;

/**
 * Savepoint set through ClientConnection.setSavepoint: the connection's counter when it was set,
 * and its name (the default names are SP0, SP1...).
 */
final class SavepointImpl implements Savepoint {
    private final int id;
    private final String name;

    /**
     * Both values are fixed at creation. The connection supplies the id from its savepoint
     * counter.
     */
    SavepointImpl(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getSavepointId() {
        return id;
    }

    @Override
    public String getSavepointName() {
        return name;
    }
}
