package app.accounting;

import java.math.BigDecimal;

/**
 * Shared BigDecimal constants, all with scale 0.
 */
public interface DecimalConstants {

  BigDecimal ZERO = BigDecimal.valueOf(0);
  BigDecimal ONE = BigDecimal.valueOf(1);
  BigDecimal TWELVE = BigDecimal.valueOf(12);
  BigDecimal HUNDRED = BigDecimal.valueOf(100);
  BigDecimal THOUSAND = BigDecimal.valueOf(1000);
}
