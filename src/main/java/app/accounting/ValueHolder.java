/*
 * Holds a size and a label and stores them as a short followed by a UTF string, so readFrom must
 * read them in the same order writeTo writes them.
 */
package app.accounting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Par de tamaño y texto serializable.
 */
class ValueHolder {

    int size;

    Object label;

    ValueHolder(){}


    private ValueHolder(ValueHolder source) {
        this.size = source.size;
        this.label = source.label.toString();
    }

    private ValueHolder(int size, StringBuilder label){
        this.size = size;
        this.label = label;
    }

    public final void writeTo(final ObjectOutput out) throws IOException {
        out.writeShort(size);
        out.writeUTF(label.toString());
    }

    public final void readFrom(final ObjectInput in) throws IOException {
        // Only the low 16 bits of size are written, and they are read back as a signed short, so a
        // size outside -32768..32767 does not come back unchanged.
        size = in.readShort();
        label = in.readUTF();
    }

}
