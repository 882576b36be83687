/*
 * Records entries in two VAT register tables, IVAREP and IVASOP, and keeps their journal entries,
 * base breakdown and payment postings in step with each row. processArray routes a four-element
 * INSERT command into insertVat, which loads the row and stores a flag array as user data for
 * insert. insert, update and delete each reload parameters and flags through resetAndLoad, run the
 * validation chain led by loadSeriesInfo, and then write the breakdown, build a journal through
 * JournalEntryEditor and JournalLineEditor, and hand totals to VatReceiptPoster or PaymentWriter.
 * Many fields carry state from one step to the next within a call, such as series flags, DUA
 * amounts and client accounts, so the order of steps matters. Prepared statements are created on
 * first use and released in close.
 */
package app.accounting;

import client.jdbc.NamedRow;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import lib.util.Diagnostics;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Which table is in use is read from getTableName through isIssued: true for IVAREP and false for
 * IVASOP. Most branches below depend on it, and any other table name ends in an AssertionError.
 */
public class VatEntry extends TableForm {

    /**
     * Each statement is prepared on first use and reused after that. close closes it and sets it
     * back to null, so the next use prepares it again.
     */
    private PreparedStatement rectifyStatement;
    private PreparedStatement seriesStatement;
    private PreparedStatement nextNumberStatement;
    private PreparedStatement lastNumberStatement;
    private PreparedStatement deleteBasesStatement;
    private PreparedStatement insertBasesStatement;
    private PreparedStatement duaStatement;
    private PreparedStatement transitStatement;
    private PreparedStatement contactStatement;
    private PreparedStatement providerStatement;
    private PreparedStatement creditorStatement;
    private PreparedStatement updateJournalStatement;
    private PreparedStatement distributionStatement;
    private PreparedStatement matchStatement;
    private PreparedStatement unusedStatement;
    /**
     * Filled by queryClientAccounts for the contact code of the current row. prepaymentAccount,
     * expenseAccount and withholdingAccount read it for IVAREP rows.
     */
    private SQLQuery clientQuery;
    /**
     * Helper forms are created and attached to this form the first time they are needed, and are
     * closed in close.
     */
    private FiscalYearCalculator fiscalYear;
    private JournalEntryEditor journal;
    private JournalLineEditor accountLine;
    private VatReceiptPoster siiIssuedSender;
    private PaymentWriter siiReceivedSender;
    private FileTableRow postingQueue;
    /**
     * One buffer is reused for every command sent to the two posters. It is cleared before each
     * command is built, so a command must be fully processed before the next one is built.
     */
    private XArray rowBuffer = new XArray();

    /**
     * Series flags. resetAndLoad sets them back to null and loadSeriesInfo fills them. duaEnabled
     * and autoDocument are read only for IVASOP series, so they stay null for IVAREP rows.
     */
    private Boolean reverseCharge;
    private Boolean duaEnabled;
    private Boolean autoDocument;
    private Boolean exempt;
    /**
     * Set by loadTaxFlags from RECC of the supplier or creditor row. For IVAREP rows it is forced
     * to false and retentionAccount to null.
     */
    private boolean equivalenceSurcharge;
    private String retentionAccount;
    private String invoiceType;
    private String operationType;
    /**
     * Set by loadDuaData only when the row references a DUA row through TRDUANYO. Otherwise both
     * stay null, and generateJournal and postAccounting treat null as "no DUA amounts".
     */
    private BigDecimal duaTariffs;
    private BigDecimal duaImportVat;

    /**
     * Parameters from the PARIVA row with CODIGO 1, loaded by loadParameters. A non-null
     * issuedNegativeAccount is what marks them as already loaded.
     */
    private String receivedPrepaymentAccount;
    private String issuedPrepaymentAccount;
    private String receivedExpenseAccount;
    private String issuedExpenseAccount;
    private String receivedWithholdingAccount;
    private String issuedWithholdingAccount;
    private String receivedVatAccount;
    private String importVatAccount;
    private String duaAccount;
    private String intraReceivedAccount;
    private String intraIssuedAccount;
    private String ispReceivedNational;
    private String ispReceivedImport;
    private String ispReceivedIntra;
    private String ispIssuedNational;
    private String ispIssuedImport;
    private String ispIssuedIntra;
    private Integer receivedJournal;
    private Integer issuedJournal;
    private Integer receivedPositiveAccount;
    private Integer receivedNegativeAccount;
    private Integer issuedPositiveAccount;
    private Integer issuedNegativeAccount;
    private boolean equivalenceRegime;
    private boolean numberErrorRaise;
    private boolean duplicateCheckIssued;
    private boolean duplicateCheckReceived;
    private XDate lockDate;

    /**
     * Four accounts per VAT type, taken from the first four IVATIPOS rows with CODIGO above 1.
     * Index i holds type i+1, and the arrays are filled once by loadVatAccounts.
     */
    private String[] salesVatAccounts;
    private String[] purchaseVatAccounts;
    private String[] salesSurchargeAccounts;
    private String[] purchaseSurchargeAccounts;
    private String[] deferredSalesVatAccounts;
    private String[] deferredPurchaseVatAccounts;

    @Override
    public void processArray(XArray array) throws SQLException {
        // Only the shape "INSERT", table name, row map, flag array is taken here. Any other
        // command, including an INSERT on another table, goes to TableForm unchanged.
        if (array.size() == 4 &&
                "INSERT".equals(array.get(0)) &&
                ("IVAREP".equals(array.get(1)) || "IVASOP".equals(array.get(1))) &&
                array.get(2) instanceof XMap &&
                array.get(3) instanceof XArray) {
            // The fourth element becomes the user data that insert() reads as flags and optional
            // arrays. It is not written as the base list itself.
            insertVat((String) array.get(1), (XMap) array.get(2), (XArray) array.get(3));
        } else {
            super.processArray(array);
        }
    }

    public void applyOperation(String name) throws SQLException {
        // The assertion only runs when assertions are enabled. Without them, any name reaches
        // configureGenerated.
        assert name.equals("IVAREP") || name.equals("IVASOP");
        configureGenerated(name, "ANYO,SERIE,NUMERO", true);
    }

    @Override
    protected void addStateColumns(SQLRowType t) {
        // ERRORFECHA and DUPLICADO hold warning texts set by checkRegistrationDates and
        // flagDuplicate, so the caller can show them without the operation failing.
        super.addStateColumns(t);
        t.add("ASIENTO", Types.INTEGER);
        t.add("DOCUMENTO", Types.CHAR);
        t.add("ERRORFECHA", Types.CHAR);
        t.add("DUPLICADO", Types.CHAR);
    }

    /**
     * Runs the full insert, then adds the rectified-invoice links. This order means the links use
     * the ANYO, SERIE and NUMERO that the current row holds once insert has finished.
     */
    private void insertVat(String name, XMap row, XArray bases) throws SQLException {
        applyOperation(name);
        getCurrentRow().set(row);
        setUserData(bases);
        insert();
        // Only IVAREP rows with a non-null RECTIFD get rectified links. For IVASOP the column is
        // ignored.
        if (isIssued() && row.getString("RECTIFD") != null) {
            insertRectified(row.getString("RECTIFD"));
        }
        markModified();
    }

    /**
     * RECTIFD is a comma-separated list of keys whose parts are split on '.' or '-'. For example,
     * "5.A.15, 5-B-3" writes two IVAREPR rows, (5,A,15) and (5,B,3), each linked to the current
     * row's key.
     */
    private void insertRectified(String rectify) throws SQLException {
        if (rectifyStatement == null) {
            rectifyStatement = prepareInsert("IVAREPR", new String[]{
                "ANYO", "SERIE", "NUMERO", "RANYO", "RSERIE", "RNUMERO"
            });
        }
        // The first three parameters are set once. Each token then overwrites only parameters four
        // to six before its own executeUpdate.
        int i = 1;
        rectifyStatement.setObject(i++, getCurrentRow().getInteger("ANYO"));
        rectifyStatement.setObject(i++, getCurrentRow().getString("SERIE"));
        rectifyStatement.setObject(i++, getCurrentRow().getInteger("NUMERO"));
        StringTokenizer st = new StringTokenizer(rectify, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            StringTokenizer keyTokens = new StringTokenizer(token, ".-");
            // Each key must have exactly three parts. "5.A" or "5.A.15.2" fails with the
            // malformed-document error.
            if (keyTokens.countTokens() != 3) {
                throw newError("Documento mal formado: " + token);
            }
            // A year or number that is not numeric makes Integer.valueOf throw
            // NumberFormatException rather than SQLException.
            Integer ranyo = Integer.valueOf(keyTokens.nextToken());
            String rserie = keyTokens.nextToken();
            Integer rnumero = Integer.valueOf(keyTokens.nextToken());
            if (keyTokens.hasMoreTokens()) {
                throw new AssertionError();
            }
            int j = i;
            rectifyStatement.setObject(j++, ranyo);
            rectifyStatement.setObject(j++, rserie);
            rectifyStatement.setObject(j++, rnumero);
            rectifyStatement.executeUpdate();
        }
    }

    @Override
    public void insert() throws SQLException {
        // The user data holds, in order: generate-journal flag, post-accounting flag,
        // duplicate-check flag, then an optional base list and an optional partner array. A short
        // array makes next() throw and a wrong element type makes the cast fail.
        Iterator i = ((XArray) getUserData()).iterator();
        boolean generateJournal = ((Boolean) i.next()).booleanValue();
        boolean hasChildren = ((Boolean) i.next()).booleanValue();
        boolean needsValidation = ((Boolean) i.next()).booleanValue();
        XArray bases = i.hasNext() ? (XArray) i.next() : null;
        XArray partner = i.hasNext() ? (XArray) i.next() : null;
        assert !i.hasNext();
        SQLRow form = getCurrentRow();
        // The true argument makes resetAndLoad fill the default values that are needed only for
        // new rows.
        resetAndLoad(form, true);
        validateAll(needsValidation);
        // The lock date needs invoiceType and operationType, so it can only be checked after
        // validateAll has run loadSeriesInfo.
        checkLockDate(form);
        if (invoiceType.equals("X")) {
            throw newError("Las facturas rectificadas ya no están soportadas.");
        }
        // The row is stored before the document number and journal are built. updateJournalColumns
        // then writes ASIENTO and DOCUMENTO back with an UPDATE that needs the stored row to
        // exist.
        super.insert();
        boolean updateDocument = needsDocumentNumber();
        if (updateDocument) {
            buildDocumentNumber();
        }
        // generateJournal throws when no base list was supplied, so a journal request needs the
        // fourth element.
        if (generateJournal) {
            generateJournal(bases);
        }
        if (bases != null) {
            insertBases(bases);
        }
        // Payment postings get the partner array as replacement data. When it is absent, the row's
        // DFPAGO1 and DFPAGO2 are sent instead.
        if (hasChildren) {
            postAccounting(partner);
        }
        // The extra UPDATE runs only when ASIENTO or DOCUMENTO may have changed after
        // super.insert.
        if (generateJournal || updateDocument) {
            updateJournalColumns();
        }
    }

    /**
     * Writes only ASIENTO and DOCUMENTO for the current key. If no row matches, it throws a plain
     * SQLException with no message.
     */
    private void updateJournalColumns() throws SQLException {
        if (updateJournalStatement == null) {
            updateJournalStatement = prepare("UPDATE " + getTableName()
                    + " SET ASIENTO=?,DOCUMENTO=?" + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        SQLRow form = getCurrentRow();
        int i = 1;
        updateJournalStatement.setObject(i++, form.get("ASIENTO"));
        updateJournalStatement.setObject(i++, form.get("DOCUMENTO"));
        updateJournalStatement.setObject(i++, form.get("ANYO"));
        updateJournalStatement.setObject(i++, form.get("SERIE"));
        updateJournalStatement.setObject(i++, form.get("NUMERO"));
        if (updateJournalStatement.executeUpdate() == 0) {
            throw new SQLException();
        }
    }

    @Override
    public void update() throws SQLException {
        // The user data holds, in order: regenerate-journal flag, refresh-postings flag,
        // duplicate-check flag and an optional base list. There is no partner element, unlike
        // insert.
        Iterator i = ((XArray) getUserData()).iterator();
        boolean regenerateJournal = ((Boolean) i.next()).booleanValue();
        boolean refreshReceipts = ((Boolean) i.next()).booleanValue();
        boolean validateDatabase = ((Boolean) i.next()).booleanValue();
        XArray bases = i.hasNext() ? (XArray) i.next() : null;
        assert !i.hasNext();
        SQLRow form = getCurrentRow();
        SQLRow stored = getOriginalRow();
        resetAndLoad(form, false);
        validateAll(validateDatabase);
        // The lock date is checked on both the stored and the edited row, so a row can be neither
        // edited inside a locked period nor moved into one.
        checkLockDate(stored);
        checkLockDate(form);
        checkNotClosedModify();
        // On IVAREP, an edit that touches anything besides the payment and SII columns needs the
        // row to be the last in its series. See hasRelevantChanges.
        if (isIssued() && hasRelevantChanges()) {
            checkLockForRow(form);
        }
        if (bases != null) {
            // The breakdown is replaced as a whole, deleted and then inserted again. Both steps
            // use the edited row's ANYO, SERIE and NUMERO.
            deleteBases();
            insertBases(bases);
        }
        if (regenerateJournal) {
            // The old journal entry is removed before a new one is generated. generateJournal then
            // writes the new ASIENTO, or null when the entry totals zero, into the current row.
            if (!stored.isNull("ASIENTO")) {
                deleteJournal(stored.getInteger("ASIENTO"));
            }
            generateJournal(bases);
        }
        // Runs after generateJournal, so the row given to super.update already carries the ASIENTO
        // of the regenerated entry.
        super.update();
        if (refreshReceipts) {
            // Existing postings for the stored key are cancelled first and then posted again from
            // the current row, with no partner array.
            sendOrCancel();
            postAccounting(null);
        }
    }

    /**
     * Reports whether any column other than FORMAPAGO, DFPAGO1, DFPAGO2 and SIIENVIO differs from
     * the stored row. For example, an edit that only changes FORMAPAGO returns false.
     */
    private boolean hasRelevantChanges() {
        Set s = getCurrentRow().getDifferentColumns(getOriginalRow());
        s.remove("FORMAPAGO");
        s.remove("DFPAGO1");
        s.remove("DFPAGO2");
        s.remove("SIIENVIO");
        return !s.isEmpty();
    }

    @Override
    public void delete() throws SQLException {
        // Everything here works on the stored row, since a deleted row has no edited values.
        SQLRow stored = getOriginalRow();
        if (isIssued()) {
            checkLockForRow(stored);
        }
        resetAndLoad(stored, false);
        // loadSeriesInfo is called directly because validateAll is not run on delete.
        // checkLockDate and checkNotClosedDelete need the series flags it sets.
        loadSeriesInfo(stored);
        checkLockDate(stored);
        checkNotClosedDelete();
        // Postings are cancelled and the posting queue rows deleted before the row itself. The
        // file ids collected from the queue are used only at the end, once the journal entry has
        // also been removed.
        sendOrCancel();
        List ids = deletePostings(stored);
        super.delete();
        if (!stored.isNull("ASIENTO")) {
            deleteJournal(stored.getInteger("ASIENTO"));
        }
        postingQueue.deleteFiles(ids);
    }

    /**
     * The file queue helper is created on first use. Queue rows are found by table name, generated
     * column and the stored key, and the returned list is what delete passes to deleteFiles.
     */
    private List deletePostings(SQLRow stored) throws SQLException {
        if (postingQueue == null) {
            postingQueue = new FileTableRow();
            postingQueue.attach(this);
        }
        return postingQueue.deleteByIndex(getTableName(), getGeneratedColumn(),
                new Object[]{stored.get("ANYO"), stored.get("SERIE"), stored.get("NUMERO")});
    }

    private void resetAndLoad(SQLRow row, boolean isInsert) throws SQLException {
        // The series fields are cleared so that values from a previous row cannot carry over.
        // loadSeriesInfo refills them later in the same call.
        exempt = null;
        autoDocument = null;
        duaEnabled = null;
        reverseCharge = null;
        operationType = null;
        invoiceType = null;
        duaImportVat = null;
        duaTariffs = null;
        loadParameters();
        loadTaxFlags(row);
        if (isInsert) {
            // SIIENVIO defaults to true only when ANYO is below the year in the comparison, and to
            // false otherwise.
            setDefaultValue("SIIENVIO", Boolean.valueOf(row.getInt("ANYO") < 2017));
            // IVASOP rows get zero defaults for the transit flag, the DUA tariff and exempt base,
            // and the four DUA base, percent and tax columns.
            if (!isIssued()) {
                setDefaultValue("TRDUDAT", Boolean.valueOf(false));
                setDefaultValue("DUAARANCEL", DecimalConstants.ZERO);
                setDefaultValue("DUABASEEX", DecimalConstants.ZERO);
                for (int i = 1; i <= 4; i++) {
                    setDefaultValue("DUABIM" + i, DecimalConstants.ZERO);
                    setDefaultValue("DUAPOR" + i, DecimalConstants.ZERO);
                    setDefaultValue("DUAIMP" + i, DecimalConstants.ZERO);
                }
            }
        }
    }

    private void loadParameters() throws SQLException {
        // The query runs once, and the non-null CONNEGS value marks it as done. If that column is
        // null in PARIVA, the query runs again on every call.
        if (issuedNegativeAccount != null) {
            return;
        }
        try (PreparedStatement ps = prepare("SELECT DPPAGOR,DPPAGOS,"
                + "GASFINR,GASFINS,RETFISR,RETFISS,"
                + "IVARECC,IVAIMPORT,TRDUDAT,INTRAREP,INTRASOP,"
                + "ISPRNACION,ISPRIMPORT,ISPRINTRA,"
                + "ISPSNACION,ISPSIMPORT,ISPSINTRA,"
                + "DIARIOR,DIARIOS,"
                + "CONPOSR,CONNEGR,CONPOSS,CONNEGS,"
                + "REQUIV,ERRNUMR,AVINUMS,AVIDUPS,FECHABLOQ FROM PARIVA WHERE CODIGO=1")) {
            ResultSet rs = ps.executeQuery();
            rs.next();

            receivedPrepaymentAccount = rs.getString("DPPAGOR");
            issuedPrepaymentAccount = rs.getString("DPPAGOS");
            receivedExpenseAccount = rs.getString("GASFINR");
            issuedExpenseAccount = rs.getString("GASFINS");
            receivedWithholdingAccount = rs.getString("RETFISR");
            issuedWithholdingAccount = rs.getString("RETFISS");
            receivedVatAccount = rs.getString("IVARECC");
            importVatAccount = rs.getString("IVAIMPORT");
            duaAccount = rs.getString("TRDUDAT");
            intraReceivedAccount = rs.getString("INTRAREP");
            intraIssuedAccount = rs.getString("INTRASOP");
            ispReceivedNational = rs.getString("ISPRNACION");
            ispReceivedImport = rs.getString("ISPRIMPORT");
            ispReceivedIntra = rs.getString("ISPRINTRA");
            ispIssuedNational = rs.getString("ISPSNACION");
            ispIssuedImport = rs.getString("ISPSIMPORT");
            ispIssuedIntra = rs.getString("ISPSINTRA");
            // The journal, concept and flag columns are read with getObject and cast, so they keep
            // nulls instead of turning them into zero.
            receivedJournal = (Integer) rs.getObject("DIARIOR");
            issuedJournal = (Integer) rs.getObject("DIARIOS");
            receivedPositiveAccount = (Integer) rs.getObject("CONPOSR");
            receivedNegativeAccount = (Integer) rs.getObject("CONNEGR");
            issuedPositiveAccount = (Integer) rs.getObject("CONPOSS");
            issuedNegativeAccount = (Integer) rs.getObject("CONNEGS");
            equivalenceRegime = rs.getBoolean("REQUIV");
            numberErrorRaise = rs.getBoolean("ERRNUMR");
            duplicateCheckIssued = rs.getBoolean("AVINUMS");
            duplicateCheckReceived = rs.getBoolean("AVIDUPS");
            lockDate = (XDate) rs.getObject("FECHABLOQ");
        }
    }

    private void loadVatAccounts() throws SQLException {
        // The journal editor is created here as well, because generateJournal calls this method
        // before it uses the journal.
        if (journal == null) {
            journal = new JournalEntryEditor();
            journal.attach(this);
        }
        if (salesVatAccounts == null) {
            // Only the first four rows of the CODIGO-ordered result are read, one per VAT type.
            // The columns go to the arrays by position: CIVAR, CIVAS, CRECR, CRECS, CIVARD,
            // CIVASD.
            try (PreparedStatement ps = prepare("SELECT CIVAR,CIVAS,CRECR,CRECS,CIVARD,CIVASD FROM IVATIPOS ORDER BY CODIGO INDEX CODIGO>1")) {
                ResultSet rs = ps.executeQuery();
                salesVatAccounts = new String[4];
                purchaseVatAccounts = new String[4];
                salesSurchargeAccounts = new String[4];
                purchaseSurchargeAccounts = new String[4];
                deferredSalesVatAccounts = new String[4];
                deferredPurchaseVatAccounts = new String[4];
                for (int i = 0; i < 4; i++) {
                    int j = 1;
                    rs.next();
                    salesVatAccounts[i] = rs.getString(j++);
                    purchaseVatAccounts[i] = rs.getString(j++);
                    salesSurchargeAccounts[i] = rs.getString(j++);
                    purchaseSurchargeAccounts[i] = rs.getString(j++);
                    deferredSalesVatAccounts[i] = rs.getString(j++);
                    deferredPurchaseVatAccounts[i] = rs.getString(j++);
                }
            }
        }
    }

    private void loadSeriesInfo(SQLRow form) throws SQLException {

        // IVAREP series live in IVASREP and IVASOP series in IVASSOP. The statement text is built
        // once, from the table in use on the first call.
        String table = isIssued() ? "IVASREP" : "IVASSOP";

        if (seriesStatement == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT EXCLUSIVE EXENTO,TIPOFAC,TIPOREG,TIPOPER,ISP");
            if (!isIssued()) {
                sb.append(",DUA,DOCAUTO");
            }
            sb.append(" FROM " + table + " WHERE CODIGO=?");
            seriesStatement = prepare(sb.toString());
        }

        String serie = form.getString("SERIE");
        seriesStatement.setObject(1, serie);
        ResultSet rs = seriesStatement.executeQuery();

        // An unknown SERIE fails here, before any other validation runs.
        if (!rs.next()) {
            throw new SQLException("No existe la serie '" + serie
                    + "' de IVA " + (isIssued() ? "repercutido." : "soportado."));
        }

        // DUA and DOCAUTO are read only for IVASOP, matching the extra columns in the select.
        if (!isIssued()) {
            duaEnabled = (Boolean) rs.getObject("DUA");
            autoDocument = (Boolean) rs.getObject("DOCAUTO");
        }
        reverseCharge = rs.getBoolean("ISP");
        exempt = rs.getBoolean("EXENTO");
        invoiceType = rs.getString("TIPOFAC");
        operationType = rs.getString("TIPOPER");

        String registerType = rs.getString("TIPOREG");

        // For deferred series (TIPOFAC "D"), an IVAREP series fails only when TIPOREG is not "V"
        // and TIPOPER is not "N". An IVASOP series fails only when TIPOREG is not "C" and TIPOPER
        // is not "N".
        if (invoiceType.equals("D")) {
            if (isIssued() && !registerType.equals("V")
                    && !operationType.equals("N")) {
                throw new SQLException("La serie '" + serie + "' diferida "
                        + "debe ser de tipo venta nacional.");
            }
            if (!isIssued() && !registerType.equals("C")
                    && !operationType.equals("N")) {
                throw new SQLException("La serie '" + serie + "' diferida "
                        + "debe ser de tipo compra/gasto nacional.");
            }
        }

        // With RECC set on the supplier or creditor, the series must not be deferred, must not be
        // of register type "I", must have operation type "N" and must not have ISP. loadTaxFlags
        // has to run before this for the flag to be current.
        if (equivalenceSurcharge) {
            if (invoiceType.equals("D")) {
                throw new SQLException("El régimen especial del criterio de caja "
                        + "no admite IVA diferido (serie '" + serie + "').");
            }
            if (registerType.equals("I")) {
                throw new SQLException("El régimen especial del criterio de caja "
                        + "no admite op. intracomunitarias (serie '" + serie + "').");
            }
            if (!operationType.equals("N")) {
                throw new SQLException("El régimen especial del criterio de caja "
                        + "sólo admite op. nacionales (serie '" + serie + "').");
            }
            if (reverseCharge) {
                throw new SQLException("El régimen especial del criterio de caja "
                        + "no admite inversiones del sujeto pasivo (serie '"
                        + serie + "').");
            }
        }
    }

    /**
     * A single line editor is created once and reused for every journal line.
     */
    private JournalLineEditor lineEditor() {
        if (accountLine == null) {
            accountLine = new JournalLineEditor();
            accountLine.attach(this);
        }
        return accountLine;
    }

    private void addLine(int line, String account, Integer concept,
                         String document, String contra, boolean isDebit,
                         BigDecimal amount, String memo)
            throws SQLException {
        // The allocation value stored with the line is whatever the line editor's applyOperation
        // returns for the account.
        addLineWithNote(line, account, concept, document, contra, isDebit, amount, lineEditor().applyOperation(account), memo);
    }

    private void addLineWithNote(int line, String account, Integer concept,
                         String document, String contra, boolean isDebit,
                         BigDecimal amount, String allocator, String memo)
            throws SQLException {
        JournalLineEditor ip = lineEditor();
        // The editor state is cleared for each line, so every call inserts one new line. Values
        // from the previous line do not carry over.
        ip.clearState();
        SQLRow parent = getCurrentRow();
        SQLRow current = ip.getCurrentRow();
        // The line takes ASIENTO from the parent row and its date from the parent's FECHAREG. For
        // this reason generateJournal sets ASIENTO on the form before it adds any lines.
        current.set("ASIENTO", parent);
        current.set("LINEA", Integer.valueOf(line));
        current.set("FECHA", parent, "FECHAREG");
        current.set("CUENTA", account);
        current.set("CONCEP", concept);
        current.set("DOCUM", document);
        current.set("CONTRAP", contra);
        current.set("ESDEBE", Boolean.valueOf(isDebit));
        current.set("VALOR", amount);
        current.set("IMPUTACION", allocator);
        current.set("OBSERV", memo);
        ip.insert();
    }

    /**
     * With CAMBIO equal to one, the stored amount is returned unchanged. Otherwise it is
     * multiplied by the rate and rounded half-up to two decimals; for example, 33.33 at 1.5 gives
     * 49.995, which rounds to 50.00.
     */
    private BigDecimal amountInCurrency(String columnName) {
        SQLRow form = getCurrentRow();
        BigDecimal exchangeRate = form.getBigDecimal("CAMBIO");
        if (exchangeRate.compareTo(DecimalConstants.ONE) == 0) {
            return form.getBigDecimal(columnName);
        }
        return form.getBigDecimal(columnName).multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * With CAMBIO equal to one, the stored tax column is returned. Otherwise the tax is recomputed
     * from the converted base: base 100.00 at rate 1.2 gives 120.00, and at 21 percent that gives
     * 25.20.
     */
    private BigDecimal taxInCurrency(String baseName, String taxName,
                                       String taxedName) {
        SQLRow form = getCurrentRow();
        if (form.getBigDecimal("CAMBIO").compareTo(DecimalConstants.ONE) == 0) {
            return form.getBigDecimal(taxedName);
        }
        return amountInCurrency(baseName).multiply(form.getBigDecimal(taxName)).divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * Builds "SERIE.NUMERO", followed by a space and DOCUMENTO when there is one, cut to 20
     * characters. For example, SERIE A, NUMERO 15 and DOCUMENTO F-77 give "A.15 F-77".
     */
    private String entryNote() {
        SQLRow form = getCurrentRow();
        StringBuilder name = new StringBuilder(9);
        name.append(form.get("SERIE"));
        name.append('.');
        name.append(form.get("NUMERO"));
        String document = form.getString("DOCUMENTO");
        if (document != null) {
            name.append(' ');
            name.append(document);
        }
        return name.length() > 20 ? name.substring(0, 20) : name.toString();
    }

    /**
     * Removes every breakdown row of the current key from IVADREP or IVADSOP. The table is fixed
     * when the statement is first prepared.
     */
    private void deleteBases() throws SQLException {
        if (deleteBasesStatement == null) {
            String table = isIssued() ? "IVADREP" : "IVADSOP";
            deleteBasesStatement = prepare("DELETE FROM " + table
                    + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        SQLRow current = getCurrentRow();
        int i = 1;
        deleteBasesStatement.setObject(i++, current.get("ANYO"));
        deleteBasesStatement.setObject(i++, current.get("SERIE"));
        deleteBasesStatement.setObject(i++, current.get("NUMERO"));
        deleteBasesStatement.executeUpdate();
    }

    /**
     * Each base is a three-element array of account, allocation and amount. CODIGO is numbered
     * from 1 within each call, so two bases are stored as CODIGO 1 and 2.
     */
    private void insertBases(XArray bases) throws SQLException {

        if (insertBasesStatement == null) {
            String table = isIssued() ? "IVADREP" : "IVADSOP";
            insertBasesStatement = prepare("INSERT INTO " + table
                    + "(ANYO,SERIE,NUMERO,CODIGO,CUENTA,IMPUTACION,IMPORTE) VALUES (?,?,?,?,?,?,?)");
        }

        SQLRow current = getCurrentRow();
        // The key parameters are set once. For each base only parameters four to seven are
        // replaced.
        int i = 1;
        insertBasesStatement.setObject(i++, current.get("ANYO"));
        insertBasesStatement.setObject(i++, current.get("SERIE"));
        insertBasesStatement.setObject(i++, current.get("NUMERO"));
        int values = i;
        int key = 1;

        Iterator j = bases.iterator();
        while (j.hasNext()) {
            int k = values;
            XArray base = (XArray) j.next();
            insertBasesStatement.setObject(k++, Integer.valueOf(key++));
            insertBasesStatement.setObject(k++, base.get(0));
            insertBasesStatement.setObject(k++, base.get(1));
            insertBasesStatement.setObject(k++, base.get(2));
            insertBasesStatement.executeUpdate();
        }
    }

    /**
     * Adds up the four per-type amounts starting from zero. Every element must be non-null.
     */
    private BigDecimal sumAmounts(BigDecimal[] amounts) {
        BigDecimal sum = DecimalConstants.ZERO;
        for (BigDecimal amount : amounts) {
            sum = sum.add(amount);
        }
        return sum;
    }

    private boolean isIssued() {
        switch (getTableName()) {
            case "IVAREP":
                return true;
            case "IVASOP":
                return false;
        }
        throw new AssertionError();
    }

    private void generateJournal(XArray bases) throws SQLException {

        // A journal cannot be built without the breakdown, since its lines come from the bases.
        if (bases == null) {
            throw newError("No se ha definido el desglose de bases.");
        }

        SQLRow form = getCurrentRow();

        // These hold one slot per VAT type 1 to 4, converted with CAMBIO: taxBases from IVABIM,
        // receivedVats from RECBIM, issuedVats from the IVA tax and receivedSurcharges from the
        // REC tax. The names follow the code, not what the columns hold.
        BigDecimal[] taxBases = new BigDecimal[4];
        BigDecimal[] receivedVats = new BigDecimal[4];
        BigDecimal[] issuedVats = new BigDecimal[4];
        BigDecimal[] receivedSurcharges = new BigDecimal[4];

        for (int i = 1; i <= 4; i++) {
            taxBases[i - 1] = amountInCurrency("IVABIM" + i);
            receivedVats[i - 1] = amountInCurrency("RECBIM" + i);
            issuedVats[i - 1] = taxInCurrency("IVABIM" + i, "IVAPOR" + i, "IVAIMP" + i);
            receivedSurcharges[i - 1] = taxInCurrency("RECBIM" + i, "RECPOR" + i, "RECIMP" + i);
        }

        BigDecimal exemptBase = amountInCurrency("BASEEX");
        BigDecimal prepaidBase = amountInCurrency("PRONPAGO");
        BigDecimal expenses = amountInCurrency("GASTOSF");
        // The retained amount is recomputed from BASERET and PORRET whenever CAMBIO is not one.
        BigDecimal retained = taxInCurrency("BASERET", "PORRET", "IMPRET");

        // subtotal adds up the IVA bases, surchargeSum the IVA taxes, vatSum the REC bases and
        // freeVatSum the REC taxes.
        BigDecimal subtotal = sumAmounts(taxBases);
        BigDecimal surchargeSum = sumAmounts(issuedVats);
        BigDecimal vatSum = sumAmounts(receivedVats);
        BigDecimal freeVatSum = sumAmounts(receivedSurcharges);

        BigDecimal baseAmount = subtotal.add(exemptBase).add(expenses).subtract(retained);

        // Here the local exempt is simply isIssued(), and it hides the field of the same name.
        // pass is true only for IVASOP rows when the REQUIV parameter is off; in that case the REC
        // bases count toward the base amount.
        boolean exempt = isIssued();
        boolean pass = !equivalenceRegime && !exempt;

        if (pass) {
            baseAmount = baseAmount.add(vatSum);
        }

        // For example, with IVABIM1 100.00, IVAIMP1 21.00, CAMBIO 1 and every other amount zero,
        // main is 121.00.
        BigDecimal main = baseAmount.add(surchargeSum).add(freeVatSum);

        // An entry that totals zero creates no journal entry and leaves ASIENTO null.
        if (main.signum() == 0) {
            form.setNull("ASIENTO");
            return;
        }

        loadVatAccounts();
        boolean mainIsDebit;
        boolean contraIsDebit;
        // IVAREP entries put the contact total on the debit side and everything else on the credit
        // side. IVASOP entries do the opposite.
        if (exempt) {
            mainIsDebit = true;
            contraIsDebit = false;
        } else {
            mainIsDebit = false;
            contraIsDebit = true;
        }

        // Type "X" swaps both sides. Deferred type "D" uses the CIVARD and CIVASD accounts, and
        // checkDeferredAccounts requires an account for each VAT type that has tax.
        boolean rectify = invoiceType.equals("X");
        boolean isDeferred = invoiceType.equals("D");
        if (rectify) {
            mainIsDebit = !mainIsDebit;
            contraIsDebit = !contraIsDebit;
        }
        String[] vatAccounts = salesVatAccounts;
        String[] surchargeAccounts = purchaseVatAccounts;
        if (isDeferred) {
            vatAccounts = deferredSalesVatAccounts;
            surchargeAccounts = deferredPurchaseVatAccounts;
            checkDeferredAccounts(issuedVats);
        }
        journal.clearState();
        SQLRow parent = journal.getCurrentRow();
        // The header takes the form's current ASIENTO as CODIGO. After the header is inserted, the
        // form takes back whatever CODIGO the header holds, so the lines below point to it.
        parent.set("CODIGO", form.get("ASIENTO"));
        parent.set("FECHA", form.get("FECHAREG"));
        // IVAREP rows post to the DIARIOR journal and IVASOP rows to DIARIOS.
        parent.set("DIARIO", exempt ? receivedJournal : issuedJournal);
        journal.insert();
        form.set("ASIENTO", parent.get("CODIGO"));
        String intermediary = contactAccount();
        Integer trunk;
        // The concept code depends on the sign of the total and on the table. For example, a
        // negative IVAREP total uses CONNEGR and a positive IVASOP total uses CONPOSS.
        if (main.signum() < 0) {
            trunk = exempt ? receivedNegativeAccount : issuedNegativeAccount;
        } else {
            trunk = exempt ? receivedPositiveAccount : issuedPositiveAccount;
        }
        String note = exempt ? form.getString("DOCUMENTO") : entryNote();

        int line = 1;

        // In the reverse-charge case the contact line carries only baseAmount, because the
        // self-charged VAT is booked further down as balanced pairs. When there is exactly one
        // base, its account is used as the contra account.
        BigDecimal drawn = isReverseChargeCase() ? baseAmount : main;
        if (drawn.signum() != 0) {
            String subAccount = null;
            if (bases.size() == 1) {
                subAccount = (String) ((XArray) bases.get(0)).get(0);
            }
            addLine(line++, intermediary, trunk, note, subAccount, mainIsDebit, drawn, null);
        }
        // payable is what the breakdown lines must add up to: BASEEX plus PRONPAGO plus the IVA
        // bases, plus the REC bases when pass is true and, outside reverse charge, the REC taxes.
        // For example, with IVABIM1 100.00, a single base of 90.00 leaves a remainder of 10.00 and
        // fails.
        BigDecimal payable = exemptBase.add(prepaidBase).add(subtotal);
        if (pass) {
            payable = payable.add(vatSum);
            if (!isReverseChargeCase()) {
                payable = payable.add(freeVatSum);
            }
        }

        // Whatever remains after subtracting the breakdown must be zero.
        for (Object obj : bases) {
            XArray base = (XArray) obj;
            String account = (String) base.get(0);
            String allocator = (String) base.get(1);
            BigDecimal amount = (BigDecimal) base.get(2);
            // Zero-amount bases get no journal line. Subtracting them would not change payable
            // anyway.
            if (amount.signum() != 0) {
                payable = payable.subtract(amount);
                addLineWithNote(line++, account, trunk, note, intermediary, contraIsDebit, amount, allocator, null);
            }
        }
        if (payable.signum() != 0) {
            throw newError("La suma de los importes de las cuentas del desglose "
                    + "no coincide con la base imponible. Resto: " + payable);
        }
        // Loads the client's own accounts. prepaymentAccount, expenseAccount and withholdingAccount read them
        // for issued invoices, so this query must run before those calls.
        if (exempt) {
            queryClientAccounts();
        }
        // The prepayment and withholding lines go on the contact side and the expense line on the
        // opposite side. Each line is added only when its amount is non-zero.
        if (prepaidBase.signum() != 0) {
            addLine(line++, prepaymentAccount(), trunk, note, intermediary, mainIsDebit, prepaidBase, null);
        }
        if (expenses.signum() != 0) {
            addLine(line++, expenseAccount(), trunk, note, intermediary, contraIsDebit, expenses, null);
        }
        if (retained.signum() != 0) {
            addLine(line++, withholdingAccount(), trunk, note, intermediary, mainIsDebit, retained, null);
        }

        if (isReverseChargeCase()) {

            String receivedAccount;
            String issuedAccount;
            // With ISP, the account pair depends on TIPOPER: "I" uses the intra pair, "X" the
            // import pair and anything else the national pair. Without ISP, only operation type
            // "I" can reach this branch, and it uses the INTRAREP and INTRASOP accounts.
            if (reverseCharge) {
                if ("I".equals(operationType)) {
                    receivedAccount = ispReceivedIntra;
                    issuedAccount = ispIssuedIntra;
                } else if ("X".equals(operationType)) {
                    receivedAccount = ispReceivedImport;
                    issuedAccount = ispIssuedImport;
                } else {
                    assert "N".equals(operationType);
                    receivedAccount = ispReceivedNational;
                    issuedAccount = ispIssuedNational;
                }
            } else {
                assert "I".equals(operationType);
                receivedAccount = intraReceivedAccount;
                issuedAccount = intraIssuedAccount;
            }

            // Each VAT type with tax adds a debit to issuedAccount and an equal credit to
            // receivedAccount, so the pair nets to zero. When pass is false, the REC tax is added
            // into the pair amount.
            for (int i = 0; i < 4; i++) {
                BigDecimal bcopy = issuedVats[i];
                if (!pass) {
                    bcopy = bcopy.add(receivedSurcharges[i]);
                }
                if (bcopy.signum() != 0) {
                    addLine(line++, issuedAccount, trunk, note, receivedAccount, true, bcopy, null);
                    addLine(line++, receivedAccount, trunk, note, issuedAccount, false, bcopy, null);
                }
            }
        } else {

            for (int i = 0; i < 4; i++) {
                if (issuedVats[i].signum() != 0) {
                    String account;
                    // IVAREP tax goes to the CIVAR account of its type. IVASOP tax goes to the
                    // IVARECC parameter when RECC is set, and otherwise to the CIVAS account of
                    // its type.
                    if (exempt) {
                        account = vatAccounts[i];
                    } else if (equivalenceSurcharge) {
                        account = receivedVatAccount;
                    } else {
                        account = surchargeAccounts[i];
                    }
                    addLine(line++, account, trunk, note, intermediary, contraIsDebit, issuedVats[i], null);
                }
            }
            // When pass is true, the REC amounts are already part of the breakdown lines.
            // Otherwise each REC tax gets its own line, on CRECR for IVAREP or on CRECS for
            // IVASOP.
            if (!pass) {
                for (int i = 0; i < 4; i++) {
                    if (receivedSurcharges[i].signum() != 0) {
                        String account;
                        if (exempt) {
                            account = salesSurchargeAccounts[i];
                        } else {
                            account = purchaseSurchargeAccounts[i];
                        }
                        addLine(line++, account, trunk, note, intermediary, contraIsDebit, receivedSurcharges[i], null);
                    }
                }
            }
        }

        // DUA lines are added only for IVASOP rows that reference a DUA. The counter account is
        // the TRDUDAT parameter when the row's TRDUDAT flag is set, and the contact account
        // otherwise.
        if (!isIssued() && duaImportVat != null) {
            String imputation = buildDuaRef(form);
            String counterAccount = form.getBoolean("TRDUDAT") ? duaAccount : intermediary;

            // Import VAT is booked as an equal pair between the counter account and IVAIMPORT. A
            // missing IVAIMPORT parameter fails only when there is import VAT to book.
            if (duaImportVat.signum() != 0) {
                if (importVatAccount == null) {
                    throw newError("No se ha definido la cuenta de IVA de importación.");
                }
                String memo = "IVA DUA importación " + imputation;
                addLine(line++, counterAccount, trunk, note, importVatAccount, mainIsDebit, duaImportVat, memo);
                addLine(line++, importVatAccount, trunk, note, counterAccount, contraIsDebit, duaImportVat, memo);
            }
            // The tariffs are booked once in full on the contact side and then split by account on
            // the other side. loadDuaDistribution returns shares that add up to the full amount,
            // so the entry balances.
            if (duaTariffs.signum() != 0) {
                String memo = "Aranceles DUA importación " + imputation;
                addLine(line++, counterAccount, trunk, note, null, mainIsDebit, duaTariffs, memo);
                Map map = loadDuaDistribution(form);
                Iterator j = map.entrySet().iterator();
                while (j.hasNext()) {
                    Map.Entry e = (Map.Entry) j.next();
                    String account = (String) e.getKey();
                    BigDecimal amount = (BigDecimal) e.getValue();
                    addLine(line++, account, trunk, note, counterAccount, contraIsDebit, amount, memo);
                }
            }
        }
    }

    /**
     * Builds "TRDUANYO.TRDUSERIE.TRDUNUMERO", which is used in the DUA line memos.
     */
    private String buildDuaRef(SQLRow form) {
        return form.get("TRDUANYO") + "." + form.get("TRDUSERIE") + "."
                + form.get("TRDUNUMERO");
    }

    // Spreads the DUA tariffs over the DUA's base breakdown; the last account takes the rounding remainder.
    private Map loadDuaDistribution(SQLRow form) throws SQLException {
        // Reads the breakdown rows of the referenced DUA row in CODIGO order.
        if (distributionStatement == null) {
            distributionStatement = prepare("SELECT CUENTA,IMPORTE FROM IVADSOP "
                    + "ORDER BY ANYO,SERIE,NUMERO,CODIGO INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        int i = 1;
        distributionStatement.setObject(i++, form.get("TRDUANYO"));
        distributionStatement.setObject(i++, form.get("TRDUSERIE"));
        distributionStatement.setObject(i++, form.get("TRDUNUMERO"));
        ResultSet rs = distributionStatement.executeQuery();
        // A LinkedHashMap keeps accounts in the order they are first seen and adds up repeated
        // accounts into a single entry.
        Map result = new LinkedHashMap();
        BigDecimal total = DecimalConstants.ZERO;
        while (rs.next()) {
            BigDecimal amount = rs.getBigDecimal("IMPORTE");
            BigDecimal previous = (BigDecimal) result.get(rs.getString("CUENTA"));
            result.put(rs.getString("CUENTA"), previous == null ? amount : previous.add(amount));
            total = total.add(amount);
        }
        // limit counts down from the breakdown total and reaches zero at the last entry, which
        // then takes the rounding remainder. For example, tariffs of 10.00 over three accounts of
        // 1 each give 3.33, 3.33 and 3.34.
        BigDecimal limit = total;
        BigDecimal remaining = duaTariffs;
        Iterator j = result.entrySet().iterator();
        while (j.hasNext()) {
            Map.Entry e = (Map.Entry) j.next();
            BigDecimal amount = (BigDecimal) e.getValue();
            limit = limit.subtract(amount);
            BigDecimal tariff = amount.multiply(duaTariffs).divide(total, 2, RoundingMode.HALF_UP);
            remaining = remaining.subtract(tariff);
            if (limit.signum() == 0) {
                tariff = tariff.add(remaining);
            }
            // Accounts whose share rounds to zero are dropped, so they get no journal line.
            if (tariff.signum() == 0) {
                j.remove();
                continue;
            }
            e.setValue(tariff);
        }
        return result;
    }

    /**
     * Any VAT type that has tax needs a deferred VAT account: CIVARD for IVAREP and CIVASD for
     * IVASOP.
     */
    private void checkDeferredAccounts(BigDecimal[] amounts) throws SQLException {
        String[] accounts = isIssued() ? deferredSalesVatAccounts
                : deferredPurchaseVatAccounts;
        for (int i = 0; i < 4; i++) {
            if (amounts[i].signum() != 0 && accounts[i] == null) {
                throw newError("No se ha definido la cuenta de IVA diferido en el tipo " + (i + 1) + ".");
            }
        }
    }

    private void deleteJournal(Integer id) throws SQLException {
        // The journal editor may not exist yet on update or delete, so it is created here as well.
        if (journal == null) {
            journal = new JournalEntryEditor();
            journal.attach(this);
        }
        journal.clearState();
        // Loads the entry by its CODIGO and then deletes it.
        journal.fetchByKey(new Object[]{id});
        journal.delete();
    }

    /**
     * Looks up the contact's own account in CONTACTOS by CONTIP and CONCOD. This is the
     * intermediary account used on every journal line.
     */
    private String contactAccount() throws SQLException {
        if (contactStatement == null) {
            contactStatement = prepare("SELECT CUENTA FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
        }
        SQLRow form = getCurrentRow();
        contactStatement.setObject(1, form.get("CONTIP"));
        contactStatement.setObject(2, form.get("CONCOD"));
        ResultSet rs = contactStatement.executeQuery();
        rs.next();
        return rs.getString(1);
    }

    private boolean isReverseChargeCase() {
        // Reads the ISP flag as a primitive, so loadSeriesInfo must have run first.
        return isReverseChargeCase(isIssued(), reverseCharge.booleanValue(), operationType);
    }

    private static boolean isReverseChargeCase(boolean exempt, boolean autoInvoice, String operationType) {
        // True only for IVASOP rows whose series has ISP or operation type "I". For example, a
        // received row with op "I" and no ISP gives true, while any IVAREP row gives false.
        return !exempt && (autoInvoice || operationType.equals("I"));
    }

    /**
     * Looks up the withholding, prepayment and expense accounts of the client with code CONCOD.
     * The three account methods read the result afterwards.
     */
    private void queryClientAccounts() throws SQLException {
        if (clientQuery == null) {
            clientQuery = createQuery("SELECT CURETFIS,CUDPPAGO,CUGASFIN FROM CLIENTES WHERE CODIGO=?");
        }
        clientQuery.set(1, getCurrentRow().get("CONCOD"));
        clientQuery.run();
    }

    /**
     * For IVAREP rows, the client's CUDPPAGO is used when set, and otherwise the DPPAGOR
     * parameter. IVASOP rows use DPPAGOS.
     */
    private String prepaymentAccount() {
        if (isIssued()) {
            String account = clientQuery.getString("CUDPPAGO");
            return account == null ? receivedPrepaymentAccount : account;
        }
        return issuedPrepaymentAccount;
    }

    /**
     * For IVAREP rows, the client's CUGASFIN is used when set, and otherwise GASFINR. IVASOP rows
     * use GASFINS.
     */
    private String expenseAccount() {
        if (isIssued()) {
            String account = clientQuery.getString("CUGASFIN");
            return account == null ? receivedExpenseAccount : account;
        }
        return issuedExpenseAccount;
    }

    /**
     * For IVAREP rows, the client's CURETFIS is used when set, and otherwise RETFISR. IVASOP rows
     * prefer the supplier's RETCUENTA and fall back to RETFISS.
     */
    private String withholdingAccount() {
        if (isIssued()) {
            String account = clientQuery.getString("CURETFIS");
            return account == null ? receivedWithholdingAccount : account;
        }
        return retentionAccount == null ? issuedWithholdingAccount : retentionAccount;
    }

    private void loadTaxFlags(SQLRow form) throws SQLException {
        if (isIssued()) {
            equivalenceSurcharge = false;
            retentionAccount = null;
            return;
        }
        PreparedStatement ps;
        Object type = form.get("CONTIP");
        // Contact type "P" is looked up in PROVEEDORES and "A" in ACREEDORES. Any other type
        // throws a plain SQLException.
        if (type.equals("P")) {
            if (providerStatement == null) {
                providerStatement = prepare("SELECT RECC,RETCUENTA FROM PROVEEDORES WHERE CODIGO=?");
            }
            ps = providerStatement;
        } else if (type.equals("A")) {
            if (creditorStatement == null) {
                creditorStatement = prepare("SELECT RECC,RETCUENTA FROM ACREEDORES WHERE CODIGO=?");
            }
            ps = creditorStatement;
        } else {
            throw new SQLException();
        }
        ps.setObject(1, form.get("CONCOD"));
        ResultSet rs = ps.executeQuery();
        rs.next();
        equivalenceSurcharge = rs.getBoolean("RECC");
        retentionAccount = rs.getString("RETCUENTA");
    }

    /**
     * Uses the key of the given row, so update checks the edited key and delete checks the stored
     * key.
     */
    private void checkLockForRow(SQLRow row) throws SQLException {
        checkLastInSeries(row.getInteger("ANYO"), row.getString("SERIE"),
                row.getInteger("NUMERO"));
    }


    public void checkLastInSeries(Integer year, String serie, Integer number) throws SQLException {

        // With a null number, the descending query covers the whole series for that year, so its
        // first row is the highest number. The check fails when that number is not the one being
        // changed.
        ResultSet rs = queryPreviousInSeries(year, serie, null);
        if (rs.next() && number.intValue() != rs.getInt("NUMERO")
                || queryNextInSeries(Integer.valueOf(year.intValue() + 1), serie, Integer.valueOf(0)).next()) {
            if (checkSeriesGap(year, serie, number)) {
                throw new SQLException("La factura " + year + "-" + serie + "." + number + " "
                        + "no es la última de su serie.\n"
                        + "No se puede modificar ni borrar.");
            }
        }
    }

    private void checkLockDate(SQLRow row) throws SQLException {
        // Deferred series skip the lock-date check entirely.
        if (invoiceType.equals("D")) {
            return;
        }
        boolean reverse = operationType.equals("X");
        // IVASOP import rows ("X") on a DUA-enabled series are checked by DUAFECHAREG, and all
        // other rows by FECHAREG. The operand order keeps duaEnabled, which is null for IVAREP,
        // from being unboxed.
        String columnName = isIssued() == false && reverse == true
                && duaEnabled.booleanValue() == true ? "DUAFECHAREG" : "FECHAREG";
        XDate registered = row.getDate(columnName);
        // The date may be empty only on import rows. The assertion states this but runs only with
        // assertions enabled.
        if (registered == null) {
            assert reverse;
            return;
        }
        // A date equal to the lock date is rejected too, because the comparison uses >=.
        if (lockDate != null && lockDate.compareTo(registered) >= 0) {
            throw new SQLException("El registro de IVA está bloqueado hasta la fecha '"
                    + lockDate.getDMY() + "'.");
        }
    }

    private void checkRegistrationDates() throws SQLException {
        // The fiscal year is always checked. The order-in-series check is skipped for deferred and
        // import series.
        checkFiscalYear();
        if (invoiceType.equals("D") || operationType.equals("X")) {
            return;
        }
        try {
            checkDateOrder();
        } catch (SQLException e) {
            // On IVAREP, a date-order problem is an error when ERRNUMR is set and a warning in
            // ERRORFECHA otherwise. On IVASOP it becomes a warning only when AVINUMS is set and is
            // ignored otherwise.
            if (isIssued() == true) {
                if (numberErrorRaise) {
                    throw e;
                }
                getStateRow().set("ERRORFECHA", Diagnostics.messageOf(e));
            } else if (duplicateCheckIssued) {
                getStateRow().set("ERRORFECHA", Diagnostics.messageOf(e));
            }
        }
    }

    private void checkDocumentDate() throws SQLException {
        SQLRow form = getCurrentRow();
        XDate registered = form.getDate("FECHAREG");
        // Sin fecha de documento vale la de registro, de la que vencen los cobros y pagos.
        if (form.isNull("FECHADOC")) {
            form.set("FECHADOC", registered);
        }
        // An equal document date is allowed. Only a document date later than the registration date
        // fails.
        if (form.getDate("FECHADOC").compareTo(registered) > 0) {
            throw newError("La fecha del documento no puede ser "
                    + "mayor que la de registro.");
        }
    }

    private void checkFiscalYear() throws SQLException {
        SQLRow form = getCurrentRow();
        int exercise = form.getInt("ANYO");
        XDate registered = form.getDate("FECHAREG");
        if (fiscalYear == null) {
            fiscalYear = new FiscalYearCalculator();
            fiscalYear.attach(this);
        }
        // ANYO must match the fiscal year that FiscalYearCalculator gives for FECHAREG. For
        // example, ANYO 7 fails when the registration date belongs to year 8.
        if (exercise != fiscalYear.getFiscalYear(registered)) {
            throw newError("La fecha de registro '" + registered.getDMY() + "' "
                    + "no corresponde al ejercicio " + exercise + ".");
        }
    }

    private ResultSet queryNextInSeries(Integer seq, String seriesKey, Integer numeric)
            throws SQLException {
        if (nextNumberStatement == null) {
            nextNumberStatement = prepare("SELECT NUMERO,FECHAREG FROM "
                    + getTableName() + " ORDER BY ANYO,SERIE,NUMERO"
                    + " INDEX ANYO=?,SERIE=?,NUMERO>?");
            // Callers read at most the first row, so one row per fetch is enough.
            nextNumberStatement.setFetchSize(1);
        }
        nextNumberStatement.setObject(1, seq);
        nextNumberStatement.setObject(2, seriesKey);
        // The INDEX bounds are inclusive: number+1 here and number-1 in the descending query.
        // Example: for 10, the neighbours considered are 11 and above, and 9 and below.
        nextNumberStatement.setObject(3, Integer.valueOf(numeric.intValue() + 1));
        return nextNumberStatement.executeQuery();
    }

    /**
     * Returns the rows below the given number, highest first. A null number uses Integer.MAX_VALUE
     * as the bound, so the whole series for that year is included.
     */
    private ResultSet queryPreviousInSeries(Integer seq, String seriesKey, Integer numeric)
            throws SQLException {
        if (lastNumberStatement == null) {
            lastNumberStatement = prepare("SELECT NUMERO,FECHAREG FROM " + getTableName()
                    + " ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC"
                    + " INDEX ANYO=?,SERIE=?,NUMERO>?");
            lastNumberStatement.setFetchSize(1);
        }
        lastNumberStatement.setObject(1, seq);
        lastNumberStatement.setObject(2, seriesKey);
        lastNumberStatement.setObject(3, Integer.valueOf(numeric == null ? Integer.MAX_VALUE : numeric.intValue() - 1));
        return lastNumberStatement.executeQuery();
    }

    private void checkDateOrder() throws SQLException {

        boolean hasGap = false;
        XDate lowerDate = null;
        XDate higherDate = null;
        SQLRow form = getCurrentRow();
        Integer seq = form.getInteger("ANYO");
        String seriesKey = form.getString("SERIE");
        Integer numeric = form.getInteger("NUMERO");
        XDate registered = form.getDate("FECHAREG");

        // The nearest lower number must not be registered after this row, and the nearest higher
        // number must not be registered before it. For example, if number 9 is registered later
        // than number 10, editing 10 fails.
        ResultSet lRs = queryPreviousInSeries(seq, seriesKey, numeric);
        if (lRs.next()) {
            lowerDate = (XDate) lRs.getDate("FECHAREG");
            if (lowerDate.compareTo(registered) > 0) {
                hasGap = true;
            }
        }
        // With no number yet, only the previous query runs, and it compares against the highest
        // number in the series.
        if (numeric != null) {
            ResultSet hRs = queryNextInSeries(seq, seriesKey, numeric);
            if (hRs.next()) {
                higherDate = (XDate) hRs.getDate("FECHAREG");
                if (higherDate.compareTo(registered) < 0) {
                    hasGap = true;
                }
            }
        }
        if (hasGap) {
            StringBuilder sb = new StringBuilder("La fecha del registro debería ser ");
            // The message names every neighbour date that was found, even when only one of them is
            // out of order.
            if (lowerDate != null) {
                sb.append("mayor o igual que ");
                sb.append(lowerDate.getDMY());
            }
            if (higherDate != null) {
                if (lowerDate != null) {
                    sb.append(" y ");
                }
                sb.append("menor o igual que ");
                sb.append(higherDate.getDMY());
            }
            sb.append('.');
            throw newError(sb.toString());
        }
    }

    // Issued invoices always get a document number; received ones only when the series generates it.
    private boolean needsDocumentNumber() {
        if (!isIssued()) {
            return autoDocument != null && autoDocument.booleanValue() == true;
        }
        SQLRow form = getCurrentRow();
        // An IVAREP row with no DOCUMENTO gets the literal text NULL. insert then replaces it with
        // buildDocumentNumber, because this method returns true.
        if (form.isNull("DOCUMENTO")) {
            form.set("DOCUMENTO", "NULL");
        }
        return true;
    }

    private void buildDocumentNumber() {
        SQLRow form = getCurrentRow();
        // For example, SERIE B and NUMERO 3 give "B.3". An IVASOP series with DOCAUTO prefixes
        // ANYO, so ANYO 24 gives "24-B.3".
        String document = form.get("SERIE") + "." + form.get("NUMERO");
        if (autoDocument != null && autoDocument.booleanValue() == true) {
            document = form.get("ANYO") + "-" + document;
        }
        form.set("DOCUMENTO", document);
    }

    private void validateAll(boolean needsValidation) throws SQLException {
        // loadSeriesInfo must come first, because later checks read invoiceType, operationType,
        // exempt and duaEnabled. checkDocumentDate fills FECHADOC before checkDuplicates compares
        // it.
        loadSeriesInfo(getCurrentRow());
        checkExemptAndCashRegime();
        checkTicketRange();
        loadDuaData();
        checkDuaData();
        checkRegistrationDates();
        checkDocumentDate();
        checkDuplicates(needsValidation);
    }

    private void checkExemptAndCashRegime() throws SQLException {
        SQLRow form = getCurrentRow();
        String docNumber = form.getString("SERIE");

        // An exempt series needs every IVA and REC base and tax of all four types to be zero.
        if (exempt) {
            for (int i = 1; i <= 4; i++) {
                if (form.getBigDecimal("IVABIM" + i).signum() != 0
                        || form.getBigDecimal("IVAIMP" + i).signum() != 0
                        || form.getBigDecimal("RECBIM" + i).signum() != 0
                        || form.getBigDecimal("RECIMP" + i).signum() != 0) {
                    throw newError("La serie de IVA '" + docNumber + "' sólo admite bases exentas.");
                }
            }
        }

        // With RECC set, every REC tax must be zero and at least one IVA tax must be non-zero.
        if (equivalenceSurcharge) {
            boolean allExempt = true;
            for (int i = 1; i <= 4; i++) {
                if (form.getBigDecimal("IVAIMP" + i).signum() != 0) {
                    allExempt = false;
                }
                if (form.getBigDecimal("RECIMP" + i).signum() != 0) {
                    throw newError("El régimen especial del criterio de caja"
                            + " no admite IVA no deducible. Serie '" + docNumber + "'.");
                }
            }
            if (allExempt) {
                throw newError("El régimen especial del criterio de caja"
                        + " no admite facturas exentas. Serie '" + docNumber + "'.");
            }
        }
    }

    private void checkTicketRange() throws SQLException {
        SQLRow form = getCurrentRow();
        // IVAREP ticket series ("T") need both the first and the last ticket number.
        if (isIssued() && invoiceType.equals("T")) {
            if (form.isNull("TICKETINI") || form.isNull("TICKETFIN")) {
                throw newError("No se han indicado los tickets inicio y fin.");
            }
        }
    }

    private void loadDuaData() throws SQLException {
        if (isIssued()) {
            return;
        }
        SQLRow form = getCurrentRow();
        if (form.isNull("TRDUANYO")) {
            return;
        }
        if (duaStatement == null) {
            duaStatement = prepare("SELECT DUANUMERO,DUAARANCEL,DUAIMP1+DUAIMP2+DUAIMP3+DUAIMP4"
                    + " FROM IVASOP WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        int i = 1;
        duaStatement.setObject(i++, form.get("TRDUANYO"));
        duaStatement.setObject(i++, form.get("TRDUSERIE"));
        duaStatement.setObject(i++, form.get("TRDUNUMERO"));
        ResultSet rs = duaStatement.executeQuery();

        // The referenced IVASOP row must exist and carry a DUANUMERO. Its tariff and the sum of
        // its four DUA taxes become duaTariffs and duaImportVat.
        rs.next();
        if (rs.getObject("DUANUMERO") == null) {
            throw newError("El transitario hace referencia a una factura sin DUA.");
        }
        duaTariffs = rs.getBigDecimal("DUAARANCEL");
        duaImportVat = rs.getBigDecimal(3);

        if (transitStatement == null) {
            transitStatement = prepare("SELECT ANYO,SERIE,NUMERO FROM IVASOP"
                    + " ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO"
                    + " INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");
        }

        i = 1;
        transitStatement.setObject(i++, form.get("TRDUANYO"));
        transitStatement.setObject(i++, form.get("TRDUSERIE"));
        transitStatement.setObject(i++, form.get("TRDUNUMERO"));
        rs = transitStatement.executeQuery();
        // At most one IVASOP row may reference a given DUA, and that row must be the current one.
        // Finding another row, or a second matching row, fails.
        if (rs.next()) {
            if (!form.get("ANYO").equals(rs.getObject("ANYO"))
                    || !form.get("SERIE").equals(rs.getObject("SERIE"))
                    || !form.get("NUMERO").equals(rs.getObject("NUMERO"))
                    || rs.next()) {
                throw newError("El dua " + form.get("TRDUANYO") + "." + form.get("TRDUSERIE")
                        + "." + form.get("TRDUNUMERO") + " "
                        + "ya tiene asignado el transitario "
                        + rs.getObject("ANYO") + "." + rs.getObject("SERIE")
                        + "." + rs.getObject("NUMERO"));
            }
        }
    }

    private void checkDuaData() throws SQLException {
        if (isIssued()) {
            return;
        }
        SQLRow form = getCurrentRow();
        // Any non-zero DUA base counts as DUA data being present.
        boolean hasBases = false;
        String[] list = new String[]
                {"DUABASEEX", "DUABIM1", "DUABIM2", "DUABIM3", "DUABIM4"};
        for (String req : list) {
            if (form.getBigDecimal(req).signum() != 0) {
                hasBases = true;
                break;
            }
        }
        // Entering any DUA field requires an import series (TIPOPER "X") with DUA enabled. It also
        // requires all four pieces: number, at least one base, DUA date and DUA registration date.
        if (!form.isNull("DUANUMERO") || hasBases || !form.isNull("DUAFECHA")
                || !form.isNull("DUAFECHAREG")) {
            if (!operationType.equals("X") || !duaEnabled.booleanValue()) {
                throw newError("La serie de IVA no permite introducir DUA.");
            }
            if (form.isNull("DUANUMERO") || !hasBases || form.isNull("DUAFECHA")
                    || form.isNull("DUAFECHAREG")) {
                throw newError("Los datos del DUA están incompletos.");
            }
        }
    }

    private void checkNotClosedModify() throws SQLException {
        // A row whose stored DIFANYO is set cannot be updated, whatever its series type.
        if (!getOriginalRow().isNull("DIFANYO")) {
            throw newError("No se puede modificar el IVA diferido finalizado.");
        }
    }

    private void checkNotClosedDelete() throws SQLException {
        // Deletion is blocked only for deferred series whose stored DIFANYO is set.
        if (!getOriginalRow().isNull("DIFANYO") && invoiceType.equals("D")) {
            throw newError("No se puede borrar el IVA diferido finalizado.");
        }
    }

    private BigDecimal sumBases(NamedRow b, boolean reverse,
                                String operationType) throws SQLException {
        // Passes the table side and REQUIV from this form, so the same total can be computed for
        // the current row or for a candidate row.
        return computeBaseTotal(isIssued(), equivalenceRegime, b, reverse,
                operationType);
    }

    /**
     * Works on stored amounts, without CAMBIO conversion. It adds BASEEX, GASTOSF and the IVA
     * bases, adds the REC bases when pass is true, and adds all taxes outside reverse charge. For
     * example, IVABIM1 100 and IVAIMP1 21 give 121, or 100 under reverse charge.
     */
    public static BigDecimal computeBaseTotal(boolean exempt, boolean equivalenceRegime, NamedRow b,
                                        boolean reverse, String operationType)
            throws SQLException {
        boolean pass = !equivalenceRegime && !exempt;
        BigDecimal sum = getAmount(b, "BASEEX").add(getAmount(b, "GASTOSF"));
        for (int i = 1; i <= 4; i++) {
            sum = sum.add(getAmount(b, "IVABIM" + i));
        }
        if (pass) {
            for (int i = 1; i <= 4; i++) {
                sum = sum.add(getAmount(b, "RECBIM" + i));
            }
        }
        if (!isReverseChargeCase(exempt, reverse, operationType)) {
            for (int i = 1; i <= 4; i++) {
                sum = sum.add(getAmount(b, "IVAIMP" + i))
                        .add(getAmount(b, "RECIMP" + i));
            }
        }
        return sum;
    }

    private BigDecimal computeTotal() throws SQLException {
        return computeNetTotal(isIssued(), equivalenceRegime, getCurrentRow(),
                reverseCharge.booleanValue(), operationType);
    }

    public static BigDecimal computeNetTotal(boolean exempt, boolean equivalenceRegime,
                                             NamedRow b, boolean reverse,
                                             String operationType) throws SQLException {
        // The net total is the base total minus IMPRET. For example, 121 with IMPRET 15 gives 106.
        return computeBaseTotal(exempt, equivalenceRegime, b, reverse,
                operationType).subtract(getAmount(b, "IMPRET"));
    }

    private static BigDecimal getAmount(NamedRow b, String column) throws SQLException {
        // Reads the column as a BigDecimal. The callers add the results directly, so each column
        // read must be non-null.
        return (BigDecimal) b.getObject(column);
    }

    private void postAccounting(XArray replaced) throws SQLException {

        BigDecimal total = computeTotal();
        // A row that totals zero sends no posting.
        if (total.signum() == 0) {
            return;
        }
        if (invoiceType.equals("X")) {
            total = total.negate();
        }
        if (isIssued()) {
            sendIssuedInvoice(total, replaced);
        } else {
            // DUA tariffs and import VAT are added to the posted amount only when they were booked
            // against the contact, that is when TRDUDAT is off. This matches the counter-account
            // choice in generateJournal.
            if (duaTariffs != null && !getCurrentRow().getBoolean("TRDUDAT")) {
                total = total.add(duaTariffs).add(duaImportVat);
            }
            sendReceivedInvoice(total, replaced);
        }
    }

    /**
     * Cancels the postings for the stored key, so an update that changes the key cancels the old
     * key's postings.
     */
    private void sendOrCancel() throws SQLException {
        if (isIssued()) {
            cancelIssuedInvoice();
        } else {
            cancelReceivedInvoice();
        }
    }

    private void sendIssuedInvoice(BigDecimal total, XArray replaced) throws SQLException {
        if (siiIssuedSender == null) {
            siiIssuedSender = new VatReceiptPoster();
            siiIssuedSender.attach(this);
        }
        SQLRow form = getCurrentRow();
        // Builds the command: INSERT, ANYO, SERIE, NUMERO, CONCOD, CAMBIO, total, DOCUMENTO,
        // FECHADOC, FORMAPAGO, then either DFPAGO1 and DFPAGO2 or the replacement array.
        rowBuffer.clear();
        rowBuffer.add("INSERT");
        rowBuffer.add(form.get("ANYO"));
        rowBuffer.add(form.get("SERIE"));
        rowBuffer.add(form.get("NUMERO"));
        rowBuffer.add(form.get("CONCOD"));
        rowBuffer.add(form.get("CAMBIO"));
        rowBuffer.add(total);
        rowBuffer.add(form.get("DOCUMENTO"));
        rowBuffer.add(form.get("FECHADOC"));
        rowBuffer.add(form.get("FORMAPAGO"));
        if (replaced == null) {
            rowBuffer.add(form.get("DFPAGO1"));
            rowBuffer.add(form.get("DFPAGO2"));
        } else {
            rowBuffer.add(replaced);
        }
        siiIssuedSender.processArray(rowBuffer);
    }

    private void cancelIssuedInvoice() throws SQLException {
        if (siiIssuedSender == null) {
            siiIssuedSender = new VatReceiptPoster();
            siiIssuedSender.attach(this);
        }
        // Only the key of the stored row is sent, after DELETE.
        SQLRow current = getOriginalRow();
        rowBuffer.clear();
        rowBuffer.add("DELETE");
        rowBuffer.add(current.get("ANYO"));
        rowBuffer.add(current.get("SERIE"));
        rowBuffer.add(current.get("NUMERO"));
        siiIssuedSender.processArray(rowBuffer);
    }

    private void sendReceivedInvoice(BigDecimal total, XArray replaced) throws SQLException {
        if (siiReceivedSender == null) {
            siiReceivedSender = new PaymentWriter();
            siiReceivedSender.attach(this);
        }
        SQLRow form = getCurrentRow();
        // The layout adds CONTIP before CONCOD and sends entryNote in the place that IVAREP
        // commands use for DOCUMENTO.
        rowBuffer.clear();
        rowBuffer.add("INSERT");
        rowBuffer.add(form.get("ANYO"));
        rowBuffer.add(form.get("SERIE"));
        rowBuffer.add(form.get("NUMERO"));
        rowBuffer.add(form.get("CONTIP"));
        rowBuffer.add(form.get("CONCOD"));
        rowBuffer.add(form.get("CAMBIO"));
        rowBuffer.add(total);
        rowBuffer.add(entryNote());
        rowBuffer.add(form.get("FECHADOC"));
        rowBuffer.add(form.get("FORMAPAGO"));
        if (replaced == null) {
            rowBuffer.add(form.get("DFPAGO1"));
            rowBuffer.add(form.get("DFPAGO2"));
        } else {
            rowBuffer.add(replaced);
        }
        siiReceivedSender.processArray(rowBuffer);
    }

    private void cancelReceivedInvoice() throws SQLException {
        if (siiReceivedSender == null) {
            siiReceivedSender = new PaymentWriter();
            siiReceivedSender.attach(this);
        }
        SQLRow current = getOriginalRow();
        rowBuffer.clear();
        rowBuffer.add("DELETE");
        rowBuffer.add(current.get("ANYO"));
        rowBuffer.add(current.get("SERIE"));
        rowBuffer.add(current.get("NUMERO"));
        siiReceivedSender.processArray(rowBuffer);
    }

    private void checkDuplicates(boolean needsValidation) throws SQLException {

        // The check runs only when the caller asks for it. The assertion states that this happens
        // only for IVASOP rows.
        if (!needsValidation) {
            return;
        }
        assert isIssued() == false;
        SQLRow form = getCurrentRow();
        XDate registered = form.getDate("FECHAREG");
        // The total is worked out once for the current row and compared against the total of each
        // candidate row.
        BigDecimal total = sumBases(form, reverseCharge.booleanValue(), operationType);

        // Candidates are searched six months before and after the registration date.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(registered);
        calendar.add(GregorianCalendar.MONTH, -6);
        XDate lower = new XDate(calendar);
        // The date is moved forward twelve months from the lowered date, so the window ends six
        // months after registration. Both bounds are excluded by the query.
        calendar.add(GregorianCalendar.MONTH, 12);
        XDate higher = new XDate(calendar);
        if (matchStatement == null) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ANYO,SERIE,NUMERO,FECHADOC,DOCUMENTO,");
            for (int i = 1; i <= 4; i++) {
                query.append("IVABIM" + i + ",IVAIMP" + i + ",");
                query.append("RECBIM" + i + ",RECIMP" + i + ",");
            }
            query.append("BASEEX,GASTOSF,S.ISP,S.TIPOPER ");
            query.append("FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO ");
            query.append("ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
            query.append("INDEX CONTIP=?,CONCOD=?,FECHAREG>?,FECHAREG<?");
            matchStatement = prepare(query.toString());
        }
        int i = 1;
        matchStatement.setObject(i++, form.get("CONTIP"));
        matchStatement.setObject(i++, form.get("CONCOD"));
        matchStatement.setObject(i++, lower);
        matchStatement.setObject(i++, higher);
        ResultSet rs = matchStatement.executeQuery();
        // The loop stops at the first candidate that is flagged, so at most one duplicate warning
        // is set.
        while (rs.next()) {
            if (isDuplicateCandidate(rs, total)) {
                break;
            }
        }
    }

    private boolean isDuplicateCandidate(ResultSet rs, BigDecimal total)
            throws SQLException {

        boolean reverse = rs.getBoolean("S.ISP");
        String operationType = rs.getString("S.TIPOPER");
        // Each candidate's total is computed with its own series' ISP and TIPOPER, and a different
        // total rules it out at once.
        if (total.compareTo(sumBases((NamedRow) rs, reverse, operationType)) != 0) {
            return false;
        }
        SQLRow form = getCurrentRow();
        // The row being saved is skipped when it is found among the candidates.
        if (form.getInt("ANYO") == rs.getInt("ANYO")
                && form.getString("SERIE").equals(rs.getString("SERIE"))
                && form.getInt("NUMERO") == rs.getInt("NUMERO")) {
            return false;
        }
        // With AVIDUPS off, a matching contact and total within the window is enough to flag a
        // duplicate.
        if (!duplicateCheckReceived) {
            return flagDuplicate(rs);
        }
        if (!form.getDate("FECHADOC").equals(rs.getObject("FECHADOC"))) {
            return false;
        }
        String docA = form.getString("DOCUMENTO");
        String docB = rs.getString("DOCUMENTO");
        // Documents match when both are null, or when one ends with the other, ignoring case. For
        // example, "F-0012" and "12" match, while a null and a non-null document do not.
        boolean same = docA == null && docB == null;
        if (docA != null && docB != null) {
            String A = docA.toUpperCase();
            String B = docB.toUpperCase();
            same = A.endsWith(B) || B.endsWith(A);
        }
        if (same) {
            return flagDuplicate(rs);
        }
        return false;
    }

    private boolean flagDuplicate(ResultSet rs) throws SQLException {
        String docA = rs.getObject("ANYO") + "-" + rs.getString("SERIE")
                + "." + rs.getObject("NUMERO");
        // Sets a warning in DUPLICADO instead of throwing, so the save still goes through.
        getStateRow().set("DUPLICADO", "El registro introducido puede "
                + "ser un duplicado de '" + docA + "'.");
        return true;
    }

    private SQLException newError(String msg) {
        // Every validation error ends with the current row's DOCUMENTO, which may be null.
        return new SQLException(msg + "\nDocumento: "
                + getCurrentRow().getString("DOCUMENTO"));
    }

    private boolean checkSeriesGap(Integer year, String serie, Integer number) {
        return true;
    }

    @Override
    public void close() throws SQLException {
        // TableForm is closed first. Each statement is then closed and set to null so that its
        // lazy getter prepares it again on the next use.
        super.close();
        closeQuietly(rectifyStatement);
        rectifyStatement = null;
        closeQuietly(seriesStatement);
        seriesStatement = null;
        closeQuietly(nextNumberStatement);
        nextNumberStatement = null;
        closeQuietly(lastNumberStatement);
        lastNumberStatement = null;
        closeQuietly(deleteBasesStatement);
        deleteBasesStatement = null;
        closeQuietly(insertBasesStatement);
        insertBasesStatement = null;
        closeQuietly(distributionStatement);
        distributionStatement = null;
        closeQuietly(duaStatement);
        duaStatement = null;
        closeQuietly(transitStatement);
        transitStatement = null;
        closeQuietly(contactStatement);
        contactStatement = null;
        closeQuietly(providerStatement);
        providerStatement = null;
        closeQuietly(creditorStatement);
        creditorStatement = null;
        closeQuietly(clientQuery);
        clientQuery = null;
        closeQuietly(updateJournalStatement);
        updateJournalStatement = null;
        closeQuietly(matchStatement);
        matchStatement = null;
        closeQuietly(unusedStatement);
        unusedStatement = null;
        closeQuietly(fiscalYear);
        closeQuietly(journal);
        closeQuietly(accountLine);
        closeQuietly(siiIssuedSender);
        closeQuietly(siiReceivedSender);
        closeQuietly(postingQueue);
    }
}
