/*
 * Imports contact records into the database by turning each positional record into SQL updates or
 * inserts on CONTACTOS and a per-type table. processArray walks the rows, reads the contact type
 * and code, then hands one shared Iterator to importContact or saveOperatorClient. Those methods
 * and their helpers (saveClient, saveTypeList, saveSegment and the rest) each consume their fields
 * with next(), so the order of reads must match the record layout exactly. All statements are
 * prepared once by initStatements, and their SQL shape depends on extendedMode. Most writes are
 * upserts: an UPDATE is tried first, and an INSERT runs when it touches no row.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import client.jdbc.SqlSession;
import lib.util.Diagnostics;
import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Uses the inherited prepare, createStatement, tableExists and closeQuietly helpers, so it can
 * only run once the session is attached to a connection.
 */
public class ContactImporter extends SqlSession
{
 /**
  * Created and attached to this session once, in prepareContactStatements. updateContactAccount
  * calls it to import an account whose code ends in the contact's own code, and close releases it.
  */
 private AccountImporter auditTrail;
 /**
  * Each statement is prepared once per session in initStatements and reused for every record. The
  * exception is requivQuery, which resolveRequiv prepares on first need.
  */
 private PreparedStatement updateContact, insertContact, updateContactAccount, insertContactSegment;
 private PreparedStatement updateClient, insertClient, requivQuery, insertClientBank, updateClientBank, updateClientTypes, insertClientType;
 private PreparedStatement updateSupplier, insertSupplier, updateSupplierTypes, insertSupplierType;
 private PreparedStatement updateCreditor, insertCreditor, updateCreditorTypes, insertCreditorType; 
 private PreparedStatement updateBank, insertBank;
 private PreparedStatement insertRepresentative;
 private PreparedStatement updateOperator, insertOperator;
 private PreparedStatement updateOperatorClient, insertOperatorClient, updateOperatorClientTypes, insertOperatorClientType, insertOperatorClientSegment;
 /**
  * Maps TIPOSRET.CODIGO to an AccountPercent. It also acts as the initialisation flag: while it is
  * null, initStatements prepares everything again.
  */
 private Map			retentionTypes;
 /**
  * True when a PARGEST table exists. The client, supplier, creditor and representative statements
  * add columns in this mode, and saveClient must bind the extra address parameters under the same
  * flag.
  */
 private boolean		extendedMode;

//----------------------------------------------------------------------------

 @Override @SneakyThrows public void processArray (final XArray records)
 {
  // The single element is the list of contact rows. The check runs only when assertions are
  // enabled.
  assert (records.size() == 1);

  initStatements();

  // Each row is an XArray whose values are read strictly in order. Element 0 is the type letter
  // and element 1 the integer code.
  for (final XArray o : (Iterable<XArray>) (XArray)records.get(0))
  {
   final Iterator i = o.iterator();
   final String contactType = (String)i.next();
   final Integer contactCode = (Integer)i.next(); try
   {
	// "L" rows are written only to OPERCLIENTES and its side tables and never touch CONTACTOS.
	if ("L".equals(contactType))
	 saveOperatorClient(i, contactCode);
    else
     importContact(i, contactType, contactCode);

    // Checks that the handlers consumed every field of the row, which catches a mismatch between
    // the record layout and the order of next() calls.
    assert (! i.hasNext());
   }
   catch (SQLException ex)
   {
	// Rewraps the failure with the contact's identity, for example "C:15", so the failing record
	// can be found. The original stack trace is copied over, so it still points at the statement
	// that failed.
	SQLException e2 = new SQLException("Error importando el contacto '" + contactType + ':' + contactCode + "': " + Diagnostics.messageOf(ex));
	e2.setStackTrace(ex.getStackTrace());
	throw e2;
   }
  }
 }

//----------------------------------------------------------------------------

 private void initStatements()
 {
  // Runs only until loadRetentionTypes succeeds. If any earlier step throws, retentionTypes stays
  // null and the next processArray call starts the whole setup again.
  if (retentionTypes == null)
  {
   // Must come first, because every prepare method below reads extendedMode to build its SQL.
   extendedMode = tableExists("PARGEST");
   prepareContactStatements();
   prepareClientStatements();
   prepareSupplierStatements();
   prepareCreditorStatements();
   prepareBankStatements();
   prepareRepresentativeStatements();
   prepareOperatorStatements();
   prepareOperatorClientStatements();
   loadRetentionTypes();
  }
 }

//----------------------------------------------------------------------------

 @SneakyThrows private void loadRetentionTypes()
 {
  // Keyed by the integer CODIGO. If codes repeat, the last row read wins.
  Map df = new HashMap();

  try (Statement st = createStatement())
  {
	ResultSet rs = st.executeQuery("SELECT CODIGO,PORCENT,CUENTA FROM TIPOSRET");

	while (rs.next()) df.put((Integer)rs.getObject("CODIGO"), new AccountPercent(rs));
  }

  // Assigned only after the whole table has been read, so a failed load leaves the session
  // uninitialised.
  retentionTypes = df;
 }

//----------------------------------------------------------------------------

 private void prepareContactStatements()
 {
  // The null check keeps one AccountImporter for the whole session.
  if (auditTrail == null) (auditTrail = new AccountImporter()).attach(this);

  // Has 17 data parameters followed by TIPO and CODIGO, which is the binding order importContact
  // uses.
  updateContact = prepare ("UPDATE CONTACTOS SET NOMBREF=?,NOMBREC=?,DOMICILIO=?,DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,PAIS=?,CODPAIS=?,DNICIF=?,TELEFONO1=?,TELEFONO2=?,FAX=?,EMAIL=?,WEB=?,CONTACTO=?,OBSERV=? WHERE TIPO=? AND CODIGO=?");
  // Puts TIPO and CODIGO first and FALTA just before OBSERV, for 20 parameters in all. This is the
  // only statement that writes FALTA.
  insertContact = prepare ("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,CODPAIS,DNICIF,TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO,FALTA,OBSERV) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
  updateContactAccount = prepare ("UPDATE CONTACTOS SET CUENTA=? WHERE TIPO=? AND CODIGO=?");
  // saveSegment binds CONTIP first, because it passes a non-null type for this statement.
  insertContactSegment = prepare ("INSERT INTO CONTACTOSEG (CONTIP,CONCOD,FECHA,SEGTIPO,OPERARIO,OBSERV) VALUES (?,?,?,?,?,?) INDEX (CONTIP,CONCOD,LINEA)");
 }

//----------------------------------------------------------------------------

 @SneakyThrows private void prepareClientStatements()
 {
  StringBuilder sb = new StringBuilder();

  // Binds 7 base parameters, then in extended mode 10 E-prefixed and 10 T-prefixed address
  // columns, then CODIGO. That makes 8 parameters normally and 28 in extended mode.
  sb.append ("UPDATE CLIENTES SET ");
  sb.append ("IVA=?,REQUIV=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,");
  sb.append ("FACETIPO=?");
  if (extendedMode)
  {
   sb.append (",ENOMBREF=?,ENOMBREC=?,EDOMICILIO=?,EDOMICILIO2=?");
   sb.append (",ECPOSTAL=?,EPOBLACION=?,EPROVINCIA=?,EPAIS=?");
   sb.append (",ETELEFONO=?,EEMAIL=?");
   sb.append (",TNOMBREF=?,TNOMBREC=?,TDOMICILIO=?,TDOMICILIO2=?");
   sb.append (",TCPOSTAL=?,TPOBLACION=?,TPROVINCIA=?,TPAIS=?");
   sb.append (",TTELEFONO=?,TEMAIL=?");
  }
  sb.append (" WHERE CODIGO=?");
  updateClient = prepare (sb.toString());
  // Clears the builder so the INSERT text can reuse it.
  sb.setLength(0);

  // Columns and VALUES are assembled in the same conditional blocks so the two lists stay aligned.
  // TIPO, PAGOSPDT and REPASIGCOBROS are written as literals ('C', 0, FALSE).
  sb.append ("INSERT INTO CLIENTES (");
  sb.append ("TIPO,IVA,REQUIV,MONEDA,FORMAPAGO,");
  sb.append ("DFPAGO1,DFPAGO2,PAGOSPDT,REPASIGCOBROS,");
  sb.append ("FACETIPO");
  if (extendedMode)
  {
   sb.append (",ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL");
   sb.append (",EPOBLACION,EPROVINCIA,EPAIS,ETELEFONO,EEMAIL");
   sb.append (",TNOMBREF,TNOMBREC,TDOMICILIO,TDOMICILIO2,TCPOSTAL");
   sb.append (",TPOBLACION,TPROVINCIA,TPAIS,TTELEFONO,TEMAIL");
  }
  sb.append (",CODIGO");
  if (extendedMode)
  {
   sb.append (",TIPOG,FACAUTO,NCOPIASA,NCOPIASF");
   sb.append (",IMPORTEMINF,IMPORTEMING,PDTSERV,PDTFACT");
   sb.append (",BLOQUEADO,TRADESGL,MATDESGL");
   sb.append (",WEBIVAINCL,WEBCOMPRA");
   sb.append (",TARIFA,DESCUENTO,ALBVALOR,ALBAGRUP,ALBDESGL");
   sb.append (",FARTDESGL,FARTAGRUP,DTOCOM,DTOESP,DTOPPAG,PGASFIN");
  }
  // The placeholders fall in the same order as in updateClient: IVA through DFPAGO2, FACETIPO, the
  // 20 address values, then CODIGO. This lets saveClient bind either statement with one sequence.
  sb.append (") VALUES ('C',?,?,?,?,?,?,0,FALSE");

  sb.append (",?");
  if (extendedMode)
  {
   sb.append (",?,?,?,?,?,?,?,?,?,?");
   sb.append (",?,?,?,?,?,?,?,?,?,?");
  }

  sb.append (",?");
  if (extendedMode)
  {
   // Reads the template row CODIGO=1 of CLIENTEST, and fails if that row is missing. Its values
   // are spliced into the SQL text, so they are fixed at prepare time for the rest of the session.
   ResultSet rs = querySingleRow ("CLIENTEST");

   // These 13 literals, plus the 11 template values below, fill the 24 extended columns in order
   // from TIPOG to PGASFIN.
   sb.append (",1,TRUE,1,1");
   sb.append (",0,0,0,0");
   sb.append (",FALSE,TRUE,TRUE");
   sb.append (",FALSE,'C'");
   sb.append ("," + rs.getObject("TARIFA"));
   sb.append ("," + rs.getObject("DESCUENTO"));
   sb.append ("," + rs.getObject("ALBVALOR"));
   sb.append ("," + rs.getObject("ALBAGRUP"));
   sb.append ("," + rs.getObject("ALBDESGL"));
   sb.append ("," + rs.getObject("FARTDESGL"));
   sb.append ("," + rs.getObject("FARTAGRUP"));
   sb.append ("," + rs.getObject("DTOCOM"));
   sb.append ("," + rs.getObject("DTOESP"));
   sb.append ("," + rs.getObject("DTOPPAG"));
   sb.append ("," + rs.getObject("PGASFIN"));
  }
  sb.append (")");
  insertClient = prepare (sb.toString());

  insertClientBank = prepare ("INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,BIC,IDMANDATO,FECHAFIRMA,CLAVE) VALUES (?,?,?,?,?,?,?)");
  // Points the client at its bank account number. saveClient runs this right after inserting into
  // CLICUBAN.
  updateClientBank = prepare ("UPDATE CLIENTES SET CUEBAN=? WHERE TIPO='C' AND CODIGO=?");
  // This pair is used by saveTypeList: parameter 1 is the client code and parameter 2 one type.
  // The insert runs only when the update reports zero rows.
  updateClientTypes = prepare ("UPDATE CLITIPOS WHERE CLIENTE=? AND TIPO=?");
  insertClientType = prepare ("INSERT INTO CLITIPOS (CLIENTE,TIPO) VALUES (?,?)");
 }

//----------------------------------------------------------------------------

 @SneakyThrows private void prepareSupplierStatements()
 {
  // Has the same ten parameters, in the same order, as the insert's placeholders, so
  // saveSupplierOrCreditor binds either one the same way.
  updateSupplier = prepare ("UPDATE PROVEEDORES SET IVA=?,RECC=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,TIPORET=?,RETENCION=?,RETCUENTA=? WHERE CODIGO=?");

  StringBuilder sb = new StringBuilder();

  sb.append ("INSERT INTO PROVEEDORES (");
  sb.append ("TIPO,IVA,RECC,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,");
  sb.append ("TIPORET,RETENCION,RETCUENTA,PAGOSPDT,CODIGO");
  if (extendedMode) sb.append (",TIPOG,PDTSERV,PDTFACT,DTOCOM,DTOESP,DTOPPAG,PGASFIN");
  // TIPO 'P' and PAGOSPDT 0 are literals. The nine placeholders before CODIGO match the update's
  // SET list.
  sb.append (") VALUES ('P',?,?,?,?,?,?,?,?,?,0,?");
  if (extendedMode)
  {
   // Takes the discount defaults from row 1 of PROVEEDOREST. TIPOG, PDTSERV and PDTFACT are fixed
   // at 1, 0 and 0.
   ResultSet rs = querySingleRow ("PROVEEDOREST");

   sb.append (",1,0,0");
   sb.append ("," + rs.getObject("DTOCOM"));
   sb.append ("," + rs.getObject("DTOESP"));
   sb.append ("," + rs.getObject("DTOPPAG"));
   sb.append ("," + rs.getObject("PGASFIN"));
  }
  sb.append (")");
  insertSupplier = prepare (sb.toString());

  updateSupplierTypes = prepare ("UPDATE PROTIPOS WHERE PROVEEDOR=? AND TIPO=?");
  insertSupplierType = prepare ("INSERT INTO PROTIPOS (PROVEEDOR,TIPO) VALUES (?,?)");
 }

//----------------------------------------------------------------------------

 private void prepareCreditorStatements()
 {
  // Uses the same layout as the supplier statements, so the same binding code serves both.
  // Extended mode adds only TIPOG=1.
  updateCreditor = prepare ("UPDATE ACREEDORES SET IVA=?,RECC=?,MONEDA=?,FORMAPAGO=?,DFPAGO1=?,DFPAGO2=?,TIPORET=?,RETENCION=?,RETCUENTA=? WHERE CODIGO=?");

  StringBuilder sb = new StringBuilder();
  sb.append ("INSERT INTO ACREEDORES (");
  sb.append ("TIPO,IVA,RECC,MONEDA,FORMAPAGO,DFPAGO1,DFPAGO2,");
  sb.append ("TIPORET,RETENCION,RETCUENTA,PAGOSPDT,CODIGO");
  if (extendedMode) sb.append (",TIPOG");
  sb.append (") VALUES ('A',?,?,?,?,?,?,?,?,?,0,?");
  if (extendedMode) sb.append (",1");
  sb.append (")");
  insertCreditor = prepare (sb.toString());

  updateCreditorTypes = prepare ("UPDATE ACRTIPOS WHERE ACREEDOR=? AND TIPO=?");
  insertCreditorType = prepare ("INSERT INTO ACRTIPOS (ACREEDOR,TIPO) VALUES (?,?)");
 }

//----------------------------------------------------------------------------

 private void prepareBankStatements()
 {
  // Both statements take IBAN, BIC, RLIMITE, RDIAS and CODIGO in that order. The insert fixes
  // RACTUAL to 0, REMNORMA to '0' and REMSUFIJO to '000'.
  updateBank = prepare ("UPDATE BANCOS SET IBAN=?,BIC=?,RLIMITE=?,RDIAS=? WHERE CODIGO=?");
  insertBank = prepare ("INSERT INTO BANCOS (TIPO,IBAN,BIC,RLIMITE,RACTUAL,RDIAS,REMNORMA,REMSUFIJO,CODIGO) VALUES ('B',?,?,?,0,?,'0','000',?)");
 }

//----------------------------------------------------------------------------

 private void prepareRepresentativeStatements()
 {
  StringBuilder sb = new StringBuilder();
  // Binds only CODIGO. There is no update statement, because an existing representative row is
  // left untouched.
  sb.append ("INSERT INTO REPRESENTANTES (TIPO,CODIGO");
  if (extendedMode) sb.append (",COMISION,COMISIONJ,MAILTRUST");
  sb.append (") VALUES ('R',?");
  if (extendedMode) sb.append (",0,0,FALSE");
  sb.append (")");
  insertRepresentative = prepare (sb.toString());
 }

//----------------------------------------------------------------------------

 private void prepareOperatorStatements()
 {
  // Five parameters in the same order in both statements. New operators are created with ACTIVO
  // TRUE and zero day and hour costs.
  updateOperator = prepare ("UPDATE OPERARIOS SET DEPARTAMENTO=?,CATEGORIA=?,CENTRO=?,NAFSS=? WHERE CODIGO=?");
  insertOperator = prepare ("INSERT INTO OPERARIOS (TIPO,DEPARTAMENTO,CATEGORIA,CENTRO,NAFSS,CODIGO,ACTIVO,COSTEDIA,HORASDIA,COSTEHORA,COSTEHORAF,HORAWEB) VALUES ('O',?,?,?,?,?,TRUE,0,0,0,0,FALSE)");
 }

//----------------------------------------------------------------------------

 private void prepareOperatorClientStatements()
 {
  // Has 18 parameters: OPERARIO, 16 contact fields with a single TELEFONO column, then CODIGO. The
  // insert moves CODIGO to the front and adds FALTA.
  updateOperatorClient = prepare ("UPDATE OPERCLIENTES SET OPERARIO=?,NOMBREF=?,NOMBREC=?,DOMICILIO=?,DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,PAIS=?,CODPAIS=?,DNICIF=?,TELEFONO=?,FAX=?,EMAIL=?,WEB=?,CONTACTO=?,OBSERV=? WHERE CODIGO=?");
  insertOperatorClient = prepare ("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,CODPAIS,DNICIF,TELEFONO,FAX,EMAIL,WEB,CONTACTO,FALTA,OBSERV) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
  updateOperatorClientTypes = prepare ("UPDATE OPERCLITIPOS WHERE CLIENTE=? AND TIPO=?");
  insertOperatorClientType = prepare ("INSERT INTO OPERCLITIPOS (CLIENTE,TIPO) VALUES (?,?)");
  // Has no contact-type column, so saveOperatorClient passes a null type and binding starts at
  // CLIENTE.
  insertOperatorClientSegment = prepare ("INSERT INTO OPERCLISEG (CLIENTE,FECHA,SEGTIPO,OPERARIO,OBSERV) VALUES (?,?,?,?,?) INDEX (CLIENTE,LINEA)");
 }

//----------------------------------------------------------------------------

 private ResultSet querySingleRow (final String tableName) throws SQLException
 {
  try (Statement st = createStatement())
  {
   // Fetches the template row with CODIGO=1. The caller reads its columns right after this
   // returns.
   ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " WHERE CODIGO=1");

   if (! rs.next()) throw new SQLException("No existe la fila 1 en la tabla " + tableName + '.');

   return rs;
  }
 }

//----------------------------------------------------------------------------

 private void importContact (final Iterator src, final String type, final Integer code) throws SQLException
 {
  // Becomes true when no CONTACTOS row existed for this type and code. The type-specific save
  // methods then use their insert statements.
  boolean insertMode = false;
  // Reads the 16 common fields that follow type and code in every non-"L" record. The single
  // address field is later split over two columns.
  String nombref = (String)src.next(), nombrec = (String)src.next(),
         domicilio = (String)src.next(),
         cpostal = (String)src.next(), poblacion = (String)src.next(), provincia = (String)src.next(),
         pais = (String)src.next(), codpais = (String)src.next(), dnicif = (String)src.next(),
         telefono1 = (String)src.next(), telefono2 = (String)src.next(), fax = (String)src.next(),
         email = (String)src.next(), web = (String)src.next(), contacto = (String)src.next(), observ = (String)src.next();
  // Both helpers split the same way. A 45-character address with its last space at index 30 gives
  // a 30-character first line and a 14-character second line.
  final String domicilioA = mainNamePart(domicilio), domicilioB = overflowNamePart(domicilio);

  int a = 1;
  updateContact.setObject (a++, nombref);
  updateContact.setObject (a++, nombrec);
  updateContact.setObject (a++, domicilioA);
  updateContact.setObject (a++, domicilioB);
  updateContact.setObject (a++, cpostal);
  updateContact.setObject (a++, poblacion);
  updateContact.setObject (a++, provincia);
  updateContact.setObject (a++, pais);
  updateContact.setObject (a++, codpais);
  updateContact.setObject (a++, dnicif);
  updateContact.setObject (a++, telefono1);
  updateContact.setObject (a++, telefono2);
  updateContact.setObject (a++, fax);
  updateContact.setObject (a++, email);
  updateContact.setObject (a++, web);
  updateContact.setObject (a++, contacto);
  updateContact.setObject (a++, observ);
  updateContact.setObject (a++, type);
  updateContact.setObject (a++, code);

  // A zero update count means the contact is new. Only then is the full row inserted, and an
  // existing row keeps its FALTA value.
  if (updateContact.executeUpdate() == 0)
  {
   insertMode = true;
   a = 1;

   insertContact.setObject (a++, type);
   insertContact.setObject (a++, code);
   insertContact.setObject (a++, nombref);
   insertContact.setObject (a++, nombrec);
   insertContact.setObject (a++, domicilioA);
   insertContact.setObject (a++, domicilioB);
   insertContact.setObject (a++, cpostal);
   insertContact.setObject (a++, poblacion);
   insertContact.setObject (a++, provincia);
   insertContact.setObject (a++, pais);
   insertContact.setObject (a++, codpais);
   insertContact.setObject (a++, dnicif);
   insertContact.setObject (a++, telefono1);
   insertContact.setObject (a++, telefono2);
   insertContact.setObject (a++, fax);
   insertContact.setObject (a++, email);
   insertContact.setObject (a++, web);
   insertContact.setObject (a++, contacto);
   // FALTA gets a newly built XDate on insert only.
   insertContact.setObject (a++, new XDate());
   insertContact.setObject (a++, observ);
   insertContact.executeUpdate();
  }

  // C, P and A records carry type-specific fields, then an optional type list and follow-up entry.
  // B, R and O records carry type-specific fields only, and X records carry no extra fields.
  if (type.equals("C"))
  {
   saveClient (src, insertMode, code, nombref, nombrec, domicilioA, domicilioB, cpostal, poblacion, provincia, pais, telefono1, email, dnicif);
   saveTypeList (src, updateClientTypes, insertClientType, code);
   saveSegment (src, insertContactSegment, type, code);
  }
  else if (type.equals("P"))
  {
   saveSupplierOrCreditor (src, insertMode, type, code, nombref);
   saveTypeList (src, updateSupplierTypes, insertSupplierType, code);
   saveSegment (src, insertContactSegment, type, code);
  }
  else if (type.equals("A"))
  {
   saveSupplierOrCreditor (src, insertMode, type, code, nombref);
   saveTypeList (src, updateCreditorTypes, insertCreditorType, code);
   saveSegment (src, insertContactSegment, type, code);
  }
  else if (type.equals("B"))
   saveBank (src, insertMode, code, nombref);
  else if (type.equals("R"))
   saveRepresentative (insertMode, code);
  else if (type.equals("O"))
   saveOperator (src, insertMode, code);
  else if (! type.equals("X"))
   throw new SQLException("Tipo de contacto no válido: " + type);
 }

//----------------------------------------------------------------------------

 private void saveClient (final Iterator src, final boolean insertMode, final Integer code,
                          final String nombref, final String nombrec, final String domicilioA, final String domicilioB,
                          final String cpostal, final String poblacion, final String provincia,
                          final String pais, final String telefono, final String email, final String dnicif) throws SQLException
 {
  // Reads 11 client fields in record order: the account, IVA, the recc flag, currency, payment
  // method, two payment days, IBAN, BIC, mandate id and mandate date.
  final String cuenta = (String)src.next();
  final Boolean aplicarIva = (Boolean)src.next(), recc = (Boolean)src.next();
  final Integer monedaCod = (Integer)src.next(), formaPagoCod = (Integer)src.next();
  Integer dias1 = (Integer)src.next(), dias2 = (Integer)src.next();
  // A missing first payment day takes the second one, so (null, 15) becomes (15, 15).
  if (dias1 == null) dias1 = dias2;

  final String cuentaban = (String)src.next(), bic = (String)src.next(),
               idmandato = (String)src.next();
  final XDate fecharmandato = (XDate)src.next();

  // One binding sequence works for either statement, because insertClient's placeholders follow
  // updateClient's order.
  PreparedStatement active = (insertMode ? insertClient : updateClient);
  int a = 1;

  active.setObject (a++, aplicarIva);
  active.setObject (a++, resolveRequiv(insertMode, code, aplicarIva, recc));
  active.setObject (a++, monedaCod);
  active.setObject (a++, formaPagoCod);
  active.setObject (a++, dias1);
  active.setObject (a++, dias2);
  // FACETIPO is "F" when the tax id passes TaxIdValidator.isValidNif and "J" otherwise, including
  // when the id is null or malformed.
  active.setObject (a++, (TaxIdValidator.isValidNif(dnicif) ? "F" : "J"));

  // Shipping and billing address blocks both take the contact's address
  if (extendedMode)
   for (int cycle = 0; cycle < 2; cycle++)
   {
    // The first pass fills the E-prefixed columns and the second the T-prefixed ones, 10 values
    // each. Only the first phone number is used.
    active.setObject (a++, nombref);
    active.setObject (a++, nombrec);
    active.setObject (a++, domicilioA);
    active.setObject (a++, domicilioB);
    active.setObject (a++, cpostal);
    active.setObject (a++, poblacion);
    active.setObject (a++, provincia);
    active.setObject (a++, pais);
    active.setObject (a++, telefono);
    active.setObject (a++, email);
   }

  active.setObject (a++, code);

  // A zero count means the client row was not touched. For example, an update would hit no row if
  // CONTACTOS held the contact but CLIENTES had no matching row. The bare exception is then
  // labelled with the contact by processArray.
  if (active.executeUpdate() == 0) throw new SQLException();

  // Runs after CLIENTES is written, and needs the CONTACTOS row that importContact created or
  // updated.
  updateContactAccount("C", code, nombref, cuenta);

  // Bank data is written only for new clients that have an IBAN, so re-importing an existing
  // client never adds a second bank account.
  if (insertMode && cuentaban != null)
  {
   final Integer bancoCod = 1;
   // Display key with the last four characters of the IBAN masked
   String clave = "IBAN " + cuentaban;
   // Requires at least four characters after "IBAN ". "ES001234567890" becomes "IBAN
   // ES00123456****", while a 3-character value is stored unmasked.
   if (clave.length() >= 9) clave = clave.substring(0, clave.length() - 4) + "****";

   int a1 = 1;
   insertClientBank.setObject (a1++, code);
   insertClientBank.setObject (a1++, bancoCod);
   insertClientBank.setObject (a1++, cuentaban);
   insertClientBank.setObject (a1++, bic);
   insertClientBank.setObject (a1++, idmandato);
   insertClientBank.setObject (a1++, fecharmandato);
   insertClientBank.setObject (a1++, clave);
   insertClientBank.executeUpdate();

   a1 = 1;
   // Sets CUEBAN to the fixed bank account code 1 that was just inserted. The row must exist with
   // TIPO 'C', or an exception is thrown.
   updateClientBank.setObject (a1++, bancoCod);
   updateClientBank.setObject (a1++, code);
   if (updateClientBank.executeUpdate() == 0) throw new SQLException();
  }
 }

//----------------------------------------------------------------------------

 private void saveSupplierOrCreditor (final Iterator src, final boolean insertMode, final String type, final Integer code, final String nombref) throws SQLException
 {
  // Reads eight fields: the account, IVA, recc, currency, payment method, two payment days and the
  // retention type code.
  final String cuenta = (String)src.next();
  final Boolean aplicarIva = (Boolean)src.next(), recc = (Boolean)src.next();
  final Integer monedaCod = (Integer)src.next(), formaPagoCod = (Integer)src.next();
  Integer dias1 = (Integer)src.next(), dias2 = (Integer)src.next();
  if (dias1 == null) dias1 = dias2;
  final Integer tipoRet = (Integer)src.next();
  // With no retention type, RETENCION is stored as zero and RETCUENTA as null.
  BigDecimal ret = DecimalConstants.ZERO;
  String cuentaret = null;

  if (tipoRet != null)
  {
   // Takes the percentage and account from the TIPOSRET map loaded at startup. An unknown code
   // fails the record.
   final AccountPercent ap = findRetentionType(tipoRet);
   ret = ap.percent;
   cuentaret = ap.account;
  }

  PreparedStatement active;
  // importContact calls this only for "P" or "A". The else branch guards against any other caller.
  if (type.equals("P"))
   active = insertMode ? insertSupplier : updateSupplier;
  else if (type.equals("A"))
   active = insertMode ? insertCreditor : updateCreditor;
  else
   throw new SQLException();

  int a = 1;
  active.setObject (a++, aplicarIva);
  // Unlike clients, RECC is stored exactly as given, including null.
  active.setObject (a++, recc);
  active.setObject (a++, monedaCod);
  active.setObject (a++, formaPagoCod);
  active.setObject (a++, dias1);
  active.setObject (a++, dias2);
  active.setObject (a++, tipoRet);
  active.setObject (a++, ret);
  active.setObject (a++, cuentaret);
  active.setObject (a++, code);
  // A zero count means the supplier or creditor row was not found on update, and the record fails.
  if (active.executeUpdate() == 0) throw new SQLException();

  updateContactAccount(type, code, nombref, cuenta);
 }

//----------------------------------------------------------------------------

 private AccountPercent findRetentionType (final Integer codigo) throws SQLException
 {
  AccountPercent ap = (AccountPercent)retentionTypes.get(codigo);
  if (ap == null) throw new SQLException("No existe el tipo de retención: " + codigo);
  return ap;
 }

//----------------------------------------------------------------------------

 private void saveBank (final Iterator src, final boolean insertMode, final Integer code, final String nombref) throws SQLException
 {
  // Reads five fields: the account, IBAN, BIC, remittance limit and days. The contact name is
  // reused as the account description.
  final String cuenta = (String)src.next(), cuentaban = (String)src.next(), bic = (String)src.next();
  final BigDecimal limiterk = (BigDecimal)src.next();
  final Integer dias = (Integer)src.next();

  PreparedStatement active = (insertMode ? insertBank : updateBank);
  int a = 1;
  active.setObject (a++, cuentaban);
  active.setObject (a++, bic);
  active.setObject (a++, limiterk);
  active.setObject (a++, dias);
  active.setObject (a++, code);
  if (active.executeUpdate() == 0) throw new SQLException();

  updateContactAccount("B", code, nombref, cuenta);
 }

//----------------------------------------------------------------------------

 private void saveRepresentative (final boolean insertMode, final Integer code) throws SQLException
 {
  // No fields are read. For an existing representative nothing is written beyond the CONTACTOS
  // update.
  if (insertMode)
  {
   insertRepresentative.setObject (1, code);
   insertRepresentative.executeUpdate();
  }
 }

//----------------------------------------------------------------------------

 private void saveOperator (final Iterator src, final boolean insertMode, final Integer code) throws SQLException
 {
  // Reads four fields. Operators have no account, so updateContactAccount is not called.
  final String departamento = (String)src.next();
  final Integer categoria = (Integer)src.next(), centro = (Integer)src.next();
  final String nafss = (String)src.next();

  PreparedStatement active = (insertMode ? insertOperator : updateOperator);
  int a = 1;
  active.setObject (a++, departamento);
  active.setObject (a++, categoria);
  active.setObject (a++, centro);
  active.setObject (a++, nafss);
  active.setObject (a++, code);
  if (active.executeUpdate() == 0) throw new SQLException();
 }

//----------------------------------------------------------------------------

 private void saveOperatorClient (final Iterator src, final Integer code) throws SQLException
 {
  // Reads the same 16 fields as importContact, followed by the operator code.
  String nombref = (String)src.next(), nombrec = (String)src.next(), domicilio = (String)src.next(),
         cpostal = (String)src.next(), poblacion = (String)src.next(), provincia = (String)src.next(),
         pais = (String)src.next(), codpais = (String)src.next(), dnicif = (String)src.next(),
         telefono = (String)src.next(), telefono2 = (String)src.next(), fax = (String)src.next(),
         email = (String)src.next(), web = (String)src.next(), contacto = (String)src.next(), observ = (String)src.next();
  final Integer operario = (Integer)src.next();
  // OPERCLIENTES has one phone column, so a second phone takes over the FAX column. With telefono2
  // "555" and fax "777", FAX is stored as "555".
  if (telefono2 != null) fax = telefono2;

  final String domicilioA = mainNamePart(domicilio), domicilioB = overflowNamePart(domicilio);

  // a2 is a separate counter for the insert, whose parameter order differs from the update's.
  int a = 1, a2;
  updateOperatorClient.setObject (a++, operario);
  updateOperatorClient.setObject (a++, nombref);
  updateOperatorClient.setObject (a++, nombrec);
  updateOperatorClient.setObject (a++, domicilioA);
  updateOperatorClient.setObject (a++, domicilioB);
  updateOperatorClient.setObject (a++, cpostal);
  updateOperatorClient.setObject (a++, poblacion);
  updateOperatorClient.setObject (a++, provincia);
  updateOperatorClient.setObject (a++, pais);
  updateOperatorClient.setObject (a++, codpais);
  updateOperatorClient.setObject (a++, dnicif);
  updateOperatorClient.setObject (a++, telefono);
  updateOperatorClient.setObject (a++, fax);
  updateOperatorClient.setObject (a++, email);
  updateOperatorClient.setObject (a++, web);
  updateOperatorClient.setObject (a++, contacto);
  updateOperatorClient.setObject (a++, observ);
  updateOperatorClient.setObject (a++, code);
  // Uses the same update-then-insert pattern as importContact. FALTA is set only on insert.
  if (updateOperatorClient.executeUpdate() == 0)
  {
   a2 = 1;
   insertOperatorClient.setObject (a2++, code);
   insertOperatorClient.setObject (a2++, operario);
   insertOperatorClient.setObject (a2++, nombref);
   insertOperatorClient.setObject (a2++, nombrec);
   insertOperatorClient.setObject (a2++, domicilioA);
   insertOperatorClient.setObject (a2++, domicilioB);
   insertOperatorClient.setObject (a2++, cpostal);
   insertOperatorClient.setObject (a2++, poblacion);
   insertOperatorClient.setObject (a2++, provincia);
   insertOperatorClient.setObject (a2++, pais);
   insertOperatorClient.setObject (a2++, codpais);
   insertOperatorClient.setObject (a2++, dnicif);
   insertOperatorClient.setObject (a2++, telefono);
   insertOperatorClient.setObject (a2++, fax);
   insertOperatorClient.setObject (a2++, email);
   insertOperatorClient.setObject (a2++, web);
   insertOperatorClient.setObject (a2++, contacto);
   insertOperatorClient.setObject (a2++, new XDate());
   insertOperatorClient.setObject (a2++, observ);
   insertOperatorClient.executeUpdate();
  }

  saveTypeList (src, updateOperatorClientTypes, insertOperatorClientType, code);
  // The type is null because OPERCLISEG has no contact-type column.
  saveSegment (src, insertOperatorClientSegment, null, code);
 }

//----------------------------------------------------------------------------

 private void updateContactAccount (final String contactType, final Integer contactCode,
                                    final String contactName, final String accountCode) throws SQLException
 {
  // The text after the first four characters must parse as an integer, or an unchecked exception
  // escapes processArray's SQLException handler. For "43000015" and contact 15, the suffix "0015"
  // parses to 15, so the account is also imported with the contact's name.
  if (contactCode.equals(Integer.valueOf(accountCode.substring(4)))) auditTrail.importAccount (accountCode, contactName);

  int a = 1;
  updateContactAccount.setObject (a++, accountCode);
  updateContactAccount.setObject (a++, contactType);
  updateContactAccount.setObject (a++, contactCode);
  // The CONTACTOS row must exist, since importContact wrote it just before.
  if (updateContactAccount.executeUpdate() == 0) throw new SQLException();
 }

//----------------------------------------------------------------------------

 // First line of an address longer than 40 characters, split at a word boundary when possible
 private String mainNamePart (final String domicilio)
 {
  // Null and short addresses pass through unchanged. overflowNamePart returns null for them.
  if (domicilio == null || domicilio.length() <= 40) return domicilio;

  // Searching the first 41 characters finds a space at index 40, so a first line can be exactly 40
  // characters long.
  int a = domicilio.substring(0, 41).lastIndexOf(' ');
  if (a != -1)
  {
   final String partA = domicilio.substring(0, a).trim(), partB = domicilio.substring(a + 1).trim();
   // Splits at that space only when both halves fit in 40 characters. Otherwise it falls back to a
   // hard cut.
   if (partA.length() <= 40 && partB.length() <= 40) return partA;
  }
  // With no usable space, a 50-character word-free address yields its first 40 characters here and
  // the last 10 in overflowNamePart.
  return domicilio.substring(0, 40).trim();
 }

//----------------------------------------------------------------------------

 // Remainder of an address longer than 40 characters, or null when it fits in one line
 private String overflowNamePart (final String domicilio)
 {
  if (domicilio == null || domicilio.length() <= 40) return null;

  int a = domicilio.substring(0, 41).lastIndexOf(' ');
  if (a != -1)
  {
   final String partA = domicilio.substring(0, a).trim(), partB = domicilio.substring(a + 1).trim();
   if (partA.length() <= 40 && partB.length() <= 40) return partB;
  }

  // The second line is capped at 80 characters overall, so text past index 80 is dropped. A
  // 100-character address keeps only characters 40 to 79 here.
  return domicilio.substring(40, Math.min(80, domicilio.length())).trim();
 }

//----------------------------------------------------------------------------

 private void saveTypeList (final Iterator iterator, final PreparedStatement updateType, final PreparedStatement insertType, final Integer code) throws SQLException
 {
  // The type list is an optional trailing field. A record that ends early, or has a null here,
  // leaves the types untouched.
  if (! iterator.hasNext()) return;
  String typeList = (String)iterator.next();
  if (typeList == null) return;

  // The code parameter is bound once and reused for every type in the list.
  updateType.setObject (1, code);
  insertType.setObject (1, code);

  for (String type : TextUtil.split(typeList))
  {
   // Types are stored upper-case, so "vip" and "VIP" map to the same entry.
   type = type.toUpperCase();

   updateType.setObject (2, type);
   // Each type is updated first and inserted only when no row matched.
   if (updateType.executeUpdate() == 0)
   {
    insertType.setObject (2, type);
    insertType.executeUpdate();
   }
  }
 }

//----------------------------------------------------------------------------

 private void saveSegment (final Iterator iterator, final PreparedStatement insertSegment, final String type, final Integer code) throws SQLException
 {
  // The follow-up entry is optional. When the date is present, three more fields are read, so a
  // record with a null date must end at that date.
  if (! iterator.hasNext()) return;
  final XDate fecha = (XDate)iterator.next();
  if (fecha == null) return;

  final Integer segmento = (Integer)iterator.next();
  final Integer operario = (Integer)iterator.next();
  final String observ = (String)iterator.next();

  int a = 1;
  // Skipping the type shifts every later parameter down by one, which matches the OPERCLISEG
  // column list.
  if (type != null) insertSegment.setObject (a++, type);
  insertSegment.setObject (a++, code);
  insertSegment.setObject (a++, fecha);
  insertSegment.setObject (a++, segmento);
  insertSegment.setObject (a++, operario);
  insertSegment.setObject (a++, observ);
  insertSegment.executeUpdate();
 }

//----------------------------------------------------------------------------

 private Boolean resolveRequiv (final boolean insertMode, final Integer codigo,
								final Boolean aplicarIvaNuevo, final Boolean requivNuevo) throws SQLException
 {
  // Clients without IVA never get REQUIV.
  if (aplicarIvaNuevo == false) return false;
  // An explicit recc value in the record always wins.
  if (requivNuevo != null) return requivNuevo;
  // A new client with no recc value defaults to false.
  if (insertMode) return false;

  if (requivQuery == null) requivQuery = prepare("SELECT REQUIV FROM CLIENTES WHERE CODIGO=?");

  requivQuery.setObject (1, codigo);
  ResultSet rs = requivQuery.executeQuery();
  // An existing client with no recc value keeps its stored REQUIV. If it was TRUE and the record
  // brings IVA true and recc null, it stays TRUE.
  rs.next();
  return (Boolean)rs.getObject("REQUIV");
 }

//----------------------------------------------------------------------------

 @Override public void close() throws SQLException
 {
  // Empties the retention map and then closes the audit trail and each statement through
  // closeQuietly. Each statement field is set to null after closing.
  if (retentionTypes != null) retentionTypes.clear();

  closeQuietly(auditTrail); closeQuietly (updateContact); updateContact = null;
  closeQuietly(insertContact); insertContact = null;
  closeQuietly(updateContactAccount); updateContactAccount = null;
  closeQuietly(insertContactSegment); insertContactSegment = null;
  closeQuietly(updateClient); updateClient = null; closeQuietly(insertClient); insertClient = null;
  closeQuietly(requivQuery); requivQuery = null;
  closeQuietly(insertClientBank); insertClientBank = null;
  closeQuietly(updateClientBank); updateClientBank = null;
  closeQuietly(updateClientTypes); updateClientTypes = null;
  closeQuietly(insertClientType); insertClientType = null;
  closeQuietly(updateSupplier); updateSupplier = null;
  closeQuietly(insertSupplier); insertSupplier = null;
  closeQuietly(updateSupplierTypes); updateSupplierTypes = null;
  closeQuietly(insertSupplierType); insertSupplierType = null;
  closeQuietly(updateCreditor); updateCreditor = null;
  closeQuietly(insertCreditor); insertCreditor = null;
  closeQuietly(updateCreditorTypes); updateCreditorTypes = null;
  closeQuietly(insertCreditorType); insertCreditorType = null;
  closeQuietly(updateBank); updateBank = null;
  closeQuietly(insertBank); insertBank = null;
  closeQuietly(insertRepresentative); insertRepresentative = null;
  closeQuietly(updateOperator); updateOperator = null;
  closeQuietly(insertOperator); insertOperator = null;
  closeQuietly(updateOperatorClient); updateOperatorClient = null;
  closeQuietly(insertOperatorClient); insertOperatorClient = null;
  closeQuietly(updateOperatorClientTypes); updateOperatorClientTypes = null;
  closeQuietly(insertOperatorClientType); insertOperatorClientType = null;
  closeQuietly(insertOperatorClientSegment); insertOperatorClientSegment = null;
 }
}
