/*
 * Keeps an append-only list of objects in a temporary file. add serializes each object through its
 * own deflate stream at endPos and records the start offset. get rebuilds one object by inflating
 * the bytes between its offset and the next one, or endPos for the last. FileSink and FileSource
 * share the single RandomAccessFile and its pointer, so every operation runs under lock. close
 * frees the zlib state, deletes the file and sets offsets to null, which makes a later close do
 * nothing.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import lib.util.Diagnostics;
import lib.util.Mutex;
import lib.util.MutexGuard;

// Lista de objetos serializados y comprimidos en un archivo temporal.
public final class DiskList implements Closeable {

  private File tempFile;
  RandomAccessFile file;

  private ArrayList offsets;
  private long endPos;
  private Deflater deflater;
  private FileSink sink;

  private Inflater inflater;
  private FileSource source;

  // La exclusión garantiza que no existen dos accesos a disco a la vez.
  private final Mutex lock;
  
  public DiskList() throws IOException {
    this.offsets = new ArrayList();
    this.endPos = 0;
    this.deflater = new Deflater(Deflater.BEST_SPEED);
    this.sink = new FileSink(this);

    this.inflater = new Inflater();
    this.source = new FileSource(this);

    this.lock = new Mutex();

    this.tempFile = File.createTempFile("tmp.", ".arr");
    file = new RandomAccessFile(tempFile, "rw");
  }
  @Override
  public void close(){
    try (MutexGuard lock2 = lock.enter()){
      if (offsets != null){
        deflater.end();
        deflater = null;
        inflater.end();
        inflater = null;
        file.close();
        file = null;
        FileUtils.delete(tempFile);
        tempFile = null;
        offsets = null;
      }
    } catch (Throwable ex){
      throw sneakyThrow(ex);
    }
  }
  public int size(){
    try (MutexGuard lock2 = lock.enter()){
      return offsets.size();
    }
  }
  public void add(Object object) throws IOException {
    try (MutexGuard lock2 = lock.enter()){
      offsets.add(endPos);
      // A fresh deflate stream for each record lets get decode it alone, starting from its offset.
      deflater.reset();
      sink.seekTo(endPos);

      try (ObjectOutputStream out = new ObjectOutputStream(
        new BufferedOutputStream(
        new DeflaterOutputStream(sink, deflater)))
      ){
        out.writeObject(object);
      }
      // Closing the stream above finishes the deflate data, so the file pointer now marks where
      // the next record starts.
      endPos = file.getFilePointer();
    }
  }
  public Object get(int index) throws IOException {
    try {

      try (MutexGuard lock2 = lock.enter()){
        long startPos = (Long) offsets.get(index);
        int len;
        // Example: offsets 0, 120 and 300 with endPos 410 give record 1 a length of 180 and record
        // 2 a length of 110.
        if (index + 1 < offsets.size())
          len = (int)(((Long)offsets.get(index+1)) - startPos);
        else
          len = (int)(endPos-startPos);

        inflater.reset();
        // The limit stops inflation at the start of the next record.
        source.seekAndLimit(startPos, len);

        try (ObjectInputStream in = new ObjectInputStream(
          new BufferedInputStream(
          new InflaterInputStream(source, inflater)))
        ){
          return in.readObject();
        }
      }
    } catch (ClassNotFoundException ex){
      throw Diagnostics.toIOException(ex);
    }
  }

  // Relanza la excepción sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
