/*
 * Serves DataReader's reads from a fixed byte array, moving one position forward from the start as
 * bytes are read or skipped; remaining() counts what is left of the whole array.
 */
package app.accounting;

/**
 * Entrada contenida en un array de bytes.
 */
public final class ByteArrayInput extends DataReader {
    private final byte[] data;
    private int pos;

    public ByteArrayInput(byte[] data) {
        this.data = data;
    }

    @Override
    protected byte readByte() {
        return data[pos++];
    }

    @Override
    public void readBytes(byte[] b, int offset, int len) {
        // System.arraycopy throws before pos moves if fewer than len bytes remain.
        System.arraycopy(data, pos, b, offset, len);
        pos += len;
    }

    /**
     * Bytes restantes.
     */
    @Override
    public int remaining() {
        return data.length - pos;
    }

    @Override
    public void skip(int n) {
        pos += n;
        if (pos > data.length)
            throw new IndexOutOfBoundsException();
    }
}
