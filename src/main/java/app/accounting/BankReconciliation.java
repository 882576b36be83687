/*
 * Loads bank statements into reconciliation tables and links each statement line to a journal
 * line, creating journal entries for lines that still have no match. processArray takes commands
 * as arrays. An "INSERT" either parses 80-character text records or takes a header plus
 * caller-built lines, writing one BANCONCIL row and its BANCONCILIN lines while bancoRow keeps a
 * running final balance. A "FINALIZ" walks every line of one reconciliation, and any other array
 * rechecks a single line. Matching first keeps a valid existing link, then searches same-date
 * journal lines with the same contra account, amount and side that no other statement line holds.
 * After an import fetchRow hands back the reconciliation row; after a single-line check it hands
 * back a one-column ASIENTO row.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.NumberText;
import lib.util.XArray;
import lib.util.XDate;

public class BankReconciliation extends RowTypedSession
{
    /**
     * Each statement is prepared on first use by the method that needs it, reused with new
     * parameters afterwards, and closed and cleared in close.
     */
    private PreparedStatement	asientoCodesStmt;
    private PreparedStatement	lineasContraStmt;
    private PreparedStatement	apunteMatchStmt;
    private PreparedStatement	bancosStmt;
    private PreparedStatement	cuentaBancoStmt;
    private PreparedStatement	insertBancoStmt;
    private PreparedStatement	updateSaldoStmt;
    private PreparedStatement	insertMovimientoStmt;
    private PreparedStatement	bancoLinesStmt;
    private PreparedStatement	updateLineaStmt;
    private PreparedStatement	updateObservacionStmt;
    private PreparedStatement	bancoLineQueryStmt;
    private PreparedStatement	matchLineStmt;

    /**
     * Editors attached to this session, created lazily and reused for every journal entry and line
     * that reconcileBanco writes.
     */
    private JournalEntryEditor	asiento;
    private JournalLineEditor	apunte;
    
    /**
     * The row fetchRow hands out once; processArray clears it so a fetch only sees a row produced
     * by the latest call.
     */
    private SQLRow		currentRow;
    /**
     * One-column result of a single-line check: reconcileRecord sets ASIENTO to false and
     * updateLinea sets it to true whenever it writes a line.
     */
    private final SQLRow 	asientoRow = newRowOf(ASIENTO_TYPE);
    /**
     * Reconciliation being imported; SALDOFIN here is a running total that starts at the initial
     * balance and moves with each inserted movement.
     */
    private final SQLRow 	bancoRow = new SQLRow(BANCO_TYPE);
    /**
     * Cached PARCONT flag; null means it has not been read yet in this session.
     */
    private Boolean		docAsientos;

    /**
     * Maps the two-digit concept code of a movement record to the description text added to the
     * line's observation.
     */
    private static final Map CONCEPTOS = new HashMap();
    private static final SQLRowType ASIENTO_TYPE = new SQLRowType();
    private static final SQLRowType BANCO_TYPE = new SQLRowType();
    
    static {
	// These column layouts are what setRowType announces for the rows that fetchRow returns.
	ASIENTO_TYPE.add("ASIENTO", Types.BIT);

	BANCO_TYPE.add("BANCO", Types.INTEGER);
	BANCO_TYPE.add("FECHAINI", Types.DATE);
	BANCO_TYPE.add("FECHAFIN", Types.DATE);
	BANCO_TYPE.add("SALDOINI", Types.DECIMAL);
	BANCO_TYPE.add("SALDOFIN", Types.DECIMAL);

	CONCEPTOS.put("01", "TALONES - REINTEGROS");
	CONCEPTOS.put("02", "ABONARÉS - ENTREGAS - INGRESOS");
	CONCEPTOS.put("03", "DOMICILIADOS - RECIBOS - LETRAS - PAGOS POR SU CTA.");
	CONCEPTOS.put("04", "GIROS - TRANSFERENCIAS - TRASPASOS - CHEQUES");
	CONCEPTOS.put("05", "AMORTIZACIONES PRÉSTAMOS, CRÉDITOS, ETC.");
	CONCEPTOS.put("06", "REMESAS EFECTOS");
	CONCEPTOS.put("07", "SUSCRIPCIONES - DIV. PASIVOS - CANJES.");
	CONCEPTOS.put("08", "DIV. CUPONES - PRIMA JUNTA - AMORTIZACIONES");
	CONCEPTOS.put("09", "OPERACIONES DE BOLSA Y/O COMPRA /VENTA VALORES");
	CONCEPTOS.put("10", "CHEQUES GASOLINA");
	CONCEPTOS.put("11", "CAJERO AUTOMÁTICO");
	CONCEPTOS.put("12", "TARJETAS DE CRÉDITO - TARJETAS DÉBITO");
	CONCEPTOS.put("13", "OPERACIONES EXTRANJERO");
	CONCEPTOS.put("14", "DEVOLUCIONES E IMPAGADOS");
	CONCEPTOS.put("15", "NÓMINAS - SEGUROS SOCIALES");
	CONCEPTOS.put("16", "TIMBRES - CORRETAJE - PÓLIZA");
	CONCEPTOS.put("17", "INTERESES - COMISIONES – CUSTODIA - GASTOS E IMPUESTOS");
	CONCEPTOS.put("98", "ANULACIONES - CORRECCIONES ASIENTO");
	CONCEPTOS.put("99", "VARIOS");
    }
    
    /**
     * Dispatches on the first element, a command word or, when it is neither command, the bank
     * code of a single line to recheck.
     */
    @Override
    public void processArray(XArray array) throws SQLException {
        currentRow = null;

        Object op = array.get(0);
        if ("INSERT".equals(op)) {
            // Two elements means element 1 holds the raw text records; otherwise the array is bank
            // code, from date, to date, initial balance and the list of lines, in that order.
            if (array.size() == 2)
        	importCuaderno((XArray)array.get(1));
            else {
        	int index = 1;
        	Integer bankCode = (Integer)array.get(index++);
        	XDate fromDate = XDate.get(array.get(index++));
        	XDate toDate = XDate.get(array.get(index++));
        	BigDecimal initialBalance = (BigDecimal)array.get(index++);
        	XArray lines = (XArray)array.get(index++);
        	assert index == array.size();
        	importBanco(bankCode, fromDate, toDate, initialBalance, lines);
            }
        } else if ("FINALIZ".equals(op)) {
            // Expects exactly the command, the bank code and the reconciliation's start date.
            assert array.size() == 3;
            reconcileBanco((Integer)array.get(1), XDate.get(array.get(2)));
        } else
            reconcileRecord(array);
    }

    /**
     * Rechecks one stored line, identified by bank code, reconciliation start date and line
     * number, against the journal and leaves the ASIENTO flag row pending.
     */
    private void reconcileRecord(XArray array) throws SQLException {
	int index = 0;
	Integer bankCode = (Integer)array.get(index++);
	XDate date = XDate.get(array.get(index++));
	Integer lineNumber = (Integer)array.get(index++);
	assert index == array.size();

	// The returned set is already positioned on the line, so its columns can be read directly.
	ResultSet set = queryBancoLine(bankCode, date, lineNumber);
	XDate fecha = (XDate)set.getObject("FECHA");
	String cuenta = set.getString("CUENTA");
	Integer concep = (Integer)set.getObject("CONCEP");
	String docum = set.getString("DOCUM");
	String contrapCuenta = set.getString("B.CUENTA");
	Boolean esDebe = (Boolean)set.getObject("ESDEBE");
	BigDecimal valor = set.getBigDecimal("VALOR");
	String imputacion = set.getString("IMPUTACION");
	Boolean repaso = (Boolean)set.getObject("REPASO");
	Integer asientoId = (Integer)set.getObject("ASIENTO");
	Integer apunteId = (Integer)set.getObject("APUNTE");

        // The flag starts false and only becomes true if updateLinea writes the line during the
        // match.
        currentRow = asientoRow;
        currentRow.set("ASIENTO", false);
	setRowType(ASIENTO_TYPE);
	matchLine(bankCode, date, lineNumber, fecha, cuenta, concep, docum,
	    contrapCuenta, esDebe, valor, imputacion, repaso, asientoId,
	    apunteId);

	// Sets the flag row as pending again, since updateLinea may have been the last to touch
	// currentRow.
	flushRow();
    }
    
    /**
     * Reads one statement line joined to the bank's contact record, so B.CUENTA is the ledger
     * account of the bank itself.
     */
    private ResultSet queryBancoLine(Integer bankCode, XDate fromDate,
	Integer lineNumber) throws SQLException 
    {
	if (bancoLineQueryStmt == null)
	    bancoLineQueryStmt = prepare("SELECT FECHA,CUENTA,CONCEP,DOCUM,"
		+ "B.CUENTA,ESDEBE,VALOR,IMPUTACION,REPASO,ASIENTO,APUNTE FROM"
		+ " BANCONCILIN,CONTACTOS B WHERE BANCO=? AND FECHAINI=? AND"
		+ " LINEA=? AND 'B'=B.TIPO AND BANCO=B.CODIGO");

	int index = 1;
	bancoLineQueryStmt.setObject(index++, bankCode);
	bancoLineQueryStmt.setObject(index++, fromDate);
	bancoLineQueryStmt.setObject(index++, lineNumber);
	ResultSet set = bancoLineQueryStmt.executeQuery();
	// The cursor is moved to the first row before returning, so callers read it without calling
	// next.
	set.next();
	return set;
    }

    /**
    * Si la línea tiene asiento y apunte, opta por al asiento que ponga al día
    * la línea.  Si esto no es posible, intenta localizar un asiento cuya
    * contrapartida coincida con la de la línea.
    */
    private boolean matchLine(
	Integer bankCode, XDate fromDate, Integer lineNumber, XDate fecha,
	String cuenta, Integer concep, String docum, String contrapCuenta,
	Boolean esDebe, BigDecimal valor, String imputacion, Boolean repaso,
	Integer asientoId, Integer apunteId) 
	throws SQLException
    {
	// Returns true when the line ends up linked to a journal line, either the one it already had
	// or a new one found by contrapartida.
	if (matchByAsientoLinea(bankCode, fromDate, lineNumber, fecha, cuenta,
	    concep, docum, contrapCuenta, esDebe, valor, imputacion, repaso,
	    asientoId, apunteId))
	    return true;
	
	return matchByContrapartida(bankCode, fromDate, lineNumber, fecha,
	    cuenta, concep, docum, contrapCuenta, esDebe, valor, imputacion,
	    repaso);
    }

    /**
    * Comprueba el apunte asignado a la línea.  Si no coinciden la fecha, la
    * contrapartida, el signo o el valor, la línea queda sin asiento; si sólo
    * difieren los datos editables, se copian del apunte a la línea.
    */
    private boolean matchByAsientoLinea(Integer bankCode, XDate fromDate,
	Integer lineNumber, XDate fecha, String cuenta, Integer concep,
	String docum, String contrapCuenta, Boolean esDebe, BigDecimal valor, 
	String imputacion, Boolean repaso, Integer asientoId,
	Integer apunteId) throws SQLException
    {
	// A line without both link columns has nothing to verify and falls through to the
	// contrapartida search.
	if (asientoId == null || apunteId == null)
	    return false;
	
	if (apunteMatchStmt == null)
	    apunteMatchStmt = prepare("SELECT FECHA,CUENTA,CONCEP,DOCUM,"
		+ "CONTRAP,ESDEBE,VALOR,IMPUTACION,REPASO FROM APUNTES WHERE"
		+ " ASIENTO=? AND LINEA=?");
	
	// Tracks whether the stored line must be rewritten, so an unchanged valid link causes no
	// update.
	boolean changed = false;
	apunteMatchStmt.setObject(1, asientoId);
	apunteMatchStmt.setObject(2, apunteId);
	ResultSet set = apunteMatchStmt.executeQuery();
	boolean found = set.next();

	/*
	* La fecha, la contrapartida, el signo o el valor no coinciden: se
	* desvincula la línea del apunte.
	*/
	if (!found || !equalValues(fecha, set.getObject("FECHA"))
	 || !equalValues(contrapCuenta, set.getObject("CONTRAP"))
	 || !equalValues(esDebe, set.getObject("ESDEBE"))
	 || !equalValues(valor, set.getObject("VALOR"))) {
	    // Clearing both ids makes updateLinea write nulls and makes this method return false, so
	    // matchLine then looks for another journal line.
	    apunteId = null;
	    asientoId = null;
	    changed = true;
	} else

	/*
	* Los datos editables difieren: se toman los del apunte.
	*/
	if (!equalValues(cuenta, set.getObject("CUENTA"))
	 || !equalValues(concep, set.getObject("CONCEP"))
	 || !equalValues(docum, set.getObject("DOCUM"))
	 || !equalValues(imputacion, set.getObject("IMPUTACION"))
	 || !equalValues(repaso, set.getObject("REPASO"))) {
	    // Only the editable fields are taken from the journal line; date, contra account, side and
	    // value already agreed in the check above.
	    cuenta = (String)set.getObject("CUENTA");
	    concep = (Integer)set.getObject("CONCEP");
	    docum = (String)set.getObject("DOCUM");
	    imputacion = (String)set.getObject("IMPUTACION");
	    repaso = (Boolean)set.getObject("REPASO");
	    changed = true;
	}
	
	// Writing the line also sets the ASIENTO flag, even when the write removes the link.
	if (changed) {
	    updateLinea(bankCode, fromDate, lineNumber, cuenta, concep, docum,
		imputacion, repaso, asientoId, apunteId);
	}

	// Still true only if the link survived the first check.
	return asientoId != null;
    }

    /**
    * Busca, entre los asientos de la fecha, un apunte con la misma
    * contrapartida, valor y signo que no esté asignado a otra línea y que
    * coincida en cuenta, concepto, documento e imputación cuando se indiquen.
    */
    private boolean matchByContrapartida(
	Integer bankCode, XDate fromDate, Integer lineNumber, XDate fecha,
	String cuenta, Integer concep, String docum, String contrapCuenta,
	Boolean esDebe, BigDecimal valor, String imputacion, Boolean repaso) 
	throws SQLException
    {
	// Lists the journal entries dated on the line's date, ordered by date and code; the INDEX
	// clause supplies the filter value.
	if (asientoCodesStmt == null)
	    asientoCodesStmt = prepare("SELECT CODIGO FROM ASIENTOS ORDER BY"
		+ " FECHA,CODIGO INDEX FECHA=?");
	
	// Journal lines of one entry on one side whose contra account and value equal the statement
	// line's.
	if (lineasContraStmt == null)
	    lineasContraStmt = prepare("SELECT LINEA,CUENTA,CONCEP,DOCUM,"
		+ "IMPUTACION,REPASO FROM APUNTES WHERE CONTRAP=? AND VALOR=?"
		+ " ORDER BY ASIENTO,ESDEBE DESC,CUENTA,LINEA INDEX ASIENTO=?,"
		+ "ESDEBE=?");

	// Entries are searched in code order, and within each entry lines follow ASIENTO, side,
	// account and line order, so the first fitting line wins.
	asientoCodesStmt.setObject(1, fecha);
	ResultSet set = asientoCodesStmt.executeQuery();
	// The inner statement is re-executed for each entry code.
	while (set.next()) {
	    Integer codigo = (Integer)set.getObject("CODIGO");
	    
	    int index = 1;
	    lineasContraStmt.setObject(index++, contrapCuenta);
	    lineasContraStmt.setObject(index++, valor);
	    lineasContraStmt.setObject(index++, codigo);
	    lineasContraStmt.setObject(index++, esDebe);
	    ResultSet lineSet = lineasContraStmt.executeQuery();

	    // A journal line qualifies only if no other statement line holds it and each given
	    // criterion (account, concept, document, imputation) equals it; a null criterion accepts
	    // any value.
	    while (lineSet.next()) {
		Integer lineaId = (Integer)lineSet.getObject("LINEA");
		if (matchesLinea(bankCode, fromDate, lineNumber, codigo,
		    lineaId) 
		 && ((cuenta == null
                    || cuenta.equals(lineSet.getString("CUENTA")))
                    && (concep == null
                        || concep.equals(lineSet.getObject("CONCEP")))
                    && (docum == null
                	|| docum.equals(lineSet.getString("DOCUM")))
                    && (imputacion == null
                	|| imputacion.equals(lineSet.getString("IMPUTACION")))
                )) {
                    // After this block the line always carries the journal line's editable values:
                    // either they were already equal or all five are copied.
                    if (!equalValues(cuenta,
                                     lineSet.getObject("CUENTA"))
                     || !equalValues(concep,
                                     lineSet.getObject("CONCEP"))
                     || !equalValues(docum,
                                     lineSet.getObject("DOCUM"))
                     || !equalValues(imputacion,
                                     lineSet.getObject("IMPUTACION"))
                     || !equalValues(repaso,
                                     lineSet.getObject("REPASO"))) {
                        cuenta = (String)lineSet.getObject("CUENTA");
                        concep = (Integer)lineSet.getObject("CONCEP");
                        docum = (String)lineSet.getObject("DOCUM");
                        imputacion = (String)lineSet.getObject("IMPUTACION");
                	repaso = (Boolean)lineSet.getObject("REPASO");
                    }
                    // Links the statement line to entry codigo and journal line lineaId; the
                    // search stops at this first match.
                    updateLinea(bankCode, fromDate, lineNumber, cuenta,
                	concep, docum, imputacion, repaso, codigo, lineaId);
                    return true;
                }
            }
        }
	// No entry of that date had a free journal line fitting the criteria.
	return false;
    }
    
    /**
     * Returns true when the journal line (asientoId, apunteId) is free or is already held by this
     * same statement line, so a line can be relinked to its own journal line.
     */
    private boolean matchesLinea(Integer bankCode, XDate fromDate,
	Integer lineNumber, Integer asientoId, Integer apunteId)
	throws SQLException
    {
        if (matchLineStmt == null) {
            matchLineStmt = prepare("SELECT BANCO,FECHAINI,LINEA FROM"
		+ " BANCONCILIN ORDER BY ASIENTO,APUNTE INDEX ASIENTO=?,"
		+ "APUNTE=?");
	    // Only the first holder is read, so one row per fetch is enough.
	    matchLineStmt.setFetchSize(1);
        }

	matchLineStmt.setObject(1, asientoId);
	matchLineStmt.setObject(2, apunteId);
	ResultSet set = matchLineStmt.executeQuery();
	return !set.next() || bankCode.equals(set.getObject("BANCO"))
	    && fromDate.equals(set.getObject("FECHAINI"))
	    && lineNumber.equals(set.getObject("LINEA"));
    }
    
    /**
     * Parses text records in order: the first must be the header, then movements, observations and
     * the closing record, all 80 characters long.
     */
    private void importCuaderno(XArray array) throws SQLException {
	setRowType(BANCO_TYPE);
	bancoRow.setNulls();
        currentRow = bancoRow;

        Integer lineNumber = null;
        StringBuilder textBuilder = new StringBuilder();
        Iterator iterator = array.iterator();
        // The header inserts the reconciliation and fills bancoRow, so the bank code and start
        // date can be read back from it.
        parseCabecera((String)iterator.next());
        Integer bankCode = bancoRow.getInteger("BANCO");
        XDate fromDate = bancoRow.getDate("FECHAINI");
        // Looked up once, because every movement is matched against journal lines whose contra
        // account is this bank account.
        String cuentaBanco = findCuentaBanco(bankCode);
        while (iterator.hasNext()) {
            String line = (String)iterator.next();
            // The first two characters select the record kind.
            String code = line.substring(0, 2);
            switch (code) {
                // A movement record inserts a new line; its number is kept so following
                // observation records can extend that line's text.
                case "22":
        		lineNumber = parseConcepto(bankCode, fromDate,
        		    cuentaBanco, line, textBuilder);
        		break;

                // Observation records append to the text built for the last movement.
                case "23":
        		parseObservacion(line, lineNumber, textBuilder);
            		break;

                // These record kinds are accepted but carry nothing that is stored.
                case "24":
                case "88":
            		break;

                case "33":
        		parseFin(line);
        		break;

                // Any other code aborts the import with the code in the message.
                default:
            		throw new SQLException("Código desconocido: " + code);
            }
        }
    }

    /**
     * Rejects a record whose kind does not match the expected prefix or whose length is not
     * exactly 80 characters.
     */
    private void checkLinePrefix(String line, String prefix)
	throws SQLException 
    {
	if (!line.startsWith(prefix))
	    throw new SQLException("La línea no comienza por: " + prefix);
	if (line.length() != 80)
	    throw new SQLException("La línea no tiene 80 caracteres.");
    }
    
    /**
     * Header record layout: entity 2-6, office 6-10, account 10-20, start date 20-26, end date
     * 26-32, sign at 32, balance 33-47 with two implied decimals, currency 47-50.
     */
    private void parseCabecera(String line) throws SQLException {
        checkLinePrefix(line, "11");
	String entidad = line.substring( 2,  6).trim();
	String oficina = line.substring( 6, 10).trim();
	String cuenta  = line.substring(10, 20).trim();
	XDate fromDate = parseFecha(line.substring(20, 26));
	XDate toDate   = parseFecha(line.substring(26, 32));
	boolean negative = parseSigno(line.substring(32, 33));
	BigDecimal initialBalance = parseImporte(line.substring(33, 47));
	// Any currency code other than 978 aborts the import.
	if (!"978".equals(line.substring(47, 50).trim()))
	    throw new SQLException("Sólo se admite el euro.");
	// Sign "1" makes the balance negative, the same code that marks a debit in movement records.
	if (negative)
	    initialBalance = initialBalance.negate();

        // The entity, office and account are resolved to a bank code before the reconciliation row
        // is inserted.
        insertBancoConcil(findBanco(entidad, oficina, cuenta), fromDate,
            toDate, initialBalance);
    }

    /**
     * Closing record: verifies that it names the same bank as the header and that its final
     * balance equals the running total of the imported movements.
     */
    private void parseFin(String line) throws SQLException {
        checkLinePrefix(line, "33");
        Integer bankCode = bancoRow.getInteger("BANCO");
        XDate fromDate = bancoRow.getDate("FECHAINI");
	// Both records are resolved through findBanco, so the bank codes are compared rather than the
	// raw fields.
	if (!bankCode.equals(
	    findBanco(
	        line.substring( 2,  6).trim(),
	        line.substring( 6, 10).trim(),
	        line.substring(10, 20).trim()
	    ))) throw new SQLException("Cabecera y fin no son del mismo banco.");
	
	// Sign at 58 and balance 59-73, with the currency at 73-76.
	boolean negative = parseSigno(line.substring(58, 59));
	BigDecimal finalBalance = parseImporte(line.substring(59, 73));
	if (!"978".equals(line.substring(73, 76).trim()))
	    throw new SQLException("Sólo se admite el euro.");
	if (negative)
	    finalBalance = finalBalance.negate();
	
	// compareTo ignores scale, so 75.0 and 75.00 are equal. Example: initial 100.00, a debit of
	// 30.00 and a credit of 5.00 give 75.00, which must equal the closing balance.
	BigDecimal calculatedBalance = bancoRow.getBigDecimal("SALDOFIN");
	if (finalBalance.compareTo(calculatedBalance) != 0)
	    throw new SQLException("No coincide el saldo final."
		+ "\nSaldo del banco: " + NumberText.format(finalBalance)
		+ "\nSaldo calculado: " + NumberText.format(calculatedBalance));
	
	// On this path only the closing record persists the computed final balance; until it arrives
	// the stored SALDOFIN stays zero.
	updateSaldoFin(bankCode, fromDate);
    }
    
    /**
     * Movement record layout: date 16-22, concept 22-24, operation 24-27, sign at 27, amount
     * 28-42, document 42-52, reference 1 52-64, reference 2 64-80.
     */
    private Integer parseConcepto(Integer bankCode, XDate fromDate,
	String cuentaBanco, String line, StringBuilder textBuilder)
	throws SQLException
    {
        checkLinePrefix(line, "22");
        // The builder starts fresh for each movement, so observation records only extend the
        // latest movement.
        textBuilder.setLength(0);
        XDate fecha = parseFecha(line.substring(16, 22));
        String concepto = line.substring(22, 24).trim();
        String operacion = line.substring(24, 27).trim();
        boolean esDebe = parseSigno(line.substring(27, 28));
        BigDecimal valor = parseImporte(line.substring(28, 42));
        String documento = line.substring(42, 52).trim();
        String ref1 = line.substring(52, 64).trim();
        String ref2 = line.substring(64, 80).trim();
        textBuilder.append("Concepto ").append(concepto);
        // Unknown concept codes keep only the bare code. For example, code "02" gives "Concepto
        // 02: ABONARÉS - ENTREGAS - INGRESOS".
        String descripcion = (String)CONCEPTOS.get(concepto);
        if (descripcion != null)
            textBuilder.append(": ").append(descripcion);
        textBuilder.append("\n  Operación: ").append(operacion);
        // All-zero document and reference 1 fields and an empty reference 2 are left out of the
        // text.
        if (!"0000000000".equals(documento))
            textBuilder.append("\n  Documento: ").append(documento);
        if (!"000000000000".equals(ref1))
            textBuilder.append("\n     Ref. 1: ").append(ref1);
        if (!ref2.isEmpty())
            textBuilder.append("\n     Ref. 2: ").append(ref2);

        // The line is stored with no account, concept or document, which the text records do not
        // provide.
        Integer lineNumber = insertMovimiento(
            fecha, esDebe, valor, textBuilder.toString(), null, null, null);
        // Tries an immediate match using only the bank account, side and amount as criteria.
        matchByContrapartida(bankCode, fromDate, lineNumber, fecha, null,
            null, null, cuentaBanco, esDebe, valor, null, null);
        return lineNumber;
    }

    /**
     * Appends the text of an observation record (columns 4-80) to the last movement and rewrites
     * its whole observation.
     */
    private void parseObservacion(String line, Integer lineNumber,
	StringBuilder textBuilder) throws SQLException
    {
        checkLinePrefix(line, "23");
        assert lineNumber != null;
        // Trimmed, so an all-blank record changes nothing.
        String observacion = line.substring(4, 80).trim();
        // Several observation records in a row accumulate, because the builder keeps its earlier
        // content and the full text is written each time.
        if (!observacion.isEmpty()) {
            textBuilder.append('\n').append(observacion);
            updateObservacion(lineNumber, textBuilder);
        }
    }
    
    /**
     * Resolves the header's entity, office and account to a bank code by scanning every bank in
     * code order.
     */
    private Integer findBanco(String entidad, String oficina, String cuenta)
	throws SQLException
    {
        if (bancosStmt == null) {
            bancosStmt = prepare("SELECT CODIGO,ENTIDAD,SUCURSAL,NCUENTA,"
        	+ "IBAN FROM BANCOS ORDER BY CODIGO");
        }
        
        ResultSet set = bancosStmt.executeQuery();
        while (set.next()) {
            // A bank is found either by its separate entity, office and account fields or by an
            // IBAN with entity plus office after its country code and check digits, ending with
            // the account. The first bank by code that fits is used.
            if (entidad.equals(set.getString("ENTIDAD"))
             && oficina.equals(set.getString("SUCURSAL"))
             && cuenta.equals(set.getString("NCUENTA")))
                return (Integer)set.getObject("CODIGO");
            String iban = set.getString("IBAN");
            String prefix = entidad + oficina;
            if (iban != null && iban.startsWith(prefix, 4)
                    && iban.endsWith(cuenta)) {
        	return (Integer)set.getObject("CODIGO");
            }
        }

        // No bank fits either form, so the import stops and names the fields that were searched.
        throw new SQLException("No se ha encontrado un banco con estos datos:"
        	+ " entidad " + entidad + ", oficina " + oficina
        	+ ", cuenta " + cuenta);
    }
    
    /**
     * Import path for lines built by the caller: inserts the reconciliation, its movements, and
     * then always persists the running final balance.
     */
    private void importBanco(
	Integer bankCode, XDate fromDate, XDate toDate,
        BigDecimal initialBalance, XArray lines) throws SQLException 
    {
	setRowType(BANCO_TYPE);
	bancoRow.setNulls();
        currentRow = bancoRow;

	// Must run first, because insertMovimiento takes the bank code and start date from bancoRow.
	insertBancoConcil(bankCode, fromDate, toDate, initialBalance);
	importMovimientos(bankCode, fromDate, toDate, lines);
	// Writes the total accumulated while the movements were inserted.
	updateSaldoFin(bankCode, fromDate);
    }
    
    /**
     * Stores SALDOFIN as zero in the table, while bancoRow starts it at the initial balance so
     * that each movement can adjust it.
     */
    private void insertBancoConcil(
	Integer bankCode, XDate fromDate, XDate toDate,
        BigDecimal initialBalance) throws SQLException {
	if (insertBancoStmt == null) {
	    insertBancoStmt = prepareInsert("BANCONCIL", "BANCO", "FECHAINI",
		"FECHAFIN", "SALDOINI", "SALDOFIN");
	}
	
	int index = 1;
	insertBancoStmt.setObject(index++, bankCode);
	insertBancoStmt.setObject(index++, fromDate);
	insertBancoStmt.setObject(index++, toDate);
	insertBancoStmt.setObject(index++, initialBalance);
	insertBancoStmt.setObject(index++, DecimalConstants.ZERO);
	insertBancoStmt.executeUpdate();
        
        bancoRow.set("BANCO", bankCode);
        bancoRow.set("FECHAINI", fromDate);
        bancoRow.set("FECHAFIN", toDate);
        bancoRow.set("SALDOINI", initialBalance);
        // From here insertMovimiento adds each movement to this value.
        bancoRow.set("SALDOFIN", initialBalance);
    }
    
    /**
     * Copies bancoRow's running SALDOFIN into the reconciliation row.
     */
    private void updateSaldoFin(Integer bankCode, XDate fromDate)
	throws SQLException 
    {
	if (updateSaldoStmt == null) {
	    updateSaldoStmt = prepare("UPDATE BANCONCIL SET SALDOFIN=? WHERE"
    		+ " BANCO=? AND FECHAINI=?");
	}

	int index = 1;
	updateSaldoStmt.setObject(index++, bancoRow.getBigDecimal("SALDOFIN"));
	updateSaldoStmt.setObject(index++, bankCode);
	updateSaldoStmt.setObject(index++, fromDate);
	// No updated row means the reconciliation does not exist.
	if (updateSaldoStmt.executeUpdate() == 0)
	    throw new SQLException(); // La conciliación debería existir.
    }

    /**
     * Each line is fecha, observation, signed value, then optional account, concept and document,
     * in that order.
     */
    private void importMovimientos(Integer bankCode, XDate fromDate,
	XDate toDate, XArray lines) throws SQLException 
    {
        // Looked up once, because every line is matched with the bank account as contra account.
        String cuentaBanco = findCuentaBanco(bankCode);
        for (XArray line : (Iterable<XArray>)lines) {
            int size = line.size();
            int index = 0;
            XDate fecha = ((XDate)line.get(index++));
            String observacion = (String)line.get(index++);
            BigDecimal valor = (BigDecimal)line.get(index++);
            // A negative value is a debit; the amount is then stored as its absolute value. For
            // example, -12.50 is stored as a 12.50 debit and lowers the running balance by 12.50.
            boolean esDebe = valor.signum() < 0;
            // A shorter line leaves the trailing optional fields null.
            String cuenta = index < size ? (String)line.get(index++) : null;
            Integer concep = index < size ? (Integer)line.get(index++) : null;
            String docum = index < size ? (String)line.get(index++) : null;
            // The date must lie within the reconciliation's start and end dates, both inclusive.
            if (fecha.compareTo(fromDate) < 0 || fecha.compareTo(toDate) > 0)
        	throw new SQLException("Fecha fuera del rango seleccionado: "
        	    + fecha.getDMY());
            // An index still below the size means the line had more than six columns.
            if (index < size)
        	throw new SQLException("Hay demasiadas columnas.");

            // Inserts the line, then matches it using whichever of account, concept and document
            // were given as extra criteria.
            matchByContrapartida(bankCode, fromDate, insertMovimiento(fecha,
        	esDebe, valor.abs(), observacion, cuenta, concep, docum),
        	fecha, cuenta, concep, docum, cuentaBanco, esDebe, valor.abs(),
        	null, null);
        }
    }

    /**
     * Adds the movement to the running balance and inserts the statement line under bancoRow's
     * bank and start date; its result is what callers use as the line number.
     */
    private Integer insertMovimiento(XDate fecha, boolean esDebe,
	BigDecimal valor, String observacion, String cuenta, Integer concep,
	String docum) throws SQLException
    {
	// A debit subtracts and a credit adds, so SALDOFIN tracks the balance the closing record
	// should show.
	bancoRow.add("SALDOFIN", esDebe ? valor.negate() : valor);
	if (insertMovimientoStmt == null) {
            insertMovimientoStmt = prepareInsert("BANCONCILIN", "BANCO",
        	"FECHAINI", "FECHA", "ESDEBE", "VALOR", "OBSERV", "CUENTA",
        	"CONCEP", "DOCUM", "REPASO", "INDEX", "BANCO", "FECHAINI",
        	"LINEA");
	}

        int index = 1;
	insertMovimientoStmt.setObject(index++, bancoRow.getInteger("BANCO"));
	insertMovimientoStmt.setObject(index++, bancoRow.getDate("FECHAINI"));
	insertMovimientoStmt.setObject(index++, fecha);
	insertMovimientoStmt.setObject(index++, esDebe);
	insertMovimientoStmt.setObject(index++, valor);
	insertMovimientoStmt.setObject(index++, observacion);
	insertMovimientoStmt.setObject(index++, cuenta);
	insertMovimientoStmt.setObject(index++, concep);
	insertMovimientoStmt.setObject(index++, docum);
	// New lines start with REPASO false.
	insertMovimientoStmt.setObject(index++, false);
	return insertMovimientoStmt.executeUpdate();
    }

    /**
     * Rewrites the whole observation of a line of the reconciliation in bancoRow with the
     * builder's current text.
     */
    private void updateObservacion(Integer lineNumber, StringBuilder textBuilder ) throws SQLException {
	if (updateObservacionStmt == null) {
            updateObservacionStmt = prepare("UPDATE BANCONCILIN SET OBSERV=?"
        	+ " WHERE BANCO=? AND FECHAINI=? AND LINEA=?");
	}

        int index = 1;
	updateObservacionStmt.setObject(index++, textBuilder.toString());
	updateObservacionStmt.setObject(index++, bancoRow.getInteger("BANCO"));
	updateObservacionStmt.setObject(index++, bancoRow.getDate("FECHAINI"));
	updateObservacionStmt.setObject(index++, lineNumber);
	// No updated row means the line does not exist.
	if (updateObservacionStmt.executeUpdate() == 0)
	    throw new SQLException(); // La línea debería existir.
    }

    /**
     * Writes a line's editable fields and its link; null ids remove the link.
     */
    private void updateLinea(
	Integer bankCode, XDate fromDate, Integer lineNumber, String cuenta,
        Integer concep, String docum, String imputacion, Boolean repaso,
        Integer asientoId, Integer apunteId) throws SQLException 
    {
	if (updateLineaStmt == null)
	    updateLineaStmt = prepare("UPDATE BANCONCILIN SET CUENTA=?,CONCEP=?"
		+ ",DOCUM=?,IMPUTACION=?,REPASO=?,ASIENTO=?,APUNTE=?"
		+ " WHERE BANCO=? AND FECHAINI=? AND LINEA=?");

	int index = 1;
	updateLineaStmt.setObject(index++, cuenta);
	updateLineaStmt.setObject(index++, concep);
	updateLineaStmt.setObject(index++, docum);
	updateLineaStmt.setObject(index++, imputacion);
	updateLineaStmt.setObject(index++, repaso);
	// The link is the pair of journal entry code and journal line number.
	updateLineaStmt.setObject(index++, asientoId);
	updateLineaStmt.setObject(index++, apunteId);
	updateLineaStmt.setObject(index++, bankCode);
	updateLineaStmt.setObject(index++, fromDate);
	updateLineaStmt.setObject(index++, lineNumber);
	if (updateLineaStmt.executeUpdate() == 0)
	    throw new SQLException(); // La línea debería existir.
	
	// Any write of a line sets the flag; flushRow only makes it pending when a single-line check
	// is running.
	asientoRow.set("ASIENTO", true);
	flushRow();
    }
    
    // Fecha en formato AAMMDD, siglo 2000.
    private XDate parseFecha(String text) {
	// Prefixes the six digits with 20 and hands the result to XDate as an eight-digit integer.
	return new XDate(20000000 + Integer.valueOf(text));
    }
    
    /**
     * "1" marks a debit or a negative balance and "2" a credit or a positive one; any other value
     * fails.
     */
    private boolean parseSigno(String sign) throws SQLException {
	switch (sign) {
	    case "1": return true;
	    case "2": return false;
	}
	throw new SQLException();
    }
    
    // Importe sin separador, con los dos últimos dígitos como decimales.
    private BigDecimal parseImporte(String text) {
	int length = text.length();
	int index = 0;
	// Skips leading zeros but keeps at least one digit before the decimals. Example:
	// "00000000012345" stops at index 9 and gives 123.45; all zeros stop at index 11 and give
	// 0.00.
	while (index < length - 3 && text.charAt(index) == '0')
	    ++index;
	return new BigDecimal(text.substring(index, length - 2)
	    + "." + text.substring(length - 2));
    }
    
    /**
     * For each line of the reconciliation, in date and line order, that has an account and fails
     * to match, creates a two-line journal entry and links the line to its first journal line.
     */
    private void reconcileBanco(Integer bankCode, XDate fromDate)
	throws SQLException 
    {
        // Used as the contra account both for matching and for the new journal lines.
        String cuentaBanco = findCuentaBanco(bankCode);
        if (bancoLinesStmt == null) {
            bancoLinesStmt = prepare("SELECT LINEA,FECHA,CUENTA,CONCEP,"
        	+ "DOCUM,ESDEBE,VALOR,IMPUTACION,REPASO,ASIENTO,APUNTE FROM"
        	+ " BANCONCILIN ORDER BY BANCO,FECHAINI,FECHA,LINEA INDEX"
        	+ " BANCO=?,FECHAINI=?");
	}

	bancoLinesStmt.setObject(1, bankCode);
	bancoLinesStmt.setObject(2, fromDate);
	ResultSet set = bancoLinesStmt.executeQuery();
	while (set.next()) {
	    Integer lineNumber = (Integer)set.getObject("LINEA");
	    XDate fecha = (XDate)set.getObject("FECHA");
	    String cuenta = set.getString("CUENTA");
	    Integer concep = (Integer)set.getObject("CONCEP");
	    String docum = set.getString("DOCUM");
	    Boolean esDebe = (Boolean)set.getObject("ESDEBE");
	    BigDecimal valor = set.getBigDecimal("VALOR");
	    String imputacion = set.getString("IMPUTACION");
	    Boolean repaso = (Boolean)set.getObject("REPASO");
	    // Lines without an account are skipped, since the journal entry needs an account for its
	    // first line.
	    if (cuenta != null && !matchLine(bankCode, fromDate, lineNumber,
		fecha, cuenta, concep, docum, cuentaBanco, esDebe, valor,
		imputacion, repaso, (Integer)set.getObject("ASIENTO"),
		(Integer)set.getObject("APUNTE"))) {

		// The new entry is dated on the line's date.
		Integer newAsientoId = newAsiento(fecha);
		// First journal line: the line's account on the line's side, with the bank account as
		// contra.
		insertApunte(newAsientoId, 1, fecha, cuenta, concep, docum,
		    cuentaBanco, esDebe, valor, imputacion, repaso);
		// Second journal line: the bank account on the opposite side, with the line's account as
		// contra, no imputation and REPASO false.
		insertApunte(newAsientoId, 2, fecha, cuentaBanco, concep, docum,
		    cuenta, !esDebe, valor, null, false);
		updateLinea(bankCode, fromDate, lineNumber, cuenta, concep,
		    docum, imputacion, repaso, newAsientoId, 1);
	    }
	}
    }

    /**
     * Returns the ledger account of the contact of type 'B' with this code.
     */
    private String findCuentaBanco(Integer bankCode) throws SQLException {
	if (cuentaBancoStmt == null) {
	    cuentaBancoStmt = prepare("SELECT CUENTA FROM CONTACTOS"
		+ " WHERE TIPO='B' AND CODIGO=?");
	}
	
	cuentaBancoStmt.setObject(1, bankCode);
	ResultSet set = cuentaBancoStmt.executeQuery();
	// A missing contact and a null account are reported the same way.
	String cuenta = set.next() ? set.getString("CUENTA") : null;
	if (cuenta == null)
	    throw new SQLException("No se ha encontrado la cuenta del banco: "
		+ bankCode);
	return cuenta;
    }
    
    /**
     * Inserts an empty journal header for the date through the shared editor and returns its code.
     */
    private Integer newAsiento(XDate date) throws SQLException {
	if (asiento == null) {
	    asiento = new JournalEntryEditor();
	    asiento.attach(this);
	}

	// Passes the cached PARCONT flag to the editor before each insert.
	asiento.setUserData(loadDocAsientos());
	asiento.clearState();
	SQLRow row = asiento.getCurrentRow();
	// CODIGO is left null, and the code read back after insert is the one the row then holds.
	row.setNull("CODIGO");
	row.set("FECHA", date);
	// Every entry created here goes to journal 1.
	row.set("DIARIO", 1);
	asiento.insert();

	return row.getInteger("CODIGO");
    }
    
    private void insertApunte(Integer asientoId, int lineaNo, XDate fecha,
        String cuenta, Integer concep, String docum, String contrapCuenta,
        boolean esDebe, BigDecimal valor, String imputacion, boolean repaso)
        throws SQLException {
	// The editor is created once and reused; clearState resets it before each line.
	if (apunte == null) {
	    apunte = new JournalLineEditor();
	    apunte.attach(this);
	}

	apunte.clearState();
        SQLRow row = apunte.getCurrentRow();
        row.set("ASIENTO", asientoId);
        row.set("LINEA", lineaNo);
        row.set("FECHA", fecha);
        row.set("CUENTA", cuenta);
        row.set("CONCEP", concep);
        row.set("DOCUM", docum);
        row.set("CONTRAP", contrapCuenta);
        row.set("ESDEBE", esDebe);
        row.set("VALOR", valor);
        row.set("IMPUTACION", imputacion);
        row.set("REPASO", repaso);
	apunte.insert();
    }
    
    /**
     * Reads DOCASIENTOS from the PARCONT row with code 1, once per session, and caches it.
     */
    private boolean loadDocAsientos() throws SQLException {
	if (docAsientos == null) {
	    try (Statement statement = createStatement()) {
		ResultSet set = statement.executeQuery("SELECT DOCASIENTOS"
		    + " FROM PARCONT WHERE CODIGO=1");
		set.next();
		docAsientos = set.getBoolean(1);
	    }
	}
	return docAsientos;
    }
    
    /**
     * Deja la fila del asiento como la pendiente que entrega fetchRow, sólo cuando es el tipo de
     * fila de la llamada: al importar, la fila pendiente es la de la conciliación.
     */
    private void flushRow() {
        if (getRowType() == ASIENTO_TYPE)
            currentRow = asientoRow;
    }

    /**
     * Returns the pending row and clears it, so a second fetch returns null until another call
     * sets a row.
     */
    @Override
    public SQLRow fetchRow() {
        SQLRow row = currentRow;
        currentRow = null;
        return row;
    }

    /**
     * Closes each prepared statement and nulls its field, so a later call would prepare it again,
     * then closes both editors.
     */
    @Override
    public void close() throws SQLException {
	closeQuietly(asientoCodesStmt);
	asientoCodesStmt = null;
	closeQuietly(lineasContraStmt);
	lineasContraStmt = null;
	closeQuietly(apunteMatchStmt);
	apunteMatchStmt = null;
	closeQuietly(bancosStmt);
	bancosStmt = null;
	closeQuietly(cuentaBancoStmt);
	cuentaBancoStmt = null;
	closeQuietly(insertBancoStmt);
	insertBancoStmt = null;
	closeQuietly(updateSaldoStmt);
	updateSaldoStmt = null;
	closeQuietly(insertMovimientoStmt);
	insertMovimientoStmt = null;
	closeQuietly(bancoLinesStmt);
	bancoLinesStmt = null;
	closeQuietly(updateLineaStmt);
	updateLineaStmt = null;
	closeQuietly(updateObservacionStmt);
	updateObservacionStmt = null;
	closeQuietly(bancoLineQueryStmt);
	bancoLineQueryStmt = null;
	closeQuietly(matchLineStmt);
	matchLineStmt = null;
	// The editors are closed but their fields are kept.
	closeQuietly(asiento);
	closeQuietly(apunte);
    }
}
