package app.accounting;

import apl.AccountingBalanceCalculator;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/** Clase base de las entradas de la memoria.
  * La clase base solamente agrega la información contable. */
public abstract class AnnualMemory extends RowTypedSession {
   private PreparedStatement memoryRowStatement;
   private PreparedStatement memoryUpdateStatement;
   private PreparedStatement memoryQueryStatement;
   private PreparedStatement accountQueryStatement;
   private AccountingBalanceCalculator balanceCalculator;
   private PeriodCalendar fiscalDates;
   private final Integer fiscalYear;
   private boolean rowReady;

   /**
    * rowType is a static field filled by the static block, so its two columns exist before any
    * instance builds memoryRow.
    */
   private final SQLRow memoryRow = newRowOf(rowType);
   private static final SQLRowType rowType = new SQLRowType();
   static {
      // "CONTABLE" holds the map of computed amounts and "MEMORIA" holds the stored document, or
      // null.
      rowType.add("CONTABLE", Types.STRUCT);
      rowType.add("MEMORIA", Types.STRUCT);
   }

   /** Introduce las entradas contables. */
   protected abstract void buildEntries() throws SQLException;

   protected AnnualMemory(Integer fiscalYear) {
      this.fiscalYear = fiscalYear;
   }

   /**
    * rowReady is cleared first, so an action that fails or does not load leaves fetchRow returning
    * null. Unknown actions throw with the action text as the message.
    */
   @Override
public void processArray(XArray data) throws SQLException {
      rowReady = false;
      String action = (String) data.get(0);
      switch (action) {
         case "SELECT":
            assert data.size() == 1;
            loadMemory();
            break;
         case "UPDATE":
            assert data.size() == 2;
            saveMemory((XMap) data.get(1));
            break;
         case "COPIA":
            assert data.size() == 1;
            copyPreviousYear();
            break;
         default:
            throw new SQLException(action);
      }
   }

   /**
    * A new map replaces the previous amounts before buildEntries. Because putBalance adds to
    * existing keys, reusing the old map would accumulate values across loads.
    */
   private void loadMemory() throws SQLException {
      // Carga de datos contables
      XMap entries = new XMap();
      memoryRow.set("CONTABLE", entries);
      buildEntries();
      // Carga del texto de la memoria
      if (memoryQueryStatement == null) {
         memoryQueryStatement = prepare("SELECT DATOS FROM MEMORIAS WHERE CODIGO=?");
      }
      memoryQueryStatement.setObject(1, fiscalYear);
      ResultSet memory = memoryQueryStatement.executeQuery();
      // With no stored document for this fiscal year, the column is set to null rather than left
      // from an earlier load.
      if (memory.next()) {
         memoryRow.set("MEMORIA", memory.getObject("DATOS"));
      } else {
         memoryRow.setNull("MEMORIA");
      }
      rowReady = true;
   }

   /**
    * Both statements are prepared on first use and reused until close().
    */
   private void saveMemory(XMap data) throws SQLException {
      if (memoryRowStatement == null) {
         memoryRowStatement = prepareInsert("MEMORIAS", new String[] { "DATOS", "CODIGO" });
      }
      if (memoryUpdateStatement == null) {
         memoryUpdateStatement = prepare("UPDATE MEMORIAS SET DATOS=? WHERE CODIGO=?");
      }

      // Si no se actualiza ninguna fila, se inserta
      if (!updateMemory(memoryUpdateStatement, data)) {
         updateMemory(memoryRowStatement, data);
      }
   }

   private boolean updateMemory(PreparedStatement statement, XMap data) throws SQLException {
      statement.setObject(1, data);
      statement.setObject(2, fiscalYear);
      return statement.executeUpdate() != 0;
   }

   /**
    * The connection URL is expected to end in "/name_A_B". The previous year's database is
    * "name_(A-1)_B". For example, "name_7_8" gives "name_6_8". A URL without two '_' separators
    * makes the parsing fail.
    */
   private void copyPreviousYear() throws SQLException {
      // El nombre de la base de datos del ejercicio anterior se deduce de la URL de la conexión activa
      String connectionId = getConnection().getMetaData().getURL();
      int nextYear = Integer.parseInt(connectionId.substring(connectionId.lastIndexOf('_') + 1));
      String lowLevelId = connectionId.substring(0, connectionId.lastIndexOf('_'));
      int previousYear = Integer.parseInt(lowLevelId.substring(lowLevelId.lastIndexOf('_') + 1));
      lowLevelId = lowLevelId.substring(0, lowLevelId.lastIndexOf('_'));
      String databaseName = lowLevelId.substring(lowLevelId.lastIndexOf('/') + 1);
      // Conexión al año anterior
      try (Connection connection = openConnection(databaseName + '_' + (previousYear - 1) + '_' + nextYear)) {
         try (PreparedStatement query = connection.prepareStatement("SELECT DATOS FROM MEMORIAS WHERE CODIGO=?")) {
            query.setObject(1, fiscalYear);
            ResultSet memory = query.executeQuery();
            if (!memory.next()) {
               throw new SQLException("No se ha encontrado la memoria del ejercicio anterior.");
            }
            // Guardar el documento del ejercicio anterior como documento del actual
            saveMemory((XMap) memory.getObject("DATOS"));
         }
      }
      // Reloading after the copy prepares the row, so fetchRow returns the copied document
      // together with freshly computed amounts.
      loadMemory();
   }

   /** Agregación a la memoria del saldo de una cuenta: el del ejercicio en "balanceCode"
     * y el del ejercicio anterior en "balanceCode" seguido de "0".
     * Con "invert" el saldo se calcula como haber menos debe. */
   protected void addBalance(String accountCode, boolean invert, String balanceCode) throws SQLException {
      ResultSet amounts = queryAccount(accountCode);
      // An account that does not exist adds nothing, not even zero entries.
      if (!amounts.next()) {
         // La cuenta puede no existir
         return;
      }
      // Column order matches queryAccount: DEBE0 and HABER0, the twelve monthly pairs up to 12,
      // then DEBEANT, HABERANT, DEBEANT2 and HABERANT2. Every column must be non-null for add to
      // work.
      int columnIndex = 1;
      BigDecimal debit = amounts.getBigDecimal(columnIndex++);
      BigDecimal credit = amounts.getBigDecimal(columnIndex++);
      for (int rowIndex = 1; rowIndex <= 12; rowIndex++) {
         debit = debit.add(amounts.getBigDecimal(columnIndex++));
         credit = credit.add(amounts.getBigDecimal(columnIndex++));
      }
      BigDecimal firstDebit0 = amounts.getBigDecimal(columnIndex++);
      BigDecimal firstCredit0 = amounts.getBigDecimal(columnIndex++);
      BigDecimal finalDebit, finalCredit;
      // With invert the sign is credit minus debit, which also applies to the previous-year pair.
      if (invert) {
         finalDebit = credit.subtract(debit);
         finalCredit = firstCredit0.subtract(firstDebit0);
      } else {
         finalDebit = debit.subtract(credit);
         finalCredit = firstDebit0.subtract(firstCredit0);
      }
      // The current year goes under balanceCode and the previous year under balanceCode followed
      // by "0".
      String finalCode = balanceCode + '0';
      putBalance(balanceCode, finalDebit);
      putBalance(finalCode, finalCredit);
   }

   /** Agregación a la memoria de los saldos final e inicial de una cuenta en el ejercicio y en el anterior. */
   protected void addBalanceDetail(String accountCode, boolean invert, String balanceCode) throws SQLException {
      ResultSet amounts = queryAccount(accountCode);
      if (!amounts.next()) {
         // La cuenta puede no existir
         return;
      }
      int columnIndex = 1;
      BigDecimal debit = amounts.getBigDecimal(columnIndex++);
      BigDecimal credit = amounts.getBigDecimal(columnIndex++);
      for (int rowIndex = 1; rowIndex <= 12; rowIndex++) {
         debit = debit.add(amounts.getBigDecimal(columnIndex++));
         credit = credit.add(amounts.getBigDecimal(columnIndex++));
      }
      BigDecimal firstDebit0 = amounts.getBigDecimal(columnIndex++);
      BigDecimal firstCredit0 = amounts.getBigDecimal(columnIndex++);
      BigDecimal firstDebit = amounts.getBigDecimal(columnIndex++);
      BigDecimal firstCredit = amounts.getBigDecimal(columnIndex++);
      BigDecimal finalDebit, finalCredit, initialCredit;
      if (invert) {
         finalDebit = credit.subtract(debit);
         finalCredit = firstCredit0.subtract(firstDebit0);
         initialCredit = firstCredit.subtract(firstDebit);
      } else {
         finalDebit = debit.subtract(credit);
         finalCredit = firstDebit0.subtract(firstCredit0);
         initialCredit = firstDebit.subtract(firstCredit);
      }
      // "Inicio" and "Final0" both receive the same previous-year balance, and "Inicio0" receives
      // the balance from the second previous-year pair.
      putBalance(balanceCode + "Final", finalDebit);
      putBalance(balanceCode + "Inicio", finalCredit);
      putBalance(balanceCode + "Final0", finalCredit);
      putBalance(balanceCode + "Inicio0", initialCredit);
   }

   private ResultSet queryAccount(String accountCode) throws SQLException {
      if (accountQueryStatement == null) {
         StringBuilder query = new StringBuilder();
         query.append("SELECT ");
         // The loop runs from 0 to 12 inclusive, giving 13 debit and credit pairs.
         for (int columnIndex = 0; columnIndex <= 12; columnIndex++) {
            query.append("DEBE" + columnIndex + ",HABER" + columnIndex + ",");
         }
         query.append("DEBEANT,HABERANT,DEBEANT2,HABERANT2");
         query.append(" FROM CUENTAS WHERE CODIGO=?");
         accountQueryStatement = prepare(query.toString());
      }

      accountQueryStatement.setObject(1, accountCode);
      return accountQueryStatement.executeQuery();
   }

   /** Agregación a la memoria del importe de una línea (sección, período, código)
     * del balance o de la cuenta de pérdidas y ganancias, con la clave estándar de la línea. */
   protected void addSectionBalance(int section, int period, String code) throws SQLException {
      // Clave de la línea en la memoria
      String storeCode = AbstractBalanceMemoryReport.buildKey(section, period, code);
      addSectionBalanceAs(section, period, code, storeCode);
   }

   /** Agregación a la memoria del importe de una línea (sección, período, código)
     * con la clave "storeCode"; el importe del ejercicio anterior se guarda
     * con la clave seguida de "0". */
   protected void addSectionBalanceAs(int section, int period, String code, String storeCode) throws SQLException {
      // Created lazily with this session as owner, and kept until close().
      if (balanceCalculator == null) {
         balanceCalculator = new AccountingBalanceCalculator();
         balanceCalculator.attach(this);
      }
      // amounts[0] is the current year and amounts[1] the previous year, stored under storeCode
      // and storeCode followed by "0".
      BigDecimal[] amounts = balanceCalculator.computeBalances(section, Integer.toString(period), code, startDate(), endDate(), false, false, true);
      putBalance(storeCode, amounts[0]);
      putBalance(storeCode + '0', amounts[1]);
   }

   private void putBalance(String balanceCode, BigDecimal subtotal) {
      XMap entries = (XMap) memoryRow.get("CONTABLE");
      BigDecimal previous = entries.getBigDecimal(balanceCode);
      // Los importes que quedan a cero se guardan como nulos
      BigDecimal total = null;
      // A result of zero, or a zero added to a missing or zero entry, is stored as null. Otherwise
      // the subtotal is added to any earlier value under the same key.
      if (previous != null && previous.signum() != 0 || subtotal.signum() != 0) {
         total = previous == null ? subtotal : previous.add(subtotal);
      }
      entries.put(balanceCode, total);
   }

   /** Fecha de inicio */
   private XDate startDate() throws SQLException {
      // Period 0 marks the start of the fiscal year and period 12 the end.
      return getDates().getPeriodDate(0);
   }

   /** Fecha final */
   private XDate endDate() throws SQLException {
      return getDates().getPeriodDate(12);
   }

   /** Organización del ejercicio */
   private PeriodCalendar getDates() {
      if (fiscalDates == null) {
         fiscalDates = new PeriodCalendar();
         fiscalDates.attach(this);
      }
      return fiscalDates;
   }

   /** Devuelve la fila preparada una sola vez */
   @Override
public SQLRow fetchRow() {
      // The row is returned once per successful load; a second call returns null.
      boolean hasData = rowReady;
      rowReady = false;
      return hasData ? memoryRow : null;
   }

   /** Cierre de consultas */
   @Override
public void close() throws SQLException {
      closeQuietly(memoryRowStatement);
      memoryRowStatement = null;
      closeQuietly(memoryUpdateStatement);
      memoryUpdateStatement = null;
      closeQuietly(memoryQueryStatement);
      memoryQueryStatement = null;
      closeQuietly(accountQueryStatement);
      accountQueryStatement = null;
      // The calculator and calendar are closed but the references remain.
      closeQuietly(balanceCalculator);
      closeQuietly(fiscalDates);
   }

}
