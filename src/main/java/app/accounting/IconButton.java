/*
 * Builds small, borderless, non-focusable icon buttons for the record grid whose active state only
 * swaps between the normal and the grayed icon. Margins are tuned for each look and feel.
 */
package app.accounting;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

class IconButton extends FormButton {

  private boolean active = true;

  private final Icon enabledIcon;

  private final Icon disabledIcon;

  final RecordGrid owner;

  IconButton(RecordGrid owner, ImageIcon icon) {
    super(icon);
    this.owner = owner;

    enabledIcon = icon;
    disabledIcon = getDisabledIcon();

    setFocusable(false);
    setBorder(new EmptyBorder(2, 2, 2, 2));

    if (SwingStyle.isCrossPlatformLookAndFeel()) {
      setMargin(new Insets(-1, -1, 0, 0));

    } else if (SwingStyle.isNativeMac()) {
      setMargin(new Insets(0, -2, 0, -2));

    } else {
      setMargin(new Insets(0, -1, 0, -1));
    }
  }

  final void setActive(boolean value) {
    // Only the icon changes, and only on a real change; the button's enabled state is left as it
    // is.
    if (active != value) {
      active = value;
      setIcon(value ? enabledIcon : disabledIcon);
    }
  }
}
