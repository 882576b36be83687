/*
 * Derives and caches each field's starting slot and the total slot count, using the field count
 * and types a subclass supplies, and that total sizes record storage. Slot widths come from the
 * type category: one or two slots, or, for categories 8 and 9, the ValueUtils size divided by
 * eight and rounded up. The first getSize or getOffset call computes everything, and reset clears
 * the cache so the next call recomputes it.
 */
package app.accounting;

public abstract class Layout {

    private int[] offsets;
    private int totalSize = -1;
    private boolean packed;

    public abstract int fieldCount();

    public abstract int fieldType(int idx);

    protected final void reset() {
        offsets = null;
        totalSize = -1;
        packed = false;
    }

    protected final int getSize() {
        return totalSize == -1 ? computeSize() : totalSize;
    }

    protected final int getOffset(int idx) {
        return packed ? idx : (offsets == null ? computeOffset(idx) : offsets[idx]);
    }

    private int computeSize() {
        computeOffsets();
        return totalSize;
    }

    private int computeOffset(int idx) {
        computeOffsets();
        return packed ? idx : offsets[idx];
    }

    private void computeOffsets() {
        int offset = 0;

        offsets = new int[fieldCount()];
        for (int i = 0; i < offsets.length; ++i) {
            int size = sizeOf(i);
            offsets[i] = offset;
            offset += size;
        }

        totalSize = offset;
        int last = offsets.length - 1;
        // When the last offset equals its index, getOffset returns idx directly; sizes 1, 2, 1
        // give offsets 0, 1, 3 and a total of 4, which is not packed.
        packed = last <= 0 || offsets[last] == last;
    }

    private int sizeOf(int idx) {
        int type = fieldType(idx);
        switch (ValueUtils.getType(type)) {
            case 1  : return 1;
            case 2  : return 1;
            case 3  : return 1;
            case 4  : return 2;
            case 5  : return 2;
            case 6  : return 1;
            case 7  : return 1;
            case 8  : return bytesFor(type);
            case 9  : return bytesFor(type);
            case 11 : return 1;
            case 12 : return 1;
            default: throw new AssertionError("Tipo erróneo: " + type);
        }
    }

    private int bytesFor(int type) {
        int n = ValueUtils.getSize(type);
        int a = n >> 3;
        return (n & 7) == 0 ? a : a + 1;
    }

}
