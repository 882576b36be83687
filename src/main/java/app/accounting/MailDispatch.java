/*
 * Builds e-mail dispatches from three commands. TMP fills the session table #ENVIOMAIL with the
 * contacts that match a filter. NEW stores an uploaded file, writes one ENVIOMAIL row that points
 * to it, and writes one ENVIOMAILDIR row for each recipient taken from #ENVIOMAIL. GET reloads a
 * dispatch together with the sender settings from PARPERSONAL and, on request, its file. NEW reads
 * #ENVIOMAIL, so in practice TMP has to run earlier on the same connection. Prepared statements
 * and the FileStore service are created on first use, kept in fields and released by close.
 */
package app.accounting;

import client.jdbc.ResourceHolder;
import client.jdbc.SQLRowType;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Treatment of the e-mail dispatches: recipient selection, message registration and attachments.
 */
public class MailDispatch extends TableForm {
  private PreparedStatement selectContacts; /* Used by queryRecipients */
  private PreparedStatement insertRecipient; /* Used by insertRecipientRow */
  private PreparedStatement selectDestinations; /* Used by queryDestinations */
  private PreparedStatement selectSenderConfig; /* Used by loadSenderConfig */
  private PreparedStatement insertMessage; /* Used by insertMessageRow */
  private PreparedStatement insertMessageDir; /* Used by insertMessageDirs */
  /**
   * Created on first use by storeFile, loadAttachment or buildState, each of which attaches it to
   * this form; close releases it and resets the field, so the next use creates a new one.
   */
  private FileStore attachments; /* Used by storeFile, loadAttachment, buildState and close */

  /**
   * Element 0 is the command and element 1 its parameter map, cast to XMap for the three commands
   * handled here; any other command goes unchanged to the superclass.
   */
  @Override
  public void processArray(XArray data) throws SQLException {
    switch ((String) data.get(0)) {
    case "TMP":
      fillTempTable((XMap) data.get(1));
      break;

    case "NEW":
      createMessages((XMap) data.get(1));
      break;

    case "GET":
      loadMessage((XMap) data.get(1));
      break;

    default:
      super.processArray(data);
    }
  }

  /**
   * Adds columns that ENVIOMAIL lacks: the seven sender settings, filled by fillSenderFields, and
   * the three attachment columns, filled by buildState.
   */
  @Override
  protected void addStateColumns(SQLRowType rowType) {
    super.addStateColumns(rowType);

    rowType.add("MAILFROM", Types.CHAR);
    rowType.add("MAILSMTP", Types.CHAR);
    rowType.add("MAILPORT", Types.INTEGER);
    rowType.add("MAILSECUR", Types.CHAR);
    rowType.add("MAILTRUST", Types.BIT);
    rowType.add("MAILUSER", Types.CHAR);
    rowType.add("MAILPASS", Types.BINARY);
    rowType.add("FILENAME", Types.CHAR);
    rowType.add("FILESIZE", Types.INTEGER);
    rowType.add("FILEBLOB", Types.BLOB);
  }

  /**
   * Replaces the parent's clearState without calling it; createMessages and loadMessage both start
   * with this call.
   */
  @Override
  public void clearState() throws SQLException {
    configureGenerated("ENVIOMAIL", "CODIGO", true);
  }

  /**
   * Empties or creates #ENVIOMAIL before copying, so each TMP command replaces the earlier
   * recipient list instead of adding to it.
   */
  private void fillTempTable(XMap filter) throws SQLException {
    resetRecipientsTable();
    var rs = queryRecipients(filter);

    while (rs.next()) {
      insertRecipientRow(rs);
    }
  }

  /**
   * Each call builds new SQL from the filter, so the statement of the previous call is closed
   * first; the returned result set stays open until the next call or close.
   */
  private ResultSet queryRecipients(XMap filter) throws SQLException {
    closeQuietly(selectContacts);
    // A TIPOG key that is present but null still sets contactType, which enables the
    // representative and route conditions without adding a group condition.
    boolean contactType = filter.containsKey("TIPOG");
    var partyType = filter.getString("CONTIP");
    Integer startPartyId = filter.getInteger("CODINI");
    Integer endPartyId = filter.getInteger("CODFIN");
    var groupId = filter.getInteger("TIPOG");
    var postalStart = filter.getString("CPINI");
    var postalEnd = filter.getString("CPFIN");
    var countryId = filter.getString("CODPAIS");
    // OCULTAR must be present, because unboxing a null value throws NullPointerException.
    var hideInactive = (boolean) filter.get("OCULTAR");
    var activeOn = filter.getDate("BAJAREF");
    var createdStart = filter.getDate("ALTAINI");
    var createdEnd = filter.getDate("ALTAFIN");
    var inactiveStart = filter.getDate("BAJAINI");
    var inactiveEnd = filter.getDate("BAJAFIN");
    var invoicedStart = filter.getDate("SFACINI");
    var invoicedEnd = filter.getDate("SFACFIN");
    var creditedStart = filter.getDate("CFACINI");
    var creditedEnd = filter.getDate("CFACFIN");
    var repId = filter.getInteger("REPRESENTANTE");
    var routeId = filter.getInteger("RUTA");
    var paymentId = filter.getInteger("FORMAPAGO");

    String agent = null;
    String agtTypes = null;
    String partyId = null;
    String taxColumn = null;
    var allAgtTypes = (Boolean) filter.get("TIPTOTOS");
    XArray agtTypeIds = (XArray) filter.get("TIPTIPOS");

    // CONTIP chooses the party table, its type table, the key name passed to TIPOS_COMPROBAR and
    // the VAT register that is counted; any other value leaves all four null, and the query then
    // reads CONTACTOS alone.
    if ("C".equals(partyType)) {
      agent = "CLIENTES";
      agtTypes = "CLITIPOS";
      partyId = "CLIENTE";
      taxColumn = "IVAREP";
    } else if ("P".equals(partyType)) {
      agent = "PROVEEDORES";
      agtTypes = "PROTIPOS";
      partyId = "PROVEEDOR";
      taxColumn = "IVASOP";
    } else if ("A".equals(partyType)) {
      agent = "ACREEDORES";
      agtTypes = "ACRTIPOS";
      partyId = "ACREEDOR";
      taxColumn = "IVASOP";
    }

    // A line count needs both a party table and at least one bound of its date range.
    boolean hasSales = (taxColumn != null) && ((invoicedStart != null) || (invoicedEnd != null));
    boolean hasCredits = (taxColumn != null) &&
        ((creditedStart != null) || (creditedEnd != null));

    // Build query
    StringBuilder sql = new StringBuilder();

    sql.append("SELECT TIPO,CODIGO,NOMBREF,EMAIL FROM CONTACTOS");

    if (agent != null) {
      sql.append("," + agent + " C");
      sql.append(",FORMASPAGO FP");

      if (hasSales) {
        appendLineCount(sql, "SF", taxColumn, invoicedStart, invoicedEnd);
      }

      if (hasCredits) {
        appendLineCount(sql, "CF", taxColumn, creditedStart, creditedEnd);
      }
    }

    // The four placeholders of this table function come first in the SQL text, so they are bound
    // before the WHERE arguments.
    if (agtTypeIds != null) {
      sql.append(",TIPOS_COMPROBAR (?,?,CODIGO,?,?)");
    }

    var where = new ArrayList<String>();
    var whereArguments = new ArrayList<Object>();

    if (agent != null) {
      where.add("CODIGO=C.CODIGO");
      where.add("C.FORMAPAGO=FP.CODIGO");

      if (contactType) {
        if (groupId != null) {
          where.add("C.TIPOG=" + groupId);
        }

        if (partyType.equals("C")) {
          if (repId != null) {
            where.add("C.REPRESENTANTE=" + repId);
          }

          if (routeId != null) {
            where.add("C.RUTA=" + routeId);
          }
        }
      }

      // Example: giving only SFACINI keeps parties with no register rows dated after it, while
      // giving CFACINI keeps parties with at least one such row.
      if (hasSales) {
        where.add("SF.LINEAS=0");
      }

      if (hasCredits) {
        where.add("CF.LINEAS>0");
      }

      // A single payment code takes precedence over the FPAGT1 to FPAGT5 flags. Example: with no
      // code and flags 2 and 4 set, the condition is (FP.TIPO=2 OR FP.TIPO=4).
      if (paymentId != null) {
        where.add("FP.CODIGO=" + paymentId);
      } else {
        var paymentTypes = new ArrayList<Integer>();

        for (int i=1; i<=5; i++) {
          if (filter.getBoolean("FPAGT" + i)) {
            paymentTypes.add(i);
          }
        }

        if (paymentTypes.size() > 0) {
          StringBuilder condition = new StringBuilder();
          condition.append("(FP.TIPO=" + paymentTypes.get(0));

          for (int i=1; i<paymentTypes.size(); i++) {
            condition.append(" OR FP.TIPO=" + paymentTypes.get(i));
          }

          condition.append(")");
          where.add(condition.toString());
        }
      }
    }

    where.add("EMAIL<>NULL");

    // The e-mail condition is always added, so the loop below always emits WHERE. With OCULTAR
    // set, a contact counts as active on BAJAREF when it was created by that date and had not been
    // dropped on it.
    if (hideInactive) {
      where.add("FALTA<='" + activeOn + "' AND (FBAJA=NULL OR FBAJA>'" + activeOn + "')");
    }

    if (createdStart != null) {
      where.add("FALTA>='" + createdStart + "'");
    }

    if (createdEnd != null) {
      where.add("FALTA<='" + createdEnd + "'");
    }

    if (inactiveStart != null) {
      where.add("FBAJA>='" + inactiveStart + "'");
    }

    if (inactiveEnd != null) {
      where.add("FBAJA<='" + inactiveEnd + "'");
    }

    // Postal and country bounds go in as parameters in the order they are added here, while dates
    // and numeric codes are written into the text.
    if (postalStart != null) {
      where.add("CPOSTAL>=?");
      whereArguments.add(postalStart);
    }

    if (postalEnd != null) {
      where.add("CPOSTAL<=?");
      whereArguments.add(postalEnd);
    }

    if (countryId != null) {
      where.add("CODPAIS=?");
      whereArguments.add(countryId);
    }

    if (agtTypeIds != null) {
      where.add("TIPOS_COMPROBAR");
    }

    for (int i=0; i< where.size(); i++) {
      sql.append(i == 0 ? " WHERE" : " AND");
      sql.append(" " + where.get(i));
    }

    sql.append(" ORDER BY TIPO,CODIGO INDEX TIPO=?");

    // INDEX bounds include their value: CODINI=10 starts at code 10 and CODFIN=20 stops at 20.
    if (startPartyId != null) {
      sql.append(",CODIGO>" + startPartyId);
    }

    if (endPartyId != null) {
      sql.append(",CODIGO<" + endPartyId);
    }

    selectContacts = prepare(sql.toString());
    // Binding follows the order of the placeholders in the text: the four TIPOS_COMPROBAR values,
    // then the WHERE arguments, then partyType for INDEX TIPO=?. The placeholders of the
    // line-count subqueries sit inside quoted text and are filled by their own argument lists, so
    // they use no outer parameters.
    var argumentIndex = 1;

    if (agtTypeIds != null) {
      selectContacts.setObject(argumentIndex++, agtTypes);
      selectContacts.setObject(argumentIndex++, partyId);
      selectContacts.setObject(argumentIndex++, allAgtTypes);
      selectContacts.setObject(argumentIndex++, agtTypeIds);
    }

    for (Object argument : whereArguments) {
      selectContacts.setObject(argumentIndex++, argument);
    }

    selectContacts.setObject(argumentIndex++, partyType);

    return selectContacts.executeQuery();
  }

  /**
   * Adds a QUERY table expression named alias, with one LINEAS column that counts rows of table
   * for the current party C.TIPO, C.CODIGO. Date literals are appended only for the bounds that
   * are present, matching the inner FECHAREG placeholders one for one.
   */
  private void appendLineCount(StringBuilder sql, String alias, String table, XDate start, XDate end) {
    sql.append(",QUERY('LINEAS INTEGER',");

    // Query
    sql.append("'SELECT COUNT FROM " + table);

    // ORDER
    sql.append(" ORDER BY CONTIP,CONCOD,FECHAREG");

    // INDEX
    sql.append(" INDEX CONTIP=?,CONCOD=?");

    if (start != null) {
      sql.append(",FECHAREG>?");
    }

    if (end != null) {
      sql.append(",FECHAREG<?");
    }

    sql.append("',C.TIPO,C.CODIGO");

    if (start != null) {
      sql.append(",'" + start + "'");
    }

    if (end != null) {
      sql.append(",'" + end + "'");
    }

    sql.append(") " + alias);
  }

  /**
   * An existing table is reused after its rows are deleted; otherwise it is created with CODIGO as
   * its only primary key.
   */
  private void resetRecipientsTable() throws SQLException {
    try(var stmt = createStatement()) {
      if (tableExists("#ENVIOMAIL")) {
        stmt.executeUpdate("DELETE FROM #ENVIOMAIL");
        return;
      }

      var sql = "CREATE TABLE #ENVIOMAIL (" +
          "TIPO   CHAR NOT NULL," +
          "CODIGO INTEGER NOT NULL," +
          "NOMBRE CHAR(40) NOT NULL," +
          "EMAIL  CHAR(120) NOT NULL," +
          "PRIMARY KEY (CODIGO)," +
          "UNIQUE (NOMBRE,CODIGO)," +
          "UNIQUE (EMAIL,CODIGO)" +
          ")";

      stmt.executeUpdate(sql);
    }
  }

  /**
   * Addresses without '@' are skipped. The four columns are copied by position, so the contact's
   * NOMBREF lands in NOMBRE, and the insert statement is prepared once and then reused.
   */
  private void insertRecipientRow(ResultSet rs) throws SQLException {
    if (rs.getString("EMAIL").indexOf('@') == -1) {
      return;
    }

    if (insertRecipient == null) {
      insertRecipient = prepareInsert("#ENVIOMAIL", new String[] {"TIPO","CODIGO","NOMBRE","EMAIL"});
    }

    for (int i=1; i<=4; i++) {
      insertRecipient.setObject(i, rs.getObject(i));
    }

    insertRecipient.executeUpdate();
  }

  /**
   * Stores the attached file, registers one ENVIOMAIL row and adds one ENVIOMAILDIR row per
   * recipient. The holder is given a callback that removes the stored file, and release is called
   * only after every row is written.
   */
  private void createMessages(XMap pkg) throws SQLException {
    clearState();
    // The file is stored before any row is written, so its id can go into ENVIOMAIL.EMLFILE.
    var messageFile = storeFile(pkg);

    try(var res = new ResourceHolder(() -> loadAttachment(messageFile))) {
      var message = insertMessageRow(messageFile);
      var partyList = (XArray) pkg.get("DESTINOS");
      var recipients = queryDestinations(partyList);

      // An empty DESTINOS list sends to every row of #ENVIOMAIL. Otherwise each listed code is
      // bound in turn. Example: DESTINOS [5,9] runs the WHERE CODIGO=? query twice.
      if (recipients == null) {
        for (Object party : partyList) {
          selectDestinations.setObject(1, party);
          insertMessageDirs(message, selectDestinations.executeQuery());
        }
      } else {
        insertMessageDirs(message, recipients);
      }

      // The code returned by insertMessageRow becomes CODIGO of the state row.
      getStateRow().set("CODIGO", message);
      setDirty(true);
      res.release();
    }
  }

  /**
   * Returns null for a non-empty list, leaving selectDestinations prepared with one placeholder
   * for createMessages to bind for each code.
   */
  private ResultSet queryDestinations(XArray partyList) throws SQLException {
    closeQuietly(selectDestinations);
    var sql = new StringBuilder();

    sql.append("SELECT TIPO,CODIGO,NOMBRE,EMAIL FROM #ENVIOMAIL ");

    if (partyList.isEmpty()) {
      sql.append("ORDER BY CODIGO");
    } else {
      sql.append("WHERE CODIGO=?");
    }

    selectDestinations = prepare(sql.toString());
    return partyList.isEmpty() ? selectDestinations.executeQuery() : null;
  }

  /**
   * The sender is checked before anything is inserted. The value returned by executeUpdate is used
   * as the message code for the ENVIOMAILDIR rows and the state row.
   */
  private Integer insertMessageRow(Integer messageFile) throws SQLException {
    var sender = loadSenderConfig().getString("MAILFROM");

    if (sender == null) {
      throw new SQLException("No se ha definido el e-mail del remitente");
    }

    if (insertMessage == null) {
      insertMessage = prepareInsert("ENVIOMAIL", new String[] {"FECHA","EMAIL","EMLFILE","INDEX","CODIGO"});
    }

    var argumentIndex = 1;
    insertMessage.setObject(argumentIndex++, new XDate());
    insertMessage.setObject(argumentIndex++, sender);
    insertMessage.setObject(argumentIndex++, messageFile);
    return insertMessage.executeUpdate();
  }

  /**
   * Each recipient row shares the same message code and starts with ENVIADO false.
   */
  private void insertMessageDirs(Integer message, ResultSet recipients) throws SQLException {
    if (insertMessageDir == null) {
      insertMessageDir = prepareInsert("ENVIOMAILDIR", new String[] {"CODIGO","CONTIP","CONCOD","EMAIL","ENVIADO"});
    }

    while (recipients.next()) {
      var argumentIndex = 1;
      insertMessageDir.setObject(argumentIndex++, message);
      insertMessageDir.setObject(argumentIndex++, recipients.getObject("TIPO"));
      insertMessageDir.setObject(argumentIndex++, recipients.getObject("CODIGO"));
      insertMessageDir.setObject(argumentIndex++, recipients.getObject("EMAIL"));
      insertMessageDir.setObject(argumentIndex++, false);
      insertMessageDir.executeUpdate();
    }
  }

  /**
   * Only the PARPERSONAL row with CODIGO 1 is read, and a missing row raises SQLException. The
   * statement is prepared once and run again on each call; the set is returned already positioned
   * on its row.
   */
  private ResultSet loadSenderConfig() throws SQLException {
    if (selectSenderConfig == null) {
      var sql = "SELECT MAILFROM,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS FROM " +
        "PARPERSONAL WHERE CODIGO=1";

      selectSenderConfig = prepare(sql);
    }

    var rs = selectSenderConfig.executeQuery();

    if (!rs.next()) {
      throw new SQLException("No se ha configurado el envío de e-mail.");
    }

    return rs;
  }

  /**
   * buildState reads EMLFILE from getCurrentRow, so it runs only after fetchByKey.
   */
  private void loadMessage(XMap params) throws SQLException {
    clearState();
    var message = params.getInteger("CODIGO");
    fetchByKey(new Object[] {message});
    fillSenderFields(message);

    if (params.getBoolean("EMLFILE")) {
      buildState();
    }

    setDirty(true);
  }

  /**
   * Each column named here is declared in addStateColumns; the result set is passed as it is,
   * already positioned by loadSenderConfig.
   */
  private void fillSenderFields(Integer messge) throws SQLException {
    var rs = loadSenderConfig();
    var row = getStateRow();
    row.set("CODIGO", messge);
    row.set("MAILFROM", rs);
    row.set("MAILSMTP", rs);
    row.set("MAILPORT", rs);
    row.set("MAILSECUR", rs);
    row.set("MAILTRUST", rs);
    row.set("MAILUSER", rs);
    row.set("MAILPASS", rs);
  }

  /**
   * Reads the file id from the current row's EMLFILE, then puts that file's name, size and an open
   * stream into the state row.
   */
  private void buildState() throws SQLException {
    if (attachments == null) { /* Load services */
      attachments = new FileStore();
      attachments.attach(this);
    }

    var attachmentId = getCurrentRow().getInt("EMLFILE");
    var name = attachments.getFileName(attachmentId);
    var size = attachments.getFileSize(attachmentId, name);
    var state = getStateRow();
    state.set("FILENAME", name);
    state.set("FILESIZE", size);
    state.set("FILEBLOB", attachments.openStream(attachmentId, name));
  }

  /**
   * FILESIZE must be present, because it is unboxed to int; the id returned by saveFile is what
   * createMessages stores in EMLFILE.
   */
  private int storeFile(XMap params) throws SQLException {
    if (attachments == null) { /* Load services */
      attachments = new FileStore();
      attachments.attach(this);
    }

    var fileName = (String) params.get("FILENAME");
    var size = (int) params.get("FILESIZE");
    var file = (InputStream) params.get("FILEBLOB");

    return attachments.saveFile(fileName, size, file);
  }

  /**
   * The row is deleted first and the file afterwards, using the EMLFILE of the original row; if
   * super.delete throws, the file is left in place.
   */
  @Override
  public void delete() throws SQLException {
    super.delete();
    loadAttachment(getOriginalRow().getInt("EMLFILE"));
  }

  private void loadAttachment(int attachmentId) throws SQLException {
    if (attachments == null) { /* Load services */
      attachments = new FileStore();
      attachments.attach(this);
    }

    attachments.deleteFile(attachmentId);
  }

  /**
   * Each field is reset to null, so the lazy setup creates it again if the form is used after
   * closing.
   */
  @Override
  public void close() throws SQLException {
    super.close();
    closeQuietly(attachments);
    attachments = null;
    closeQuietly(selectContacts);
    selectContacts = null;
    closeQuietly(selectDestinations);
    selectDestinations = null;
    closeQuietly(insertRecipient);
    insertRecipient = null;
    closeQuietly(selectSenderConfig);
    selectSenderConfig = null;
    closeQuietly(insertMessage);
    insertMessage = null;
    closeQuietly(insertMessageDir);
    insertMessageDir = null;
  }
}
