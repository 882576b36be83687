/*
 * Collects issued and received VAT invoice records from the accounting database, writes them into
 * SOAP requests for the SII invoice services, sends them with a keystore certificate and stores
 * the outcome per submission and per invoice. runSubmission drives a run: it resets prepared state
 * with close(), loads settings and the certificate, then runBatches repeats sendIssued and then
 * sendReceived while a batch comes back full. Each side inserts a submission row under exclusive
 * table locks, walks a fixed list of query and builder pairs through processInvoices, and marks
 * each added invoice as sent. It then either rolls back an empty batch or posts the request and
 * applies the response line by line. The lazily prepared statements and queries are shared fields
 * released by close(), and the current row of each detail query is the invoice that the builder
 * methods read from.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLQuery;

import jakarta.xml.soap.SOAPException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.util.ByteXorCodec;
import lib.util.Diagnostics;
import lib.util.MailSettings;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Connection, statement and transaction helpers such as createStatement, prepare, commit and
 * rollback come from DatabaseCopier; all per-run state lives in fields, so a run must finish
 * before another starts on the same instance.
 */
public class SiiInvoiceSender extends DatabaseCopier
{
    /**
     * Endpoint addresses for the issued-invoice and received-invoice services, each in a
     * production and a test variant; issuedUrl and receivedUrl pick one by the production flag.
     */
    private static final String PROD_FE_URL;
    private static final String PROD_FR_URL;
    private static final String TEST_FE_URL;
    private static final String TEST_FR_URL;
    static
    {
        // Both variants share the two service paths and differ only in the host prefix.
        String prod = "https://www1.agenciatributaria.gob.es/wlpl/SSII-FACT/ws/";
        String pre = "https://prewww1.aeat.es/wlpl/SSII-FACT/ws/";
        String name = "fe/SiiFactFEV1SOAP";
        PROD_FE_URL = prod + name;
        TEST_FE_URL = pre + name;
        name = "fr/SiiFactFRV1SOAP";
        PROD_FR_URL = prod + name;
        TEST_FR_URL = pre + name;
    }

    /**
     * Outer queries listing series codes; each is built once per run and re-run with new
     * parameters for every invoice category.
     */
    private SQLQuery issuedQuery;
    private SQLQuery receivedQuery;
    /**
     * Detail queries over the invoices of one series; while a builder runs, the current row of the
     * matching query is the invoice being added, so builders read their fields from these instead
     * of taking a row argument.
     */
    private SQLQuery issuedDetailQuery;
    private SQLQuery receivedDetailQuery;
    /**
     * Reused for the LOCK TABLE statements issued before each submission row is inserted.
     */
    private Statement lockStatement;
    private PreparedStatement ticketStatement;
    /**
     * Prepared lazily and closed by close(); the two invoice update statements are also reused by
     * clearSubmittedFlags to set SIIENVIO back to false.
     */
    private PreparedStatement issuedUpdateStatement;
    private PreparedStatement receivedUpdateStatement;
    private PreparedStatement envioInsertStatement;
    private PreparedStatement issuedInsertStatement;
    private PreparedStatement receivedInsertStatement;
    private PreparedStatement envioUpdateStatement;
    private PreparedStatement issuedStatusStatement;
    private PreparedStatement receivedStatusStatement;
    private PreparedStatement issuedResetSelect;
    private PreparedStatement receivedResetSelect;
    /**
     * Set by loadCertificate and used to turn endpoint strings into URLs, so it must be loaded
     * before any SoapClient is created.
     */
    private KeyStoreCredentials certificate;
    private String companyName;
    private String taxId;
    private String recipientMail;
    /**
     * True only when SIIAUTO is set and production mode is on; the automatic path stops before
     * sending otherwise.
     */
    private boolean autoSend;
    private boolean production;
    /**
     * Exclusive upper bound on FECHAREG for the detail queries; null when explicit keys are
     * selected, so a selection is not limited by this cutoff.
     */
    private XDate fromDate;
    private MailSettings mailer;
    /**
     * When true, the builders replace the regime key and the description with fixed pre-inclusion
     * values.
     */
    private boolean preInclusion;
    private String senderCode;
    /**
     * Null for both sides, or IVAREP or IVASOP to restrict the run to one side.
     */
    private String scope;
    /**
     * Optional series code; when set, the outer queries take a third parameter that restricts them
     * to that code.
     */
    private String codeFilter;
    /**
     * Invoice numbers in the ANYO-SERIE.NUMERO form of formatInvoiceNumber; null means every
     * pending invoice is eligible.
     */
    private Set selectedKeys;
    /**
     * Cached tableExists result for CAJASPVH; null until first checked and reset by close().
     */
    private Boolean cashTableFlag;

    @Override
    public void processArray(XArray params) throws SQLException
    {
        Iterator it = params.iterator();
        String companyName = (String) it.next();
        String taxId = (String) it.next();
        String password = (String) it.next();

        // Defaults used when only the first three values are given: no pre-inclusion, sender code
        // A0, both sides, no series filter and no selection.
        boolean preInc = false;
        String idCode = "A0";
        String scope = null;
        String filter = null;
        HashSet keys = null;

        // The optional part is all or nothing: pre-inclusion flag, sender code, scope, series
        // filter and selected keys are all read once the first is present.
        if(it.hasNext())
        {
            preInc = (Boolean) it.next();
            idCode = (String) it.next();
            scope = (String) it.next();
            filter = (String) it.next();
            keys = toStringSet((XArray) it.next());
            assert !it.hasNext();
        }

        runSubmission(companyName, taxId, password, false, preInc, idCode, scope, filter, keys);
    }

    /**
     * Returns null for a null or empty array, so an empty selection behaves like no selection and
     * keeps the date cutoff active in loadConfig; otherwise each element is stored by its
     * toString.
     */
    private HashSet toStringSet(XArray arry)
    {
        if(arry == null || arry.isEmpty())
            return null;

        HashSet map = new HashSet();
        for(Object obj : arry)
            map.add(obj.toString());
        return map;
    }

    /**
     * Automatic entry point: the password comes from the stored keystore record, and the call
     * returns false without sending when automatic production sending is not enabled.
     */
    public boolean submit(String companyName, String taxId) throws SQLException
    {
        return runSubmission(companyName, taxId, null, true, false, "A0", null, null, null);
    }

    /**
     * Returns false only when loadConfig declines an automatic run; past that point it returns
     * true even when handleError mailed an error instead of throwing. The fields are assigned
     * before loadConfig because it reads selectedKeys to decide on the date cutoff.
     */
    private boolean runSubmission(String companyName, String taxId, String password, boolean mustSend, boolean preInc, String idCode, String scope, String filter, Set keys) throws SQLException
    {
        // Discards the statements of an earlier run, so queries whose SQL embeds fromDate or
        // codeFilter are rebuilt with this run's values.
        close();

        this.companyName = companyName;
        this.taxId = taxId;
        this.preInclusion = preInc;
        this.senderCode = idCode;
        this.scope = scope;
        this.codeFilter = filter;
        this.selectedKeys = keys;

        if(!loadConfig(mustSend))
            return false;

        try
        {
            loadCertificate(password);

            // Issued invoices are sent completely before received ones; each side keeps looping
            // until a batch comes back under the size limit.
            runBatches(this::sendIssued);
            runBatches(this::sendReceived);
        }
        catch(Exception ex)
        {
            handleError(mustSend, ex);
        }
        return true;
    }

    // Repeats the task while a batch reached the 10000 records limit
    private void runBatches(CountTask tsk) throws SOAPException, InterruptedIOException, SocketException, SQLException
    {
        // Each call returns how many invoices it added and marked as sent, so the next call picks
        // up the rest; for example 23000 pending invoices go out in batches of 10000, 10000 and
        // 3000.
        int count;
        do
        {
            count = tsk.run();
            assert count <= 10000;
        }
        while(count == 10000);
    }

    private boolean loadConfig(boolean mustSend) throws SQLException
    {
        try(Statement stmt = createStatement())
        {
            // Reads the single settings row with CODIGO 1.
            ResultSet rs = stmt.executeQuery("SELECT SIIAUTO,SIIPROD,SIIDIAS,MAILFROM,MAILTO,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS FROM PARIVA WHERE CODIGO=1");
            rs.next();

            production = rs.getBoolean("SIIPROD");
            // Automatic sending needs both flags, so in test mode an automatic run always stops
            // here.
            autoSend = rs.getBoolean("SIIAUTO") && production;
            if(mustSend && autoSend == false)
                return false;

            recipientMail = rs.getString("MAILTO");
            fromDate = null;
            // With explicit keys no cutoff is applied; otherwise invoices must be older than 1 +
            // SIIDIAS days. For example SIIDIAS 3 moves the calendar back four days, and the
            // detail queries then require FECHAREG before that day.
            if(selectedKeys == null)
            {
                int days = rs.getInt("SIIDIAS");
                GregorianCalendar clendar = new GregorianCalendar();
                clendar.setTime(new XDate());
                clendar.add(Calendar.DATE, -1-days);
                fromDate = new XDate(clendar);
            }

            // Checked for every run, so a missing address fails before anything is locked or sent.
            if(recipientMail == null)
                throw new SQLException("No se ha definido el la dirección de correo del destinatario de los mensajes del SII.");

            // MAILPORT is read as an object so that a missing port stays null instead of becoming
            // 0.
            mailer = new MailSettings(rs.getString("MAILSMTP"), (Integer)rs.getObject("MAILPORT"), rs.getString("MAILUSER"), rs.getBytes("MAILPASS"), rs.getString("MAILSECUR"), rs.getBoolean("MAILTRUST"), rs.getString("MAILFROM"));
        }
        return true;
    }

    /**
     * A null password marks the automatic path: the stored PASSWD bytes are decoded with
     * ByteXorCodec, and a null result counts as missing. The keystore and password then form the
     * credentials used for every SOAP call of the run.
     */
    private void loadCertificate(String password) throws SQLException
    {
        try(Statement stmt = createStatement())
        {
            ResultSet rs = stmt.executeQuery("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1");
            if(rs.next() == false)
                throw new SQLException("No se ha configurado el certificado digital.");

            byte[] keyStore = rs.getBytes("KEYSTORE");
            if(password == null)
            {
                password = ByteXorCodec.decode(rs.getBytes("PASSWD"));
                if(password == null)
                    throw new SQLException("No se ha indicado la contraseña del certificado.");
            }

            certificate = new KeyStoreCredentials(keyStore, password);
        }
    }

    /**
     * Requires loadCertificate to have run; the production flag picks the endpoint string and the
     * credentials turn it into the URL for SoapClient.
     */
    private URL issuedUrl()
    {
        String eUrl = production ? PROD_FE_URL : TEST_FE_URL;
        return certificate.getUrl(eUrl);
    }

    private URL receivedUrl()
    {
        String rUrl = production ? PROD_FR_URL : TEST_FR_URL;
        return certificate.getUrl(rUrl);
    }

    /**
     * SQL errors pass through unchanged. Other errors are wrapped keeping their stack trace;
     * interactive runs throw the wrapper, while automatic runs mail the stack trace to
     * recipientMail and return normally, so runSubmission still reports true.
     */
    private void handleError(boolean mustSend, Exception cause) throws SQLException
    {
        if(cause instanceof SQLException)
            throw (SQLException)cause;

        SQLException ex = new SQLException(cause);
        ex.setStackTrace(cause.getStackTrace());

        if(mustSend == false)
            throw ex;

        // The stack trace is printed into an in-memory buffer that becomes the mail body; an
        // IOException from sending is converted through Diagnostics into an SQLException.
        try(CharArrayWriter caw = new CharArrayWriter())
        {
            try(PrintWriter pw = new PrintWriter(caw))
            {
                cause.printStackTrace(pw);
                mailer.send(recipientMail, "Cont4 - SII error", caw.toString());
            }
        }
        catch(IOException cause2)
        {
            throw Diagnostics.toSQLException(cause2);
        }
    }

    /**
     * Opens a client on the issued-invoice endpoint for one batch, and try-with-resources closes
     * it once the response is applied. Returning 0 when the scope excludes this side also ends
     * runBatches for it.
     */
    private int sendIssued() throws SOAPException, InterruptedIOException, SocketException, SQLException
    {
        // A null scope runs both sides. "IVAREP" limits the run to issued invoices here, and
        // "IVASOP" limits it to received ones in sendReceived.
        if(scope == null || scope.equals("IVAREP"))
            try(SoapClient client = new SoapClient(issuedUrl()))
            {
                return submitIssued(client);
            }

        return 0;
    }

    /**
     * Builds one request from seven category passes that share the map, the submission code and
     * the running count; once the count reaches the limit, the later passes return at once.
     */
    private int submitIssued(SoapClient client) throws SOAPException, InterruptedIOException, SocketException, SQLException
    {
        if(scope != null && scope.equals("IVAREP") == false)
            return 0;

        SiiRequest request = new SiiRequest(senderCode, "FacturasEmitidas", companyName, taxId);
        int count = 0;
        // Maps "issuer number" strings to invoice keys, so each response line, identified by
        // issuer and number, can be traced back to its database row.
        HashMap map = new HashMap();
        String name = "Facturas emitidas";
        // Locks the tables and inserts the submission row before any invoice is marked, so every
        // mark refers to this code.
        Integer code = insertSubmission(name);

        count = processInvoices(map, request, code, name, count, this::getIssuedNormalQuery, this::addIssuedStandard);
        count = processInvoices(map, request, code, name, count, this::getIssuedRectifiedQuery, this::addIssuedRectified);
        count = processInvoices(map, request, code, name, count, this::getIssuedSimplifiedQuery, this::addIssuedSimplified);

        count = processInvoices(map, request, code, name, count, this::getIssuedNormalQueryAlt, this::addIssuedE5);
        count = processInvoices(map, request, code, name, count, this::getIssuedRectifiedQueryAlt, this::addIssuedE5Rectified);

        count = processInvoices(map, request, code, name, count, this::getIssuedNormalQueryX, this::addIssuedE2);
        count = processInvoices(map, request, code, name, count, this::getIssuedRectifiedQueryX, this::addIssuedE2Rectified);

        // An empty batch sends nothing and rolls back instead of committing, so the submission row
        // inserted for it is not committed.
        if(count == 0)
        {
            rollback();
            return 0;
        }

        // The response is applied in the same transaction, and applyResponse commits it.
        SoapDocument response = client.call(request);
        updateIssuedStatus(map, code, request, response);
        return count;
    }

    private boolean addIssuedStandard(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addIssued(map, request, false);
    }

    private boolean addIssuedRectified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addIssued(map, request, true);
    }

    private boolean addIssued(Map map, SiiRequest request, boolean rectified) throws SOAPException, SQLException
    {
        SoapElementWrapper record = request.getRecord();
        addPeriod(record, issuedDetailQuery);
        addInvoiceHeader(map, record);

        SoapElementWrapper invoice = record.addChild("siiLR", "FacturaExpedida");
        String type = rectified ? "R1" : "F1";
        invoice.addTextChild("sii", "TipoFactura", type);
        if(rectified)
            invoice.addTextChild("sii", "TipoRectificativa", "I");

        String trascendencia = issuedDetailQuery.getBoolean("S.REBU") ? "03" : "01";
        if(preInclusion)
            trascendencia = "16";
        invoice.addTextChild("sii", "ClaveRegimenEspecialOTrascendencia", trascendencia);

        String desc = buildDescription(issuedDetailQuery);
        invoice.addTextChild("sii", "DescripcionOperacion", desc);

        SoapElementWrapper party = invoice.addChild("sii", "Contraparte");
        party.addTextChild("sii", "NombreRazon", issuedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(party, issuedDetailQuery);

        SoapElementWrapper breakdown = invoice.addChild("sii", "TipoDesglose");
        if(issuedDetailQuery.getBoolean("S.SERVICIOS"))
            addServiceBreakdown(breakdown);
        else
            addSubjectBreakdown(breakdown);
        return true;
    }

    /**
     * Used for TIPOFAC T. A row without TICKETINI is a single F2 invoice; with TICKETINI it
     * becomes F4, and addInvoiceHeader adds the closing ticket number from TICKETFIN. No
     * counterparty is written, and the breakdown always goes through addSubjectBreakdown.
     */
    private boolean addIssuedSimplified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        SoapElementWrapper record = request.getRecord();
        addPeriod(record, issuedDetailQuery);
        addInvoiceHeader(map, record);

        boolean simplified = issuedDetailQuery.get("TICKETINI") == null;
        SoapElementWrapper invoice = record.addChild("siiLR", "FacturaExpedida");
        String type = simplified ? "F2" : "F4";
        invoice.addTextChild("sii", "TipoFactura", type);

        String trascendencia = "01";
        if(preInclusion)
            trascendencia = "16";
        invoice.addTextChild("sii", "ClaveRegimenEspecialOTrascendencia", trascendencia);

        String desc = buildDescription(issuedDetailQuery);
        invoice.addTextChild("sii", "DescripcionOperacion", desc);
        addSubjectBreakdown(invoice.addChild("sii", "TipoDesglose"));
        return true;
    }

    private boolean addIssuedE5(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addIssuedExempt(map, request, "01", "E5", false);
    }

    private boolean addIssuedE5Rectified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addIssuedExempt(map, request, "01", "E5", true);
    }

    private boolean addIssuedE2(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addIssuedExempt(map, request, "02", "E2", false);
    }

    private boolean addIssuedE2Rectified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addIssuedExempt(map, request, "02", "E2", true);
    }

    private boolean addIssuedExempt(Map map, SiiRequest request, String regime, String causa, boolean rectificative) throws SOAPException, SQLException
    {
        SoapElementWrapper record = request.getRecord();
        addPeriod(record, issuedDetailQuery);
        addInvoiceHeader(map, record);

        SoapElementWrapper invoice = record.addChild("siiLR", "FacturaExpedida");
        String type = rectificative ? "R1" : "F1";
        invoice.addTextChild("sii", "TipoFactura", type);
        if(rectificative)
            invoice.addTextChild("sii", "TipoRectificativa", "I");

        if(preInclusion)
            regime = "16";
        invoice.addTextChild("sii", "ClaveRegimenEspecialOTrascendencia", regime);

        String desc = buildDescription(issuedDetailQuery);
        invoice.addTextChild("sii", "DescripcionOperacion", desc);

        SoapElementWrapper party = invoice.addChild("sii", "Contraparte");
        party.addTextChild("sii", "NombreRazon", issuedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(party, issuedDetailQuery);

        SoapElementWrapper breakdown = invoice.addChild("sii", "TipoDesglose");
        // The nested path is built in one chain; only the innermost DetalleExenta receives values.
        SoapElementWrapper wrapper = breakdown.addChild("sii", "DesgloseTipoOperacion").addChild("sii", "Entrega").addChild("sii", "Sujeta").addChild("sii", "Exenta").addChild("sii", "DetalleExenta");
        wrapper.addTextChild("sii", "CausaExencion", causa);
        wrapper.addTextChild("sii", "BaseImponible", sumTaxableBase(issuedDetailQuery));
        return true;
    }

    /**
     * Registers the invoice under the company tax id and the built number, since for issued
     * invoices the company is the issuer named in the response. For example ANYO 9, SERIE A and
     * NUMERO 15 without a ticket give the key taxId followed by " 9-A.15".
     */
    private void addInvoiceHeader(Map map, SoapElementWrapper record) throws SOAPException, SQLException
    {
        String number = buildInvoiceNumber();
        InvoiceKey key = new InvoiceKey(issuedDetailQuery);
        map.put(taxId + " " + number, key);

        SoapElementWrapper header = record.addChild("siiLR", "IDFactura");
        SoapElementWrapper ident = header.addChild("sii", "IDEmisorFactura");
        ident.addTextChild("sii", "NIF", taxId);
        header.addTextChild("sii", "NumSerieFacturaEmisor", number);

        // TICKETFIN is present only for ticket summaries, where it adds the closing number of the
        // range.
        Integer last = issuedDetailQuery.getInteger("TICKETFIN");
        if(last != null)
            header.addTextChild("sii", "NumSerieFacturaEmisorResumenFin", last);
        header.addTextChild("sii", "FechaExpedicionFacturaEmisor", issuedDetailQuery.get("FECHAREG"));
    }

    /**
     * Writes the invoice-level breakdown under Sujeta: an exempt part for BASEEX plus GASTOSF when
     * that is nonzero, then the taxed VAT slots when any exist.
     */
    private void addSubjectBreakdown(SoapElementWrapper breakdown) throws SOAPException
    {
        SoapElementWrapper subject = breakdown.addChild("sii", "DesgloseFactura").addChild("sii", "Sujeta");
        addExemptBreakdown(subject);
        addVatBreakdown(subject);
    }

    /**
     * Same content as addSubjectBreakdown, placed under the service-operation branch instead.
     */
    private void addServiceBreakdown(SoapElementWrapper breakdown) throws SOAPException
    {
        SoapElementWrapper subject = breakdown.addChild("sii", "DesgloseTipoOperacion").addChild("sii", "PrestacionServicios").addChild("sii", "Sujeta");
        addExemptBreakdown(subject);
        addVatBreakdown(subject);
    }

    /**
     * Reads from issuedDetailQuery only. A zero sum adds nothing; otherwise one exempt detail with
     * cause E6 carries the converted amount.
     */
    private void addExemptBreakdown(SoapElementWrapper subject) throws SOAPException
    {
        BigDecimal base = getBaseAndExpenses(issuedDetailQuery);
        if(base.signum() != 0)
        {
            SoapElementWrapper container = subject.addChild("sii", "Exenta").addChild("sii", "DetalleExenta");
            container.addTextChild("sii", "CausaExencion", "E6");
            container.addTextChild("sii", "BaseImponible", base);
        }
    }

    /**
     * Scans the four slots and stops at the first one with a nonzero stored base or quota; only
     * then is NoExenta written, typed S2 when the series has S.ISP and S1 otherwise. The check
     * uses stored amounts, while the lines use converted ones.
     */
    private void addVatBreakdown(SoapElementWrapper subject) throws SOAPException
    {
        boolean vatExists = false;
        for(int i = 1; i <= 4 && vatExists == false; ++i)
            vatExists = issuedDetailQuery.getBigDecimal("IVABIM" + i).signum() != 0 || issuedDetailQuery.getBigDecimal("IVAIMP" + i).signum() != 0;
        if(vatExists == false)
            return;

        SoapElementWrapper notExempt = subject.addChild("sii", "NoExenta");
        String type = issuedDetailQuery.getBoolean("S.ISP") ? "S2" : "S1";
        notExempt.addTextChild("sii", "TipoNoExenta", type);
        addVatLines(notExempt.addChild("sii", "DesgloseIVA"), issuedDetailQuery);
    }

    /**
     * Same pattern as sendIssued on the received-invoice endpoint; a scope of IVAREP returns 0
     * without opening a client.
     */
    private int sendReceived() throws SOAPException, InterruptedIOException, SocketException, SQLException
    {
        if(scope == null || scope.equals("IVASOP"))
            try(SoapClient client = new SoapClient(receivedUrl()))
            {
                return submitReceived(client);
            }

        return 0;
    }

    /**
     * Eight passes feed one request. Each X-operation query runs twice: the customs builders
     * accept only rows with S.DUA set and a DUA number, and the import builders only rows without
     * S.DUA, so each row is added by at most one of them, and rejected rows are neither counted
     * nor marked.
     */
    private int submitReceived(SoapClient client) throws SOAPException, InterruptedIOException, SocketException, SQLException
    {
        SiiRequest request = new SiiRequest(senderCode, "FacturasRecibidas", companyName, taxId);
        int count = 0;
        HashMap map = new HashMap();
        String name = "Facturas recibidas";
        Integer code = insertSubmission(name);

        count = processInvoices(map, request, code, name, count, this::getReceivedNormalQuery, this::addReceivedStandard);
        count = processInvoices(map, request, code, name, count, this::getReceivedRectifiedQuery, this::addReceivedStandardRectified);

        count = processInvoices(map, request, code, name, count, this::getReceivedNormalQueryAlt, this::addReceivedIntraEu);
        count = processInvoices(map, request, code, name, count, this::getReceivedRectifiedQueryAlt, this::addReceivedIntraEuRectified);

        count = processInvoices(map, request, code, name, count, this::getReceivedNormalQueryX, this::addCustomsDocument);
        count = processInvoices(map, request, code, name, count, this::getReceivedRectifiedQueryX, this::addCustomsDocumentRectified);

        count = processInvoices(map, request, code, name, count, this::getReceivedNormalQueryX, this::addImportWithoutDua);
        count = processInvoices(map, request, code, name, count, this::getReceivedRectifiedQueryX, this::addImportWithoutDuaRectified);

        if(count == 0)
        {
            rollback();
            return 0;
        }

        SoapDocument response = client.call(request);
        updateReceivedStatus(map, code, request, response);
        return count;
    }

    /**
     * Series flagged S.AGYP go to the compensation-scheme builder; all others are written as
     * general invoices.
     */
    private boolean addReceivedStandard(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        if(receivedDetailQuery.getBoolean("S.AGYP"))
            return addReceivedAgypInvoice(map, request, false);

        return addReceivedGeneral(map, request, false);
    }

    private boolean addReceivedStandardRectified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        if(receivedDetailQuery.getBoolean("S.AGYP"))
            return addReceivedAgypInvoice(map, request, true);

        return addReceivedGeneral(map, request, true);
    }

    /**
     * Key 01 by default and 12 when S.INMUEBLE is A; ISP is allowed and moves the VAT lines under
     * InversionSujetoPasivo.
     */
    private boolean addReceivedGeneral(Map map, SiiRequest request, boolean rectified) throws SOAPException, SQLException
    {
        String trascendencia = "01";
        String clave = receivedDetailQuery.getString("S.INMUEBLE");
        if("A".equals(clave))
            trascendencia = "12";

        return addReceivedInvoice(map, request, rectified, "F1", trascendencia, true, "operaciones de régimen general");
    }

    private boolean addReceivedIntraEu(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addReceivedIntraEuCore(map, request, false);
    }

    private boolean addReceivedIntraEuRectified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addReceivedIntraEuCore(map, request, true);
    }

    /**
     * Intra-community acquisitions use key 09 and allow ISP.
     */
    private boolean addReceivedIntraEuCore(Map map, SiiRequest request, boolean rectified) throws SOAPException, SQLException
    {
        return addReceivedInvoice(map, request, rectified, "F1", "09", true, "adquisiciones intracomunitarias");
    }

    /**
     * Common writer for received invoices. The type is the given one, or R1 when rectified; the
     * operation date is written only when FECHAOPE is set; pre-inclusion forces key 14. With S.ISP
     * the lines go under InversionSujetoPasivo, unless canISP is false, in which case the whole
     * run fails with an SQLException naming errorName. CuotaDeducible is the converted sum of the
     * four IVA quotas without surcharge.
     */
    private boolean addReceivedInvoice(Map map, SiiRequest request, boolean rectified, String type, String trascendencia, boolean canISP, String errorName) throws SOAPException, SQLException
    {
        SoapElementWrapper record = request.getRecord();
        addPeriod(record, receivedDetailQuery);
        addReceivedHeader(map, record);

        SoapElementWrapper invoice = record.addChild("siiLR", "FacturaRecibida");
        String code = rectified ? "R1" : type;
        invoice.addTextChild("sii", "TipoFactura", code);
        if(rectified)
            invoice.addTextChild("sii", "TipoRectificativa", "I");

        XDate xDate = receivedDetailQuery.getDate("FECHAOPE");
        if(xDate != null)
            invoice.addTextChild("sii", "FechaOperacion", xDate);

        if(preInclusion)
            trascendencia = "14";
        invoice.addTextChild("sii", "ClaveRegimenEspecialOTrascendencia", trascendencia);

        String desc = buildDescription(receivedDetailQuery);
        invoice.addTextChild("sii", "DescripcionOperacion", desc);

        SoapElementWrapper breakdown = invoice.addChild("sii", "DesgloseFactura");
        boolean isp = receivedDetailQuery.getBoolean("S.ISP");
        if(isp && canISP == false)
            throw new SQLException("No se permiten " + errorName + " con inversión del sujeto pasivo.");
        addVatLines(breakdown.addChild("sii", isp ? "InversionSujetoPasivo" : "DesgloseIVA"), receivedDetailQuery);

        SoapElementWrapper party = invoice.addChild("sii", "Contraparte");
        party.addTextChild("sii", "NombreRazon", receivedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(party, receivedDetailQuery);

        xDate = receivedDetailQuery.getDate("FECHAREG");
        BigDecimal quota = sumVat(receivedDetailQuery);
        invoice.addTextChild("sii", "FechaRegContable", xDate);
        invoice.addTextChild("sii", "CuotaDeducible", quota);
        return true;
    }

    /**
     * Writes the special-scheme invoice as F6, or R1 when rectified, with key 02, which
     * pre-inclusion does not override. ISP is rejected. The lines carry the base with compensation
     * percentage and amount taken from the IVA slots, after a base-only line for BASEEX plus
     * GASTOSF when that is nonzero.
     */
    private boolean addReceivedAgypInvoice(Map map, SiiRequest request, boolean rectified) throws SOAPException, SQLException
    {
        SoapElementWrapper record = request.getRecord();
        addPeriod(record, receivedDetailQuery);
        addReceivedHeader(map, record);

        SoapElementWrapper invoice = record.addChild("siiLR", "FacturaRecibida");
        String type = rectified ? "R1" : "F6";
        invoice.addTextChild("sii", "TipoFactura", type);
        if(rectified)
            invoice.addTextChild("sii", "TipoRectificativa", "I");

        XDate xDate = receivedDetailQuery.getDate("FECHAOPE");
        if(xDate != null)
            invoice.addTextChild("sii", "FechaOperacion", xDate);

        String trascendencia = "02";
        invoice.addTextChild("sii", "ClaveRegimenEspecialOTrascendencia", trascendencia);

        String desc = buildDescription(receivedDetailQuery);
        invoice.addTextChild("sii", "DescripcionOperacion", desc);

        SoapElementWrapper breakdown = invoice.addChild("sii", "DesgloseFactura");
        if(receivedDetailQuery.getBoolean("S.ISP"))
            throw new SQLException("No se permite el régimen especial A.G. y P.  con inversión del sujeto pasivo.");

        SoapElementWrapper wrapper = breakdown.addChild("sii", "DesgloseIVA");
        BigDecimal base = getBaseAndExpenses(receivedDetailQuery);
        if(base.signum() != 0)
            wrapper.addChild("sii", "DetalleIVA").addTextChild("sii", "BaseImponible", base);

        // Slots with zero base and zero quota are skipped; the amount is recomputed from the
        // converted base when CAMBIO is not 1.
        for(int i = 1; i <= 4; ++i)
        {
            base = getConverted(receivedDetailQuery, "IVABIM" + i);
            BigDecimal rate = receivedDetailQuery.getBigDecimal("IVAPOR" + i);
            BigDecimal quota = getConvertedVat(receivedDetailQuery, "IVA", i);
            if(base.signum() == 0 && quota.signum() == 0)
                continue;

            SoapElementWrapper line = wrapper.addChild("sii", "DetalleIVA");
            line.addTextChild("sii", "BaseImponible", base);
            line.addTextChild("sii", "PorcentCompensacionREAGYP", rate);
            line.addTextChild("sii", "ImporteCompensacionREAGYP", quota);
        }

        SoapElementWrapper party = invoice.addChild("sii", "Contraparte");
        party.addTextChild("sii", "NombreRazon", receivedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(party, receivedDetailQuery);

        xDate = receivedDetailQuery.getDate("FECHAREG");
        BigDecimal quota = sumVat(receivedDetailQuery);
        invoice.addTextChild("sii", "FechaRegContable", xDate);
        invoice.addTextChild("sii", "CuotaDeducible", quota);
        return true;
    }

    private boolean addCustomsDocument(Map map, SiiRequest request) throws SOAPException
    {
        return addCustomsEntry(map, request, false);
    }

    private boolean addCustomsDocumentRectified(Map map, SiiRequest request) throws SOAPException
    {
        return addCustomsEntry(map, request, true);
    }

    /**
     * Writes an import document as F5, or R1 when rectified. It returns false, adding nothing and
     * leaving the invoice unmarked, when the series lacks S.DUA or DUANUMERO is null. The record
     * is keyed by the company tax id and the DUA number, and the company itself appears as issuer
     * and counterparty, so the response line maps back by that pair.
     */
    private boolean addCustomsEntry(Map map, SiiRequest request, boolean rectified) throws SOAPException
    {
        String number = receivedDetailQuery.getString("DUANUMERO");
        if(receivedDetailQuery.getBoolean("S.DUA") == false)
            return false;

        if(number == null)
            return false;

        map.put(taxId + " " + number, new InvoiceKey(receivedDetailQuery));

        SoapElementWrapper record = request.getRecord();
        addPeriod(record, receivedDetailQuery);
        SoapElementWrapper header = record.addChild("siiLR", "IDFactura");
        SoapElementWrapper ident = header.addChild("sii", "IDEmisorFactura");
        ident.addTextChild("sii", "NIF", taxId);
        header.addTextChild("sii", "NumSerieFacturaEmisor", number);
        header.addTextChild("sii", "FechaExpedicionFacturaEmisor", receivedDetailQuery.get("DUAFECHA"));

        SoapElementWrapper invoice = record.addChild("siiLR", "FacturaRecibida");
        String type = rectified ? "R1" : "F5";
        invoice.addTextChild("sii", "TipoFactura", type);
        if(rectified)
            invoice.addTextChild("sii", "TipoRectificativa", "I");

        String trascendencia = "01";
        if(preInclusion)
            trascendencia = "14";
        invoice.addTextChild("sii", "ClaveRegimenEspecialOTrascendencia", trascendencia);

        String desc = buildDescription(receivedDetailQuery);
        invoice.addTextChild("sii", "DescripcionOperacion", desc);

        SoapElementWrapper wrapper = invoice.addChild("sii", "DesgloseFactura").addChild("sii", "DesgloseIVA");
        XDate xDate = receivedDetailQuery.getDate("DUAFECHAREG");
        // DUA amounts are used as stored, without CAMBIO conversion; the deductible quota is the
        // sum of the DUAIMP values of the lines written.
        BigDecimal quota = DecimalConstants.ZERO;
        BigDecimal exemptBase = receivedDetailQuery.getBigDecimal("DUABASEEX");

        // The exempt DUA base gets its own line with no rate.
        if(exemptBase.signum() != 0)
            wrapper.addChild("sii", "DetalleIVA").addTextChild("sii", "BaseImponible", exemptBase);

        for(int i = 1; i <= 4; ++i)
        {
            BigDecimal base = receivedDetailQuery.getBigDecimal("DUABIM" + i);
            BigDecimal rate = receivedDetailQuery.getBigDecimal("DUAPOR" + i);
            BigDecimal imp = receivedDetailQuery.getBigDecimal("DUAIMP" + i);
            if(base.signum() == 0 && imp.signum() == 0)
                continue;

            SoapElementWrapper line = wrapper.addChild("sii", "DetalleIVA");
            line.addTextChild("sii", "TipoImpositivo", rate);
            line.addTextChild("sii", "BaseImponible", base);
            line.addTextChild("sii", "CuotaSoportada", imp);
            quota = quota.add(imp);
        }

        SoapElementWrapper party = invoice.addChild("sii", "Contraparte");
        party.addTextChild("sii", "NombreRazon", companyName);
        party.addTextChild("sii", "NIF", taxId);

        invoice.addTextChild("sii", "FechaRegContable", xDate);
        invoice.addTextChild("sii", "CuotaDeducible", quota);
        return true;
    }

    private boolean addImportWithoutDua(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addImportWithoutDuaCore(map, request, false);
    }

    private boolean addImportWithoutDuaRectified(Map map, SiiRequest request) throws SOAPException, SQLException
    {
        return addImportWithoutDuaCore(map, request, true);
    }

    /**
     * Rejects rows with S.DUA, leaving them to the customs pass; the others become F6 with key 13,
     * and the run fails if their series has ISP.
     */
    private boolean addImportWithoutDuaCore(Map map, SiiRequest request, boolean rectified) throws SOAPException, SQLException
    {
        if(receivedDetailQuery.getBoolean("S.DUA"))
            return false;

        return addReceivedInvoice(map, request, rectified, "F6", "13", false, "importaciones sin DUA");
    }

    /**
     * The issuer is the supplier's tax id and the number is the supplier's DOCUMENTO, which is how
     * the response identifies received invoices; FECHADOC is the issue date.
     */
    private void addReceivedHeader(Map map, SoapElementWrapper record) throws SOAPException
    {
        String issuer = receivedDetailQuery.getString("C.DNICIF");
        String number = getDocumentNumber();
        map.put(issuer + " " + number, new InvoiceKey(receivedDetailQuery));

        SoapElementWrapper header = record.addChild("siiLR", "IDFactura");
        SoapElementWrapper ident = header.addChild("sii", "IDEmisorFactura");
        addCounterpartyId(ident, receivedDetailQuery);
        header.addTextChild("sii", "NumSerieFacturaEmisor", number);
        header.addTextChild("sii", "FechaExpedicionFacturaEmisor", receivedDetailQuery.get("FECHADOC"));
    }

    /**
     * A party with country ES and TIPONIF 1 is written as a plain NIF; every other case uses
     * IDOtro with the country, the type prefixed by a zero (TIPONIF 2 gives 02) and the id.
     * readIssuerId reads back either form.
     */
    private void addCounterpartyId(SoapElementWrapper wrapper, SQLQuery query) throws SOAPException
    {
        String country = query.getString("C.CODPAIS");
        int type = query.getInteger("C.TIPONIF");
        String taxId = query.getString("C.DNICIF");

        if("ES".equals(country) && type == 1)
            wrapper.addTextChild("sii", "NIF", taxId);
        else
        {
            SoapElementWrapper id = wrapper.addChild("sii", "IDOtro");
            id.addTextChild("sii", "CodigoPais", country);
            id.addTextChild("sii", "IDType", "0" + type);
            id.addTextChild("sii", "ID", taxId);
        }
    }

    /**
     * Walks every series code from the outer query and, within it, every pending invoice of that
     * series. A row counts only when it is selected and the builder returns true, and it is then
     * marked sent under code. The entry check and the return right after the increment keep a
     * batch at most 10000 invoices, and rows not reached stay for the next runBatches round.
     */
    private int processInvoices(Map map, SiiRequest request, Integer code, String name, int count, QueryProvider qp, MapTask tsk) throws SOAPException, SQLException
    {
        // Lets the later passes of a full batch return without running their queries.
        if(count >= 10000)
            return count;

        SQLQuery query = qp.run();
        while(query.hasNext())
        {
            SQLQuery detail = openDetailQuery(query);
            while(detail.hasNext())
            {
                if(isSelected(detail) && tsk.run(map, request))
                {
                    // Marking happens while the request is built, before it is sent; when no CSV
                    // comes back, clearSubmittedFlags reverts these marks.
                    markSubmitted(detail, code);
                    if(++count >= 10000)
                        return count;

                    reportCount(name, count);
                }
                // The cursor is advanced by hand after each row, including the rows that were
                // skipped.
                detail.next();
            }
            query.next();
        }
        return count;
    }

    /**
     * Reports progress, takes exclusive locks on the invoice and submission tables, then inserts a
     * SIIENVIOS row with the name, current date and time and the company tax id. The integer
     * returned by executeUpdate is handed back, and callers use it as the submission code.
     */
    private Integer insertSubmission(String name) throws SQLException
    {
        reportStep(name);
        lockTables();

        if(envioInsertStatement == null)
            envioInsertStatement = prepareInsert("SIIENVIOS", "NOMBRE", "FECHA", "HORA", "DNICIF", "INDEX", "CODIGO");
        int idx = 1;
        envioInsertStatement.setObject(idx++, name);
        envioInsertStatement.setObject(idx++, new XDate());
        envioInsertStatement.setObject(idx++, new XTime());
        envioInsertStatement.setObject(idx++, taxId);
        return envioInsertStatement.executeUpdate();
    }

    /**
     * Records the invoice in the per-submission table with status Correcto and sets SIIENVIO on
     * the invoice row, which removes it from later detail queries. The four statements are
     * prepared together on the first call, so any batch with an invoice also provides the update
     * statements that clearSubmittedFlags needs. Throws when no invoice row matched.
     */
    private void markSubmitted(SQLQuery query, Integer code) throws SQLException
    {
        if(receivedUpdateStatement == null)
        {
            issuedInsertStatement = prepareRecordInsert("SIIIVAREP");
            receivedInsertStatement = prepareRecordInsert("SIIIVASOP");
            issuedUpdateStatement = prepareInvoiceUpdate("IVAREP");
            receivedUpdateStatement = prepareInvoiceUpdate("IVASOP");
        }

        PreparedStatement insert;
        PreparedStatement update;
        // The identity of the detail query tells which side the row came from.
        if(query == issuedDetailQuery)
        {
            insert = issuedInsertStatement;
            update = issuedUpdateStatement;
        }
        else
        {
            assert query == receivedDetailQuery;
            insert = receivedInsertStatement;
            update = receivedUpdateStatement;
        }

        Integer year = query.getInteger("ANYO");
        String series = query.getString("SERIE");
        Integer number = query.getInteger("NUMERO");
        int idx = 1;
        insert.setObject(idx++, code);
        insert.setObject(idx++, year);
        insert.setObject(idx++, series);
        insert.setObject(idx++, number);
        // Every record starts as Correcto; updateRecordStatus later overwrites only the records
        // the response reports otherwise.
        insert.setObject(idx++, "Correcto");
        insert.executeUpdate();

        idx = 1;
        update.setObject(idx++, true);
        update.setObject(idx++, year);
        update.setObject(idx++, series);
        update.setObject(idx++, number);
        if(update.executeUpdate() == 0)
            throw new SQLException();
    }

    private PreparedStatement prepareRecordInsert(String table) throws SQLException
    {
        return prepareInsert(table, "ENVIO", "ANYO", "SERIE", "NUMERO", "ESTADO");
    }

    /**
     * Binding order is flag, ANYO, SERIE, NUMERO; markSubmitted binds true and resetFlags binds
     * false.
     */
    private PreparedStatement prepareInvoiceUpdate(String table)
    {
        String sql = "UPDATE " + table + " SET SIIENVIO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?";
        return prepare(sql);
    }

    /**
     * Prepares the status update for issued records once, then delegates to applyResponse.
     */
    private void updateIssuedStatus(Map map, Integer code, SoapDocument request, SoapDocument response) throws InterruptedIOException, SocketException, SQLException
    {
        if(issuedStatusStatement == null)
        {
            String sql = "UPDATE SIIIVAREP SET ESTADO=?,OBSERV=? WHERE ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?";
            issuedStatusStatement = prepare(sql);
        }

        applyResponse(map, code, request, response, issuedStatusStatement);
    }

    /**
     * Prepares the status update for received records once, then delegates to applyResponse.
     */
    private void updateReceivedStatus(Map map, Integer code, SoapDocument request, SoapDocument response) throws InterruptedIOException, SocketException, SQLException
    {
        if(receivedStatusStatement == null)
        {
            String sql = "UPDATE SIIIVASOP SET ESTADO=?,OBSERV=? WHERE ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?";
            receivedStatusStatement = prepare(sql);
        }

        applyResponse(map, code, request, response, receivedStatusStatement);
    }

    /**
     * Reads the response through one iterator shared by every helper, so the searches must follow
     * element order: CSV, overall state, then each response line. A Correcto submission is
     * committed without mail. Otherwise the marks and the submission row are still committed and a
     * mail lists the state and each failed record; a null state, when no EstadoEnvio follows the
     * CSV, gives a generic error text.
     */
    private void applyResponse(Map map, Integer code, SoapDocument request, SoapDocument response, PreparedStatement update) throws InterruptedIOException, SocketException, SQLException
    {
        Iterator it = response.iterator();
        String status = updateEnvioStatus(code, it, request, response);
        if("Correcto".equals(status))
        {
            commit();
            return;
        }

        String subject = "Cont4: Errores de SII en el envío " + code;
        StringBuilder text = new StringBuilder();
        if(status == null)
            text.append("Se ha producido un error grave.");
        else
        {
            text.append("Se han detectado los siguientes errores:\n\n");
            text.append("Estado del envío: " + status + "\n");
            // Each RespuestaLinea found leaves the iterator where updateRecordStatus reads that
            // line's fields; the loop ends when no further line is found.
            while(it.hasNext() && findElement(it, "siiR:RespuestaLinea") != null)
                updateRecordStatus(map, code, it, update, text);
        }
        commit();
        mailer.send(recipientMail, subject, text.toString());
    }

    /**
     * Stores the CSV, the state and both XML documents in the submission row. ParcialmenteCorrecto
     * is rewritten with a space. Without a CSV the state becomes "CSV no recibido" and all marks
     * of this submission are reverted, so those invoices are picked up again by the next run.
     */
    private String updateEnvioStatus(Integer code, Iterator it, SoapDocument request, SoapDocument response) throws SQLException
    {
        if(envioUpdateStatement == null)
        {
            String sql = "UPDATE SIIENVIOS SET CSV=?,ESTADO=?,XMLENV=?,XMLRES=? WHERE CODIGO=?";
            envioUpdateStatement = prepare(sql);
        }

        // findCsv must run first: it consumes elements up to the CSV and stops at Cabecera when
        // none came before it.
        String csv = findCsv(it);
        String status = findElementText(it, "siiR:EstadoEnvio");
        if("ParcialmenteCorrecto".equals(status))
            status = "Parcialmente correcto";
        if(csv == null)
        {
            status = "CSV no recibido";
            clearSubmittedFlags(code);
        }

        int idx = 1;
        envioUpdateStatement.setObject(idx++, csv);
        envioUpdateStatement.setObject(idx++, status);
        envioUpdateStatement.setObject(idx++, request.toString());
        envioUpdateStatement.setObject(idx++, response.toString());
        envioUpdateStatement.setObject(idx++, code);
        if(envioUpdateStatement.executeUpdate() == 0)
            throw new SQLException();
        return status;
    }

    /**
     * Reads the issuer, number and state of one response line in document order. Correct lines
     * keep the status written at marking time. For the others, AceptadoConErrores gets readable
     * spacing, the error description is added to the mail text, and the record row of this
     * submission is updated through the map key rebuilt as "issuer number".
     */
    private void updateRecordStatus(Map map, Integer code, Iterator it, PreparedStatement update, StringBuilder text) throws SQLException
    {
        String issuer = readIssuerId(it);
        String number = findElementText(it, "sii:NumSerieFacturaEmisor");
        String status = findElementText(it, "siiR:EstadoRegistro");

        if(status.equals("Correcto"))
            return;

        if(status.equals("AceptadoConErrores"))
            status = "Aceptado con errores";
        String desc = findElementText(it, "siiR:DescripcionErrorRegistro");
        // The key must match the one stored by addInvoiceHeader, addReceivedHeader or
        // addCustomsEntry, so issuer id and number must be formatted the same way on both sides.
        InvoiceKey key = (InvoiceKey) map.get(issuer + " " + number);
        assert key != null;

        text.append("Factura:  " + number + "\n");
        text.append(desc + "\n\n");

        int idx = 1;
        update.setObject(idx++, status);
        update.setObject(idx++, desc);
        update.setObject(idx++, code);
        update.setObject(idx++, key.year);
        update.setObject(idx++, key.series);
        update.setObject(idx++, key.number);
        if(update.executeUpdate() == 0)
            throw new SQLException();
    }

    /**
     * Sets SIIENVIO back to false for every invoice recorded under code in both record tables. It
     * uses the invoice update statements prepared by markSubmitted, which has run by then because
     * the batch was not empty.
     */
    private void clearSubmittedFlags(Integer code) throws SQLException
    {
        if(issuedResetSelect == null)
            issuedResetSelect = prepareSelectEnvio("SIIIVAREP");
        if(receivedResetSelect == null)
            receivedResetSelect = prepareSelectEnvio("SIIIVASOP");
        resetFlags(issuedResetSelect, issuedUpdateStatement, code);
        resetFlags(receivedResetSelect, receivedUpdateStatement, code);
    }

    /**
     * An invoice row that cannot be found raises AssertionError, since every recorded row was
     * updated when it was marked.
     */
    private void resetFlags(PreparedStatement select, PreparedStatement update, Integer code) throws SQLException
    {
        select.setObject(1, code);
        ResultSet rs = select.executeQuery();
        while(rs.next())
        {
            int idx = 1;
            update.setObject(idx++, false);
            update.setObject(idx++, rs.getObject("ANYO"));
            update.setObject(idx++, rs.getObject("SERIE"));
            update.setObject(idx++, rs.getObject("NUMERO"));
            if(update.executeUpdate() == 0)
                throw new AssertionError();
        }
    }

    private PreparedStatement prepareSelectEnvio(String table)
    {
        // Selects the invoice keys of the rows recorded under the bound submission code, in ENVIO
        // order.
        String sql = "SELECT ANYO,SERIE,NUMERO FROM " + table + " ORDER BY ENVIO,ANYO,SERIE,NUMERO INDEX ENVIO=?";
        return prepare(sql);
    }

    /**
     * Consumes elements until the CSV element and returns its text; reaching Cabecera first, or
     * the end, yields null.
     */
    private String findCsv(Iterator it)
    {
        while(it.hasNext())
        {
            SoapElementWrapper node = (SoapElementWrapper) it.next();
            String name = node.getName();
            if(name.equals("siiR:CSV"))
                return node.getText();
            if(name.equals("siiR:Cabecera"))
                return null;
        }
        return null;
    }

    private String findElementText(Iterator it, String name)
    {
        SoapElementWrapper elem = findElement(it, name);
        return elem == null ? null : elem.getText();
    }

    /**
     * Advances the shared iterator past the match, so the next search starts after it; with no
     * match the iterator is exhausted and null is returned.
     */
    private SoapElementWrapper findElement(Iterator it, String name)
    {
        for(; it.hasNext();)
        {
            SoapElementWrapper elem = (SoapElementWrapper) it.next();
            if(elem.getName().equals(name))
                return elem;
        }
        return null;
    }

    /**
     * Expects the element right after IDEmisorFactura to be either NIF, whose text is the id, or
     * IDOtro, whose id is taken from its later ID element; any other element gives null.
     */
    private String readIssuerId(Iterator it)
    {
        if(findElement(it, "sii:IDEmisorFactura") == null)
            return null;

        SoapElementWrapper elem = (SoapElementWrapper) it.next();
        switch(elem.getName())
        {
            case "sii:NIF":
                return elem.getText();

            case "sii:IDOtro":
                return findElementText(it, "sii:ID");
        }
        return null;
    }

    /**
     * Each getter binds one TIPOFAC and TIPOPER pair, with document types N, R, T and operation
     * types N, I, X passed as stored.
     */
    private SQLQuery getIssuedNormalQuery() throws SQLException
    {
        return openIssuedQuery("N", "N");
    }

    private SQLQuery getIssuedRectifiedQuery() throws SQLException
    {
        return openIssuedQuery("R", "N");
    }

    private SQLQuery getIssuedSimplifiedQuery() throws SQLException
    {
        return openIssuedQuery("T", "N");
    }

    private SQLQuery getIssuedNormalQueryAlt() throws SQLException
    {
        return openIssuedQuery("N", "I");
    }

    private SQLQuery getIssuedRectifiedQueryAlt() throws SQLException
    {
        return openIssuedQuery("R", "I");
    }

    private SQLQuery getIssuedNormalQueryX() throws SQLException
    {
        return openIssuedQuery("N", "X");
    }

    private SQLQuery getIssuedRectifiedQueryX() throws SQLException
    {
        return openIssuedQuery("R", "X");
    }

    private SQLQuery getReceivedNormalQuery() throws SQLException
    {
        return openReceivedQuery("N", "N");
    }

    private SQLQuery getReceivedRectifiedQuery() throws SQLException
    {
        return openReceivedQuery("R", "N");
    }

    private SQLQuery getReceivedNormalQueryAlt() throws SQLException
    {
        return openReceivedQuery("N", "I");
    }

    private SQLQuery getReceivedRectifiedQueryAlt() throws SQLException
    {
        return openReceivedQuery("R", "I");
    }

    private SQLQuery getReceivedNormalQueryX() throws SQLException
    {
        return openReceivedQuery("N", "X");
    }

    private SQLQuery getReceivedRectifiedQueryX() throws SQLException
    {
        return openReceivedQuery("R", "X");
    }

    /**
     * Selects the codes of series with TIPOREG V or B, SIIOK set and the given TIPOFAC and
     * TIPOPER, in code order. The SQL is built once per run, with the code filter clause only when
     * codeFilter is set, and each call rebinds and re-runs it.
     */
    private SQLQuery openIssuedQuery(String docType, String opType) throws SQLException
    {
        if(issuedQuery == null)
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CODIGO FROM IVASREP WHERE SIIOK ");
            sql.append("AND TIPOFAC=? AND TIPOPER=? ");
            sql.append("AND (TIPOREG='V' OR TIPOREG='B') ");
            sql.append("ORDER BY CODIGO");
            if(codeFilter != null)
                sql.append(" INDEX CODIGO=?");
            issuedQuery = createQuery(sql.toString());
        }
        issuedQuery.set(1, docType);
        issuedQuery.set(2, opType);
        if(codeFilter != null)
            issuedQuery.set(3, codeFilter);
        issuedQuery.run();
        return issuedQuery;
    }

    /**
     * Same as openIssuedQuery for series with TIPOREG C or B in IVASSOP.
     */
    private SQLQuery openReceivedQuery(String docType, String opType) throws SQLException
    {
        if(receivedQuery == null)
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CODIGO FROM IVASSOP WHERE SIIOK ");
            sql.append("AND TIPOFAC=? AND TIPOPER=? ");
            sql.append("AND (TIPOREG='C' OR TIPOREG='B') ");
            sql.append("ORDER BY CODIGO");
            if(codeFilter != null)
                sql.append(" INDEX CODIGO=?");
            receivedQuery = createQuery(sql.toString());
        }
        receivedQuery.set(1, docType);
        receivedQuery.set(2, opType);
        if(codeFilter != null)
            receivedQuery.set(3, codeFilter);
        receivedQuery.run();
        return receivedQuery;
    }

    /**
     * Dispatches on query identity; the outer query passed in must be one of the two fields.
     */
    private SQLQuery openDetailQuery(SQLQuery query) throws SQLException
    {
        if(query == issuedQuery)
            return openIssuedDetailQuery(query);
        if(query == receivedQuery)
            return openReceivedDetailQuery(query);
        throw new AssertionError();
    }

    /**
     * Lists the invoices of one series not yet flagged SIIENVIO, registered after a fixed lower
     * date and, when fromDate is set, before it. The outer joins on IVANUL combined with
     * N.ANYO=NULL keep only invoices with no matching IVANUL row. fromDate is concatenated into
     * the SQL when it is first built, which is why close() at the start of each run discards the
     * query.
     */
    private SQLQuery openIssuedDetailQuery(SQLQuery query) throws SQLException
    {
        if(issuedDetailQuery == null)
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,TICKETINI,");
            sql.append("TICKETFIN,S.ISP,S.REBU,S.SERVICIOS,S.SIIDESCRIP,");
            sql.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            sql.append("CAMBIO,BASEEX,GASTOSF,OBSERV");

            // Four VAT slots, each with base, rate and quota for VAT and for the equivalence
            // surcharge.
            for(int i = 1; i <= 4; ++i)
            {
                sql.append(",IVABIM" + i);
                sql.append(",IVAPOR" + i);
                sql.append(",IVAIMP" + i);
                sql.append(",RECBIM" + i);
                sql.append(",RECPOR" + i);
                sql.append(",RECIMP" + i);
            }
            sql.append(" FROM IVAREP,IVASREP S,CONTACTOS C,IVANUL N ");
            sql.append("WHERE SERIE=S.CODIGO ");
            sql.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            sql.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
            sql.append("AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");
            sql.append("ORDER BY SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO ");
            sql.append("INDEX SIIENVIO=FALSE,SERIE=?");
            sql.append(",FECHAREG>'01-01-2017'");
            if(fromDate != null)
                sql.append(",FECHAREG<'" + fromDate + "'");
            issuedDetailQuery = createQuery(sql.toString());
        }
        issuedDetailQuery.set(1, query.get("CODIGO"));
        issuedDetailQuery.run();
        return issuedDetailQuery;
    }

    /**
     * Same selection for received invoices, adding document, operation and DUA fields; the
     * supplier and creditor tables are outer-joined so that either one can supply SIIDESCRIP.
     */
    private SQLQuery openReceivedDetailQuery(SQLQuery query) throws SQLException
    {
        if(receivedDetailQuery == null)
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
            sql.append("DOCUMENTO,FECHADOC,FECHAOPE,");
            sql.append("S.TIPOREG,S.ISP,S.DUA,S.INMUEBLE,S.SERVICIOS,S.AGYP,");
            sql.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            sql.append("CAMBIO,BASEEX,GASTOSF,OBSERV,");
            sql.append("DUANUMERO,DUAFECHA,DUAFECHAREG,DUABASEEX,");
            sql.append("P.SIIDESCRIP,A.SIIDESCRIP");

            for(int i = 1; i <= 4; ++i)
            {
                sql.append(",IVABIM" + i);
                sql.append(",IVAPOR" + i);
                sql.append(",IVAIMP" + i);
                sql.append(",RECBIM" + i);
                sql.append(",RECPOR" + i);
                sql.append(",RECIMP" + i);
                sql.append(",DUABIM" + i);
                sql.append(",DUAPOR" + i);
                sql.append(",DUAIMP" + i);
            }
            sql.append(" FROM IVASOP,IVASSOP S,CONTACTOS C,");
            sql.append("PROVEEDORES P,ACREEDORES A ");
            sql.append("WHERE SERIE=S.CODIGO ");
            sql.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            sql.append("AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO ");
            sql.append("AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO ");
            sql.append("ORDER BY SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO ");
            sql.append("INDEX SIIENVIO=FALSE,SERIE=?");
            sql.append(",FECHAREG>'01-01-2017'");
            if(fromDate != null)
                sql.append(",FECHAREG<'" + fromDate + "'");
            receivedDetailQuery = createQuery(sql.toString());
        }
        receivedDetailQuery.set(1, query.get("CODIGO"));
        receivedDetailQuery.run();
        return receivedDetailQuery;
    }

    /**
     * Writes one DetalleIVA per slot with a nonzero converted base or quota. For received invoices
     * a base-only line for BASEEX plus GASTOSF comes first, the surcharge base and quota are added
     * to the VAT figures, and B series add BienInversion. For issued invoices the surcharge rate
     * and quota are written separately when the surcharge quota is nonzero.
     */
    private void addVatLines(SoapElementWrapper breakdown, SQLQuery query) throws SOAPException
    {
        if(query == receivedDetailQuery)
        {
            BigDecimal base = getBaseAndExpenses(query);
            if(base.signum() != 0)
                breakdown.addChild("sii", "DetalleIVA").addTextChild("sii", "BaseImponible", base);
        }

        for(int i = 1; i <= 4; ++i)
        {
            BigDecimal base = getConverted(query, "IVABIM" + i);
            BigDecimal rate = query.getBigDecimal("IVAPOR" + i);
            BigDecimal vat = getConvertedVat(query, "IVA", i);
            BigDecimal eqc = query.getBigDecimal("RECPOR" + i);
            BigDecimal eqv = getConvertedVat(query, "REC", i);

            // For example a received slot at CAMBIO 1 with IVABIM 100.00, IVAIMP 21.00, RECBIM 0
            // and RECIMP 0 gives one line with base 100.00 and quota 21.00.
            if(query == receivedDetailQuery)
            {
                base = base.add(getConverted(query, "RECBIM" + i));
                vat = vat.add(eqv);
            }
            if(base.signum() == 0 && vat.signum() == 0)
                continue;

            SoapElementWrapper line = breakdown.addChild("sii", "DetalleIVA");
            line.addTextChild("sii", "TipoImpositivo", rate);
            line.addTextChild("sii", "BaseImponible", base);
            if(query == issuedDetailQuery)
                line.addTextChild("sii", "CuotaRepercutida", vat);
            else
            {
                assert query == receivedDetailQuery;
                line.addTextChild("sii", "CuotaSoportada", vat);
                if("B".equals(receivedDetailQuery.getString("S.TIPOREG")))
                    line.addTextChild("sii", "BienInversion", "S");
            }

            if(query == issuedDetailQuery && eqv.signum() != 0)
            {
                line.addTextChild("sii", "TipoRecargoEquivalencia", eqc);
                line.addTextChild("sii", "CuotaRecargoEquivalencia", eqv);
            }
        }
    }

    /**
     * Adds the four converted IVA quotas, plus the surcharge quotas only for the issued query;
     * only the received builders call it, so their deductible quota excludes the surcharge.
     */
    private BigDecimal sumVat(SQLQuery query)
    {
        BigDecimal quota = DecimalConstants.ZERO;
        for(int i = 1; i <= 4; ++i)
        {
            quota = quota.add(getConvertedVat(query, "IVA", i));

            if(query == issuedDetailQuery)
                quota = quota.add(getConvertedVat(query, "REC", i));
        }
        return quota;
    }

    /**
     * Converted BASEEX plus GASTOSF plus the four IVABIM bases; for example 10.00 + 0 + 100.00 +
     * 50.00 with the other slots zero gives 160.00 at CAMBIO 1.
     */
    private BigDecimal sumTaxableBase(SQLQuery query)
    {
        BigDecimal base = getBaseAndExpenses(query);
        for(int i = 1; i <= 4; ++i)
            base = base.add(getConverted(query, "IVABIM" + i));
        return base;
    }

    private BigDecimal getBaseAndExpenses(SQLQuery query)
    {
        BigDecimal base = getConverted(query, "BASEEX");
        BigDecimal gastos = getConverted(query, "GASTOSF");
        return base.add(gastos);
    }

    /**
     * When CAMBIO equals 1 by value, so 1.00 also counts, the stored amount is returned unchanged;
     * otherwise it is multiplied and rounded half up to two decimals, so 33.33 at 1.5 gives 49.995
     * and then 50.00.
     */
    private BigDecimal getConverted(SQLQuery query, String name)
    {
        BigDecimal rate = query.getBigDecimal("CAMBIO");
        BigDecimal value = query.getBigDecimal(name);
        return rate.compareTo(DecimalConstants.ONE) == 0 ? value : value.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * At CAMBIO 1 the stored quota is used; otherwise the quota is recomputed from the converted
     * base and the slot percentage, so a converted base of 50.00 at 21 gives 10.50, instead of
     * converting the stored quota.
     */
    private BigDecimal getConvertedVat(SQLQuery query, String pfx, int i)
    {
        if(query.getBigDecimal("CAMBIO").compareTo(DecimalConstants.ONE) == 0)
            return query.getBigDecimal(pfx + "IMP" + i);

        BigDecimal base = getConverted(query, pfx + "BIM" + i);
        BigDecimal rate = query.getBigDecimal(pfx + "POR" + i);
        return multiplyRate(base, rate);
    }

    /**
     * Applies a percentage and rounds half up to cents: 33.33 at 10 gives 3.333 and then 3.33.
     */
    private BigDecimal multiplyRate(BigDecimal base, BigDecimal rate)
    {
        return base.multiply(rate).divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /**
     * Takes year and month from FECHAREG by position, which relies on getDMY giving a two-digit
     * day and month, one-character separators and the year from index 6; a date such as 05-03-yyyy
     * yields month 03 and year yyyy.
     */
    private void addPeriod(SoapElementWrapper record, SQLQuery query) throws SOAPException
    {
        String date = query.getDate("FECHAREG").getDMY();
        String year = date.substring(6);
        String mounth = date.substring(3, 5);
        SoapElementWrapper period = record.addChild("sii", "PeriodoLiquidacion");
        period.addTextChild("sii", "Ejercicio", year);
        period.addTextChild("sii", "Periodo", mounth);
    }

    /**
     * An issued number is ANYO-SERIE.NUMERO, followed by " / " and the ticket suffix when one
     * exists; 9-A.15 with suffix 2.40.7 becomes "9-A.15 / 2.40.7".
     */
    private String buildInvoiceNumber() throws SQLException
    {
        String number = formatInvoiceNumber(issuedDetailQuery);
        Object ticket = getTicketSuffix();
        if(ticket != null)
            number += " / " + ticket;
        return number;
    }

    private String getDocumentNumber()
    {
        String number = receivedDetailQuery.getString("DOCUMENTO");
        return number;
    }

    private String formatInvoiceNumber(SQLQuery query)
    {
        return query.get("ANYO") + "-" + query.get("SERIE") + "." + query.get("NUMERO");
    }

    /**
     * Null without TICKETINI. When the CAJASPVH table exists and has a row for this invoice, the
     * suffix is ALMACEN.NUMERO.TICKETINI from that row; otherwise it is the TICKETINI value alone.
     */
    private Object getTicketSuffix() throws SQLException
    {
        Integer initial = issuedDetailQuery.getInteger("TICKETINI");
        if(initial != null && hasCashTable())
        {
            if(ticketStatement == null)
            {
                String sql = "SELECT ALMACEN,NUMERO FROM CAJASPVH ORDER BY IVAANYO,IVASERIE,IVANUMERO INDEX IVAANYO=?,IVASERIE=?,IVANUMERO=?";
                ticketStatement = prepare(sql);
                // Only the first matching row is read.
                ticketStatement.setFetchSize(1);
            }
            int idx = 1;
            ticketStatement.setObject(idx++, issuedDetailQuery.get("ANYO"));
            ticketStatement.setObject(idx++, issuedDetailQuery.get("SERIE"));
            ticketStatement.setObject(idx++, issuedDetailQuery.get("NUMERO"));
            ResultSet rs = ticketStatement.executeQuery();
            if(rs.next() == false)
                return initial;
            return rs.getObject("ALMACEN") + "." + rs.getObject("NUMERO") + "." + initial;
        }
        return initial;
    }

    private boolean hasCashTable()
    {
        if(cashTableFlag == null)
            cashTableFlag = tableExists("CAJASPVH");
        return cashTableFlag;
    }

    /**
     * Pre-inclusion runs use one fixed text. Otherwise issued invoices take the series description
     * and received ones the supplier's, then the creditor's. A text over 500 characters is cut to
     * its first 500, and with none the fallback names the invoice number and the registration
     * date.
     */
    private String buildDescription(SQLQuery query)
    {
        if(preInclusion)
            return "Facturas anteriores a la inclusión en el SII";

        String desc;
        if(query == issuedDetailQuery)
            desc = query.getString("S.SIIDESCRIP");
        else
        {
            assert query == receivedDetailQuery;
            if((desc = query.getString("P.SIIDESCRIP")) == null)
                desc = query.getString("A.SIIDESCRIP");
        }

        if(desc != null)
        {
            int max = 500;
            if(desc.length() > max)
                desc = desc.substring(0, max);
            return desc;
        }

        return "Factura " + formatInvoiceNumber(query) + " de fecha " + query.get("FECHAREG");
    }

    /**
     * Locks both invoice tables, the submission table and both record tables in exclusive mode
     * before each submission row is inserted; the statement object is reused across batches.
     */
    private void lockTables() throws SQLException
    {
        if(lockStatement == null)
            lockStatement = createStatement();

        String[] tables = { "IVAREP", "IVASOP", "SIIENVIOS", "SIIIVAREP", "SIIIVASOP" };
        for(String table : tables)
            lockStatement.executeUpdate("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
    }

    /**
     * Compares the ANYO-SERIE.NUMERO form without any ticket suffix; with no selection every row
     * passes.
     */
    private boolean isSelected(SQLQuery query)
    {
        return selectedKeys == null ? true : selectedKeys.contains(formatInvoiceNumber(query));
    }

    /**
     * Closes and clears every statement and query, so the next run prepares them again with its
     * own filter and cutoff; the cached table check is reset as well.
     */
    @Override
    public void close() throws SQLException
    {
        closeQuietly(lockStatement);
        lockStatement = null;
        closeQuietly((AutoCloseable) issuedQuery);
        issuedQuery = null;
        closeQuietly((AutoCloseable) issuedDetailQuery);
        issuedDetailQuery = null;
        closeQuietly(issuedUpdateStatement);
        issuedUpdateStatement = null;
        closeQuietly((AutoCloseable) receivedQuery);
        receivedQuery = null;
        closeQuietly((AutoCloseable) receivedDetailQuery);
        receivedDetailQuery = null;
        closeQuietly(receivedUpdateStatement);
        receivedUpdateStatement = null;
        closeQuietly(ticketStatement);
        ticketStatement = null;
        closeQuietly(envioInsertStatement);
        envioInsertStatement = null;
        closeQuietly(issuedInsertStatement);
        issuedInsertStatement = null;
        closeQuietly(receivedInsertStatement);
        receivedInsertStatement = null;
        closeQuietly(envioUpdateStatement);
        envioUpdateStatement = null;
        closeQuietly(issuedStatusStatement);
        issuedStatusStatement = null;
        closeQuietly(issuedResetSelect);
        issuedResetSelect = null;
        closeQuietly(receivedStatusStatement);
        receivedStatusStatement = null;
        closeQuietly(receivedResetSelect);
        receivedResetSelect = null;
        cashTableFlag = null;
    }
}
