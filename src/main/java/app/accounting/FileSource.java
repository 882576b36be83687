package app.accounting;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lee del archivo de acceso aleatorio de la DiskList, a lo sumo
 * la cantidad de bytes fijada en seekAndLimit.
 */
final class FileSource extends InputStream {

  /**
   * Bytes left before reading reports end of stream, so the inflater never reads the next record.
   */
  private int remaining;
  final DiskList owner;

  FileSource(DiskList owner){
    this.owner = owner;
  }
  /**
   * The seek and the count must be set together before each read of a record.
   */
  final void seekAndLimit(long position, int remaining)
    throws IOException
  {
    this.remaining = remaining;

    owner.file.seek(position);
  }
  @Override
  public int available(){
    return remaining;
  }
  @Override
  public int read() throws IOException {

    if (this.remaining > 0){
      this.remaining--;
      return owner.file.read();
    } else
      return -1;
  }
  @Override
  public int read(byte b[], int off, int len)
    throws IOException
  {
    if (this.remaining > 0){
      if (len > this.remaining)
        len = this.remaining;
      // The full len is subtracted before the read; a shorter read leaves remaining below the
      // bytes still in the file.
      this.remaining -= len;
      return owner.file.read(b, off, len);
    } else
      return -1;
  }
}
