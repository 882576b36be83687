/*
 * Keeps one SOAP connection to a fixed endpoint. Each call sends the message of a SoapDocument and
 * wraps the reply in a new SoapDocument, and close releases the connection, so the client fits
 * try-with-resources.
 */
package app.accounting;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;

import java.net.URL;

/**
 * Simple cliente SOAP que encapsula el envío de documentos.
 */
public class SoapClient implements AutoCloseable {
	private final URL url;
	private final SOAPConnection connection;

	public SoapClient(URL url) throws SOAPException {
		this.url = url;

		// The connection is created once in the constructor and reused by every call until close.
		connection = SOAPConnectionFactory.newInstance().createConnection();
	}

	public SoapDocument call(SoapDocument soapDocument) throws SOAPException {
		return new SoapDocument(connection.call(soapDocument.getSoapMessage(), url));
	}

	@Override
	public void close() throws SOAPException {
		connection.close();
	}
}
