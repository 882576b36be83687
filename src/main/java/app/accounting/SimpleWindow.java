/*
 * Form frame with nothing added beyond DecimalConstants; CurrencyPanel takes one as its owner.
 */
package app.accounting;

public class SimpleWindow extends FormFrame implements DecimalConstants {

  public SimpleWindow(ApplicationWindow owner) {
    super(owner);
  }
}
