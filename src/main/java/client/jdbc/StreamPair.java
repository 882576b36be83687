package client.jdbc;

import app.accounting.DataReader;
import app.accounting.DataWriter;

import lib.util.ArrayDeque;

/**
 * Canal en memoria: los valores escritos con el DataWriter se leen con el DataReader.
 */
class StreamPair {
    /**
     * A FIFO queue of whole values, not bytes, shared by the single reader and the single writer.
     */
    final ArrayDeque buffer = new ArrayDeque();
    private boolean readerOpened;
    boolean readerClosed;
    private boolean writerOpened;
    boolean writerClosed;
    
    /**
     * Each end may be opened only once, and this is checked only when assertions are enabled.
     */
    final DataReader openReader() {
        assert !readerOpened;
        readerOpened = true;
        return new ValueReader(this);
    }

    final DataWriter openWriter() {
        assert !writerOpened;
        writerOpened = true;
        return new ValueWriter(this);
    }
}
