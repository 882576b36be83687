/*
 * Reports, per client, how many payments fell due after their start date and how many were paid
 * after their due date, with counts, percentages, and average, minimum and maximum delays in days.
 * processArray reads the filters, runs the client query, and builds but does not run a payment
 * query whose last parameter is the client code. fetchRow walks the clients: fillClientRow runs
 * the payment query for one client and reads it to the end to build the summary, and only clients
 * with at least one delay yield a row. With showDetail set, the payments are run again after the
 * summary, so the following calls return one row per delayed payment before the next client.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Report about accounting delays for clients. */
public class ClientDelayReport extends RowTypedSession {

    /**
     * Clients of type C after the processArray filters. Run once per processArray call.
     */
    private SQLQuery clientQuery;
    /**
     * Payments of the current client. loadPayments rebinds and reruns it for each client.
     */
    private SQLQuery paymentQuery;
    /**
     * Position of the client placeholder, which follows the one placeholder per payment type.
     */
    private int clientParamIndex;
    /**
     * When set, each client summary is followed by that client's delayed payments.
     */
    private boolean showDetail;

    /** The row loaded by <code>fetchRow</code>. */
    private final SQLRow row = newRowOf(rowType);

    /** The associated type of the values set in <code>row</code>. */
    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("V.TOTAL", Types.INTEGER);
        rowType.add("V.DESFASADOS", Types.INTEGER);
        rowType.add("V.PORCENTAJE", Types.DECIMAL);
        rowType.add("V.MEDIO", Types.INTEGER);
        rowType.add("V.MINIMO", Types.INTEGER);
        rowType.add("V.MAXIMO", Types.INTEGER);
        rowType.add("C.TOTAL", Types.INTEGER);
        rowType.add("C.DESFASADOS", Types.INTEGER);
        rowType.add("C.PORCENTAJE", Types.DECIMAL);
        rowType.add("C.MEDIO", Types.INTEGER);
        rowType.add("C.MINIMO", Types.INTEGER);
        rowType.add("C.MAXIMO", Types.INTEGER);
        rowType.add("DOCUMENTO", Types.CHAR);
        rowType.add("FORMAPAGO", Types.INTEGER);
        rowType.add("F.NOMBRE", Types.CHAR);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("FECHAVEN", Types.DATE);
        rowType.add("FECHAINI", Types.DATE);
        rowType.add("FECHAPAG", Types.DATE);
        rowType.add("V.DIAS", Types.INTEGER);
        rowType.add("C.DIAS", Types.INTEGER);
    }

    /** {@inheritDoc} */
    @Override
    public void processArray(XArray array) throws SQLException {
        // Reads twelve values in fixed order: client, from and to due dates, payment form, payment
        // types, GESTIPO value, GESCODIGO value, amount bounds, detail flag, checked flag and
        // client types. showDetail is unboxed, so that value must not be null.
        Iterator<?> iter = array.iterator();
        Integer client = (Integer) iter.next();
        XDate fromDate = XDate.get(iter.next());
        XDate toDate = XDate.get(iter.next());
        Integer formaPago = (Integer) iter.next();
        XArray tipos = (XArray) iter.next();
        String tipo = (String) iter.next();
        Integer codigo = (Integer) iter.next();
        BigDecimal importeDesde = (BigDecimal) iter.next();
        BigDecimal importeHasta = (BigDecimal) iter.next();
        showDetail = (Boolean) iter.next();
        Boolean checked = (Boolean) iter.next();
        XArray type = (XArray) iter.next();
        assert !iter.hasNext();
        close();
        buildClientQuery(client, checked, type);
        buildPaymentQuery(fromDate, toDate, formaPago, tipos, tipo, codigo, importeDesde, importeHasta);
    }

    /** Run the query with clients. */
    private void buildClientQuery(Integer client,
                                  Boolean checked, XArray type) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT CODIGO,NOMBREF FROM CONTACTOS");
        // When client types are given, TIPOS_COMPROBAR is joined with parameters 1 and 2 (checked
        // and type), and the CLITIPOS result becomes a condition.
        if (type != null) {
            query.append(",TIPOS_COMPROBAR ");
            query.append("('CLITIPOS','CLIENTE',CODIGO,?,?) CLITIPOS");
        }
        query.append(" WHERE TIPO='C'");
        // A single client code is written into the query text, and the TIPO index is then left
        // out.
        if (client != null)
            query.append(" AND CODIGO=" + client);
        if (type != null)
            query.append(" AND CLITIPOS");
        query.append(" ORDER BY TIPO,CODIGO");
        if (client == null)
            query.append(" INDEX TIPO='C'");
        clientQuery = createQuery(query.toString());
        if (type != null) {
            clientQuery.set(1, checked);
            clientQuery.set(2, type);
        }
        clientQuery.run();
    }

    /** Builds the query with the payments of a client. */
    private void buildPaymentQuery(XDate fromDate, XDate toDate, Integer formaPago,
                                   XArray tipos, String tipo, Integer codigo,
                                   BigDecimal importeDesde,
                                   BigDecimal importeHasta) throws SQLException {
        StringBuilder varios = new StringBuilder();
        varios.append("SELECT DOCUMENTO,FORMAPAGO,F.NOMBRE,");
        varios.append("FECHAVEN,FECHAINI,FECHAPAG,CAMBIO,IMPORTE ");
        varios.append("FROM COBROS,FORMASPAGO F ");
        varios.append("WHERE FORMAPAGO=F.CODIGO");
        if (formaPago != null)
            varios.append(" AND FORMAPAGO=" + formaPago);
        // Adds one placeholder per payment type, joined by OR. For example, two types give
        // "(F.TIPO=? OR F.TIPO=?)", bound to positions 1 and 2 below.
        if (tipos != null && tipos.size() > 0) {
            varios.append(" AND (F.TIPO=?");
            for (int i = 1; i < tipos.size(); i++)
                varios.append(" OR F.TIPO=?");
            varios.append(")");
        }
        if (tipo != null) {
            // Wraps the value in quotes and doubles any quote inside, so O'B becomes 'O''B'. The
            // value # is written as NULL instead. GESCODIGO is filtered only together with a
            // GESTIPO.
            tipo = "'" + tipo.replace("'", "''") + "'";
            if (tipo.equals("'#'"))
                tipo = "NULL";
            varios.append(" AND GESTIPO=" + tipo);
            if (codigo != null)
                varios.append(" AND GESCODIGO=" + codigo);
        }
        // The amount bounds compare CAMBIO*IMPORTE, the amount after the exchange factor.
        if (importeDesde != null)
            varios.append(" AND CAMBIO*IMPORTE>=" + importeDesde);
        if (importeHasta != null)
            varios.append(" AND CAMBIO*IMPORTE<=" + importeHasta);
        varios.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");
        // CLIENTE is the first index term and a placeholder. The due date bounds are written into
        // the text after it.
        varios.append(" INDEX CLIENTE=?");
        if (fromDate != null)
            varios.append(",FECHAVEN>'" + fromDate + "'");
        if (toDate != null)
            varios.append(",FECHAVEN<'" + toDate + "'");
        paymentQuery = createQuery(varios.toString());
        int pos = 1;
        if (tipos != null) {
            for (int i = 0; i < tipos.size(); i++)
                paymentQuery.set(pos++, tipos.get(i));
        }
        // Example: with two types, positions 1 and 2 hold the types and the client code goes to
        // position 3. With no types, the client code goes to position 1.
        clientParamIndex = pos;
    }

    /** Runs the payments query for the current client. */
    private void loadPayments() throws SQLException {
        // Reads CODIGO from the current client row, so this must run before clientQuery.next.
        paymentQuery.set(clientParamIndex, clientQuery.get("CODIGO"));
        paymentQuery.run();
    }

    /** Returns the difference in days between two column dates of <code>$cobros</code>. */
    private int daysBetween(String ini, String end) {
        // Returns a signed day count: positive when end is later than ini, negative when it is
        // earlier, zero when the dates are equal. getElapsedDays is given the earlier date first
        // in both branches.
        XDate startDate = paymentQuery.getDate(ini);
        XDate endDate = paymentQuery.getDate(end);
        int cmp = startDate.compareTo(endDate);
        if (cmp == 0) {
            return 0;
        } else if (cmp < 0) {
            return XDate.getElapsedDays(startDate, endDate);
        } else {
            assert cmp > 0;
            return -XDate.getElapsedDays(endDate, startDate);
        }
    }

    /** Sets <code>row</code> with the desired fields of <code>$cobros</code>. */
    private boolean fillPaymentRow() {
        // venDias compares FECHAINI with the due date. cobDias compares the due date with the
        // payment date and stays 0 for unpaid payments.
        int venDias = daysBetween("FECHAINI", "FECHAVEN");
        int cobDias = 0;
        if (paymentQuery.get("FECHAPAG") != null)
            cobDias = daysBetween("FECHAVEN", "FECHAPAG");
        // Only payments with a positive delay on either measure give a detail row.
        if (venDias > 0 || cobDias > 0) {
            BigDecimal importe = paymentQuery.getBigDecimal("IMPORTE");
            BigDecimal cambio = paymentQuery.getBigDecimal("CAMBIO");
            // Example: IMPORTE 33.33 with CAMBIO 1.5 gives 49.995, which rounds half up to 50.00.
            // With CAMBIO 1 the amount is left as stored.
            if (cambio.compareTo(DecimalConstants.ONE) != 0)
                importe = importe.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
            // Client columns stay null on detail rows.
            row.setNulls();
            row.set("DOCUMENTO", paymentQuery);
            row.set("FORMAPAGO", paymentQuery);
            row.set("F.NOMBRE", paymentQuery);
            row.set("IMPORTE", importe);
            row.set("FECHAVEN", paymentQuery);
            row.set("FECHAINI", paymentQuery);
            row.set("FECHAPAG", paymentQuery);
            row.set("V.DIAS", Integer.valueOf(venDias));
            row.set("C.DIAS", Integer.valueOf(cobDias));
            return true;
        }
        return false;
    }

    /** Sets <code>row</code> with the desired fields of the current client. */
    private boolean fillClientRow() throws SQLException {
        row.setNulls();
        // Runs this client's payments and reads them to the end, which leaves the payment query
        // exhausted.
        loadPayments();
        int venTotal = 0;
        int cobTotal = 0;
        int venDiasTotal = 0;
        int cobDiasTotal = 0;
        int venDesfasados = 0;
        int cobDesfasados = 0;
        int venDiasMedio = 0;
        int cobDiasMedio = 0;
        int venDiasMinimo = 0;
        int cobDiasMinimo = 0;
        int venDiasMaximo = 0;
        int cobDiasMaximo = 0;
        while (paymentQuery.hasNext()) {
            int venDias = daysBetween("FECHAINI", "FECHAVEN");
            venTotal++;
            if (venDias > 0) {
                // The first delay seen sets both the minimum and the maximum, because the counter
                // is still 0. Both stay 0 if no payment is late.
                if (venDesfasados == 0 || venDiasMinimo > venDias)
                    venDiasMinimo = venDias;
                if (venDesfasados == 0 || venDiasMaximo < venDias)
                    venDiasMaximo = venDias;
                venDiasTotal += venDias;
                venDesfasados++;
            }
            if (paymentQuery.get("FECHAPAG") != null) {
                int cobDias = daysBetween("FECHAVEN", "FECHAPAG");
                // Only payments with a payment date count toward the collection totals.
                cobTotal++;
                if (cobDias > 0) {
                    if (cobDesfasados == 0 || cobDiasMinimo > cobDias)
                        cobDiasMinimo = cobDias;
                    if (cobDesfasados == 0 || cobDiasMaximo < cobDias)
                        cobDiasMaximo = cobDias;
                    cobDiasTotal += cobDias;
                    cobDesfasados++;
                }
            }
            paymentQuery.next();
        }
        // When both counts are zero, no payment was late and the client is skipped.
        if (venDesfasados != 0 || cobDesfasados != 0) {
            row.set("CLIENTE", clientQuery, "CODIGO");
            row.set("NOMBRE", clientQuery, "NOMBREF");
            // venTotal is at least 1 here, because every counted payment also raised venTotal. For
            // example, 1 late payment out of 3 gives 33.33 percent.
            BigDecimal porcentaje =
                DecimalConstants.HUNDRED.multiply(BigDecimal.valueOf(venDesfasados))
                          .divide(BigDecimal.valueOf(venTotal), 2, RoundingMode.HALF_UP);
            // The integer average truncates: delays of 3 and 4 days give 3.
            if (venDesfasados > 0)
                venDiasMedio = venDiasTotal / venDesfasados;
            row.set("V.TOTAL", Integer.valueOf(venTotal));
            row.set("V.DESFASADOS", Integer.valueOf(venDesfasados));
            row.set("V.PORCENTAJE", porcentaje);
            row.set("V.MEDIO", Integer.valueOf(venDiasMedio));
            row.set("V.MINIMO", Integer.valueOf(venDiasMinimo));
            row.set("V.MAXIMO", Integer.valueOf(venDiasMaximo));
            // Stays zero, and cobTotal is never divided, when no payment was paid late.
            BigDecimal cobPorcentaje = DecimalConstants.ZERO;
            if (cobDesfasados > 0) {
                cobPorcentaje =
                    DecimalConstants.HUNDRED.multiply(BigDecimal.valueOf(cobDesfasados))
                              .divide(BigDecimal.valueOf(cobTotal), 2, RoundingMode.HALF_UP);
                cobDiasMedio = cobDiasTotal / cobDesfasados;
            }
            row.set("C.TOTAL", Integer.valueOf(cobTotal));
            row.set("C.DESFASADOS", Integer.valueOf(cobDesfasados));
            row.set("C.PORCENTAJE", cobPorcentaje);
            row.set("C.MEDIO", Integer.valueOf(cobDiasMedio));
            row.set("C.MINIMO", Integer.valueOf(cobDiasMinimo));
            row.set("C.MAXIMO", Integer.valueOf(cobDiasMaximo));
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public SQLRow fetchRow() throws SQLException {
        // Returns the delayed payments still pending from the previous client's detail run.
        // Payments that fillPaymentRow rejects are skipped.
        while (paymentQuery.hasNext()) {
            if (fillPaymentRow()) {
                paymentQuery.next();
                return row;
            }
            paymentQuery.next();
        }
        while (clientQuery.hasNext()) {
            // fillClientRow consumes the payments, so with showDetail they are run again here to
            // feed the loop above on the following calls.
            if (fillClientRow()) {
                if (showDetail)
                    loadPayments();
                clientQuery.next();
                return row;
            }
            clientQuery.next();
        }
        // Null once no payment row and no client is left.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws SQLException {
        closeQuietly(clientQuery);
        clientQuery = null;
        closeQuietly(paymentQuery);
        paymentQuery = null;
    }
}
