package app.accounting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Crea el fichero indicado y escribe en él, comprimido, todo el contenido que
 * se graba en este objeto.
 */
public class CompressedOutput extends GZIPOutputStream {
    private boolean pendingData;
    private boolean flushed;

    public CompressedOutput(File file) throws IOException {
        // true enables sync flush, so flush() pushes all compressed data written so far to the
        // file.
        super(new FileOutputStream(file), true);
        // Replaced so the input size stays cumulative across the resets done in flush().
        def = new CumulativeDeflater();
    }

    @Override
    public void flush() throws IOException {
        if (pendingData) {
            super.flush();
            pendingData = false;
            flushed = true;
        } else if (flushed) {
            def.reset(); // Segundo flush sin datos nuevos: reinicia el compresor
            flushed = false;
        }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        super.write(bytes, offset, length);
        pendingData = true;
    }


}
