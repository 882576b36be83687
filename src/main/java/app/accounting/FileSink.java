/*
 * Writes at the shared pointer of the DiskList's RandomAccessFile: DiskList.add positions it with
 * seekTo and afterwards reads the advanced pointer as its new end.
 */
package app.accounting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Escribe en el archivo de acceso aleatorio de la DiskList.
 */
final class FileSink extends OutputStream {

  final DiskList owner;

  FileSink(DiskList owner){
    this.owner = owner;
  }
  final void seekTo(long position) throws IOException {
    owner.file.seek(position);
  }
  @Override
  public void write(int b) throws IOException {
    owner.file.write(b);
  }
  @Override
  public void write(byte[] b, int off, int len)
    throws IOException
  {
    owner.file.write(b, off, len);
  }
}
