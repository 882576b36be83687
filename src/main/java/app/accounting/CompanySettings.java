/*
 * Loads the company identity through GET_EMPRESA and the accounting parameters through one query
 * assembled from selectColumns, fromTables and whereClause, then exposes them through getters.
 * VatSettings and CashBankParams are built from the same result row, so the three SQL builders and
 * every reader must agree on column names. The fourteen period dates drive the month names, the
 * clamped default date and the validators bound to a RecordHandler. These validators report
 * failures as SQLException or RequiredFieldException, thrown unchecked through sneakyThrow.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * Company data and accounting parameters read from the database, with
 * validators for the dates of the accounting period.
 */
public class CompanySettings {
   /** Value of PARCONT.NIVMOV. */
   private int movementLevel;

   /** Period dates PARCONT.FECHA0..FECHA13; index 0 is the opening, 13 the maximum date. */
   private XDate[] dates = new XDate[14];

   /** Value of PARCONT.FECHABLOQ. */
   private XDate lockDate;

   /** Period names: opening, the twelve months and the maximum. */
   private String[] monthNames = new String[14];
   
   private int counter = 0;
   
   /** Account groups read from PARCONT. */
   private String clientAccountPrefix;
   private String creditorAccountPrefix;
   private String supplierAccountPrefix;
   private String bankAccountPrefix;
   private String currencySymbol;
   
   private Integer code;
   private String name, taxId, countryCode;
   private String address, address2, postalCode, city, province, phones;
   
   private String taxType;
   
   private boolean documentAccounting;
   
   private VatSettings vatSettings;
   
   /** Only set when PARCYP.CUENTACAJA is not null. */
   private CashBankParams cashSettings;
   
   /** Today's date clamped to the period; created on first use. */
   private ValueHolder defaultDateSource;
   
   private byte[] keyStore;
   /**
    * Holds the PASSWD bytes only when PASSWSIG is true, while hasKeyStorePassword is set whenever
    * PASSWD is not null, so the flag can be true with this still null.
    */
   private byte[] keyStorePassword;
   private boolean hasKeyStorePassword;
   
   private static boolean enabled = true;
   
   private static boolean verbose = false;

   public CompanySettings(Connection conn) throws SQLException {
      // The company row is fetched first and then passed on with the connection.
      this(conn, loadCompany(conn));
   }
   
   public CompanySettings(Connection conn, DataRow company) throws SQLException {
      System.out.println("Leyendo parámetros contables...");
      // The column names produced by the builders are the ones loadFields, VatSettings and
      // CashBankParams read back from the row.
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("SELECT ").append(selectColumns()).
         append(" FROM ").append(fromTables()).
         append(" WHERE ").append(whereClause());
      try (Statement stmt = conn.createStatement()) {
         ResultSet rs = stmt.executeQuery(sqlStr.toString());
         // Only the first row is read; closing the Statement also closes its ResultSet.
         rs.next();
         loadFields(rs, company);
      }
   }

   public static DataRow loadCompany(Connection conn) throws SQLException {
      // The eleven listed columns define the row layout that loadFromResultSet fills from the
      // first GET_EMPRESA row.
      DataRow company = new DataRow(
         "CODIGO", "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2",
         "CPOSTAL", "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO");
      try (PreparedStatement ps = conn.prepareStatement("CALL GET_EMPRESA")) {
         ResultSet rs = ps.executeQuery();
         rs.next();
         company.loadFromResultSet(rs);
      }
      return company;
   }
   
   private void loadFields(ResultSet rs, DataRow company) throws SQLException {
      // Code and name are always read; each other company column is copied only when columnIndex
      // returns a positive index, otherwise its field stays null, so a DataRow built with fewer
      // columns is accepted.
      code = company.getInteger("CODIGO");
      name = company.getStringByName("NOMBRE");
      if (company.columnIndex("DNICIF") > 0) {
         taxId = company.getStringByName("DNICIF");
      }
      if (company.columnIndex("CODPAIS") > 0) {
         countryCode = company.getStringByName("CODPAIS");
      }
      if (company.columnIndex("DOMICILIO") > 0) {
         address = company.getStringByName("DOMICILIO");      
      }
      if (company.columnIndex("DOMICILIO2") > 0) {
         address2 = company.getStringByName("DOMICILIO2");      
      }
      if (company.columnIndex("CPOSTAL") > 0) {
         postalCode = company.getStringByName("CPOSTAL");
      }
      if (company.columnIndex("POBLACION") > 0) {
         city = company.getStringByName("POBLACION");
      }
      if (company.columnIndex("PROVINCIA") > 0) {
         province = company.getStringByName("PROVINCIA");
      }
      if (company.columnIndex("TELEFONOS") > 0) {
         phones = company.getStringByName("TELEFONOS");
      }
      if (company.columnIndex("FACETIPO") > 0) {
         taxType = company.getStringByName("FACETIPO");
      }
      // The value is cast and unboxed to int, so NIVMOV must come back as an Integer.
      movementLevel = (Integer) rs.getObject("PARCONT.NIVMOV");
      clientAccountPrefix = rs.getString("PARCONT.GCLIENTES");
      supplierAccountPrefix = rs.getString("PARCONT.GPROVEEDORES");
      creditorAccountPrefix = rs.getString("PARCONT.GACREEDORES");
      bankAccountPrefix = rs.getString("PARCONT.GBANCOS");      
      documentAccounting = rs.getBoolean("PARCONT.DOCASIENTOS");
      currencySymbol = rs.getString("MONEDAS.SIMBOLO");
      lockDate = (XDate) rs.getObject("PARCONT.FECHABLOQ");
      keyStore = rs.getBytes("PARKEYSTORE.KEYSTORE");
      hasKeyStorePassword = rs.getBytes("PARKEYSTORE.PASSWD") != null;
      if (rs.getBoolean("PARKEYSTORE.PASSWSIG")) {
         keyStorePassword = rs.getBytes("PARKEYSTORE.PASSWD");
      }
      // Names FECHA0 to FECHA13 are built exactly as selectColumns lists them, so both loops must
      // keep the same range.
      for (int idx = 0; idx < 14; idx++) {
         dates[idx] = (XDate) rs.getObject("PARCONT.FECHA" + idx);
      }
      // Month names are taken from the dates, so this call has to follow the date loop.
      initMonthNames();
      vatSettings = new VatSettings(rs);
      // Cash settings exist only when a cash account is configured; otherwise getCashSettings
      // returns null.
      if (rs.getObject("PARCYP.CUENTACAJA") != null) {
         cashSettings = new CashBankParams(rs);
      }
   }
   
   /**
    * Columns come in groups: fixed PARCONT and currency columns, the 14 period dates, VAT, cash
    * and bank parameters, six columns for each alias IVA1 to IVA4, the keystore, and contact data
    * under alias XB.
    */
   public static String selectColumns() {
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("PARCONT.NIVMOV,PARCONT.GCLIENTES,PARCONT.GPROVEEDORES,");
      sqlStr.append("PARCONT.GACREEDORES,PARCONT.GBANCOS,PARCONT.DOCASIENTOS,");
      sqlStr.append("MONEDAS.SIMBOLO,PARCONT.FECHABLOQ");  
      for (int idx = 0; idx < 14; idx++) {
         sqlStr.append(",PARCONT.FECHA").append(idx);
      }
      sqlStr.append(",PARIVA.DPPAGOR,PARIVA.DPPAGOS,PARIVA.GASFINR");
      sqlStr.append(",PARIVA.GASFINS,PARIVA.RETFISR,PARIVA.RETFISS");
      sqlStr.append(",PARIVA.DIARIOR,PARIVA.DIARIOS,PARIVA.CONPOSR");
      sqlStr.append(",PARIVA.CONNEGR,PARIVA.CONPOSS,PARIVA.CONNEGS");
      sqlStr.append(",PARIVA.PORRET,PARIVA.PRORRATA,PARIVA.REGASIR");
      sqlStr.append(",PARIVA.REGASIS,PARIVA.REGCOB,PARIVA.REGPAG");
      sqlStr.append(",PARIVA.REQUIV,PARIVA.FECHABLOQ,PARIVA.RECTIFMR");
      sqlStr.append(",PARIVA.ERRNUMR");
      sqlStr.append(",PARIVA.REPRESENTANTE,PARIVA.REPTELEFONO");
      sqlStr.append(",PARIVA.REPNIF,PARIVA.REPFECHAPODER,PARIVA.REPNOTARIA");
      sqlStr.append(",PARIVA.L390ACTIVIDAD,PARIVA.L390CODIGO");
      sqlStr.append(",PARIVA.L390EPIGRAFE");
      sqlStr.append(",PARCYP.CUENTACAJA,PARCYP.CDIARIO,PARCYP.CCONCAJ");
      sqlStr.append(",PARCYP.CCONBAN,PARCYP.PDIARIO,PARCYP.PCONCAJ");
      sqlStr.append(",PARCYP.PCONBAN,PARCYP.PCONCHE,PARCYP.PCONPAG");
      sqlStr.append(",PARCYP.RCUEFIMP,PARCYP.RCUEFDES,PARCYP.RCUDEFDES");
      sqlStr.append(",PARCYP.RCONEFE,PARCYP.RCONTOT,PARCYP.RCONEFPAG");
      sqlStr.append(",PARCYP.RCONEFIMP");
      for (int idx = 1; idx <= 4; idx++) {
         // For idx 2 this appends IVA2.PORCENT, IVA2.REQUIV, IVA2.CIVAR, IVA2.CIVAS, IVA2.CRECR
         // and IVA2.CRECS.
         sqlStr.append(",IVA").append(idx).append(".PORCENT,IVA").append(idx).append(".REQUIV");
         sqlStr.append(",IVA").append(idx).append(".CIVAR,IVA").append(idx).append(".CIVAS");
         sqlStr.append(",IVA").append(idx).append(".CRECR,IVA").append(idx).append(".CRECS");
      }
      // keystore
      sqlStr.append(",PARKEYSTORE.KEYSTORE");
      sqlStr.append(",PARKEYSTORE.PASSWD,PARKEYSTORE.PASSWSIG");
      // banks
      sqlStr.append(",BANCOS.IBAN,BANCOS.ENTIDAD,BANCOS.SUCURSAL");
      sqlStr.append(",BANCOS.DCONTROL,BANCOS.NCUENTA,BANCOS.BIC");
      sqlStr.append(",XB.NOMBREF,XB.DOMICILIO,XB.POBLACION,XB.CODPAIS");
      return sqlStr.toString();
   }

   /**
    * IVATIPOS is listed four times as IVA1 to IVA4 and CONTACTOS as XB; these aliases must match
    * the qualifiers in selectColumns and whereClause.
    */
   public static String fromTables() {
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("PARCONT,MONEDAS,PARIVA,PARCYP,");
      for (int idx = 1; idx <= 4; idx++) {
         sqlStr.append("IVATIPOS IVA").append(idx).append(',');
      }
      sqlStr.append("PARKEYSTORE,BANCOS,CONTACTOS XB");
      return sqlStr.toString();
   }
   
   /**
    * Currency, VAT, cash, keystore and contact tables are joined with the *= outer-join
    * comparison, while BANCOS uses plain equality on PARIVA.BANCO; alias IVAn matches VAT code n,
    * for example IVA3 on code 3.
    */
   public static String whereClause() {      
      StringBuilder sqlStr = new StringBuilder();
      sqlStr.append("CODIGO=1 ");
      sqlStr.append("AND 1*=MONEDAS.CODIGO ");
      sqlStr.append("AND 1*=PARIVA.CODIGO ");
      sqlStr.append("AND 1*=PARCYP.CODIGO ");
      for (int idx = 1; idx <= 4; idx++) {
         sqlStr.append("AND ").append(idx).append("*=IVA").append(idx).append(".CODIGO ");
      }
      sqlStr.append("AND 1*=PARKEYSTORE.CODIGO ");
      sqlStr.append("AND PARIVA.BANCO=BANCOS.CODIGO ");
      sqlStr.append("AND 'B'*=XB.TIPO AND PARIVA.BANCO*=XB.CODIGO ");
      return sqlStr.toString();
   }

   /**
    * Calendar.MONTH is zero-based, so a period date in March passes 2 to XDate.getMes; dates 1 to
    * 12 must be set, because setTime needs a date.
    */
   private void initMonthNames() {
      GregorianCalendar datei = new GregorianCalendar();
      monthNames[0] = "Apertura";
      monthNames[13] = "Máxima";
      for (int idx = 1; idx < 13; idx++) {
         datei.setTime(dates[idx]);
         monthNames[idx] = XDate.getMes(datei.get(Calendar.MONTH));
      }
   }
   
   public int getMovementLevel() {
      return movementLevel;
   }   

   public int getYearStartLevel() {
      // A movement level of 10 gives 6.
      return movementLevel - 4;
   }   

   public XDate getDate(int idx) {
      return dates[idx];
   }

   public XDate getLockDate() {
      return lockDate;
   }

   public String getMonthName(int idx) {
      return monthNames[idx];
   }

   public int getStartDays() {
      // Passes the opening date as both arguments of computeFiscalYear.
      return FiscalYearCalculator.computeFiscalYear(dates[0], dates[0]);
   }

   public int daysFromStart(XDate date) {
      // yearValidator compares this value, computed from the opening date, with the year field.
      return FiscalYearCalculator.computeFiscalYear(dates[0], date);
   }

   public Integer getCode() {
      return code;
   }

   public String getName() {
      return name;
   }

   public String getTaxId() {
      return taxId;
   }
   
   public String getAddress() {
      return address;
   }

   public String getAddress2() {
      return address2;
   }

   public String getPostalCode() {
      return postalCode;
   }

   public String getCity() {
      return city;
   }
   
   public String getProvince() {
      return province;
   }
   
   public String getPhones() {
      return phones;
   }

   public String getTaxType() {
      return taxType;
   }

   public int getCounter() {
      return counter;
   }

   public String getClientAccountPrefix() {
      return clientAccountPrefix;
   }

   public String getSupplierAccountPrefix() {
      return supplierAccountPrefix;
   }

   public String getCreditorAccountPrefix() {
      return creditorAccountPrefix;
   }
   
   public String getBankAccountPrefix() {
      return bankAccountPrefix;
   }

   public boolean isDocumentAccounting() {
      return documentAccounting;
   }

   public String getCurrencySymbol() {
      return currencySymbol;
   }
   
   public static boolean isEnabled() {
      return enabled;
   }
   
   public static boolean isVerbose() {
      return verbose;
   }

   public VatSettings getVatSettings() {
      return vatSettings;
   }
   
   public CashBankParams getCashSettings() {
      return cashSettings;
   }
   
   public byte[] getKeyStore() {
      return keyStore;
   }
   
   public byte[] getKeyStorePassword() {
      return keyStorePassword;
   }

   /**
    * Bounds are inclusive: a date equal to dates[0] or dates[13] passes, one day before or after
    * fails. The exception escapes unchecked through sneakyThrow.
    */
   private void checkInRange(XDate date) {
      try {
         if (date.compareTo(dates[0]) < 0 ||
                 date.compareTo(dates[13]) > 0) {
            throw new SQLException("La fecha '" + date.getDMY() +
                                   "' no está comprendida entre '" +
                                   dates[0].getDMY() +
                                   "' y '" + dates[13].getDMY() + "'.");
         }
      }
      catch (SQLException ex) {
         sneakyThrow(ex);
      }
   }   
   
   public void checkDate(ValueHolder xd) {
      XDate date = (XDate) xd.getObject();
      // An empty holder is accepted; only a set date is range-checked.
      if (date != null) {
         checkInRange(date);
      }
   }
   
   /**
    * Unlike checkDate, both holders must hold a date, since each is range-checked before the order
    * test; equal start and end dates pass.
    */
   public void checkDateRange(ValueHolder xdi, ValueHolder xdf) {
      try {
         XDate datei = (XDate) xdi.getObject();
         XDate datef = (XDate) xdf.getObject();
         checkInRange(datei);
         checkInRange(datef);
         if (datei.compareTo(datef) > 0) {
            throw new SQLException(
               "La fecha de inicio debe ser anterior o igual que la fecha de fin.");
         }
      }
      catch (SQLException ex) {
         sneakyThrow(ex);
      }
   }   

   public void bindDateValidator(RecordHandler rh, ValueHolder xd) {
      // The date check runs on transfers of xd through the handler.
      rh.handleTransfer(xd, dateValidator(xd));
   }

   public ThrowingRunnable dateValidator(final ValueHolder xd) {
      return () -> checkDate(xd);
   }

   public void bindRangeValidator(RecordHandler rh, final ValueHolder xdi, final ValueHolder xdf) {
      // The range check is registered with handleResult, not with a single field transfer.
      rh.handleResult(rangeValidator(xdi, xdf));
   }

   public ThrowingRunnable rangeValidator(final ValueHolder xdi, final ValueHolder xdf) {
      return () -> checkDateRange(xdi, xdf);
   }

   public void bindDefaultYearCheck(RecordHandler rh, ValueHolder xyear, final ValueHolder xdate) {
      // With no check holder and no message the check always runs and an empty date is accepted.
      bindYearCheck(rh, xyear, xdate, null, null);
   }

   public void bindYearCheck(RecordHandler rh, ValueHolder xyear, final ValueHolder xdate,
         final ValueHolder xcheck, final String msg) {
      rh.handleTransfer(xdate, yearValidator(xyear, xdate, xcheck, msg));
   }

   public ThrowingRunnable yearValidator(final ValueHolder xyear, final ValueHolder xdate,
         final ValueHolder xcheck, final String msg) {
      return () -> {
         try {
            // Without a check holder validation always runs; otherwise only when that holder's
            // value is Boolean TRUE.
            if (xcheck == null || (Boolean) xcheck.getObject()) {
               XDate date = (XDate) xdate.getObject();
               // An empty date is an error only when a message is given, raised as
               // RequiredFieldException with that text.
               if (date == null) {
                  if (msg != null) {
                     throw new RequiredFieldException(msg);
                  }
                  return;
               }
               Integer year = (Integer) xyear.getObject();
               Integer xyeard = daysFromStart(date);
               // A null year skips the comparison; otherwise daysFromStart of the date must equal
               // it exactly.
               if (year != null && !year.equals(xyeard)) {
                  throw new SQLException("La fecha no está de acuerdo con el año");
               }
            }
         }
         catch (Exception ex) {
            // Any exception, RequiredFieldException included, is rethrown unchanged.
            sneakyThrow(ex);
         }
      };
   }

   public ValueHolder getDefaultDate() {
      // The holder is created on first call and then shared; each evaluation takes today's date
      // and clamps it, giving dates[0] before the opening and dates[13] past the maximum.
      if (defaultDateSource == null) {
         defaultDateSource = () -> {
            XDate date = new XDate();
            if (date.compareTo(dates[0]) < 0) {
               date = dates[0];
            }
            else if (date.compareTo(dates[13]) > 0) {
               date = dates[13];
            }
            return date;
         };
      }
      return defaultDateSource;
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> void sneakyThrow(Throwable ex) throws T {
      // The unchecked cast does nothing at run time, so ex itself is thrown without wrapping.
      throw (T) ex;
   }
   
}
