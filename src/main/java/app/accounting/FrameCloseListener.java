/*
 * Internal-frame counterpart of DialogCloseListener: it stops the WaitingTitleTimer it holds when
 * the frame it is registered on reports closed.
 */
package app.accounting;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class FrameCloseListener extends InternalFrameAdapter {
    final WaitingTitleTimer timer;

    FrameCloseListener(final WaitingTitleTimer timer) {
        this.timer = timer;
    }

    @Override
    public void internalFrameClosed(final InternalFrameEvent e) {
        if (timer.isRunning())
            timer.stop();
    }
}
