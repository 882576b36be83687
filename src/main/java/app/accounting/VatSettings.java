/*
 * Holds a company's VAT settings, read from one result-set row. That row supplies the PARIVA
 * columns, the bank and holder data from the BANCOS and XB columns, and four tax rates built
 * through TaxRate with the prefixes IVA1 to IVA4. getInt and getBoolean turn SQL NULL into 0 or
 * false, whereas getString and getBigDecimal keep null. Getters and setters expose the
 * representative and model-390 fields, and the setters change only this in-memory copy.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

public class VatSettings {

  private String dpPagoR;
  private String dpPagoS;
  private String gasfinR;
  private String gasfinS;
  private String retfisR;
  private String retfisS;
  private String rectifMr;
  private String representative;
  private String repNif;
  private String repNotary;
  private int repPhone;
  private XDate powerDate;
  private String activity;
  private String l390Code;
  private String l390Epigraph;
  private int diaryR;
  private int diaryS;
  private int conPosR;
  private int conNegR;
  private int conPosS;
  private int conNegS;
  private BigDecimal retentionPercent;
  private BigDecimal proRata;
  private boolean regAsIncomeR;
  private boolean regAsIncomeS;
  private boolean regCollected;
  private boolean regPaid;
  private boolean requiresEquivalence;
  private boolean errorNumberR;
  private XDate lockDate;
  private String bankIban;
  private String bic;
  private String bankOwnerName;
  private String ownerAddress;
  private String ownerCity;
  private String ownerCountry;

  /**
   * Holds the rates for IVA1 to IVA4 at list positions 0 to 3. getVatType reads them with a
   * 1-based index.
   */
  private ArrayList vatTypes = new ArrayList(4);


  public VatSettings(ResultSet rs) throws SQLException {
    dpPagoR = rs.getString("PARIVA.DPPAGOR");
    dpPagoS = rs.getString("PARIVA.DPPAGOS");
    gasfinR = rs.getString("PARIVA.GASFINR");
    gasfinS = rs.getString("PARIVA.GASFINS");
    retfisR = rs.getString("PARIVA.RETFISR");
    retfisS = rs.getString("PARIVA.RETFISS");
    // Primitive reads cannot tell an empty column apart from 0 or false.
    diaryR = rs.getInt("PARIVA.DIARIOR");
    diaryS = rs.getInt("PARIVA.DIARIOS");
    conPosR = rs.getInt("PARIVA.CONPOSR");
    conNegR = rs.getInt("PARIVA.CONNEGR");
    conPosS = rs.getInt("PARIVA.CONPOSS");
    conNegS = rs.getInt("PARIVA.CONNEGS");
    retentionPercent = rs.getBigDecimal("PARIVA.PORRET");
    proRata = rs.getBigDecimal("PARIVA.PRORRATA");
    rectifMr = rs.getString("PARIVA.RECTIFMR");
    regAsIncomeR = rs.getBoolean("PARIVA.REGASIR");
    regAsIncomeS = rs.getBoolean("PARIVA.REGASIS");
    regCollected = rs.getBoolean("PARIVA.REGCOB");
    regPaid = rs.getBoolean("PARIVA.REGPAG");
    requiresEquivalence = rs.getBoolean("PARIVA.REQUIV");
    errorNumberR = rs.getBoolean("PARIVA.ERRNUMR");
    // Date columns must come back from the driver as XDate, otherwise the cast throws
    // ClassCastException. A NULL date stays null.
    lockDate = (XDate) rs.getObject("PARIVA.FECHABLOQ");
    representative = rs.getString("PARIVA.REPRESENTANTE");
    repPhone = rs.getInt("PARIVA.REPTELEFONO");
    repNif = rs.getString("PARIVA.REPNIF");
    powerDate = (XDate) rs.getObject("PARIVA.REPFECHAPODER");
    repNotary = rs.getString("PARIVA.REPNOTARIA");
    activity = rs.getString("PARIVA.L390ACTIVIDAD");
    l390Code = rs.getString("PARIVA.L390CODIGO");
    l390Epigraph = rs.getString("PARIVA.L390EPIGRAFE");
    // The bank data and the four rates are all taken from the same current row, so the cursor must
    // not move in between.
    loadBankData(rs);
    System.out.println("Leyendo tipos de IVA...");
    for (int index = 1; index <= 4; index++) {
      vatTypes.add(new TaxRate(rs, "IVA" + index));
    }
  }

  private void loadBankData(ResultSet rs) throws SQLException {
    // Datos de la cuenta bancaria de la empresa y de su titular.
    bankIban = rs.getString("BANCOS.IBAN");
    bic = rs.getString("BANCOS.BIC");
    bankOwnerName = rs.getString("XB.NOMBREF");
    ownerAddress = rs.getString("XB.DOMICILIO");
    ownerCity = rs.getString("XB.POBLACION");
    ownerCountry = rs.getString("XB.CODPAIS");
    // A stored value of at most four characters is treated as a prefix and completed from the
    // entity, branch, check and account parts that are present. The result is kept only if it has
    // exactly 24 characters, and is null otherwise. For example,
    // "ES00"+"1234"+"5678"+"90"+"1234567890" gives 24 characters and is kept, while a missing
    // account gives 14 and leaves null. Longer stored values are kept unchanged.
    if (bankIban != null && bankIban.length() <= 4) {
      // Compone el código IBAN con los tramos que tenga definidos.
      StringBuilder iban = new StringBuilder();
      iban.append(bankIban);
      bankIban = null;
      String entity, branch, check, account;
      if ((entity = rs.getString("BANCOS.ENTIDAD")) != null)
        iban.append(entity);
      if ((branch = rs.getString("BANCOS.SUCURSAL")) != null)
        iban.append(branch);
      if ((check = rs.getString("BANCOS.DCONTROL")) != null)
        iban.append(check);
      if ((account = rs.getString("BANCOS.NCUENTA")) != null)
        iban.append(account);
      if (iban.length() == 24)
        bankIban = iban.toString();
    }
  }

  public BigDecimal getRetentionPercent() {
    return retentionPercent;
  }

  public boolean isRegAsIncomeR() {
    return regAsIncomeR;
  }

  public boolean isRegAsIncomeS() {
    return regAsIncomeS;
  }

  public boolean isRegCollected() {
    return regCollected;
  }

  public boolean isRegPaid() {
    return regPaid;
  }

  public boolean isRequiresEquivalence() {
    return requiresEquivalence;
  }

  public BigDecimal getProRata() {
    return proRata;
  }

  public XDate getLockDate() {
    return lockDate;
  }

  public String getRepresentative() {
    return representative;
  }

  public int getRepPhone() {
    return repPhone;
  }

  public String getRepNif() {
    return repNif;
  }

  public XDate getPowerDate() {
    return powerDate;
  }

  public String getNotary() {
    return repNotary;
  }

  public String getActivity() {
    return activity;
  }

  public String getL390Code() {
    return l390Code;
  }

  public String getL390Epigraph() {
    return l390Epigraph;
  }

  /**
   * The setters only update this object, and nothing in this class writes the values back to the
   * database.
   */
  public void setRepresentative(String representante) {
    this.representative = representante;
  }

  public void setRepPhone(int telefono) {
    this.repPhone = telefono;
  }

  public void setRepNif(String dnicif) {
    this.repNif = dnicif;
  }

  public void setPowerDate(XDate fecpoder) {
    this.powerDate = fecpoder;
  }

  public void setNotary(String notaria) {
    this.repNotary = notaria;
  }

  public void setActivity(String actividad) {
    this.activity = actividad;
  }

  public void setL390Code(String codigo) {
    this.l390Code = codigo;
  }

  public void setL390Epigraph(String epigrafe) {
    this.l390Epigraph = epigrafe;
  }

  /**
   * The index is 1-based. For example, index 4 returns list element 3, while 0 or 5 throws
   * IllegalArgumentException with a message that gives the list size.
   */
  public TaxRate getVatType(int index) {
    if (index < 1 || index > vatTypes.size())
      throw new IllegalArgumentException("Los tipos de IVA válidos son del 1 al " + vatTypes.size());
    return (TaxRate)vatTypes.get(index - 1);
  }

  public String getRectifMr() {
    return rectifMr;
  }

  public String getBankIban() {
    return bankIban;
  }

  public String getBic() {
    return bic;
  }

  public String getBankOwnerName() {
    return bankOwnerName;
  }

  public String getOwnerAddress() {
    return ownerAddress;
  }

  public String getOwnerCity() {
    return ownerCity;
  }

  public String getOwnerCountry() {
    return ownerCountry;
  }
}
