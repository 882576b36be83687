package app.accounting;

import java.io.IOException;
import java.io.InputStream;

/**
 * Valor blob de una fila o de un parámetro: en el flujo solo va su marca (tipo 16) y el contenido
 * se envía después, en bloques de la marca 27 y la longitud (-1 al final), esperando la marca 27
 * del otro extremo tras cada bloque.
 */
public final class BlobStream {
    private final InputStream stream;

    public BlobStream(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Flujo de lectura del contenido que envía el otro extremo (el receptor no lo cierra); dentro
     * del mismo proceso el valor llega entero y se lee su flujo original.
     */
    public InputStream openStream(DataReader in, DataWriter out) {
        // A null stream means the receiving side, which reads the blocks as they arrive.
        return stream != null ? stream : new ChunkedInputStream(in, out);
    }

    /** Envía el contenido y cierra el flujo original. */
    public void copy(DataReader in, DataWriter out) throws IOException {
        // copy needs the stream held on the sending side.
        byte[] buffer = new byte[12 * 1024];
        try (InputStream source = stream) {
            int bytesRead;
            while ((bytesRead = source.read(buffer)) != -1) {
                // A zero-byte read sends no block.
                if (bytesRead == 0) {
                    continue;
                }
                out.writeTag(27);
                out.writeInt(bytesRead);
                out.writeRawBytes(buffer, 0, bytesRead);
                out.flush();
                // The next block is sent only after the other end confirms this one.
                skipProgressMarks(in);
            }
        }
        // The end mark of -1 is sent even when the stream was empty.
        out.writeTag(27);
        out.writeInt(-1);
        out.flush();
    }

    /** Salta las marcas de progreso (0) hasta la marca 27 que confirma el bloque. */
    static void skipProgressMarks(DataReader in) throws IOException {
        int tag;
        // Any byte other than 0 or 27 breaks the protocol and is rejected.
        while ((tag = in.readUnsignedByte()) != 27) {
            if (tag != 0) {
                throw new IOException("Dato inesperado: " + tag);
            }
        }
    }
}
