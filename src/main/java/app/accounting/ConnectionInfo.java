/*
 * Declares a callback that consumes a DataReader and writes to a DataWriter.
 */
package app.accounting;

import java.io.IOException;

public interface ConnectionInfo {
    void run(DataReader data, DataWriter output) throws IOException;
}
