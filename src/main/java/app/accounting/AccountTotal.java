/*
 * Keeps a running amount for one type and name; add replaces amount with the BigDecimal sum.
 */
package app.accounting;

import java.math.BigDecimal;

class AccountTotal
{
  final Integer type;
  final String name;
  BigDecimal amount;

  AccountTotal(Integer type,String name,BigDecimal amount)
  { this.type=type;
    this.name=name;
    this.amount=amount;
  }

  final void add(BigDecimal amount)
  { this.amount=this.amount.add(amount);
  }

}
