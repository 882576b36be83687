/*
 * Swaps the frame's four toolbar buttons between navigation mode and a first/last look as the
 * content pane gains and loses focus. On gain, back and forward show arrow icons and get their
 * actions only when their history list has entries, and the section buttons get theirs. On loss,
 * the first/last icons return and all four actions are detached.
 */
package app.accounting;

import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusNavListener implements FocusListener {
    final ManPageFrame frame;

    FocusNavListener(ManPageFrame frame) {
        this.frame = frame;
    }

    public void focusGained(FocusEvent ev) {
        // The gain work is queued on the event thread rather than run inline, so it runs after the
        // current focus event; the loss work below runs at once.
        EventQueue.invokeLater(()-> {
            frame.backButton.setIcon(IconRegistry.backIcon);
            frame.backButton.setToolTipText("Atrás    Ctrl+Inicio");
            frame.forwardButton.setIcon(IconRegistry.forwardIcon);
            frame.forwardButton.setToolTipText("Adelante    Ctrl+Fin");
            frame.prevSectionButton.setActionListener(frame.prevSectionAction);
            frame.nextSectionButton.setActionListener(frame.nextSectionAction);
            if (!frame.backHistory.isEmpty())
                frame.backButton.setActionListener(frame.backAction);
            if (!frame.forwardHistory.isEmpty())
                frame.forwardButton.setActionListener(frame.forwardAction);
        });
    }

    public void focusLost(FocusEvent ev) {
        frame.backButton.setIcon(IconRegistry.firstIcon);
        frame.backButton.setToolTipText("Primero    Ctrl+Inicio");
        frame.forwardButton.setIcon(IconRegistry.ultimoIcon);
        frame.forwardButton.setToolTipText("Último    Ctrl+Fin");
        frame.backButton.removeCurrentActionListener(frame.backAction);
        frame.prevSectionButton.removeCurrentActionListener(frame.prevSectionAction);
        frame.nextSectionButton.removeCurrentActionListener(frame.nextSectionAction);
        frame.forwardButton.removeCurrentActionListener(frame.forwardAction);
    }
}
