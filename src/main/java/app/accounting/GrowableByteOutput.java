package app.accounting;

import java.util.Arrays;

/**
 * Salida que se redimensiona implícitamente (array de bytes).
 */
public final class GrowableByteOutput extends DataWriter {
    private byte[] buf;
    private int count;

    public GrowableByteOutput() {
        this(32);
    }

    public GrowableByteOutput(int size) {
        buf = new byte[size];
    }

    /**
     * Returns the internal array, which may be longer than the written data; use getCount for its
     * length.
     */
    public byte[] getBuffer() {
        return buf;
    }

    /**
     * Obtiene el número de bytes ocupados escritos.
     */
    public int getCount() {
        return count;
    }

    /**
     * Limpia el buffer.
     */
    public void reset() {
        // Keeps the allocated array so the next writes reuse it.
        count = 0;
    }

    /**
     * Obtiene una copia de los bytes ocupados escritos.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    @Override
    protected void writeRawByte(byte b) {
        // Grows to at least one more byte, in practice doubling the array.
        if (count == buf.length) intByte0(count + 1);
        buf[count++] = b;
    }

    @Override
    public void writeRawBytes(byte[] b, int offset, int len) {
        // Zero length returns early so no resize or copy is attempted.
        if (len == 0) return;

        int reserveCount = count + len;
        if (reserveCount > buf.length) intByte0(reserveCount);

        System.arraycopy(b, offset, buf, count, len);
        count = reserveCount;
    }

    /**
     * Growth takes the larger of twice the current size and the needed size, e.g. 32 with 40
     * needed gives 64, 32 with 100 needed gives 100. Only the count written bytes are copied.
     */
    private void intByte0(int ensureCapacity) {
        // Doblar el tamaño del buffer
        int newCapacity = Math.max(buf.length << 1, ensureCapacity);
        byte[] newbuf = new byte[newCapacity];
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
    }
}
