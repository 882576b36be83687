/*
 * Button for a bar that keeps its position there; under native Mac styling its top and bottom
 * margins each grow by one.
 */
package app.accounting;

import java.awt.Insets;

class BarButton extends FormButton {

  int index;

  BarButton(String string, int i) {
    super(string, true);
    index = i;
    if (SwingStyle.isNativeMac()) {
      Insets insets = getMargin();
      insets.top += 1;
      insets.bottom += 1;
      setMargin(insets);
    }
  }

}
