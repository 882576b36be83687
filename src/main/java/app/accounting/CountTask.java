/*
 * Callback contract for work that returns an int and may throw SOAP, interrupted I/O, socket or
 * SQL exceptions.
 */
package app.accounting;

import jakarta.xml.soap.SOAPException;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

interface CountTask {
    int run() throws SOAPException, InterruptedIOException, SocketException, SQLException;
}
