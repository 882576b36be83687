/*
 * Marks a batch of pending collections as collected under a management type and code, applies each
 * one's amount negated to its client's balance, and can post one journal entry for the whole
 * batch. processArray unpacks a positional array and passes it to postCollections, which stores
 * the call parameters in fields. postCollections then re-reads each collection, rejects the batch
 * if any has changed, and collects one SQLRow per collection in rows. postAccounting reads those
 * rows and the stored fields to write a header, one credit line per collection, a closing debit
 * line, and GCOBROS/COBROSG records that group the collections. Statements and helper editors are
 * created on first use and kept until close.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

//	Posting for remesa collection.
public class RemittanceCollectionPoster extends SqlSession
{
    /**
     * These statements are prepared on first use and reused on later calls; close closes them and
     * resets them to null.
     */
    private PreparedStatement defaultAccountStmt; // PARCYP
    private PreparedStatement collectionRowStmt; // SQLRow COBROS CONTACTOS
    private PreparedStatement markCollectedStmt; // COBROS
    private PreparedStatement journalHeaderInsertStmt; // GCOBROS
    private PreparedStatement journalGroupInsertStmt; // COBROSG
    private AccountBalanceUpdater balanceUpdater;
    private JournalEntryEditor journalHeader;
    private JournalLineEditor journalLineWriter;
    private AccountCodeResolver accountMapper;
    private String gestionType;
    private Integer gestionCode;
    private XDate postingDate;
    private boolean shouldPostAccounting;
    private String concept;
    private Integer diaryCode;
    private String defaultAccount;
    /**
     * Filled by postCollections with one row per collection, in input order, and read by
     * postAccounting; it is cleared at the start of each call and on close.
     */
    private ArrayList rows = new ArrayList(); // Array de SQLRow.
    /**
     * Column layout shared by every row in rows; the static block defines its six columns.
     */
    private static final SQLRowType rowType = new SQLRowType();

    static
    {
        rowType.add("CODIGO",Types.INTEGER);
        rowType.add("IMPORTE",Types.DECIMAL);
        rowType.add("DOCUMENTO",Types.CHAR);
        rowType.add("CLIENTE",Types.INTEGER);
        rowType.add("CUENTA",Types.CHAR);
        rowType.add("RCUEFIMP",Types.CHAR);
    }

    public RemittanceCollectionPoster()
    {
    }

    /**
     * Expects exactly seven elements in this order: management type, management code, posting
     * date, Boolean posting flag, diary code, concept, and the XArray of collections; an element
     * of the wrong type fails its cast.
     */
    @Override
    public void processArray(XArray data) throws SQLException
    {
        Iterator itor = data.iterator();
        String gestionType = (String)itor.next();
        Integer gestionCode = (Integer)itor.next();
        XDate fecha = (XDate)itor.next();
        boolean contabilizar = ((Boolean)itor.next()).booleanValue();
        Integer diario = (Integer)itor.next();
        String concepto = (String)itor.next();
        XArray lista = (XArray)itor.next();
        assert !itor.hasNext();
        postCollections(gestionType,gestionCode,fecha,contabilizar,diario,
                concepto,lista);
    }

    /**
     * Each element of lineas is an XArray of collection code, client and amount. Collections are
     * checked and marked one at a time, so a failure partway leaves the earlier ones already
     * updated when the exception propagates. Accounting runs only when the flag is set and at
     * least one collection was given.
     */
    public void postCollections(String gestionType, Integer gestionCode,
        XDate fecha, boolean contabilizar, Integer diario, String concepto,
            XArray lineas) throws SQLException
    {
        this.gestionType = gestionType;
        this.gestionCode = gestionCode;
        this.postingDate = fecha;
        this.shouldPostAccounting = contabilizar;
        this.diaryCode = diario;
        this.concept = concepto;

        // Loaded before the rows are built, because buildCollectionRow needs defaultAccount for
        // unpaid collections that have no remittance.
        loadDefaultAccount();
        rows.clear();

        Iterator itor = lineas.iterator();
        while (itor.hasNext())
            rows.add(buildCollectionRow((XArray)itor.next()));

        if (shouldPostAccounting && rows.size() > 0)
            postAccounting();
    }

    private void loadDefaultAccount() throws SQLException
    {
        if (defaultAccountStmt == null)
            defaultAccountStmt = prepare("SELECT RCUEFIMP FROM PARCYP WHERE CODIGO=1");
        ResultSet rs = defaultAccountStmt.executeQuery();
        rs.next();
        defaultAccount = rs.getString("RCUEFIMP");
    }

    /**
     * The query finds only rows with SITUACION '0'. A collection that is missing, no longer
     * pending, or whose client or amount differs from what the caller sent therefore throws before
     * anything is written for it.
     */
    private SQLRow buildCollectionRow(XArray cobro) throws SQLException
    {
        if (collectionRowStmt == null)
            collectionRowStmt = prepare("SELECT EXCLUSIVE CODIGO,"
                + "SITUACION,CAMBIO,IMPORTE,DOCUMENTO,CLIENTE,CN.CUENTA,"
                + "IMPAGADO,R.CODIGO,R.RCUEFIMP FROM COBROS,CLIENTES CL,CONTACTOS CN,"
                + "COBROSREM CR,REMESAS R WHERE CLIENTE=CL.CODIGO "
                + "AND CL.TIPO=CN.TIPO AND CL.CODIGO=CN.CODIGO "
                + "AND IMPAGADO*=CR.COBRO AND CR.REMESA=R.CODIGO "
                + "AND SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?");

        Iterator itor = cobro.iterator();
        Integer numero_cobro = (Integer)itor.next();
        Integer cliente = (Integer)itor.next();
        BigDecimal importe_cobro = (BigDecimal)itor.next();
        assert !itor.hasNext();

        collectionRowStmt.setObject(1,cobro.get(0));
        ResultSet rs = collectionRowStmt.executeQuery();
        if (!rs.next()
            || !equalValues(cliente,rs.getObject("CLIENTE"))
            || !equalValues(importe_cobro,rs.getObject("IMPORTE")))
            throw new SQLException("Algún cobro de la selección ha cambiado.");

        // Marking comes after the check, so a changed collection is never updated; the balance
        // uses IMPORTE as read, which the check has just matched to the caller's amount.
        markCollected(numero_cobro);
        updateClientBalance(rs);

        // The amount is converted by CAMBIO and rounded half up to cents: 33.33 times 1.5 gives
        // 49.995, which is stored as 50.00. The balance update above uses the unconverted amount.
        BigDecimal importe = importe_cobro
            .multiply(rs.getBigDecimal("CAMBIO"))
                .setScale(2,RoundingMode.HALF_UP);

        SQLRow row = new SQLRow(rowType);
        row.set("CODIGO",rs); // COBROS.CODIGO
        row.set("IMPORTE",importe);
        row.set("DOCUMENTO",rs);
        row.set("CLIENTE",cliente);
        row.set("CUENTA",rs,"CN.CUENTA"); // CONTACTOS.CUENTA
        // The remittance is outer-joined, so an unpaid collection with no remittance has a null
        // R.CODIGO and takes the PARCYP account; every other row takes the remittance's RCUEFIMP,
        // which may be null.
        if (rs.getObject("IMPAGADO") != null
            && rs.getObject("R.CODIGO") == null) // Impagado sin remesa.
            row.set("RCUEFIMP",defaultAccount);
        else
            row.set("RCUEFIMP",rs,"R.RCUEFIMP");
        return row;
    }

    /**
     * Sets SITUACION '2' with the posting date and the management type and code; if no row is
     * updated, it throws an SQLException with no message.
     */
    private void markCollected(Integer numero_cobro) throws SQLException
    {
        if (markCollectedStmt == null)
            markCollectedStmt = prepare("UPDATE COBROS SET SITUACION='2',FECHAPAG=?,"
                + "GESTIPO=?,GESCODIGO=? WHERE CODIGO=?");
        int col = 1;
        markCollectedStmt.setObject(col++,postingDate);
        markCollectedStmt.setObject(col++,gestionType);
        markCollectedStmt.setObject(col++,gestionCode);
        markCollectedStmt.setObject(col++,numero_cobro);
        if (markCollectedStmt.executeUpdate() == 0)
            throw new SQLException();
    }

    private void updateClientBalance(ResultSet rs) throws SQLException
    {
        if (balanceUpdater == null)
        {   balanceUpdater = new AccountBalanceUpdater();
            balanceUpdater.attach(this);
        }
        balanceUpdater.applyBalance("C",(Integer)rs.getObject("CLIENTE"),
            rs.getBigDecimal("IMPORTE").negate());
    }

    /**
     * Depends on rows being non-empty, which postCollections checks. The header is inserted first
     * because the CODIGO it holds after insert becomes the entry number for GCOBROS and for every
     * line.
     */
    private void postAccounting() throws SQLException
    {
        if (journalHeader == null)
        {   journalHeader = new JournalEntryEditor();
            journalHeader.attach(this);
        }
        if (journalHeaderInsertStmt == null)
            journalHeaderInsertStmt = prepareInsert("GCOBROS","ASIENTO","CONCEP","CONTRAP","INDEX","CODIGO");
        if (journalGroupInsertStmt == null)
            journalGroupInsertStmt = prepareInsert("COBROSG","GRUPO","COBRO");

        journalHeader.reset();
        SQLRow cb = journalHeader.getRow();
        cb.set("FECHA",postingDate);
        // The header always gets DIARIO 1; diaryCode goes into the CONCEP column of GCOBROS and of
        // each line.
        cb.set("DIARIO",Integer.valueOf(1));
        journalHeader.insert();

        Integer asiento = cb.getInteger("CODIGO");

        int col = 1;
        journalHeaderInsertStmt.setObject(col++,asiento); // ASIENTO
        journalHeaderInsertStmt.setObject(col++,diaryCode);
        journalHeaderInsertStmt.setObject(col++,concept);
        // The value returned by executeUpdate is used as the group code, bound once as the first
        // parameter of every COBROSG insert.
        Integer grupo = journalHeaderInsertStmt.executeUpdate();

        journalGroupInsertStmt.setObject(1,grupo);

        int numero_linea;
        String cuenta, dcuenta, docum, ddocum;
        BigDecimal total = DecimalConstants.ZERO, importe;

        numero_linea = 1;
        // cuenta starts as the first row's CUENTA before mergeAccount, while each row is compared
        // after it. cuenta and docum become null once any row differs, so the closing line carries
        // them only when every row matched.
        cuenta = ((SQLRow)rows.get(0)).getString("CUENTA");
        docum = ((SQLRow)rows.get(0)).getString("DOCUMENTO");
        for (Iterator itor = rows.iterator(); itor.hasNext(); )
        {
            SQLRow cr = (SQLRow)itor.next();

            dcuenta = cr.getString("CUENTA");
            ddocum = cr.getString("DOCUMENTO");
            String rcue = cr.getString("RCUEFIMP");
            // When a remittance or default account is present, the line account is resolved from
            // the client account and that account; otherwise the client account is used unchanged.
            if (rcue != null) dcuenta = mergeAccount(dcuenta,rcue);

            importe = cr.getBigDecimal("IMPORTE");
            total = total.add(importe);

            addJournalLine(asiento,numero_linea++,dcuenta,ddocum,
                concept,false,importe);
            journalGroupInsertStmt.setObject(2,cr.get("CODIGO"));
            journalGroupInsertStmt.executeUpdate();

            if (!equalValues(cuenta,dcuenta)) cuenta = null;
            if (!equalValues(docum,ddocum)) docum = null;
        }

        addJournalLine(asiento,numero_linea,concept,
            docum,cuenta,true,total);
    }

    private String mergeAccount(String c, String r) throws SQLException
    {
        if (accountMapper == null)
        {   accountMapper = new AccountCodeResolver();
            accountMapper.attach(this);
        }
        return accountMapper.resolveAccountCode(c,r);
    }

    /**
     * Fills a freshly reset line row and commits it through refreshImputation; CONCEP receives
     * diaryCode and CONTRAP the counterpart argument.
     */
    private void addJournalLine(Integer asiento, int numero_linea,
        String cuenta, String docum, String contrapartida,
            boolean esDebe, BigDecimal importe) throws SQLException
    {
        if (journalLineWriter == null)
        {   journalLineWriter = new JournalLineEditor();
            journalLineWriter.attach(this);
        }
        journalLineWriter.reset();
        SQLRow lc = journalLineWriter.getRow();
        lc.set("ASIENTO",asiento);
        lc.set("LINEA",Integer.valueOf(numero_linea));
        lc.set("FECHA",postingDate);
        lc.set("CUENTA",cuenta);
        lc.set("CONCEP",diaryCode);
        lc.set("DOCUM",docum);
        lc.set("CONTRAP",contrapartida);
        lc.set("ESDEBE",Boolean.valueOf(esDebe));
        lc.set("VALOR",importe);
        journalLineWriter.refreshImputation();
    }

    /**
     * Closes every statement and helper and empties rows; the statements are nulled so that a
     * later call prepares them again.
     */
    @Override
    public void close() throws SQLException
    {
        closeQuietly(defaultAccountStmt);
        defaultAccountStmt = null;
        closeQuietly(collectionRowStmt);
        collectionRowStmt = null;
        closeQuietly(markCollectedStmt);
        markCollectedStmt = null;
        closeQuietly(journalHeaderInsertStmt);
        journalHeaderInsertStmt = null;
        closeQuietly(journalGroupInsertStmt);
        journalGroupInsertStmt = null;
        closeQuietly(journalHeader);
        closeQuietly(journalLineWriter);
        closeQuietly(balanceUpdater);
        closeQuietly(accountMapper);

        rows.clear();
    }
}
