/*
 * Form frame for report styles that keeps a one-character font code for its panels and maps such a
 * code to a FontStyle.
 */
package app.accounting;

public class ReportStyleWindow extends FormFrame implements DecimalConstants {

  /**
   * Read by each PrintLayoutPanel and passed on to its FormTab constructor.
   */
  final String fontCode;

  public ReportStyleWindow(ApplicationWindow owner, String fontCode) {
    super(owner);
    this.fontCode = fontCode;
    setResizable(true);
    setFrameIcon(IconRegistry.frameIcon);
  }

  /**
   * Only the first character is read. The digits 0 to 7 map in order to the eight FontStyle
   * constants, so "5" gives SMALL_CONDENSED, and anything else throws AssertionError. The length
   * assert is checked only when assertions are enabled.
   */
  public static FontStyle applyTitle(String fontCode) {
    assert fontCode.length() == 1;
    switch (fontCode.charAt(0)) {
      case '0':
        return FontStyle.NORMAL;
      case '1':
        return FontStyle.NORMAL_CONDENSED;
      case '2':
        return FontStyle.NORMAL_CONDENSED_1;
      case '3':
        return FontStyle.NORMAL_CONDENSED_2;
      case '4':
        return FontStyle.SMALL;
      case '5':
        return FontStyle.SMALL_CONDENSED;
      case '6':
        return FontStyle.SMALL_CONDENSED_1;
      case '7':
        return FontStyle.SMALL_CONDENSED_2;
    }
    throw new AssertionError();
  }
}
