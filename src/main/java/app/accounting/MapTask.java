/*
 * Callback taking a raw parameter map and a SiiRequest, returning a boolean.
 */
package app.accounting;

import jakarta.xml.soap.SOAPException;

import java.sql.SQLException;
import java.util.Map;

interface MapTask {
    boolean run(Map queryParams, SiiRequest invoice) throws SOAPException, SQLException;
}
