/*
 * Stops the WaitingTitleTimer it holds once the window it is registered on reports closed, so the
 * title animation ends with its window.
 */
package app.accounting;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseListener extends WindowAdapter {
    final WaitingTitleTimer timer;

    DialogCloseListener(final WaitingTitleTimer timer) {
        this.timer = timer;
    }

    @Override
    public void windowClosed(final WindowEvent e) {
        if (timer.isRunning())
            timer.stop();
    }
}
