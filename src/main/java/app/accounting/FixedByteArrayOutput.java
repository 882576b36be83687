package app.accounting;

/**
 * Salida a un array de bytes de tamaño fijo.
 */
public final class FixedByteArrayOutput extends DataWriter {
    private final byte[] buffer;
    private int count;

    public FixedByteArrayOutput(int size) {
        this.buffer = new byte[size];
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Obtiene el número de bytes ocupados escritos.
     */
    public int getCount() {
        return count;
    }

    @Override
    protected void writeRawByte(byte b) {
        // Size is fixed; writing past capacity throws ArrayIndexOutOfBoundsException.
        buffer[count++] = b;
    }

    @Override
    public void writeRawBytes(byte[] b, int offset, int len) {
        // Count advances only after a copy that fits the buffer.
        System.arraycopy(b, offset, buffer, count, len);
        count += len;
    }
}
