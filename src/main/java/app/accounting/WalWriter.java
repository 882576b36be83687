/*
 * Streams byte chunks queued on a StorageHost to a server, and moves chunks into a local file when
 * the queue backs up. The constructor connects and sends tag 32 with the owner's timeout. run then
 * loops through waiting, forwarding, spilling and draining the file until an exception ends it.
 * Every touch of owner.outgoing happens under owner.stateLock. On exit the connection and owner
 * are closed, any failure is reported, and onStop and notifyChanged run.
 */
package app.accounting;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

class WalWriter implements Runnable {

  private final byte[] buffer = new byte[4096];
  private final SocketConnection connection;
  final StorageHost owner;

  WalWriter(StorageHost owner) throws IOException {
    this.owner = owner;
    connection = SocketConnection.connect(owner.host, owner.port);
    try (var guard = new CloseGuard(connection)) {
      var writer = connection.getWriter();
      writer.writeTag(32);
      writer.writeInt(owner.timeout);
      writer.flush();
      guard.release();
    }
  }

  @Override
  public void run() {
    // Resources close in reverse order, so the connection closes before owner.close runs.
    try (Closeable guard = owner::close;
        var conn = connection) {
      try (var file = openFile()) {
        while (true) {
          waitForData();
          forwardPending();
          appendToFile(file);
          flushFile(file);
        }
      }
    } catch (Throwable e) {
      // Clears the interrupt flag before reporting, so the failure handler and onStop run without
      // an interrupt pending.
      Thread.interrupted();
      owner.handleFailure(e);
    } finally {
      Thread.interrupted();
      owner.onStop.run();
      owner.notifyChanged();
    }
  }

  private RandomAccessFile openFile() throws IOException {
    // Any file left over is deleted and opened empty, so data from an earlier run is never resent.
    if (StorageHost.syncFile.exists() && !StorageHost.syncFile.delete()) {
      throw new IOException("No se ha podido crear: " + StorageHost.syncFile);
    }
    return new RandomAccessFile(StorageHost.syncFile, "rw");
  }

  private void sendEndMarker() throws IOException {
    connection.sendRequest(0);
  }

  /** Waits for pending data, sending an end marker each time the wait times out with nothing queued. */
  private void waitForData() throws IOException, InterruptedException {
    while (true) {
      try (var lock = owner.stateLock.lock()) {
        if (!owner.outgoing.isEmpty()) {
          return;
        }
        // Waits up to 5 seconds. If the queue is still empty, a 0 tag goes out and the wait starts
        // again.
        lock.await(5 * 1000L);
        if (!owner.outgoing.isEmpty()) {
          return;
        }
      }
      sendEndMarker();
    }
  }

  private void forwardPending() throws IOException {
    var writer = connection.getWriter();
    var transferred = 0;
    while (true) {
      byte[] chunk;
      try (var lock = owner.stateLock.lock()) {
        if (owner.outgoing.isEmpty()) {
          break;
        }
        chunk = (byte[]) owner.outgoing.poll();
      }
      writer.writeBytes(chunk);
      transferred += chunk.length;
      // Flushes once more than 4096 bytes have passed since the last flush. For example, chunks of
      // 3000 and 2000 bytes flush after the second. If more than 8192 chunks are then queued, it
      // returns and leaves them for appendToFile.
      if (transferred > 4096) {
        transferred = 0;
        writer.flush();
        try (var lock = owner.stateLock.lock()) {
          if (owner.outgoing.size() > 8192) {
            return;
          }
        }
      }
    }
    if (transferred > 0) {
      writer.flush();
    }
  }

  private void appendToFile(RandomAccessFile file) throws IOException {
    try (var lock = owner.stateLock.lock()) {
      // The threshold counts queued chunks, not bytes. Below 4096 chunks nothing moves. At 4096 or
      // more, chunks are appended to the file until fewer than 4096 remain.
      if (owner.outgoing.size() < 4096) {
        return;
      }
    }
    file.seek(file.length());
    while (true) {
      byte[] buffer;
      try (var lock = owner.stateLock.lock()) {
        if (owner.outgoing.size() < 4096) {
          return;
        }
        buffer = (byte[]) owner.outgoing.poll();
      }
      file.write(buffer);
    }
  }

  private void flushFile(RandomAccessFile file) throws IOException {
    if (file.length() == 0L) {
      return;
    }
    var position = 0L;
    var writer = connection.getWriter();
    // The length is checked again on every pass, because appendToFile can grow the file during the
    // drain. The file is emptied only after everything up to its final end has been sent.
    while (position < file.length()) {
      file.seek(position);
      var bytes = file.read(buffer);
      assert bytes > 0;
      position += bytes;
      writer.writeRawBytes(buffer, 0, bytes);
      writer.flush();
      appendToFile(file);
    }
    assert position == file.length();
    file.setLength(0L);
  }
}
