package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Sockets of the database protocol, on the client and the server side: opening a connection and
 * buffering its streams. A socket may be plain or TLS (an SSLSocket handed in by the server).
 */
public final class SocketStreams {
    /**
     * Each stream gets a buffer of 8192 bytes, so output must be flushed for a request to leave.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * The timeout is in milliseconds, so a connection attempt waits at most ten seconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private SocketStreams() {
    }

    /** Opens a connection with no delay on small packets, as each request is flushed whole. */
    public static Socket open(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return socket;
        } catch (IOException e) {
            // The socket is closed on a failed connect so it is not left open.
            socket.close();
            throw e;
        }
    }

    public static InputStream wrapInput(Socket socket, InputStream in) {
        return new BufferedInputStream(in, BUFFER_SIZE);
    }

    public static OutputStream wrapOutput(Socket socket, OutputStream out) {
        return new BufferedOutputStream(out, BUFFER_SIZE);
    }

    public static boolean isUnencrypted(Socket socket) {
        // A plain Socket counts as unencrypted, while any SSLSocket counts as TLS.
        return !(socket instanceof SSLSocket);
    }
}
