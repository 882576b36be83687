package app.accounting;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Fichero de registro (WAL.dat) que se escribe siempre al final, con un bloque de escritura en
 * memoria que flush pasa al fichero, y que se lee desde cualquier posición con seek.
 */
public final class PagedFile {
    /**
     * Size of the write buffer. Appended bytes reach the file only when the buffer is full, or on
     * flush, seek, truncate, sync or close.
     */
    private static final int BLOCK = 64 * 1024;
    /**
     * This is static, so one call switches fsync off for every open PagedFile.
     */
    private static volatile boolean syncDisabled;

    private RandomAccessFile raf;
    private final byte[] writeBlock = new byte[BLOCK];
    /**
     * Bytes of writeBlock not yet in the file. It always stays between 0 and BLOCK.
     */
    private int pending;
    /**
     * Length of the file as written so far. New bytes always go here, and the reader never reads
     * past it.
     */
    private long fileEnd;
    private final Reader reader = new Reader();
    private final Writer writer = new Writer();

    public PagedFile(File file) throws IOException {
        raf = new RandomAccessFile(file, "rw");
        fileEnd = raf.length();
    }

    /** Con la caché de escritura activa, sync no fuerza los datos al disco. */
    public static void setSyncDisabled(boolean disabled) {
        syncDisabled = disabled;
    }

    /** Escritor que añade al final del fichero. */
    public DataWriter startWriting() {
        return writer;
    }

    public long getWriteOffset() {
        // Buffered bytes count too. With fileEnd 100 and 30 pending, the next byte lands at 130.
        return fileEnd + pending;
    }

    /** Lector situado en pos; lo escrito y no pasado al fichero también se lee. */
    public DataReader seek(long pos) throws IOException {
        // Flushing first puts the buffered bytes within fileEnd. Clearing count drops a cached
        // block that may have been read before them. Bytes written after this call stay unread
        // until the next seek.
        flushBlock();
        reader.pos = pos;
        reader.count = 0;
        return reader;
    }

    public long getReadOffset() {
        return reader.pos;
    }

    public void truncate(long pos) throws IOException {
        flushBlock();
        raf.setLength(pos);
        fileEnd = pos;
        // The cached block may hold bytes past the new end.
        reader.count = 0;
    }

    public void sync() throws IOException {
        flushBlock();
        // Even when sync is disabled, the block still reaches the file. Only the forced write to
        // disk is skipped.
        if (!syncDisabled) {
            raf.getFD().sync();
        }
    }

    public void close() throws IOException {
        if (raf != null) {
            try {
                flushBlock();
            } finally {
                raf.close();
                raf = null;
            }
        }
    }

    private void flushBlock() throws IOException {
        if (pending > 0) {
            // The reader moves the file pointer, so every flush seeks back to the end.
            raf.seek(fileEnd);
            raf.write(writeBlock, 0, pending);
            fileEnd += pending;
            pending = 0;
        }
    }

    private final class Writer extends DataWriter {
        @Override
        protected void writeRawByte(byte b) throws IOException {
            if (pending == BLOCK) {
                flushBlock();
            }
            writeBlock[pending++] = b;
        }

        @Override
        public void writeRawBytes(byte[] arr, int offset, int length) throws IOException {
            while (length > 0) {
                if (pending == BLOCK) {
                    flushBlock();
                }
                // Copies what fits. With 65000 pending and 2000 to write, 536 go now and 1464 go
                // after the flush.
                int n = Math.min(length, BLOCK - pending);
                System.arraycopy(arr, offset, writeBlock, pending, n);
                pending += n;
                offset += n;
                length -= n;
            }
        }

        @Override
        public void flush() throws IOException {
            flushBlock();
        }
    }

    /** Lee por bloques; start es la posición en el fichero del primer byte del bloque. */
    private final class Reader extends DataReader {
        private final byte[] block = new byte[8192];
        private long start;
        private int count;
        long pos;

        private boolean fill() throws IOException {
            // A hit when pos lies inside the cached range [start, start + count).
            if (count > 0 && pos >= start && pos < start + count) {
                return true;
            }
            if (pos >= fileEnd) {
                return false;
            }
            raf.seek(pos);
            start = pos;
            // Reads at most 8192 bytes and never past fileEnd. A short read is taken as it is.
            count = raf.read(block, 0, (int) Math.min(block.length, fileEnd - pos));
            return count > 0;
        }

        @Override
        protected byte readByte() throws IOException {
            if (!fill()) {
                throw new EOFException();
            }
            return block[(int) (pos++ - start)];
        }

        @Override
        public void readBytes(byte[] arr, int offset, int length) throws IOException {
            while (length > 0) {
                if (!fill()) {
                    throw new EOFException();
                }
                int from = (int) (pos - start);
                int n = Math.min(length, count - from);
                System.arraycopy(block, from, arr, offset, n);
                pos += n;
                offset += n;
                length -= n;
            }
        }

        @Override
        public int remaining() {
            // Clamped because the file may be longer than an int can count.
            return (int) Math.min(Integer.MAX_VALUE, fileEnd - pos);
        }

        @Override
        public void skip(int n) throws IOException {
            // Only moves pos. The next read refills the block if pos has left it.
            if (pos + n > fileEnd) {
                throw new EOFException();
            }
            pos += n;
        }
    }
}
