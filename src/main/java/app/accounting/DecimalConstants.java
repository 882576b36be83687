package app.accounting;

import java.math.BigDecimal;

/**
 * Shared BigDecimal constants, all with scale 0. The lower-case and other names are the same
 * values under the names some callers use.
 */
public interface DecimalConstants {

  BigDecimal ZERO = BigDecimal.valueOf(0);
  BigDecimal ONE = BigDecimal.valueOf(1);
  BigDecimal TWELVE = BigDecimal.valueOf(12);
  BigDecimal HUNDRED = BigDecimal.valueOf(100);
  BigDecimal THOUSAND = BigDecimal.valueOf(1000);
  BigDecimal zero = ZERO;
  BigDecimal hundred = HUNDRED;
  BigDecimal hundredPercent = HUNDRED;
  /** Turns a fraction of a unit into whole cents. */
  BigDecimal CENT_FACTOR = HUNDRED;
  /** Default of amount columns (pending payments, retention, risk limits). */
  BigDecimal DEFAULT = ZERO;
  /** Retention rate, in percent, of the "Módulos" type. */
  BigDecimal MODULES_RATE = ONE;
}
