/*
 * Exposes a chunked byte stream from a DataReader as an InputStream. Each chunk starts, after
 * BlobStream.skipProgressMarks runs on the source, with an int length, and a length of -1 ends the
 * stream. Tag 27 is written and flushed to the listener before each new chunk's data is read.
 * remaining counts the bytes left in the current chunk, or holds -1 once the end was read.
 */
package app.accounting;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream {
    private DataReader source;
    private DataWriter listener;
    private int remaining;
    private byte[] singleByte = new byte[1];

    ChunkedInputStream(DataReader source, DataWriter listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        // Masking with 0xFF turns a stored byte of -1 into 255, so it is not mistaken for end of
        // stream.
        return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (advanceChunk()) {
            return -1;
        }
        // Reads never cross a chunk boundary: asking for 100 bytes with 30 remaining returns 30,
        // and the next call reads the next chunk header.
        if (length > remaining) {
            length = remaining;
        }
        source.readBytes(buffer, offset, length);
        remaining -= length;
        return length;
    }

    /**
     * Controla los saltos entre bloques, enviando la marca 27 en cada nuevo
     * bloque.
     *
     * @return <b>true</b> si ya no hay ningún otro byte que leer.
     */
    private boolean advanceChunk() throws IOException {
        if (remaining > 0) {
            return false;
        } else if (remaining == -1) {
            // Once -1 has been read it stays in remaining, so later calls report end of stream
            // without touching the source.
            return true;
        } else {
            BlobStream.skipProgressMarks(source);
            remaining = source.readInt();
            if (remaining == -1) {
                return true;
            } else {
                assert remaining > 0;
                listener.writeTag(27);
                listener.flush();
                return false;
            }
        }
    }
}
