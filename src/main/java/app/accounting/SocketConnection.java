/*
 * Wraps a client socket with a DataReader and a DataWriter. It is built only through connect,
 * which opens the socket, sets a 30-second read timeout and sends a four-byte header before
 * handing the socket over. Requests go out as one tag with an immediate flush. Replies are read as
 * single unsigned bytes, with up to three tries on timeout.
 */
package app.accounting;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketConnection implements AutoCloseable {

  private Socket socket;
  private final DataReader reader;
  private final DataWriter writer;

  private SocketConnection(Socket socket) throws IOException {
    this.socket = socket;
    reader = new StreamDataReader(SocketStreams.wrapInput(socket, socket.getInputStream()));
    writer = new StreamDataWriter(SocketStreams.wrapOutput(socket, socket.getOutputStream()));
  }

  /**
   * Connects a {@link Socket} to the given hostname and port and sends the protocol header.
   *
   * @param hostname the host name to connect to
   * @param port the port on which the server is running
   * @see Socket
   */
  public static SocketConnection connect(String hostname, int port) throws IOException {
    var socket = SocketStreams.open(hostname, port);
    // If anything before release throws, the guard closes the socket. After release, the returned
    // connection owns it.
    try (var guard = new CloseGuard(socket)) {
      socket.setSoTimeout(30000);
      // The header is two shorts, 3028 and then 15.
      FixedByteArrayOutput header = new FixedByteArrayOutput(4);
      header.writeShort(3028);
      header.writeShort(15);
      socket.getOutputStream().write(header.getBuffer());
      var connection = new SocketConnection(socket);
      guard.release();
      return connection;
    }
  }

  public DataReader getReader() {
    return reader;
  }

  public DataWriter getWriter() {
    return writer;
  }

  public void sendRequest(int value) throws IOException {
    writer.writeTag(value);
    writer.flush();
  }

  public void expect(int expected) throws IOException {
    // readInt returns a single unsigned byte, so only expected values from 0 to 255 can ever
    // match.
    if (readInt() != expected) {
      throw new IOException("Dato inesperado");
    }
  }

  public int readInt() throws IOException {
    // Each try can wait the full 30-second timeout, so the third timeout is rethrown after about
    // 90 seconds. Any other exception leaves at once.
    for (var attempt = 1; ; attempt++) {
      try {
        return reader.readUnsignedByte();
      } catch (SocketTimeoutException e) {
        if (attempt >= 3) {
          throw e;
        }
      }
    }
  }

  @Override
  public void close() {
    if (socket == null) {
      return;
    }
    // The field is cleared before the resources close, so a second call returns early. Writer,
    // reader and socket close in that order, and all errors are dropped.
    try (var socket = this.socket;
        var reader = this.reader;
        var writer = this.writer) {
      this.socket = null;
    } catch (Throwable e) {
      // errors while closing are ignored
    }
  }
}
