/*
 * Keeps the cash and bank parameters of one PARCYP row, copied from the result set's current row
 * when the object is built. The constructor only reads column values. The caller must have moved
 * the cursor onto a row whose labels carry the PARCYP prefix. Integer columns are read with
 * getObject and cast, so a SQL NULL stays null instead of becoming 0. Getters expose some of the
 * values.
 */
package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CashBankParams {

  private String cashAccount;
  private Integer diaryAccount;
  private Integer cashContra;
  private Integer bankContra;
  private Integer diaryAccountAlt;
  private Integer cashPayment;
  private Integer bankPayment;
  private Integer checkPayment;
  private Integer paymentPending;
  private String taxReceivableName;
  private String taxDeferredName;
  private String taxDeferredDesc;
  private Integer cashReceipt;
  private Integer receiptTotal;
  private Integer receiptPending;
  private Integer receiptTax;

  /**
   * Reads every column by its qualified label from the row the cursor is on and never moves the
   * cursor. A column whose driver value is not an Integer makes the cast throw ClassCastException.
   */
  public CashBankParams(ResultSet rs) throws SQLException {
    cashAccount = rs.getString("PARCYP.CUENTACAJA");
    // getObject is used rather than getInt so that an empty column keeps null and stays distinct
    // from an account numbered 0.
    diaryAccount = (Integer) rs.getObject("PARCYP.CDIARIO");
    cashContra = (Integer) rs.getObject("PARCYP.CCONCAJ");
    bankContra = (Integer) rs.getObject("PARCYP.CCONBAN");
    diaryAccountAlt = (Integer) rs.getObject("PARCYP.CDIARIO");
    cashPayment = (Integer) rs.getObject("PARCYP.PCONCAJ");
    bankPayment = (Integer) rs.getObject("PARCYP.PCONBAN");
    checkPayment = (Integer) rs.getObject("PARCYP.PCONCHE");
    paymentPending = (Integer) rs.getObject("PARCYP.PCONPAG");
    // These description columns come through getString, which yields null for SQL NULL.
    taxReceivableName = rs.getString("PARCYP.RCUEFIMP");
    taxDeferredName = rs.getString("PARCYP.RCUEFDES");
    taxDeferredDesc = rs.getString("PARCYP.RCUDEFDES");
    cashReceipt = (Integer) rs.getObject("PARCYP.RCONEFE");
    receiptTotal = (Integer) rs.getObject("PARCYP.RCONTOT");
    receiptPending = (Integer) rs.getObject("PARCYP.RCONEFPAG");
    receiptTax = (Integer) rs.getObject("PARCYP.RCONEFIMP");
  }

  /**
   * The cash account is kept as text, while the other codes here are Integer.
   */
  public String getCashAccount() {
    return cashAccount;
  }

  public Integer getCashContra() {
    return cashContra;
  }

  public Integer getBankContra() {
    return bankContra;
  }

  public Integer getCashPayment() {
    return cashPayment;
  }

  public Integer getBankPayment() {
    return bankPayment;
  }

  public Integer getCheckPayment() {
    return checkPayment;
  }

  public Integer getPaymentPending() {
    return paymentPending;
  }

  public Integer getCashReceipt() {
    return cashReceipt;
  }
}
