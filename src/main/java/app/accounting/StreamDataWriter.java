/*
 * Sends DataWriter output directly to an OutputStream and passes flush and close on to it.
 */
package app.accounting;

import java.io.IOException;
import java.io.OutputStream;

public final class StreamDataWriter extends DataWriter {
    
    public StreamDataWriter(OutputStream outStream) {
        super();
        this.output = outStream;
    }
    
    @Override
    protected void writeRawByte(byte b) throws IOException {
        this.output.write(b);
    }

    @Override
    public void writeTag(int i) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits, so this writes the same byte as
        // the base class, without the cast.
        this.output.write(i);
    }

    @Override
    public void writeRawBytes(byte[] arr, int offset, int length) throws IOException {
        this.output.write(arr, offset, length);
    }
    
    @Override
    public void flush() throws IOException {
        this.output.flush();
    }
    @Override
    public void close() throws IOException {
        this.output.close();
    }
    
    private final OutputStream output;
    
}
