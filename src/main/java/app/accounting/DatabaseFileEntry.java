package app.accounting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPOutputStream;

/** Describe un fichero de la base de datos: ruta relativa, tamaño válido y
 *  fecha de modificación.
 */
public class DatabaseFileEntry {
  public final File file;
  public final String name;
  public final long validSize;
  public final long modified;

  private static final String walMarker
    = File.separator+"wal"+File.separator+"WAL_";

  public DatabaseFileEntry(String root, File file) throws IOException {
    // The WAL file is compressed first, so name, size and date describe the ".gz" copy and not the
    // original ".dat".
    this.file=compress(file);
    this.name=relativePath(root,this.file);
    this.validSize=validSize(this.file);
    this.modified=roundedModified(this.file);
  }

  /**
   * Reads the fields in the same order writeTo writes them: name, validSize, modified.
   */
  public DatabaseFileEntry(String root, DataReader reader) throws IOException {
    this.name=reader.readString();
    this.validSize=reader.readLong();
    this.modified=reader.readLong();
    this.file=resolve(root,name);
  }

  public void writeTo(DataWriter writer) throws IOException {
    writer.writeString(name);
    writer.writeLong(validSize);
    writer.writeLong(modified);
  }

  // ---------------------------------------------------------------------------

  private static File resolve(String root, String name) throws IOException {
    File file=new File(root,name);
    File base=new File(root,"").getCanonicalFile();
    File target=file.getCanonicalFile();
    // Rejects names such as "../x" or an empty name that resolve to the root itself or outside it,
    // so a received name never points beyond the database directory.
    if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
      throw new IOException("Ruta de fichero no válida: "+name);
    return file;
  }

  private static String relativePath(String root, File file) {
    String path=file.getPath();
    assert path.startsWith(root);
    // The +1 skips the separator after root; root must be given without a trailing separator.
    path=path.substring(root.length()+1);
    // Names are stored with '/' so they compare equal across platforms.
    if (File.separatorChar!='/') path=path.replace(File.separatorChar,'/');
    return path;
  }

  private static long validSize(File file) throws IOException {
    long fileSize=file.length();
    // Only a "PAGES.dat" with at least the 12 header bytes (two shorts and two ints) is inspected;
    // any other file counts in full.
    if (fileSize<12 || !file.getName().equals("PAGES.dat")) return fileSize;
    try (RandomAccessFile raf=new RandomAccessFile(file,"r")) {
      short header=raf.readShort(),version=raf.readShort();
      if (header!=0xBD4 || version!=1) return fileSize;
      // The two ints are multiplied as long, so for example 4096 pages of 65536 bytes give
      // 268435456 without int overflow.
      long dataSize=(long)raf.readInt()*raf.readInt();
      // The result never exceeds the actual file length.
      return fileSize<dataSize? fileSize:dataSize;
    }
  }

  /** Obtiene la fecha de última modificación del fichero redondeada a
   *  segundos.
   */
  public static long roundedModified(File file) {
    // Drops the milliseconds so that 1234567 becomes 1234000, which keeps comparisons stable on
    // filesystems that store only seconds.
    return file.lastModified()/1000L*1000L;
  }

  // ---------------------------------------------------------------------------

  private static File compress(File file) throws IOException {
    String ext=".dat";
    String path=file.getPath();
    // Only ".dat" files 26 characters long inside a "wal" directory are compressed; any other file
    // is returned unchanged.
    if (file.getName().length()!=26 || !path.endsWith(ext) ||
      !path.contains(walMarker)
    ) return file;
    File result=new File(path.substring(0,path.length()-ext.length())+".gz");
    try (InputStream input=new FileInputStream(file)) {
      try (OutputStream output=new GZIPOutputStream(new FileOutputStream(result))) {
        byte[] data=new byte[8192];
        int n;
        while ((n=input.read(data))!=-1) output.write(data,0,n);
      }
    }
    // The original is deleted only after the compressed copy has been fully written and closed.
    file.delete();
    return result;
  }

}
