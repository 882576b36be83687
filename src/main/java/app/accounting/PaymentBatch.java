/*
 * Settles a batch of pending PAGOS or COBROS rows and writes the matching accounting records.
 * processArray unpacks the parameters. processBatch then loads each pending row with an exclusive
 * select, marks it paid and keeps a receipt row. It sorts those rows by contact and due date, and
 * either posts journal entries for cash settlement or issues cheques, pagarés or domiciliations
 * through writeBills. Prepared statements are created lazily and shared until close discards them;
 * processArray closes before and after each batch. After a bill batch, fetchRow hands back the
 * domiciliation row once.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PaymentBatch extends RowTypedSession
{
    /**
     * Prepared on first use with a join condition that depends on type, so it must be rebuilt for
     * each batch; close sets it back to null.
     */
    private PreparedStatement pendingQuery; // Select exclusive partida
    private PreparedStatement markPaidUpdate; // Update partida
    private PreparedStatement stalInsert;
    // Used by postTaxes
    private PreparedStatement taxQuery; // Select tax lines for a payment
    private PreparedStatement talonarioInsert; // Insert TALONARIO
    private PreparedStatement gpagosInsert; // Insert GPAGOS
    private PreparedStatement pagosgInsert; // Insert PAGOSG
    private PreparedStatement parcypQuery; // Select payment debit and credit account to write bills
    private PreparedStatement talonarioUpdate; // Update TALONARIO
    private PreparedStatement bankSeriesQuery; // Select domiciliation series from bank
    private PreparedStatement dompagosInsert; // Insert DOMPAGOS
    private PreparedStatement dompagosUpdate; // Update DOMPAGOS

    private JournalEntryEditor diaryWriter;
    private JournalLineEditor entryLineWriter;
    private AccountCodeResolver accountResolver;
    private AccountBalanceUpdater contactBalanceWriter;
    private ChequePosting billWriter;

    private String type; // "PAGO" or "COBRO"
    private Integer bank; // Banco CODIGO
    private XDate date; // Payment or issue date (null => each row's due date, cash only)
    private String mode; // null, "D" (domiciliation), "C" (cheque) or "P" (pagaré)
    private XDate paymentDate; // Due date for cheques/pagarés
    private String series; // Cheque/Pagaré series
    private Integer nextNumber; // Next cheque/pagaré number
    private boolean withBills; // Post each issued cheque/pagaré through billWriter
    private boolean printReceipts; // Post accounting entries
    private Integer concept; // Concepto
    private String counterpart; // Balancing account to concept
    private String[] ivaAccounts; // Cuentas ivastipos
    private String ivaReceivableAccount; // Cuenta IVA Recibido de PARIVA
    private String debitAccount; // PARCYP.TCUEPRO, for contact type "P"
    private String creditAccount; // PARCYP.TCUEACR, for contact type "A"

    /**
     * Receipt rows built by loadRow, kept in the order sortRows gives them; writeBills relies on
     * that order to group rows.
     */
    private ArrayList rows;

    /**
     * Set by writeBills and cleared by the next fetchRow, so the domiciliation row is returned
     * just once per bill batch.
     */
    private boolean domiciliationPending;

    /**
     * Static fields are initialised before any instance field, so domiciliationType already holds
     * its DOMPAGO column when this row is built.
     */
    private final SQLRow domiciliationRow = newRowOf(domiciliationType);

    private static final SQLRowType domiciliationType = new SQLRowType();
    static
    {
        domiciliationType.add("DOMPAGO", Types.INTEGER);
    }

    /**
     * Shape of each receipt row: IMPORTE holds the amount already converted by CAMBIO, and
     * FECHAVEN holds the date that markPaid writes back.
     */
    private static final SQLRowType receiptType = new SQLRowType();
    static
    {
        receiptType.add("CODIGO", Types.INTEGER);
        receiptType.add("FECHAVEN", Types.DATE);
        receiptType.add("IMPORTE", Types.DECIMAL);
        receiptType.add("DOCUMENTO", Types.CHAR);
        receiptType.add("CONTIP", Types.CHAR);
        receiptType.add("CONCOD", Types.INTEGER);
        receiptType.add("CUENTA", Types.CHAR);
    }

    @Override
    public void processArray(XArray array) throws SQLException
    {
        // Parameters must come in this fixed order: type, bank, date, mode, payment date, series,
        // next number, withBills, printReceipts, concept, counterpart and finally the list of row
        // codes.
        Iterator i = array.iterator();
        type = (String) i.next();
        bank = (Integer) i.next();
        date = (XDate) i.next();
        mode = (String) i.next();
        paymentDate = (XDate) i.next();
        series = (String) i.next();
        nextNumber = (Integer) i.next();
        withBills = (Boolean) i.next();
        printReceipts = (Boolean) i.next();
        concept = (Integer) i.next();
        counterpart = (String) i.next();
        XArray rows = (XArray) i.next();
        assert !i.hasNext();
        // The assertions require a COBRO batch to issue bills, so cash settlement with a null mode
        // is only accepted for PAGO.
        if (type.equals("COBRO"))
        {
            assert withBills;
            assert "D".equals(mode) || "C".equals(mode) || "P".equals(mode);
        }
        else
        {
            assert type.equals("PAGO");
            assert mode == null || "D".equals(mode) || "C".equals(mode) || "P".equals(mode);
        }
        // Closing first drops statements prepared for an earlier batch, whose SQL may depend on
        // another type; closing afterwards releases this batch's statements.
        close();
        processBatch(rows);
        close();
    }

    private void processBatch(XArray rows) throws SQLException
    {
        // loadRow drops codes that are missing or not in situation "0", so the list may be shorter
        // than the codes given or empty; when empty, nothing is posted.
        loadRows(rows);
        sortRows();
        if (this.rows.size() > 0)
        {
            // Cash settlement posts journal entries only when printReceipts is set; any other mode
            // goes to writeBills whatever printReceipts holds.
            if (mode == null)
            {
                if (printReceipts)
                {
                    postAll();
                }
            }
            else
            {
                writeBills();
            }
        }
    }

    private void loadRows(XArray rowCodes) throws SQLException
    {
        rows = new ArrayList(rowCodes.size());
        for (Iterator it = rowCodes.iterator(); it.hasNext(); )
        {
            Integer code = (Integer) it.next();
            SQLRow row = loadRow(code);
            if (row != null)
            {
                rows.add(row);
            }
        }
    }

    private void sortRows()
    {
        // Orders rows by contact type, contact code, due date and then code. This places the rows
        // of one contact and due date next to each other for the grouping loop in writeBills.
        Collections.sort(rows, (Comparator<SQLRow>) (x, y) ->
        {
            int rc;
            if ((rc = x.getString("CONTIP").compareTo(y.getString("CONTIP"))) != 0)
            {
                return rc;
            }
            if ((rc = Integer.compare(x.getInt("CONCOD"), y.getInt("CONCOD"))) != 0)
            {
                return rc;
            }
            if ((rc = x.getDate("FECHAVEN").compareTo(y.getDate("FECHAVEN"))) != 0)
            {
                return rc;
            }
            return Integer.compare(x.getInt("CODIGO"), y.getInt("CODIGO"));
        });
    }

    private SQLRow loadRow(Integer code) throws SQLException
    {
        ResultSet rs = queryPending(code);
        // Only a row found by the exclusive select and still in situation "0" is settled;
        // otherwise null tells loadRows to skip the code. The row is marked paid before the
        // receipt row is built.
        if (rs.next() && rs.getString("SITUACION").equals("0"))
        {
            // Use paymentDate for cheques or pagarés, the due date otherwise
            XDate date = "C".equals(mode) || "P".equals(mode) ? paymentDate : (XDate) rs.getObject("FECHAVEN");
            markPaid(code, date);
            if (mode == null) // Cash posting
            {
                // For cash settlement only, the contact balance is adjusted by the raw IMPORTE,
                // before CAMBIO is applied.
                postCounterpartBalance(rs);
            }
            // Converted amount, for example: CAMBIO 1.5 and IMPORTE 10.005 give 15.0075, rounded
            // half up to 15.01.
            BigDecimal amount = rs.getBigDecimal("CAMBIO").multiply(rs.getBigDecimal("IMPORTE")).setScale
              (2, RoundingMode.HALF_UP);
            SQLRow row = new SQLRow(receiptType);
            row.set("CODIGO", rs);
            row.set("FECHAVEN", date);
            row.set("IMPORTE", amount);
            row.set("DOCUMENTO", rs);
            // Contact columns come from the joined CONTACTOS row and are read by their qualified
            // names.
            row.set("CONTIP", rs, "C.TIPO");
            row.set("CONCOD", rs, "C.CODIGO");
            row.set("CUENTA", rs, "C.CUENTA");
            return row;
        }
        return null;
    }

    private ResultSet queryPending(Integer code) throws SQLException
    {
        if (pendingQuery == null)
        {
            String condition;
            // PAGO rows point to any contact through CONTIP and CONCOD, while COBRO rows join only
            // contacts of type 'C' through CLIENTE. The table name is type plus S, so PAGOS or
            // COBROS.
            if (type.equals("PAGO"))
            {
                condition = "CONTIP=C.TIPO AND CONCOD=C.CODIGO";
            }
            else if (type.equals("COBRO"))
            {
                condition = "'C'=C.TIPO AND CLIENTE=C.CODIGO";
            }
            else throw new AssertionError();
            pendingQuery = prepare("SELECT EXCLUSIVE "
              + "CODIGO,FECHAVEN,SITUACION,CAMBIO,IMPORTE,DOCUMENTO,C.TIPO,C.CODIGO,C.CUENTA "
              + "FROM " + type + "S,CONTACTOS C "
              + "WHERE CODIGO=? AND " + condition);
        }
        pendingQuery.setObject(1, code);
        return pendingQuery.executeQuery();
    }

    private void markPaid(Integer code, XDate date) throws SQLException
    {
        // The UPDATE differs by type: COBRO stores the bank in GESCODIGO with GESTIPO 'B', while
        // PAGO stores it in BANCO. Both also overwrite FECHAVEN with the given date.
        if (markPaidUpdate == null)
        {
            if (type.equals("COBRO"))
            {
                markPaidUpdate = prepare("UPDATE COBROS "
                  + "SET SITUACION=?,FECHAPAG=?,GESTIPO='B',GESCODIGO=?,FECHAVEN=? WHERE CODIGO=?");
            }
            else
            {
                assert type.equals("PAGO");
                markPaidUpdate = prepare("UPDATE PAGOS "
                  + "SET SITUACION=?,FECHAPAG=?,BANCO=?,FECHAVEN=? WHERE CODIGO=?");
            }
        }
        // The batch date wins; a null batch date falls back to the row's own date, which the
        // assertion allows only for cash settlement.
        XDate paidDate = this.date;
        if (paidDate == null)
        {
            assert mode == null;
            paidDate = date;
        }
        int n = 1;
        // New SITUACION: COBRO always gets "0"; PAGO gets "2" when paid in cash and "1" when a
        // cheque, pagaré or domiciliation is issued.
        if (type.equals("COBRO"))
        {
            markPaidUpdate.setObject(n++, "0");
        }
        else if (type.equals("PAGO"))
        {
            markPaidUpdate.setObject(n++, mode == null ? "2" : "1");
        }
        else throw new AssertionError();
        // Si pagamos con cheque, pagaré o domiciliación, escribimos FECHAPAG=NULL
        markPaidUpdate.setObject(n++, mode == null ? paidDate : null);
        markPaidUpdate.setObject(n++, bank); // Queda el banco por donde se ha pagado, o null
        markPaidUpdate.setObject(n++, date);
        markPaidUpdate.setObject(n++, code);
        // An update that touches no row is raised as an SQLException, which stops the batch.
        if (markPaidUpdate.executeUpdate() == 0)
        {
            throw new SQLException();
        }
    }

    private void postCounterpartBalance(ResultSet rs) throws SQLException
    {
        // Adds the negated IMPORTE to the balance of the contact given by C.TIPO and C.CODIGO.
        addContactBalance(rs.getString("C.TIPO"), (Integer) rs.getObject("C.CODIGO"),
          rs.getBigDecimal("IMPORTE").negate());
    }

    public void addContactBalance(String tipo, Integer codigo, BigDecimal importe) throws SQLException
    {
        // Created and attached to this session on first use, then reused for every later call.
        if (contactBalanceWriter == null)
        {
            contactBalanceWriter = new AccountBalanceUpdater();
            contactBalanceWriter.attach(this);
        }
        contactBalanceWriter.applyBalance(tipo, codigo, importe);
    }

    private void postAll() throws SQLException
    {
        // A null batch date means each row keeps its own due date and gets its own entry;
        // otherwise all rows share one entry on the batch date.
        if (date == null)
        {
            for (Iterator it = rows.iterator(); it.hasNext(); )
            {
                SQLRow row = (SQLRow) it.next();
                postRow(row);
            }
        }
        else
        {
            postGrouped();
        }
    }

    private void postRow(SQLRow row) throws SQLException
    {
        assert date == null;
        Integer code = row.getInteger("CODIGO");
        XDate date = row.getDate("FECHAVEN");
        // Each row gets its own entry and group record: a debit on the contact account plus its
        // tax lines, then a credit on counterpart for the same amount. The tax lines balance among
        // themselves.
        Integer asiento = createDiaryEntry(date);
        Integer nGroup = insertGroupRecord(asiento);
        String account = row.getString("CUENTA");
        String documento = row.getString("DOCUMENTO");
        BigDecimal importe = row.getBigDecimal("IMPORTE");
        int linea = 1;
        linea = postPayment(code, asiento, linea, date, account, concept, documento, counterpart, importe, null);
        insertPagosGroup(row, nGroup);
        // linea already points past the last tax line, so the closing credit follows them.
        postEntryLine(asiento, linea++, date, counterpart, concept, documento, account, false, importe, null);
    }

    private void postGrouped() throws SQLException
    {
        Integer asiento = createDiaryEntry(date);
        Integer nGroup = insertGroupRecord(asiento);
        // Keep the first row's account and document only if every row shares them
        SQLRow firstRow = (SQLRow) rows.get(0);
        String commonAccount = firstRow.getString("CUENTA");
        String commonDocum = firstRow.getString("DOCUMENTO");
        BigDecimal totalImporte = DecimalConstants.ZERO;
        int linea = 1;
        for (Iterator it = rows.iterator(); it.hasNext(); )
        {
            SQLRow row = (SQLRow) it.next();
            Integer code = row.getInteger("CODIGO");
            String account = row.getString("CUENTA");
            String documum = row.getString("DOCUMENTO");
            BigDecimal importe = row.getBigDecimal("IMPORTE");
            totalImporte = totalImporte.add(importe);
            linea = postPayment(code, asiento, linea, date, account, concept, documum, counterpart, importe, null);
            insertPagosGroup(row, nGroup);
            // Once a row differs, the value stays null. Accounts "430001" and "430001" keep
            // "430001", but a third row with "430002" leaves the total line's CONTRAP null.
            if (!equalValues((Object) commonAccount, account))
            {
                commonAccount = null;
            }
            if (!equalValues((Object) commonDocum, documum))
            {
                commonDocum = null;
            }
        }
        // One credit on counterpart for the sum of all amounts closes the grouped entry.
        postEntryLine(asiento, linea, date, counterpart, concept, commonDocum, commonAccount, false, totalImporte, null);
    }

    private Integer insertGroupRecord(Integer asiento) throws SQLException
    {
        if (gpagosInsert == null)
        {
            // The value executeUpdate returns is passed on as the group code, not used as a row
            // count.
            gpagosInsert = prepareInsert("GPAGOS", "ASIENTO", "CONCEP", "CONTRAP", "INDEX", "CODIGO");
        }
        int n = 1;
        gpagosInsert.setObject(n++, asiento);
        gpagosInsert.setObject(n++, concept);
        gpagosInsert.setObject(n++, counterpart);
        return gpagosInsert.executeUpdate();
    }

    private void insertPagosGroup(SQLRow row, Integer nGroup) throws SQLException
    {
        if (pagosgInsert == null)
        {
            pagosgInsert = prepareInsert("PAGOSG", "GRUPO", "PAGO");
        }
        // Links one settled row to its GPAGOS group.
        pagosgInsert.setObject(1, nGroup);
        pagosgInsert.setObject(2, row.get("CODIGO"));
        pagosgInsert.executeUpdate();
    }

    /**
     * Inserts one line of a journal entry.
     */
    public void postEntryLine
      (Integer asiento, int linea, XDate fecha, String cuenta, Integer concept, String documum,
       String contrap, boolean esDebe, BigDecimal valor, String observ) throws SQLException
    {
        if (entryLineWriter == null)
        {
            entryLineWriter = new JournalLineEditor();
            entryLineWriter.attach(this);
        }
        // The writer is reset before each line, and every column is then set, including those
        // passed as null such as OBSERV.
        entryLineWriter.reset();
        SQLRow row = entryLineWriter.getRow();
        row.set("ASIENTO", asiento);
        row.set("LINEA", linea);
        row.set("FECHA", fecha);
        row.set("CUENTA", cuenta);
        row.set("CONCEP", concept);
        row.set("DOCUM", documum);
        row.set("CONTRAP", contrap);
        row.set("ESDEBE", esDebe);
        row.set("VALOR", valor);
        row.set("OBSERV", observ);
        entryLineWriter.refreshImputation();
    }

    /**
     * Posts the debit line of a payment followed by its tax lines.
     * @return The next free line number in asiento
     */
    public int postPayment
      (Integer code, Integer asiento, int linea, XDate fecha, String cuenta, Integer concept,
       String documum, String contrap, BigDecimal importeD, String observ) throws SQLException
    {
        postEntryLine
          (asiento, linea++, fecha, cuenta, concept, documum, contrap, true, importeD, observ);
        linea = postTaxes
          (code, asiento, linea, fecha, cuenta, concept, documum, contrap, importeD, observ);
        return linea;
    }

    // Posts the VAT lines of a payment whose invoice is under RECC, proportionally to importeD
    public int postTaxes
      (Integer code, Integer asiento, int linea, XDate fecha, String cuenta, Integer concept,
       String documum, String contrap, BigDecimal importeD, String observ) throws SQLException
    {
        // queryTaxLines returns null unless the payment is linked to an invoice flagged RECC; in
        // that case no tax lines are posted.
        ResultSet rs = queryTaxLines(code);
        if (rs == null)
        {
            return linea;
        }
        // baseH is the invoice total: BASEEX minus IMPRET plus the base and tax of each of the
        // four VAT types. A zero total would divide by zero, so nothing is posted.
        BigDecimal baseH = rs.getBigDecimal("I.BASEEX").subtract(rs.getBigDecimal("I.IMPRET"));
        for (int i = 1; i <= 4; i++)
        {
            baseH = baseH.add(rs.getBigDecimal("I.IVABIM" + i).add(rs.getBigDecimal("I.IVAIMP" + i)));
        }
        if (baseH.signum() == 0)
        {
            return linea;
        }
        BigDecimal hTaxes = DecimalConstants.ZERO;
        for (int i = 1; i <= 4; i++)
        {
            BigDecimal ivaImp = rs.getBigDecimal("I.IVAIMP" + i);
            // Each tax is taken in proportion to the amount paid: base 100 with tax 21 gives baseH
            // 121, and paying 60.50 posts 21 × 60.50 / 121 = 10.50, rounded half up to two places.
            ivaImp = ivaImp.multiply(importeD).divide(baseH, 2, RoundingMode.HALF_UP);
            if (ivaImp.signum() != 0)
            {
                // Each tax debit goes to the account of its VAT type with the payment account as
                // CONTRAP; a share that rounds to zero posts no line.
                postEntryLine(asiento, linea++, fecha, ivaAccount(i),
                  concept, documum, cuenta, true, ivaImp, observ);
                hTaxes = hTaxes.add(ivaImp);
            }
        }
        if (hTaxes.signum() != 0)
        {
            // The sum of the tax debits is credited once to the IVARECC account.
            postEntryLine(asiento, linea++, fecha, loadReceivableVatAccount(),
              concept, documum, cuenta, false, hTaxes, observ);
        }
        return linea;
    }

    private ResultSet queryTaxLines(Integer code) throws SQLException
    {
        if (taxQuery == null)
        {
            StringBuilder b = new StringBuilder();
            b.append("SELECT I.RECC,I.BASEEX,I.IMPRET");
            for (int i = 1; i <= 4; i++)
            {
                b.append(",I.IVABIM" + i + ",I.IVAIMP" + i);
            }
            b.append(" FROM PAGOSIVA,IVASOP I");
            b.append(" WHERE PAGO=? AND ANYO=I.ANYO");
            b.append(" AND SERIE=I.SERIE AND NUMERO=I.NUMERO");
            taxQuery = prepare(b.toString());
        }
        taxQuery.setObject(1, code);
        ResultSet rs = taxQuery.executeQuery();
        // Only the first joined row is considered, and the result set is returned positioned on it
        // for postTaxes to read.
        return rs.next() && rs.getBoolean("I.RECC") ? rs : null;
    }

    private String ivaAccount(int tipo) throws SQLException
    {
        if (ivaAccounts == null)
        {
            ivaAccounts = new String[4];
            try (Statement s = createStatement())
            {
                ResultSet rs = s.executeQuery
                  ("SELECT CIVAS FROM IVATIPOS ORDER BY CODIGO INDEX CODIGO>" + 1);
                for (int i = 0; i < 4; i++)
                {
                    rs.next();
                    ivaAccounts[i] = rs.getString("CIVAS");
                }
            }
        }
        return ivaAccounts[tipo - 1];
    }

    private String loadReceivableVatAccount() throws SQLException
    {
        // Read once from PARIVA row 1 and reused on later calls.
        if (ivaReceivableAccount == null)
        {
            try (Statement s = createStatement())
            {
                ResultSet rs = s.executeQuery("SELECT IVARECC FROM PARIVA WHERE CODIGO=1");
                rs.next();
                ivaReceivableAccount = rs.getString("IVARECC");
            }
        }
        return ivaReceivableAccount;
    }

    private void writeBills() throws SQLException
    {
        // Unlike the lazy statements, these two are prepared on every call; the close in
        // processArray releases them.
        talonarioInsert = prepareInsert
          ("TALONARIO", "TIPO", "BANCO", "SERIE", "NUMERO", "FECHA", "FECHAVEN", "CONTIP", "CONCOD", "IMPORTE",
           "CONCEP", "CONTRAP", "CUENTAEMI", "ASIENTO", "DOMPAGO", "INDEX", "TIPO", "BANCO", "SERIE", "NUMERO");
        talonarioUpdate = prepare
          ("UPDATE TALONARIO SET ASIENTOEMI=?,IMPORTE=? WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");

        Integer nDom = null;
        BigDecimal totalDomiciliations = DecimalConstants.ZERO;

        String tipoEmitted = mode;
        // Domiciliations are issued as TALONARIO type "P" under a new DOMPAGOS record. That step
        // also replaces series with the bank's own series, so it must run before series is bound
        // below.
        if (tipoEmitted.equals("D"))
        {
            tipoEmitted = "P"; // Las domiciliaciones se almacenan como pagarés
            nDom = nextDomiciliationCode();
        }
        // Fixed columns are bound once. The positions of the per-document columns are kept in
        // nNum, nFechaVen and the other position variables, and bound inside the loop.
        int n = 1;
        talonarioInsert.setObject(n++, tipoEmitted); // T
        talonarioInsert.setObject(n++, bank); // B
        talonarioInsert.setObject(n++, series); // S
        int nNum = n++; // N
        talonarioInsert.setObject(n++, date); // FECHA
        int nFechaVen = n++; // FECHAVEN
        int nConTip = n++; // CONTIP
        int nConCod = n++; // CONCOD
        int nImporte = n++; // IMPORTE
        talonarioInsert.setObject(n++, concept); // CONCEP
        talonarioInsert.setObject(n++, counterpart); // CONTRAP
        int nCuetaEmi = n++; // CUENTAEMI
        int nPrint = n++; // ASIENTO
        int nNDom = n++; // DOMPAGO

        // The STAL table is PAGOSTAL or COBROSTAL, whose last column is named after type. Its
        // first four positions match TALONARIO's, which the assertion checks for NUMERO.
        stalInsert = prepareInsert(type + "STAL", "TIPO", "BANCO", "SERIE", "NUMERO", type);
        n = 1;
        stalInsert.setObject(n++, tipoEmitted);
        stalInsert.setObject(n++, bank);
        stalInsert.setObject(n++, series);
        assert nNum == n;
        n++;
        int nPago = n++;

        Integer number = nextNumber;
        for (int i = 0; i < rows.size(); i++)
        {
            int j_ = i;
            SQLRow row = (SQLRow) rows.get(i);
            XDate fechaVen = row.getDate("FECHAVEN");
            String tipCont = row.getString("CONTIP");
            Integer codCont = row.getInteger("CONCOD");
            String cuenta = row.getString("CUENTA");
            String cuenta2 = resolveAccount(tipCont, cuenta);
            BigDecimal importe = DecimalConstants.ZERO;
            // Each document is inserted with a zero amount first; the update below writes its
            // total once the group's rows have been summed.
            talonarioInsert.setObject(nNum, number);
            talonarioInsert.setObject(nFechaVen, fechaVen);
            talonarioInsert.setObject(nConTip, tipCont);
            talonarioInsert.setObject(nConCod, codCont);
            talonarioInsert.setObject(nImporte, importe);
            talonarioInsert.setObject(nCuetaEmi, cuenta2);
            // ASIENTO is bound to the printReceipts flag at insert time; the update later replaces
            // it with the entry code or null.
            talonarioInsert.setObject(nPrint, printReceipts);
            talonarioInsert.setObject(nNDom, nDom);
            Integer ival = number;
            // The insert returns the number actually used. For cheques and pagarés it must equal
            // the requested number, while a domiciliation accepts whatever number comes back.
            number = talonarioInsert.executeUpdate();
            if (nDom == null && !number.equals(ival))
            {
                throw new SQLException("El número de cheque/pagaré " + ival + " no está disponible.");
            }
            // Document reference such as "3-A.120" for bank 3, series "A" and number 120.
            String documum = bank + "-" + series + "." + number;
            String observ = "Vcto: " + date.getDMY();
            Integer asiento = null;
            // An entry is written here only when printing is wanted, bills are not posted
            // separately and the contact type has an account. Type "C" gives a null cuenta2 and so
            // no entry.
            if (printReceipts && !withBills && cuenta2 != null)
            {
                asiento = createDiaryEntry(date);
            }
            int linea = 1;
            // The inner loop starts at i itself, so every document has at least one row; j_ ends
            // on the group's last row.
            for (int j = i; j < rows.size(); j++)
            {
                SQLRow row2 = (SQLRow) rows.get(j);
                // Group consecutive rows of the same contact and due date
                if (!tipCont.equals(row2.get("CONTIP")) || !codCont.equals(row2.get("CONCOD"))
                  || !fechaVen.equals(row2.get("FECHAVEN")))
                {
                    break;
                }
                j_ = j;
                BigDecimal importe2 = row2.getBigDecimal("IMPORTE");
                // Customer amounts are negated, so a COBRO document's total comes out negative:
                // rows of 100 and 50 give -150, while for "P" or "A" they give 150.
                if (tipCont.equals("C"))
                {
                    importe2 = importe2.negate();
                }
                else assert tipCont.equals("P") || tipCont.equals("A");
                importe = importe.add(importe2);
                if (asiento != null) // Linea de cada pago
                {
                    postEntryLine(asiento, linea++, date, cuenta,
                      concept, row2.getString("DOCUMENTO"), cuenta2, true, importe2, documum + " - " + observ);
                }
            }
            if (asiento != null) // Linea del importe total
            {
                postEntryLine(asiento, linea++, date, cuenta2,
                  concept, documum, cuenta, false, importe, observ);
            }
            // Writes the entry code, or null, and the total onto the document just inserted; an
            // update that touches no row stops the batch.
            n = 1;
            talonarioUpdate.setObject(n++, asiento);
            talonarioUpdate.setObject(n++, importe);
            talonarioUpdate.setObject(n++, tipoEmitted); // T
            talonarioUpdate.setObject(n++, bank); // B
            talonarioUpdate.setObject(n++, series); // S
            talonarioUpdate.setObject(n++, number); // N
            if (talonarioUpdate.executeUpdate() == 0)
            {
                throw new SQLException();
            }
            stalInsert.setObject(nNum, number);
            // Every row of the group is linked to the document number in the STAL table.
            for (int k = i; k <= j_; k++)
            {
                stalInsert.setObject(nPago, ((SQLRow) rows.get(k)).get("CODIGO"));
                stalInsert.executeUpdate();
            }
            if (withBills)
            {
                if (billWriter == null)
                {
                    billWriter = new ChequePosting();
                    billWriter.attach(this);
                }
                billWriter.postIssue(tipCont, bank, fechaVen, tipoEmitted, series, number, importe, concept, counterpart, cuenta, cuenta2, printReceipts);
            }
            // Totals are summed in every mode but written only when a domiciliation record exists.
            totalDomiciliations = totalDomiciliations.add(importe);
            // Jumping to j_ makes the outer loop resume at the first row of the next group; the
            // number advances once per document, not once per row.
            i = j_;
            number = number.intValue() + 1;
        }
        if (nDom != null)
        {
            updateDomiciliationTotal(nDom, totalDomiciliations);
        }
        // nDom is null except for domiciliations, so in other modes fetchRow returns a row whose
        // DOMPAGO is null.
        domiciliationRow.set("DOMPAGO", nDom);
        domiciliationPending = true;
    }

    private Integer nextDomiciliationCode() throws SQLException
    {
        // Throws an SQLException when the bank has no DOMSERIE, before any DOMPAGOS row is
        // inserted.
        loadBankSeries();
        if (dompagosInsert == null)
        {
            // The record starts with a zero TOTAL, which updateDomiciliationTotal fills in after
            // all documents are written; executeUpdate's return value is used as its code.
            dompagosInsert = prepareInsert("DOMPAGOS", "FECHA", "BANCO", "TOTAL", "INDEX", "CODIGO");
        }
        int n = 1;
        dompagosInsert.setObject(n++, date);
        dompagosInsert.setObject(n++, bank);
        dompagosInsert.setObject(n++, DecimalConstants.ZERO);
        return dompagosInsert.executeUpdate();
    }

    private void loadBankSeries() throws SQLException
    {
        if (bankSeriesQuery == null)
        {
            bankSeriesQuery = prepare("SELECT DOMSERIE FROM BANCOS WHERE CODIGO=?");
        }
        bankSeriesQuery.setObject(1, bank);
        ResultSet rs = bankSeriesQuery.executeQuery();
        rs.next();
        series = rs.getString("DOMSERIE");
        if (series == null)
        {
            throw new SQLException("No se ha definido la serie para los pagos domiciliados en el banco: "
              + bank);
        }
    }

    private void updateDomiciliationTotal(Integer nExped, BigDecimal total) throws SQLException
    {
        if (dompagosUpdate == null)
        {
            dompagosUpdate = prepare("UPDATE DOMPAGOS SET TOTAL=? WHERE CODIGO=?");
        }
        dompagosUpdate.setObject(1, total);
        dompagosUpdate.setObject(2, nExped);
        // An update that reaches no DOMPAGOS row is raised as an SQLException.
        if (dompagosUpdate.executeUpdate() == 0)
        {
            throw new SQLException();
        }
    }

    public String getAccount(String accounttype) throws SQLException
    {
        // Contact type "C" returns null without touching PARCYP; "P" and "A" return TCUEPRO and
        // TCUEACR, and any other type throws.
        if (accounttype.equals("C"))
        {
            return null;
        }
        // PARCYP row 1 is read only when the statement is first prepared; after close, the next
        // call reads it again.
        boolean loadCriticals = parcypQuery == null;
        if (loadCriticals)
        {
            parcypQuery = prepare("SELECT TCUEPRO,TCUEACR FROM PARCYP WHERE CODIGO=1");
        }
        if (loadCriticals)
        {
            ResultSet rs = parcypQuery.executeQuery();
            rs.next();
            debitAccount = rs.getString("TCUEPRO");
            creditAccount = rs.getString("TCUEACR");
        }
        if (accounttype.equals("P"))
        {
            return debitAccount;
        }
        else if (accounttype.equals("A"))
        {
            return creditAccount;
        }
        throw new SQLException();
    }

    private String resolveAccount(String accounttype, String code) throws SQLException
    {
        String account = getAccount(accounttype);
        // Passes the contact account and the PARCYP account for its type to the resolver; a null
        // from getAccount skips the resolver.
        return account == null ? null : resolveName(code, account);
    }

    private String resolveName(String account, String accountsTable) throws SQLException
    {
        if (accountResolver == null)
        {
            accountResolver = new AccountCodeResolver();
            accountResolver.attach(this);
        }
        return accountResolver.resolveAccountCode(account, accountsTable);
    }

    public Integer createDiaryEntry(XDate fecha) throws SQLException
    {
        if (diaryWriter == null)
        {
            diaryWriter = new JournalEntryEditor();
            diaryWriter.attach(this);
        }
        // Each call inserts a new entry in journal 1 dated fecha and returns the CODIGO the editor
        // leaves in its row after the insert.
        diaryWriter.reset();
        SQLRow asiento = diaryWriter.getRow();
        asiento.set("FECHA", fecha);
        asiento.set("DIARIO", 1);
        diaryWriter.insert();
        return (Integer) asiento.get("CODIGO");
    }

    // Returns the domiciliation row once after writeBills, then null
    @Override
    public SQLRow fetchRow()
    {
        boolean domiciliationPending = this.domiciliationPending;
        this.domiciliationPending = false;
        return domiciliationPending ? domiciliationRow : null;
    }

    @Override
    public void close() throws SQLException
    {
        // Every statement is closed and nulled, so the next batch prepares it again for its own
        // type. The helper editors are closed but their references are kept.
        closeQuietly(pendingQuery);
        pendingQuery = null;
        closeQuietly(markPaidUpdate);
        markPaidUpdate = null;
        closeQuietly(stalInsert);
        stalInsert = null;
        closeQuietly(taxQuery);
        taxQuery = null;
        closeQuietly(talonarioInsert);
        talonarioInsert = null;
        closeQuietly(talonarioUpdate);
        talonarioUpdate = null;
        closeQuietly(gpagosInsert);
        gpagosInsert = null;
        closeQuietly(pagosgInsert);
        pagosgInsert = null;
        closeQuietly(parcypQuery);
        parcypQuery = null;
        closeQuietly(bankSeriesQuery);
        bankSeriesQuery = null;
        closeQuietly(dompagosInsert);
        dompagosInsert = null;
        closeQuietly(dompagosUpdate);
        dompagosUpdate = null;
        closeQuietly(diaryWriter);
        closeQuietly(entryLineWriter);
        closeQuietly(contactBalanceWriter);
        closeQuietly(accountResolver);
        closeQuietly(billWriter);
        rows = null;
    }
}
