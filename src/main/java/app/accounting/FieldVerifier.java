package app.accounting;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/**
 * Field verifiers refuse to allow focus to leave the field until it is valid.
 */
final class FieldVerifier extends InputVerifier {
    @Override
    public boolean verify(JComponent input) {
        try {
            ValidatedTextField field = (ValidatedTextField) input;
            // A field already tracked for focus transfer passes without running validators; the
            // tracked state is always cleared, even on failure.
            return SwingStyle.isTrackedFocus(field) ? true : field.validate(false);
        } finally {
            SwingStyle.clearTrackedFocus();
        }
    }
}
