/*
 * Keeps the accounting plan in step with contact rows while the form inserts, updates and deletes
 * them. Contacts of type C, P, A and B carry an account in CUENTA, whose length must equal the
 * movement level from AccountImporter and whose digits after the first four may equal the
 * contact's CODIGO. For those contacts the code creates, renames or removes the CUENTAS entry
 * around the superclass write. Before an update, a changed currency is refused while the contact
 * still has receipts, payments, VAT records or documents. After each insert and update, the state
 * column DNICIF_REPETIDO lists other contacts of the same type with the same DNICIF.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class ContactRecord extends TableForm {

  /**
   * Prepared on first use by shouldDeleteAccount and executed again, with the same bound account,
   * by isAccountUnused.
   */
  private PreparedStatement accountQuery;

  private PreparedStatement accountUpdate;

  private PreparedStatement nameUpdate;

  private PreparedStatement contactAccountUpdate;

  /**
   * Created lazily by insertRow or insertSequenced, whichever runs first; it supplies the movement
   * level and imports accounts.
   */
  private AccountImporter accountNumbering;

  private AccountLedger accountRemover;

  /**
   * Created in selectByKey; it gathers the contact's file list before the delete and deletes those
   * files afterwards.
   */
  private FileTableRow contactLookup;

  @Override
  protected void addStateColumns(SQLRowType rowType) {
    super.addStateColumns(rowType);
    // Filled by deleteRow after every insert and update with the codes of contacts that share the
    // DNICIF, or with null.
    rowType.add("DNICIF_REPETIDO", Types.CHAR);
  }

  @Override
  public void insert() throws SQLException {

    // Must be computed before super.insert, while CUENTA still holds the entered account, to know
    // whether the account number follows CODIGO.
    boolean loadColumns = loadColumns();

    SQLRow contact = getCurrentRow();
    String account = contact.getString("CUENTA");

    // insert without an account; it is set again afterwards

    contact.setNull("CUENTA");
    super.insert();

    if (hasAccount()) {

      // restore the account

      contact.set("CUENTA", account);

      // Example: with level 8, entered account "43000012" and CODIGO 12, loadColumns is true; if
      // the row holds CODIGO 15 after the insert, buildState turns the account into "43000015".
      if (loadColumns) {
        buildState();
      }

      // The account is imported into the plan first, then written into the stored contact row by
      // checkChildKeys.
      insertSequenced();
      checkChildKeys();
    }

    // Runs for every type, with or without an account.
    deleteRow();
  }

  @Override
  public void update() throws SQLException {

    // The new account is imported and the currency is checked before the superclass write, so an
    // exception here stops update before super.update runs.
    if (hasAccount())
      importChangedAccount();
    deleteSequenced();

    super.update();

    // Renaming or removing accounts relies on the stored CONTACTOS rows already holding the new
    // values, which is why it comes after the write.
    if (hasAccount()) {
      updateSequenced();
    }

    deleteRow();
  }

  @Override
  public void delete() throws SQLException {

    SQLRow contact = getOriginalRow();
    // The file list has to be gathered while the contact row still exists; deleteFiles uses it
    // after super.delete.
    List lastTokens = selectByKey(contact);

    super.delete();

    // check and clean the account in the accounting plan
    // after removing the contact

    if (hasAccount()) {

      String account = contact.getString("CUENTA");
      // The movement level is the length every account must have.
      int level = insertRow();

      if (account.length() != level)
        throw new AssertionError();

      // The row is already gone, so this is true only when the account ends in this CODIGO and no
      // contact references it any more.
      if (isAccountUnused(contact.getInt("CODIGO"), account)) {
        try {
          // An SQLException from removing the account is swallowed, so delete() still goes on to
          // delete the contact's files.
          loadLinkColumns(account);
        } catch (SQLException sqle) {
          // ignore ...
        }
      }
    }

    contactLookup.deleteFiles(lastTokens);
  }

  private List selectByKey(SQLRow contact)
    throws SQLException {
    if (contactLookup == null) {
      contactLookup = new FileTableRow();
      contactLookup.attach(this);
    }
    return contactLookup.deleteByIndex("CONTACTOS",
      "TIPO,CODIGO", new Object[] {
        contact.get("TIPO"), contact.get("CODIGO") });
  }

  private boolean hasAccount() {

    SQLRow contact = getCurrentRow();

    String type1 = contact.getString("TIPO");
    String type2 = getOriginalRow().getString("TIPO");

    // A null TIPO in the current row falls back to the original one; with both null, the switch on
    // a null String throws NullPointerException.
    if (type1 == null)
      type1 = type2;
    else
      assert type2 == null || type1.equals(type2);

    switch (type1) {

    case "C":
    case "P":
    case "A":
    case "B":
      return true;
    case "R":
    case "O":
    case "X":
      return false;
    default:
      throw new AssertionError();
    }
  }

  private boolean loadColumns()
      throws SQLException {

    boolean loadColumns = false;

    if (hasAccount()) {

      SQLRow contact = getCurrentRow();
      String account = contact.getString("CUENTA");

      assert account.length() == insertRow();

      // True when the digits after the first four equal CODIGO, e.g. "43000012" with CODIGO 12,
      // since parseInt ignores the leading zeros; non-digits there throw NumberFormatException.
      loadColumns =
        contact.getInt("CODIGO")
          == Integer.parseInt(account.substring(4));
    }

    return loadColumns;
  }

  private void buildState()
      throws SQLException {

    // set the `CUENTA` key according
    // to `contact.CODIGO`

    SQLRow contact = getCurrentRow();
    String account = contact.getString("CUENTA");
    int code = contact.getInt("CODIGO");
    int length = insertRow();

    StringBuilder sb = new StringBuilder(length);

    sb.append(account.substring(0, 4));
    sb.append(code);

    // Zeros go in right after the four-character prefix: prefix "4300" and code 15 give "430015",
    // padded to "43000015" for length 8. A code with too many digits leaves the account longer
    // than length, which the assert reports.
    while (sb.length() < length)
      sb.insert(4, '0');

    account = sb.toString();

    assert account.length() == length : account;

    contact.set("CUENTA", account);
  }

  private void checkChildKeys()
      throws SQLException {

    if (contactAccountUpdate == null) {
      contactAccountUpdate = prepare(""
            + "UPDATE CONTACTOS SET "
            + "CUENTA=?"
          + " WHERE "
            + "TIPO=? AND CODIGO=?");
    }

    int col = 1;
    SQLRow contact = getCurrentRow();

    // Binds the restored account and the contact key; if no row matches, AssertionError is thrown.
    contactAccountUpdate.setObject(col++, contact.get("CUENTA"));

    contactAccountUpdate.setObject(col++, contact.get("TIPO"));
    contactAccountUpdate.setObject(col++, contact.get("CODIGO"));

    int count = contactAccountUpdate.executeUpdate();

    if (count == 0) throw new AssertionError();
  }

  private int insertRow()
      throws SQLException {

    if (accountNumbering == null) {
      accountNumbering = new AccountImporter();
      accountNumbering.attach(this);
    }

    // Returns the movement level, which callers use as the required account length.
    return accountNumbering.getMovementLevel();
  }

  private void insertSequenced()
      throws SQLException {

    if (accountNumbering == null) {
      accountNumbering = new AccountImporter();
      accountNumbering.attach(this);
    }

    SQLRow contact = getCurrentRow();

    String account = contact.getString("CUENTA");
    String name = contact.getString("NOMBREF");

    // Imports the current account, with NOMBREF as its name, through AccountImporter.
    accountNumbering.importAccount(account, name);
  }

  private void updateRow()
      throws SQLException {

    if (nameUpdate == null) {
      nameUpdate = prepare(""
            + "UPDATE CUENTAS SET "
            + "NOMBRE=?"
          + " WHERE "
            + "CODIGO=?");
    }

    SQLRow contact = getCurrentRow();

    nameUpdate.setObject(1, contact.get("NOMBREF"));
    nameUpdate.setObject(2, contact.get("CUENTA"));

    int count = nameUpdate.executeUpdate();

    // Zero updated rows means the account is missing from CUENTAS.
    if (count == 0) throw new SQLException();
  }

  private void importChangedAccount()
      throws SQLException {

    // import the account when it has changed

    SQLRow contact = getCurrentRow();
    SQLRow original = getOriginalRow();

    String account = contact.getString("CUENTA");
    String originalAccount = original.getString("CUENTA");

    int level = insertRow();

    if (account.length() != level
        || originalAccount != null
        && originalAccount.length() != level)
      throw new AssertionError();

    // A null original account counts as changed, so the account is imported.
    if (!account.equals(originalAccount))
      insertSequenced();
  }

  private void updateSequenced()
      throws SQLException {

    SQLRow contact = getCurrentRow();
    SQLRow original = getOriginalRow();

    String account = contact.getString("CUENTA");
    String originalAccount = original.getString("CUENTA");

    int level = insertRow();

    if (account.length() != level
        || originalAccount != null
        && originalAccount.length() != level)
      throw new AssertionError();

    // The account name follows NOMBREF only when the account belongs to this contact and
    // shouldDeleteAccount finds no second contact using it.
    if (!equalValues(contact.get("NOMBREF"),
        original.get("NOMBREF"))
      && shouldDeleteAccount(contact.getInt("CODIGO"), account))
      updateRow();

    // An account replaced by another one is removed from the plan when it ended in the old CODIGO
    // and no contact references it any more; failures are swallowed.
    if (originalAccount != null
        && !account.equals(originalAccount)
        && isAccountUnused(
            original.getInt("CODIGO"), originalAccount)) {
      try {
        loadLinkColumns(originalAccount);
      } catch (SQLException sqle) {
        // ignore ...
      }
    }
  }

  private void deleteSequenced()
      throws SQLException {

    // Only A, C and P have a currency check; a null TIPO makes the switch throw
    // NullPointerException.
    switch (getCurrentRow().getString("TIPO")) {

    case "A":

      // Acreedor

      setDeletedState();
      break;

    case "C":

      // Cliente

      verifyCurrent();
      break;

    case "P":

      // Proveedor

      verifyRow();
      break;

    case "X":
    case "O":
    case "B":
    case "R":
      break;
    default:
      throw new AssertionError();
    }
  }

  private boolean sameCurrency(String tableName) {

    // Compares MONEDA in the child table row before and after the edit.
    SQLRow contact = getChildRow(tableName);
    SQLRow original = getChildOriginalRow(tableName);

    return equalValues(
      contact.get("MONEDA"), original.get("MONEDA"));
  }

  private void verifyCurrent()
      throws SQLException {

    if (sameCurrency("CLIENTES")) return;

    checkTableInUse(
      "cobros", "COBROS", "CLIENTE");

    checkTableInUse(
      "registros de IVA", "IVAREP", "CONTIP", "CONCOD");

    // The document tables are checked only when the child row's type has a TIPOG column.
    if (getChildRow("CLIENTES").getType().contains("TIPOG")) {

      checkTableInUse(
        "presupuestos", "PRESUPUESTOS", "CLIENTE");

      checkTableInUse(
        "trabajos", "TRABAJOS", "CLIENTE");

      checkTableInUse(
        "albaranes", "VENALBARANES", "CLIENTE");

      checkTableInUse(
        "facturas", "VENFACTURAS", "CLIENTE");

      checkTableInUse(
        "pedidos", "VENPEDIDOS", "CLIENTE");
    }
  }

  private void verifyRow()
      throws SQLException {

    if (sameCurrency("PROVEEDORES")) return;

    checkTableInUse(
      "pagos", "PAGOS", "CONTIP", "CONCOD");

    checkTableInUse(
      "registros de IVA", "IVASOP", "CONTIP", "CONCOD");

    if (getChildRow("PROVEEDORES").getType().contains("TIPOG")) {

      checkTableInUse(
        "albaranes", "COMALBARANES", "PROVEEDOR");

      checkTableInUse(
        "facturas", "COMFACTURAS", "PROVEEDOR");

      checkTableInUse(
        "ofertas de compra", "COMOFERTAS", "PROVEEDOR");

      checkTableInUse(
        "pedidos", "COMPEDIDOS", "PROVEEDOR");
    }
  }

  private void setDeletedState()
      throws SQLException {

    if (sameCurrency("ACREEDORES")) return;

    checkTableInUse(
      "pagos", "PAGOS", "CONTIP", "CONCOD");

    checkTableInUse(
      "registros de IVA", "IVASOP", "CONTIP", "CONCOD");
  }

  // fails when the table has rows of the current contact

  private void checkTableInUse(
      String description,
      String tableName,

      // one column, or a two-column key

      String... sqlColumns)
      throws SQLException {

    SQLRow contact = getCurrentRow();
    // Two columns mean the table keys the contact by TIPO and CODIGO; one column means it keys the
    // contact by CODIGO alone.
    boolean isTwoColumnKey = sqlColumns.length == 2;

    assert isTwoColumnKey || sqlColumns.length == 1;

    StringBuilder sqlBuffer = new StringBuilder();

    sqlBuffer.append("SELECT ").append(sqlColumns[0]);

    sqlBuffer.append(" FROM ").append(tableName);

    sqlBuffer.append(" ORDER BY ").append(sqlColumns[0]);

    if (isTwoColumnKey)
      sqlBuffer.append(",").append(sqlColumns[1]);

    // For ("PAGOS", "CONTIP", "CONCOD") this builds SELECT CONTIP FROM PAGOS ORDER BY
    // CONTIP,CONCOD INDEX CONTIP=?,CONCOD=?; for ("COBROS", "CLIENTE") it builds SELECT CLIENTE
    // FROM COBROS ORDER BY CLIENTE INDEX CLIENTE=?.
    sqlBuffer.append(" INDEX ").append(sqlColumns[0]).append("=?");

    if (isTwoColumnKey)
      sqlBuffer.append(",").append(sqlColumns[1]).append("=?");

    try (PreparedStatement ps =
        prepare(sqlBuffer.toString())) {

      // Only whether a first row exists matters.
      ps.setFetchSize(1);

      int col = 1;

      if (isTwoColumnKey)
        ps.setObject(col++, contact.get("TIPO"));

      ps.setObject(col++, contact.get("CODIGO"));

      ResultSet rs = ps.executeQuery();

      if (rs.next()) throw
          new SQLException(
            "No se puede cambiar la moneda porque"
          + " hay " + description + ".");
    }
  }

  private boolean shouldDeleteAccount(
      int code, String account)
      throws SQLException {

    // Only an account whose digits after the first four equal code counts as this contact's own;
    // any other account is left alone.
    if (code != Integer.valueOf(account.substring(4)))
      return false;

    // Throws when the account is not in CUENTAS, before any contacts are counted.
    applyOperation(account);

    if (accountQuery == null) {
      accountQuery = prepare(""
            + "SELECT TIPO"
          + " FROM CONTACTOS"
          + " ORDER BY CUENTA,TIPO,CODIGO"
          + " INDEX CUENTA=?");
    }

    accountQuery.setObject(1, account);
    // Two rows are enough to tell one user from several.
    accountQuery.setFetchSize(2);

    ResultSet rs = accountQuery.executeQuery();

    // True for zero or one CONTACTOS rows with this account, false from two rows on.
    return !rs.next() || !rs.next();
  }

  // True when the account is owned by the code and no contact uses it any more.
  private boolean isAccountUnused(int code, String account)
      throws SQLException {
    // Re-executes accountQuery with the account bound in shouldDeleteAccount; the short circuit
    // ensures it has already been prepared and bound.
    return shouldDeleteAccount(code, account)
      && !accountQuery.executeQuery().next();
  }

  private void applyOperation(String account)
      throws SQLException {

    // fails when the account does not exist

    if (accountUpdate == null) {
      accountUpdate = prepare(""
            + "UPDATE CUENTAS WHERE CODIGO=?");
    }

    accountUpdate.setObject(1, account);

    int count = accountUpdate.executeUpdate();

    if (count == 0) throw new SQLException(
        "La cuenta " + account + " no existe");
  }

  private void loadLinkColumns(String account)
      throws SQLException {

    if (accountRemover == null) {
      accountRemover = new AccountLedger();
      accountRemover.attach(this);
    }

    accountRemover.deleteAccount(account);
  }

  private void deleteRow()
      throws SQLException {

    SQLRow row = getCurrentRow();

    // Runs on the form's connection and stores the list, or null, in the state row.
    String cifCode = findDuplicateCodes(
        getConnection(), row.getString("TIPO"),
        row.getInteger("CODIGO"), row.getString("DNICIF"));

    getStateRow().set("DNICIF_REPETIDO", cifCode);
  }

  private static
  String findDuplicateCodes(
      Connection connection,
      String type,
      Integer code,
      String cif)
      throws SQLException {

    // No DNICIF means no duplicates.
    if (cif == null)
      return null;

    StringBuilder sb = new StringBuilder();

    try (PreparedStatement ps =
        connection.prepareStatement(""
            + "SELECT CODIGO FROM CONTACTOS"
              + " ORDER BY TIPO,DNICIF,CODIGO"
              + " INDEX TIPO=?,DNICIF=?")) {

      ps.setObject(1, type);
      ps.setObject(2, cif);

      ResultSet rs = ps.executeQuery();

      Integer CODE;

      while (rs.next()) {

        // Example: contacts of this TIPO and DNICIF with codes 7, 12 and 30, and own code 12, give
        // "7, 30"; a null code skips none.
        CODE = (Integer) rs.getObject(1);

        // skip the contact itself

        if (code != null && code.equals(CODE))
          continue;

        if (sb.length() > 0) sb.append(", ");

        sb.append(CODE);
      }

      // An empty list is reported as null, not as an empty string.
      return sb.length() == 0 ? null : sb.toString();
    }
  }

  @Override
  public void close() throws SQLException {

    // Statements are nulled so the lazy prepare in each method runs again if the form is used
    // after close.
    super.close();

    closeQuietly(accountQuery);
    accountQuery = null;

    closeQuietly(accountUpdate);
    accountUpdate = null;

    closeQuietly(nameUpdate);
    nameUpdate = null;

    closeQuietly(contactAccountUpdate);
    contactAccountUpdate = null;

    closeQuietly(accountNumbering);
    closeQuietly(accountRemover);
    closeQuietly(contactLookup);
  }

}
