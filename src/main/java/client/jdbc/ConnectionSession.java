/*
 * Connects a JDBC ClientConnection to a PageAction runner through in-memory channels instead of a
 * socket. The constructor builds two StreamPairs: the connection writes requests with writerB and
 * reads replies with readerB. pumpA is handed to the connection as a callback; it feeds pending
 * requests from readerA to the runner, which answers through writerA. openPump builds a second,
 * independent channel set for one other caller, who writes with getWriterD, runs the returned pump
 * and reads with getReaderD. close releases only the first channel set and the connection.
 */
package client.jdbc;

import app.accounting.DataReader;
import app.accounting.DataWriter;
import app.accounting.DbException;
import app.accounting.PageAction;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

public final class ConnectionSession implements AutoCloseable {
    private DataReader readerA; // Conexión entre 'connection' y 'runner'.
    private DataReader readerB;
    private DataReader readerC; // Conexión entre el llamador de openPump() y 'runner'.
    private DataReader readerD;
    private DataWriter writerA; // Conexión entre 'runner' y 'connection'.
    private DataWriter writerB;
    private DataWriter writerC; // Conexión entre 'runner' y el llamador de openPump().
    private DataWriter writerD;
    private PageAction runner;
    private Connection connection;
    private final WeakReference ownerRef;

    public ConnectionSession(PageAction runner, String address, String user, WeakReference ownerRef) {
        // Any failure while building the channels or the connection, setAutoCommit included,
        // surfaces as an unchecked DbException wrapping the cause.
        try {
            StreamPair toRunner = new StreamPair();
            StreamPair fromRunner = new StreamPair();
            readerA = toRunner.openReader();
            readerB = fromRunner.openReader();
            writerA = fromRunner.openWriter();
            writerB = toRunner.openWriter();

            this.runner = runner;
            String url = "jdbc:bd4://" + address;
            this.ownerRef = ownerRef;
            connection = new ClientConnection(this::pumpA, readerB, writerB, url, user, this.ownerRef);
            // With auto-commit off, work done through this connection stays in an open transaction
            // until it is committed explicitly.
            connection.setAutoCommit(false);
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    private void pumpA() {
        try {
            // Runs the runner only when a request is queued; with an empty buffer a pump call does
            // nothing.
            if (readerA.hasRemaining()) {
                runner.run(readerA, writerA);
            }
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public WeakReference getOwnerRef() {
        return ownerRef;
    }

    public Runnable openPump() {
        // The asserts guard against a second call; with assertions disabled, a repeat call
        // replaces the earlier channels.
        assert readerC == null && writerC == null && readerD == null && writerD == null;
        StreamPair toRunner = new StreamPair();
        StreamPair fromRunner = new StreamPair();
        readerC = toRunner.openReader();
        readerD = fromRunner.openReader();
        writerC = fromRunner.openWriter();
        writerD = toRunner.openWriter();
        return this::pumpB;
    }

    private void pumpB() {
        try {
            if (readerC.hasRemaining()) {
                runner.run(readerC, writerC);
            }
        }
        catch (IOException ex) {
            throw new DbException(ex);
        }
    }

    public DataReader getReaderD() {
        assert readerD != null;
        return readerD;
    }

    public DataWriter getWriterD() {
        assert writerD != null;
        return writerD;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        try {
            // Resources close in reverse order of declaration, so the connection closes first and
            // readerA last; null fields left by an earlier close are skipped.
            try (DataReader readerA = this.readerA;
                 DataReader readerB = this.readerB;
                 DataWriter writerA = this.writerA;
                 DataWriter writerB = this.writerB;
                 Connection connection = this.connection)
            {
                // nada
            }
        }
        catch (SQLException | IOException ex) {
            throw new DbException(ex.toString());
        }
        finally {
            // The fields are cleared even when closing throws, so a later close finds only nulls
            // and does nothing.
            runner = null;
            readerA = readerB = null;
            writerA = writerB = null;
            connection = null;
        }
    }

}
