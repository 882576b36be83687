package app.accounting;

/**
 * Frame to manage cheque and bill formats.
 *
 * @see ChequeFormatSettings
 */
public class ChequeFormatsFrame extends FormFrame {

  /**
   * Creates the cheque formats frame.
   *
   */
  public ChequeFormatsFrame(ApplicationWindow c) {
    // Cheque and bill format list; the settings form registers itself with this frame on creation.
    super(c);
    setFrameIcon(IconRegistry.formIcon);
    new ChequeFormatSettings(this);
  }

  /**
   * Describe the cheque formats list.
   */
  public static QueryDialog describe(
    ApplicationWindow c
  ) {
    // List over FORTALONARIO with a 2-digit code and a 40-character name.
    return new QueryDialog(
      c, "Formatos de cheques y pagarés",
      "FORTALONARIO", 2, 40);
  }
}
