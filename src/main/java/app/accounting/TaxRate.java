/*
 * Reads one rate row from a result set, qualifying each of its six columns with the given table
 * alias, so the same type works in any query that joins the rate table under that alias. Only the
 * percentage and the equivalence value have getters; the four code strings are stored.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TaxRate implements DecimalConstants
{
  private BigDecimal percent;
  private BigDecimal equivalence;
  private String vatCode;
  private String vatCodeSimplified;
  private String surchargeCode;
  private String surchargeCodeSimplified;
  
  public TaxRate(ResultSet resultSet, String tableAlias)
    throws SQLException
  {
    // For alias "T" the lookups use labels such as "T.PORCENT".
    this.percent = resultSet.getBigDecimal(tableAlias + "." + "PORCENT");
    this.equivalence = resultSet.getBigDecimal(tableAlias + "." + "REQUIV");
    this.vatCode = resultSet.getString(tableAlias + "." + "CIVAR");
    this.vatCodeSimplified = resultSet.getString(tableAlias + "." + "CIVAS");
    this.surchargeCode = resultSet.getString(tableAlias + "." + "CRECR");
    this.surchargeCodeSimplified = resultSet.getString(tableAlias + "." + "CRECS");
  }
  
  public BigDecimal getPercent() {
    return this.percent;
  }
  
  public BigDecimal getEquivalence() {
    return this.equivalence;
  }
}
