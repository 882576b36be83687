/*
 * Input stream over a WalReader's file input that copies each byte it returns into that reader's
 * checksum buffer. Single bytes go through writeTag and block reads go through writeRawBytes. End
 * of stream (-1) records nothing.
 */
package app.accounting;

import java.io.IOException;
import java.io.InputStream;

class WalInputStream extends InputStream {

  final WalReader wal;

  WalInputStream(WalReader wal) {
    super();
    this.wal = wal;
  }

  @Override
  public int read() throws IOException {
    var leido = wal.input.read();
    if (leido != -1) {
      wal.checksum.writeTag(leido);
    }
    return leido;
  }

  @Override
  public int read(byte[] output, int offset, int length) throws IOException {
    var leido = wal.input.read(output, offset, length);
    if (leido != -1) {
      wal.checksum.writeRawBytes(output, offset, leido);
    }
    return leido;
  }
}
