/*
 * Raw (nowrap) deflater at default compression whose getBytesRead keeps counting across reset
 * calls.
 */
package app.accounting;

import java.util.zip.Deflater;

class CumulativeDeflater extends Deflater {
    private long bytesBeforeReset;

    CumulativeDeflater() {
        super(Deflater.DEFAULT_COMPRESSION, true);
    }

    @Override
    public void reset() {
        // Saves the running total, including earlier resets, before super.reset clears the base
        // count.
        this.bytesBeforeReset = this.getBytesRead();
        super.reset();
    }

    @Override
    public long getBytesRead() {
        return this.bytesBeforeReset + super.getBytesRead();
    }
}
