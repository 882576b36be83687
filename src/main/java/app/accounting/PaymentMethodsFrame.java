package app.accounting;

/**
 * List window for payment methods; the form registers itself with this frame on creation.
 */
public class PaymentMethodsFrame extends FormFrame {

  /**
   * Creates a frame for payment methods.
   */
  public PaymentMethodsFrame(ApplicationWindow c) {
    super(c);
    setResizable(true);
    new PaymentMethodForm(this);
  }

  /**
   * Describe the payment methods list.
   */
  public static QueryDialog describe(
    ApplicationWindow c
  ) {
    // List over FORMASPAGO with a 2-digit code and a 30-character name.
    return new QueryDialog(
      c, "Formas de pago", "FORMASPAGO", 2, 30);
  }
}
