/*
 * Pairs a byte array with a label and an index; cursor starts at zero.
 */
package app.accounting;

class ByteBlock {
    byte[] bytes;
    String label;
    int index;
    int cursor;

    ByteBlock(byte[] bytes, String label, int index) {
        this.bytes = bytes;
        this.label = label;
        this.index = index;
    }
}
