/*
 * Writes and removes the payment instalments tied to a VAT register entry, identified by year,
 * series and number, over the inherited SQL session. processArray reads an operation word and
 * hands the remaining parameters to insertPayments or deletePayments. An insert finds the
 * contact's bank, takes the due dates from the caller or derives them from the payment form via
 * computeInstallments and splitInstallments, then writes a PAGOS row, a PAGOSIVA link and a ledger
 * movement for each one. A delete reverses this. Prepared statements are created on first use and
 * kept until close.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import client.jdbc.SqlSession;
import lib.util.XArray;
import lib.util.XDate;

public class PaymentWriter extends SqlSession {
    /**
     * Prepared for one contact table at a time. It is rebuilt whenever the contact type differs
     * from lastContactType.
     */
    private PreparedStatement bankQuery;
    private PreparedStatement paymentFormQuery;
    private PreparedStatement paymentInsert;
    private PreparedStatement paymentDelete;
    private PreparedStatement vatInsert;
    private PreparedStatement vatQuery;
    private String lastContactType;
    /**
     * Created on the first ledger movement and attached to this session, so balance updates go
     * through the same connection.
     */
    private AccountBalanceUpdater ledger;

    @Override
    public void processArray(XArray params) throws SQLException {
        // The first element must be the operation string. Every element after it is read
        // positionally by the chosen handler, so callers must keep the order insertPayments and
        // deletePayments expect.
        Iterator iter = params.iterator();
        String operation = (String) iter.next();
        if (operation.equals("INSERT")) {
            insertPayments(iter);
        } else if (operation.equals("DELETE")) {
            deletePayments(iter);
        } else {
            throw new SQLException();
        }
    }

    private void insertPayments(Iterator iter) throws SQLException {
        // Datos generales.
        Integer paymentYear = (Integer) iter.next();
        // The ten leading values are required. A missing one makes iter.next() throw, and a wrong
        // type makes the cast fail.
        String serie = (String) iter.next();
        Integer number = (Integer) iter.next();
        String contactType = (String) iter.next();
        Integer contactId = (Integer) iter.next();
        BigDecimal vatBase = (BigDecimal)iter.next();
        BigDecimal total = (BigDecimal) iter.next();
        String docNumber = (String) iter.next();
        XDate docDate = (XDate) iter.next();
        Integer fdPaymentId = (Integer) iter.next();

        // Plazos de pago
        Integer employeeDay1 = null;
        Integer employeeDay2 = null;
        XArray dues = null;
        // An optional tail holds either a ready XArray of dues or one or two fixed pay days.
        // Anything after that is rejected below.
        if (iter.hasNext()) {
            Object ifDue = iter.next();
            if (ifDue instanceof XArray) {
                // Plazos definidos.
                dues = (XArray) ifDue;
            } else {
                // Días de pago.
                employeeDay1 = (Integer) ifDue;
                if (iter.hasNext()) {
                    employeeDay2 = (Integer) iter.next();
                }
                // Normalises the day pair: (20,5) becomes (5,20), (10,10) becomes (10,null), and
                // (null,10) becomes (10,null) through the step below.
                if (employeeDay1 != null && employeeDay2 != null) {
                    if (employeeDay1.equals(employeeDay2)) {
                        // No tiene sentido pedir dos días de pago iguales.
                        employeeDay2 = null;
                    } else if (employeeDay1 > employeeDay2) {
                        // Por si no vienen ordenados.
                        Integer temp;
                        temp = employeeDay2;
                        employeeDay2 = employeeDay1;
                        employeeDay1 = temp;
                    }
                }
                // Si falta el primer día, se usa el segundo como primero.
                if (employeeDay1 == null) {
                    employeeDay1 = employeeDay2;
                    employeeDay2 = null;
                }
            }
        }
        if (iter.hasNext()) {
            throw new SQLException();
        }

        // Inscripción de los pagos.
        if (total.signum() == 0) {
            // A zero total is rejected before any rows are written. A negative total is allowed,
            // and splitInstallments turns it into a single due.
            throw new SQLException("El importe no puede ser 0.");
        }
        // The total, not vatBase, is what gets split, so the computed dues add up to the amount
        // checked after the loop.
        if (dues == null) {
            // Si no están definidos los plazos, los calculo yo.
            dues = computeInstallments(docDate, total, fdPaymentId, employeeDay1, employeeDay2);
        }
        // Averiguo el banco. Tengo memorizada la query del último
        // tipo de contacto. Las columnas son las mismas en
        // PROVEEDORES y ACREEDORES.
        if (bankQuery == null || !contactType.equals(lastContactType)) {
            // Only the types P and A are accepted. Any other type throws after the cached
            // statement has been closed, so the next call prepares it again.
            closeQuietly(bankQuery);
            String tabla;
            if (contactType.equals("P")) {
                tabla = "PROVEEDORES";
            } else if (contactType.equals("A")) {
                tabla = "ACREEDORES";
            } else {
                throw new SQLException();
            }
            bankQuery = prepare("SELECT BANCO FROM " + tabla + " WHERE CODIGO=?");
            lastContactType = contactType;
        }
        bankQuery.setObject(1, contactId);
        ResultSet rs = bankQuery.executeQuery();
        // The contact must exist. A null BANCO column is still accepted and is bound as null.
        if (!rs.next()) {
            throw new SQLException("No existe el contacto " + contactType + ":" + contactId);
        }
        Integer bankId = (Integer)rs.getObject(1);
        // Inscribo un pago por cada plazo.
        if (paymentInsert == null) {
            paymentInsert = prepareInsert("PAGOS", "CONTIP", "CONCOD",
                    "FECHAVEN", "CAMBIO", "IMPORTE", "SITUACION", "FORMAPAGO", "BANCO",
                    "DOCUMENTO", "FECHADOC",
                    "INDEX", "CODIGO");
        }
        // Parameters that stay the same for every due are bound once here. The positions of due
        // date, amount and document number are remembered so the loop can overwrite only those.
        int index = 1;
        paymentInsert.setObject(index++, contactType);
        paymentInsert.setObject(index++, contactId);
        int paymentDueDateIndex = index++;
        // The CAMBIO column receives vatBase for every instalment.
        paymentInsert.setObject(index++, vatBase);
        int paymentAmountIndex = index++;
        // El campo SITUACION indica el estado del pago.
        // 0 = pendiente.
        paymentInsert.setObject(index++, "0");
        paymentInsert.setObject(index++, fdPaymentId);
        paymentInsert.setObject(index++, bankId);
        int paymentDocNumberIndex = index++;
        paymentInsert.setObject(paymentDocNumberIndex, docNumber);
        paymentInsert.setObject(index++, docDate);
        if (vatInsert == null) {
            vatInsert = prepareInsert("PAGOSIVA", "PAGO", "ANYO", "SERIE", "NUMERO");
        }
        // Starts at 2 because parameter 1 (PAGO) changes with each instalment and is set inside
        // the loop.
        index = 2;
        vatInsert.setObject(index++, paymentYear);
        vatInsert.setObject(index++, serie);
        vatInsert.setObject(index++, number);
        for (int i = 0; i < dues.size(); i++) {
            XArray due = (XArray) dues.get(i);       // [(XDate) vencimiento, importe (BigDecimal) ]
            // Resto cada importe del total; la suma se comprueba al final del bucle.
            XDate plazo = (XDate)due.get(0);
            BigDecimal importe = (BigDecimal)due.get(1);
            // Each amount is subtracted from the running total. For example, a total of 100.00
            // with dues of 60.00 and 40.00 ends at zero and passes the check below.
            total = total.subtract(importe);
            paymentInsert.setObject(paymentDueDateIndex, plazo);
            paymentInsert.setObject(paymentAmountIndex, importe);
            // With several dues, each document number gets a suffix: "F12" with three dues becomes
            // "F12/1", "F12/2", "F12/3". The result is cut to 20 characters.
            if (dues.size() > 1) {
                String docn = docNumber + '/' + (i+1);
                if (docn.length() > 20) {
                    docn = docn.substring(0, 20);
                }
                paymentInsert.setObject(paymentDocNumberIndex, docn);
            }
            // The value returned by the insert is bound as PAGO in the PAGOSIVA row that links
            // this payment to the VAT entry.
            Integer pagoId = (Integer) paymentInsert.executeUpdate();
            vatInsert.setObject(1, pagoId);
            vatInsert.executeUpdate();
            // Debe de la empresa frente del acreedor.
            recordLedgerEntry(contactType, contactId, importe);
        }
        // The mismatch is detected only after all rows and ledger movements for this call have
        // been issued.
        if (total.signum() != 0) {
            throw new SQLException("La suma de los importes de los pagos no coincide con el total a pagar.\n" +
                    "Diferencia: " + stringify(total));
        }
    }

    private void deletePayments(Iterator iter) throws SQLException {
        // Datos generales.
        Integer paymentYear = (Integer) iter.next();
        String serie = (String) iter.next();
        Integer number = (Integer) iter.next();
        // Only the three keys of the VAT entry are expected, and the assert checks this only when
        // assertions are enabled.
        assert !iter.hasNext();

        if (paymentDelete == null) {
            paymentDelete = prepare("DELETE FROM PAGOS WHERE CODIGO=?");
        }
        if (vatQuery == null) {
            // Joins each PAGOSIVA link to its PAGOS row, so every payment of the entry is visited
            // once with its contact and amount.
            vatQuery = prepare("SELECT EXCLUSIVE PAGO,P.CONTIP,P.CONCOD,P.IMPORTE,P.SITUACION " +
                    "FROM PAGOSIVA,PAGOS P " +
                    "WHERE PAGO=P.CODIGO " +
                    "ORDER BY ANYO,SERIE,NUMERO " +
                    "INDEX ANYO=?,SERIE=?,NUMERO=?");
        }
        vatQuery.setObject(1, paymentYear);
        vatQuery.setObject(2, serie);
        vatQuery.setObject(3, number);
        ResultSet rs = vatQuery.executeQuery();
        while (rs.next()) {
            // Every payment must still be pending ("0"). The first one that is not stops the loop,
            // and rows already deleted earlier in the loop stay deleted within this session.
            if (!rs.getString("P.SITUACION").equals("0")) {
                throw new SQLException("Los pagos del registro de IVA no están todos pendientes.");
            }
            // Each deleted payment reverses its ledger movement by applying the negated amount.
            paymentDelete.setObject(1, rs.getObject("PAGO"));
            if (paymentDelete.executeUpdate() == 0) {
                throw new SQLException("No se ha podido borrar los pagos.");
            }
            // Crédito de la empresa frente del acreedor.
            recordLedgerEntry(rs.getObject("P.CONTIP"), rs.getObject("P.CONCOD"),
                    rs.getBigDecimal("P.IMPORTE").negate());
        }
    }

    /**
     * Divide un importe en plazos según la forma de pago.
     * @param payDate la fecha a la que empieza a contar el primer plazo.
     * @return [] = (XDate) fecha plazo, (BigDecimal) importe.
     */
    public static XArray splitInstallments(XDate payDate, BigDecimal total, int
                                           paymentType, String days, Integer employeeFixedDay1,
                                           Integer employeeFixedDay2) throws SQLException {
        XArray plazos = new XArray();
        // Payment form type 5 with no day list means a single due at payDate.
        boolean one = paymentType == 5 && days == null;
        if (total.signum() < 0 || one) {
            // Un plazo con el total.
            XArray due = new XArray(2);
            due.add(payDate);
            due.add(total);
            plazos.add(due);
        } else {
            // Días a sumar.
            int[] ndays = {0};
            // Without a day list, ndays stays {0}, giving one due at payDate, still moved to the
            // fixed pay days.
            if (days != null) {
                // Días separados por comas, en orden estrictamente creciente.
                StringTokenizer st = new StringTokenizer(days, ",");
                ndays = new int[st.countTokens()];
                for (int i = 0; i < ndays.length; i++) {
                    ndays[i] = Integer.parseInt(st.nextToken().trim());
                    if (i > 0) {
                        if (ndays[i - 1] >= ndays[i]) {
                            throw new SQLException("Los días de vencimiento están mal definidos.");
                        }
                    }
                }
            }
            BigDecimal plazoImporte;
            BigDecimal importe = total;
            BigDecimal plazos$ = BigDecimal.valueOf(ndays.length);
            // Amounts are split to cents by rounding down, and the remainder is spread a cent at a
            // time. For 100.00 over "30,60,90", the base is 33.33 and the remainder 0.01, so the
            // dues are 33.34, 33.33 and 33.33.
            BigDecimal importeBase = importe.divide(plazos$, 2, RoundingMode.DOWN);
            BigDecimal resto = importe.subtract(importeBase.multiply(plazos$));
            BigDecimal $1C = DecimalConstants.ONE.movePointLeft(2);
            // Lo del céntimo es para el caso de que no sea un múltiplo perfecto:
            // los primeros plazos reciben un céntimo más cada uno hasta agotar el resto.
            GregorianCalendar plazoFecha = new GregorianCalendar();
            for (int i = 0; i < ndays.length; i++) {
                plazoImporte = importeBase;
                if (resto.signum() > 0) {
                    resto = resto.subtract($1C);
                    plazoImporte = plazoImporte.add($1C);
                }
                // When the base is 0.00, a due can reach zero. For example, 0.02 over three days
                // gives 0.01, 0.01 and then a break, so fewer dues than days are returned.
                if (plazoImporte.signum() < 0) {
                    throw new SQLException();
                } else if (plazoImporte.signum() == 0) {
                    break;
                }
                // Each due counts its days from payDate, not from the previous due, and the date
                // is then moved to the employee's fixed pay days.
                plazoFecha.setTime(payDate);
                plazoFecha.add(GregorianCalendar.DATE, ndays[i]);
                VatReceiptPoster.adjustToFixedDays(plazoFecha, employeeFixedDay1, employeeFixedDay2);
                XArray due = new XArray(2);
                due.add(new XDate(plazoFecha));
                due.add(plazoImporte);
                plazos.add(due);
            }
        }
        return plazos;
    }

    private XArray computeInstallments(XDate date, BigDecimal vatBase, Integer fdPaymentId,
                                       Integer employeeFixedDay1, Integer employeeFixedDay2) throws SQLException {
        // Reads the day list and type of the payment form fdPaymentId and hands them to
        // splitInstallments together with the amount and the fixed days.
        if (paymentFormQuery == null) {
            paymentFormQuery = prepare("SELECT DIASVEN,TIPO FROM FORMASPAGO WHERE CODIGO=?");
        }
        paymentFormQuery.setObject(1, fdPaymentId);
        ResultSet rs = paymentFormQuery.executeQuery();
        rs.next();
        return splitInstallments(date, vatBase, rs.getInt("TIPO"), rs.getString("DIASVEN"),
                employeeFixedDay1, employeeFixedDay2);
    }

    /**
     * Crédito de la empresa frente a contactType:contactId.
     */
    private void recordLedgerEntry(Object contactType, Object contactId, BigDecimal amount) throws SQLException {
        // Balance updates pass the contact as a type string and an integer code. Positive amounts
        // are applied on insert and negated amounts on delete.
        if (ledger == null) {
            ledger = new AccountBalanceUpdater();
            ledger.attach(this);
        }
        ledger.applyBalance((String) contactType, (Integer) contactId, amount);
    }

    @Override
    public void close() throws SQLException {
        // Clearing lastContactType and each statement field means the next call prepares them
        // again on this session.
        lastContactType = null;
        closeQuietly(bankQuery);
        bankQuery = null;
        closeQuietly(paymentFormQuery);
        paymentFormQuery = null;
        closeQuietly(paymentInsert);
        paymentInsert = null;
        closeQuietly(paymentDelete);
        paymentDelete = null;
        closeQuietly(vatInsert);
        vatInsert = null;
        closeQuietly(vatQuery);
        vatQuery = null;
        closeQuietly(ledger);
    }
}
