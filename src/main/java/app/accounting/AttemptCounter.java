/*
 * Counts a host's failures: touch increments the count, and isThrottled first zeroes it if over 60
 * seconds have passed since the last touch or check, then reports whether it is above ten.
 */
package app.accounting;

class AttemptCounter {

    private long millis = System.currentTimeMillis();
    private int counter = 1;

    final void touch() {
        this.millis = System.currentTimeMillis();
        if (this.counter < Integer.MAX_VALUE) ++this.counter;
    }

    final boolean isThrottled() {
        final long m = System.currentTimeMillis();
        if (m - this.millis > 60000L) this.counter = 0;
        this.millis = m;
        return this.counter > 10;
    }

}
