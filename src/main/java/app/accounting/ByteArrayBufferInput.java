package app.accounting;

/**
 * Entrada contenida en un array de bytes reutilizable.
 */
public final class ByteArrayBufferInput extends DataReader {
    private final byte[] buffer;
    private int pos;
    private int limit;

    /**
     * The buffer is allocated once at this size and reused; later limits may not exceed it.
     */
    public ByteArrayBufferInput(int limit) {
        this.buffer = new byte[limit];
        this.limit = limit;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int capacity() {
        return buffer.length;
    }

    /**
     * Reinicializa el buffer con el límite indicado.
     * @param limit tamaño.
     */
    public void reset(int limit) {
        // The limit may shrink but never exceed the allocated capacity.
        if (buffer.length < limit) throw new IllegalArgumentException();
        pos = 0;
        this.limit = limit;
    }

    /**
     * Obtiene uno a uno los bytes del array.
     */
    @Override
    protected byte readByte() {
        if (pos >= limit) throw new IndexOutOfBoundsException();
        return buffer[pos++];
    }

    @Override
    public void readBytes(byte[] b, int offset, int len) {
        // The copy may read bytes between limit and capacity before the check; pos is already
        // advanced when the exception is thrown.
        System.arraycopy(buffer, pos, b, offset, len);
        pos += len;
        if (pos > limit) throw new IndexOutOfBoundsException();
    }

    /**
     * Bytes restantes.
     */
    @Override
    public int remaining() {
        return limit - pos;
    }

    @Override
    public void skip(int n) {
        // Like readBytes, pos is advanced even when the skip overflows the limit.
        pos += n;
        if (pos > limit) throw new IndexOutOfBoundsException();
    }
}
