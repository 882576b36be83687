/*
 * Decimal field that keeps its own stored amount apart from what it displays. It switches between
 * the two when the owning panel's showInCurrency box changes. While the box is selected the field
 * is disabled and, if convertOnTheFly is set, shows the amount multiplied by the panel's rate;
 * otherwise it shows and edits the stored amount. Registering in the owner's dependentFields lets
 * refreshEnabledState resync it.
 */
package app.accounting;

import java.math.BigDecimal;

import lib.util.ObjectUtil;

public class CurrencyAmountField extends DecimalField {

  private BigDecimal amount;
  private boolean convertOnTheFly;
  final CurrencyPanel owner;

  public CurrencyAmountField(CurrencyPanel owner, int width, int fracs, boolean convertOnTheFly) {
    super(width, fracs);
    this.owner = owner;
    this.convertOnTheFly = convertOnTheFly;
    owner.dependentFields.add(this);
  }

  public CurrencyAmountField(CurrencyPanel owner, int width, int fracs) {
    this(owner, width, fracs, false);
  }

  @Override
  public void setEnabled(boolean b) {
    if (owner.showInCurrency.isSelected()) {
      if (convertOnTheFly) {
        super.setDecimal(getConvertedAmount());
      }
      super.setEnabled(false);
    } else {
      super.setDecimal(amount);
      super.setEnabled(b);
    }
  }

  /**
   * Example: a stored amount of 100 with rate 1.5 gives 150.0. A null rate, or convertOnTheFly
   * off, returns the amount unchanged.
   */
  public BigDecimal getConvertedAmount() {
    BigDecimal value = getDecimal();
    if (value != null && convertOnTheFly) {
      BigDecimal rate = owner.rateField.getDecimal();
      if (rate != null) {
        value = value.multiply(rate);
      }
    }
    return value;
  }

  @Override
  public void setDecimal(BigDecimal value) {
    // The display is rewritten while converted only if the amount really changed; conversion
    // forces the rewrite because the rate may differ.
    boolean differs = !ObjectUtil.equal(this.amount, value);
    this.amount = value;
    if (owner.showInCurrency.isSelected()) {
      if (convertOnTheFly) {
        differs = true;
        value = getConvertedAmount();
      }
      if (differs) {
        super.setDecimal(value);
      }
    } else {
      super.setDecimal(value);
    }
  }

  @Override
  public BigDecimal getDecimal() {
    // While the box is selected the display may hold a converted value, so the stored amount is
    // returned instead of being read back from the screen.
    if (!owner.showInCurrency.isSelected()) {
      this.amount = super.getDecimal();
    }
    return amount;
  }

  /**
   * Writes the display only and leaves the stored amount untouched.
   */
  public void setBaseValue(BigDecimal value) {
    super.setDecimal(value);
  }

  public BigDecimal getBaseValue() {
    return super.getDecimal();
  }

}
