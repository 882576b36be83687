/*
 * Serializes nested XArray values in binary as a tag 'h', a short element count, then each element
 * in turn. Nested arrays recurse, and every other element must be a SqlToken that writes its own
 * leading tag. Text-mode writers use writeFallback instead, and readArray reads a plain object
 * when the reader reports null; otherwise it expects 'h'.
 */
package app.accounting;

import java.io.IOException;

import lib.util.XArray;

public final class ArrayCodec {

    public static void writeArray(DataWriter out, XArray array) throws IOException {
        if(out.isTextMode()) out.writeFallback(array);
        else writeNested(out, array);
    }

    public static XArray readArray(DataReader in) throws IOException {
        if (in.isNull()) return (XArray) in.readObject();
        if (in.readUnsignedByte() == 'h') return readNested(in);
        throw new IOException("Error de lectura.");
    }

    private static void writeNested(DataWriter out, XArray array) throws IOException {
        out.writeTag('h');
        out.writeShort(array.size());
        for (Object o : array) {
            if (o instanceof XArray) writeNested(out, (XArray) o);
            else ((SqlToken)o).write(out);
        }
    }

    private static XArray readNested(DataReader in) throws IOException {
        short count = in.readShort();
        XArray array = new XArray(count);
        for (int i = 0; i < count; ++i) {
            // Any tag other than 'h' has already been consumed and is passed to SqlToken.read.
            int tag = in.readUnsignedByte();
            if (tag == 'h') array.add(readNested(in));
            else array.add(SqlToken.read(tag, in));
        }
        return array;
    }

}
