package app.accounting;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/**
 * Backward commit check that runs when focus tries to leave the combo; returning false keeps the
 * focus there.
 */
final class ComboInputVerifier extends InputVerifier {

    @Override
    public boolean verify(JComponent comp) {
        try {
            boolean valid;
            // no commit check while the combo is the tracked focus
            valid = SwingStyle.isTrackedFocus((ObjectComboBox) comp) ? true : ((ObjectComboBox) comp).tryCommit(false);
            return valid;
        } finally {
            // The tracked focus is cleared after every verification, whatever the result.
            SwingStyle.clearTrackedFocus();
        }
    }
}
