/*
 * Lends the shared toolbar buttons to whichever ZoomFrame is active. On activation it installs the
 * frame's six listeners on the buttons and swaps the zoom and search tooltips for versions with
 * key hints, saving the previous tooltips. On deactivation it removes those listeners and puts the
 * saved tooltips back. The activation work is queued on the event thread, while the deactivation
 * work runs at once.
 */
package app.accounting;

import java.awt.EventQueue;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ZoomFrameListener extends InternalFrameAdapter {
    final ZoomFrame frame;

    ZoomFrameListener(ZoomFrame frame) {
        this.frame = frame;
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent event) {
        EventQueue.invokeLater(() -> {
            this.frame.firstButton.setActionListener(this.frame.firstListener);
            this.frame.previousButton.setActionListener(this.frame.previousListener);
            this.frame.nextButton.setActionListener(this.frame.nextListener);
            this.frame.lastButton.setActionListener(this.frame.lastListener);
            this.frame.zoomButton.setActionListener(this.frame.zoomListener);
            this.frame.searchButton.setActionListener(this.frame.searchListener);
            // Each tooltip is saved before it is overwritten, so deactivation can restore the one
            // that was there before.
            this.frame.savedZoomTooltip = this.frame.zoomButton.getToolTipText();
            this.frame.zoomButton.setToolTipText(PreferencesDialog.withSearchKeyHint("Zoom"));
            this.frame.savedSearchTooltip = this.frame.searchButton.getToolTipText();
            this.frame.searchButton.setToolTipText(PreferencesDialog.withResearchKeyHint("Buscar Página"));
        });
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
        this.frame.firstButton.removeCurrentActionListener(this.frame.firstListener);
        this.frame.previousButton.removeCurrentActionListener(this.frame.previousListener);
        this.frame.nextButton.removeCurrentActionListener(this.frame.nextListener);
        this.frame.lastButton.removeCurrentActionListener(this.frame.lastListener);
        this.frame.zoomButton.removeCurrentActionListener(this.frame.zoomListener);
        this.frame.searchButton.removeCurrentActionListener(this.frame.searchListener);
        // Restores the tooltips saved at the last activation.
        this.frame.zoomButton.setToolTipText(this.frame.savedZoomTooltip);
        this.frame.searchButton.setToolTipText(this.frame.savedSearchTooltip);
    }
}
