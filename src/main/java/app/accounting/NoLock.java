/*
 * Grant that is never held or shared and whose release does nothing.
 */
package app.accounting;

    final class NoLock implements Grant {
        NoLock() {}

        public boolean isHeld() {return false;}

        public boolean isShared() {return false;}

        public void release() {
        }
    }
