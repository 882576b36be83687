package app.accounting;

/**
 * Frame to manage receipt formats.
 *
 */
public class ReceiptFormatsFrame extends ReportStyleWindow {

/**
 * Company data read by ReceiptFormatLayout for the signature and dispatch town defaults.
 */
CompanySettings dataSource;

  /**
   * Creates a new formats frame.
   */
  public ReceiptFormatsFrame(
    ApplicationWindow c,
    CompanySettings dx
  ) {
    super(c, "Formatos de recibos");
    // Must be assigned before the layout is created, because its defaults read this field.
    dataSource= dx;
    new ReceiptFormatLayout(this);
  }

  /**
   * Describe the receipt formats list.
   */
  public static QueryDialog describe(
    ApplicationWindow c
  ) {
    return new QueryDialog(
      c, "Formatos de recibos", "FORRECIBOS", 2, 40);
  }
}
