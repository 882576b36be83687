/*
 * Creates and deletes the pending collection receipts tied to a VAT register entry identified by
 * year, series and number. processArray dispatches on an INSERT or DELETE command. insertReceipts
 * either takes the caller's due dates or derives them, through computeDueDates and buildDueDates,
 * from the payment terms, fixed payment days and the client's vacation periods. It then inserts a
 * COBROS row and a COBROSIVA link per due date, updates the client balance and rebuilds the ledger
 * entry. deleteReceipts removes the linked receipts, refusing any that are not pending, and
 * reverses their balance effect.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import client.jdbc.SqlSession;
import lib.util.XArray;
import lib.util.XDate;

public class VatReceiptPoster extends SqlSession
{
    /**
     * These statements are prepared on first use and kept for later calls; close closes them and
     * resets them to null.
     */
    private PreparedStatement customerPeriodsStmt; // CLIENTES
    private PreparedStatement paymentTermsStmt; // FORMASPAGO
    private PreparedStatement salesRepStmt; // CLIENTES
    private PreparedStatement receiptInsertStmt; // COBROS
    private PreparedStatement receiptDeleteStmt; // COBROS
    private PreparedStatement vatReceiptInsertStmt; // COBROSIVA
    private PreparedStatement vatReceiptQueryStmt; // COBROSIVA
    private AccountBalanceUpdater balanceUpdater;
    private ReciboRebuilder ledgerPoster;

    public VatReceiptPoster()
    {
    }

    /**
     * The first element selects the operation; any command other than INSERT or DELETE throws an
     * SQLException with no message.
     */
    @Override
    public void processArray(XArray data) throws SQLException
    {
        Iterator itor = data.iterator();
        String cmd = (String)itor.next();
        if (cmd.equals("INSERT"))
            insertReceipts(itor);
        else if (cmd.equals("DELETE"))
            deleteReceipts(itor);
        else
            throw new SQLException();
    }

    /**
     * Expects year, series, number, client, base, total, document, date and payment form. These
     * may be followed by either an XArray of due dates, each an XArray of date and amount, or by
     * one or two fixed payment days; any element beyond those throws.
     */
    private void insertReceipts(Iterator itor) throws SQLException
    {
        Integer anyo = (Integer)itor.next();
        String serie = (String)itor.next();
        Integer numero = (Integer)itor.next();
        Integer cliente = (Integer)itor.next();
        BigDecimal base = (BigDecimal)itor.next();
        BigDecimal total = (BigDecimal)itor.next();
        String docum = (String)itor.next();
        XDate fecha = (XDate)itor.next();
        Integer formapago = (Integer)itor.next();
        Integer diavto1 = null;
        Integer diavto2 = null;
        XArray dias = null;
        if (itor.hasNext())
        { Object obj = itor.next();
            if (obj instanceof XArray)
            {   dias = (XArray)obj;
            }
            else
            {   diavto1 = (Integer)obj;
                if (itor.hasNext())
                    diavto2 = (Integer)itor.next();
                // The fixed days are normalised to an ascending pair with no duplicates, the form
                // adjustToFixedDays requires: 25 and 10 become 10 and 25, 15 and 15 become 15
                // alone, and null with 20 becomes 20 alone.
                if (diavto1 != null && diavto2 != null)
                { if (diavto1.equals(diavto2))
                        diavto2 = null;
                    else if (diavto1.intValue() > diavto2.intValue())
                    {   Integer t = diavto2; diavto2 = diavto1; diavto1 = t;
                    }
                }
                if (diavto1 == null) // Pasar el segundo día al primero.
                {   diavto1 = diavto2;
                    diavto2 = null;
                }
            }
        }
        if (itor.hasNext())
            throw new SQLException();
        if (total.signum() == 0)
            throw new SQLException("El importe no puede ser 0.");
        // Due dates supplied by the caller bypass the payment terms, fixed days and vacation
        // periods entirely.
        if (dias == null) dias = computeDueDates(cliente,fecha,total,formapago,diavto1,diavto2);
        Integer comercial = findSalesRep(cliente);
        if (receiptInsertStmt == null)
            receiptInsertStmt = prepareInsert("COBROS",
                "CLIENTE","CAMBIO","SITUACION","FORMAPAGO","DOCUMENTO","FECHADOC",
                "GESTIPO","GESCODIGO","IMPAGASTO","RECIBIDO","FECHAVEN","FECHAINI","IMPORTE","INDEX","CODIGO");
        // Columns shared by every receipt are bound once. docCol and dueCol record where the
        // document column and the last three columns sit, so the loop rebinds only those.
        int col = 1;
        receiptInsertStmt.setObject(col++,cliente);
        receiptInsertStmt.setObject(col++,base);
        receiptInsertStmt.setObject(col++,"0"); // SITUACION: pendiente.
        receiptInsertStmt.setObject(col++,formapago);
        int docCol = col;
        receiptInsertStmt.setObject(col++,docum);
        receiptInsertStmt.setObject(col++,fecha);
        receiptInsertStmt.setObject(col++,comercial == null ? null : "R"); // GESTIPO
        receiptInsertStmt.setObject(col++,comercial == null ? null : comercial); // GESCODIGO
        receiptInsertStmt.setObject(col++,Boolean.FALSE);
        receiptInsertStmt.setObject(col++,Boolean.FALSE);
        int dueCol = col;

        if (vatReceiptInsertStmt == null)
            vatReceiptInsertStmt = prepareInsert("COBROSIVA","COBRO","ANYO","SERIE","NUMERO");
        // Parameter 1, the receipt code, is bound inside the loop for each receipt; parameters 2
        // to 4 stay fixed for the register entry.
        col = 2;
        vatReceiptInsertStmt.setObject(col++,anyo);
        vatReceiptInsertStmt.setObject(col++,serie);
        vatReceiptInsertStmt.setObject(col++,numero);

        // Each due date produces one receipt. total is reduced by each amount, so it reaches zero
        // only if the amounts add up exactly, for example 100.00 split as 33.34, 33.33 and 33.33.
        for (int i = 0; i < dias.size(); i++)
        {   XArray dia = (XArray)dias.get(i);
            XDate fechavto = (XDate)dia.get(0);
            base = (BigDecimal)dia.get(1);
            total = total.subtract(base);

            col = dueCol;
            receiptInsertStmt.setObject(col++,fechavto);
            receiptInsertStmt.setObject(col++,fechavto); // FECHAINI = FECHAVEN
            receiptInsertStmt.setObject(col++,base);
            // With several receipts the document gets a 1-based suffix and is cut to 20
            // characters, so F-100 becomes F-100/1, F-100/2 and so on. A single receipt keeps the
            // plain document bound before the loop.
            if (dias.size() > 1)
            {   String s = docum + "/" + (i + 1);
                if (s.length() > 20) s = s.substring(0,20);
                receiptInsertStmt.setObject(docCol,s);
            }
            // The value returned by executeUpdate is taken as the new receipt's code and links it
            // in COBROSIVA.
            Integer codigo = (Integer)receiptInsertStmt.executeUpdate();
            vatReceiptInsertStmt.setObject(1,codigo);
            vatReceiptInsertStmt.executeUpdate();

            updateBalance(cliente,base);
        }

        // This check runs after the loop, so the inserts and balance updates of this call have
        // already been executed when it throws.
        if (total.signum() != 0) // No se consumen todos los importes.
            throw new SQLException("La suma de los importes de los cobros "
                + "no coincide con el total a pagar. Diferencia: " + total);

        postLedger(anyo,serie,numero);
    }

    /**
     * Expects year, series and number. Receipts are checked and deleted one at a time, so if a
     * non-pending receipt turns up partway, the earlier ones have already been deleted and their
     * balances reversed.
     */
    private void deleteReceipts(Iterator itor) throws SQLException
    {
        Integer anyo = (Integer)itor.next();
        String serie = (String)itor.next();
        Integer numero = (Integer)itor.next();
        assert !itor.hasNext();

        if (receiptDeleteStmt == null)
            receiptDeleteStmt = prepare("DELETE FROM COBROS WHERE CODIGO=?");
        if (vatReceiptQueryStmt == null)
            vatReceiptQueryStmt = prepare("SELECT EXCLUSIVE COBRO,C.CLIENTE,C.IMPORTE,C.SITUACION FROM COBROSIVA,COBROS C "
                + "WHERE COBRO=C.CODIGO ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");

        vatReceiptQueryStmt.setObject(1,anyo);
        vatReceiptQueryStmt.setObject(2,serie);
        vatReceiptQueryStmt.setObject(3,numero);
        ResultSet rsv = vatReceiptQueryStmt.executeQuery();
        while (rsv.next())
        {   String situacion = rsv.getString("C.SITUACION");
            if (!situacion.equals("0"))
                throw new SQLException("Los cobros del registro de IVA "
                    + "no están todos pendientes.");

            receiptDeleteStmt.setObject(1,rsv.getObject(1)); // COBRO
            if (receiptDeleteStmt.executeUpdate() == 0)
                throw new SQLException("No se ha podido borrar los cobros.");

            // Applies the negated amount, undoing the balance change made when the receipt was
            // inserted.
            updateBalance(rsv.getObject("C.CLIENTE"),rsv.getBigDecimal("C.IMPORTE").negate());
        }
    }

    /**
     * Returns the client's representative only when REPASIGCOBROS is set, otherwise null; in that
     * case insertReceipts leaves GESTIPO and GESCODIGO null.
     */
    private Integer findSalesRep(Integer cliente) throws SQLException
    {
        if (salesRepStmt == null)
            salesRepStmt = prepare("SELECT REPRESENTANTE,REPASIGCOBROS "
                + "FROM CLIENTES WHERE CODIGO=?");
        salesRepStmt.setObject(1,cliente);
        ResultSet rs = salesRepStmt.executeQuery();
        rs.next();
        return rs.getBoolean("REPASIGCOBROS")
            ? (Integer)rs.getObject("REPRESENTANTE") : null;
    }

// Static methods:

    public static XArray buildDueDates(XDate fecha, BigDecimal base, int formapago, String diasvto, // FORMASPAGO
        Integer diaini1, Integer mesini1, Integer diafin1, Integer mesfin1,
        Integer diaini2, Integer mesini2, Integer diafin2, Integer mesfin2,
        Integer diavto1_i, Integer diavto2_i) throws SQLException
    {
        // Returns an XArray of date and amount pairs. formapago is the FORMASPAGO type, and
        // diasvto is a comma-separated list of day offsets from fecha that must be strictly
        // increasing.
        XArray cobros = new XArray();
        // Type 5 with no day list gives a single receipt on fecha for the full amount, with no
        // fixed-day or vacation adjustment.
        if (formapago == 5 && diasvto == null)
        {   XArray cobro = new XArray(2);
            cobro.add(fecha);
            cobro.add(base);
            cobros.add(cobro);
            return cobros;
        }

        // Without a day list there is one due date at offset 0, which still goes through the
        // adjustments below. A list of "30, 60, 90" parses to {30,60,90}, while "60,30" throws.
        int[] dias = {0};
        if (diasvto != null)
        {   StringTokenizer token = new StringTokenizer(diasvto,",");
            dias = new int[token.countTokens()];
            for (int i = 0; i < dias.length; i++)
            {   dias[i] = Integer.parseInt(token.nextToken().trim());
                if (i > 0 && dias[i - 1] >= dias[i])
                    throw new SQLException("Los días de vencimiento están mal definidos.");
            }
        }

        // A negative amount is split as a positive one and each part is negated on output, so
        // credits round the same way as charges.
        boolean abono = false;
        if (base.signum() < 0)
        {   abono = true;
            base = base.negate();
        }

        // Each part is rounded down to cents and the leftover cents go one each to the first
        // parts: 100.00 over three dates gives base0 33.33 and diferencia 0.01, so the parts are
        // 33.34, 33.33 and 33.33.
        BigDecimal n100 = BigDecimal.valueOf(dias.length);
        BigDecimal base0 = base.divide(n100,2,
            RoundingMode.DOWN); // Dividir el importe entre el número de vencimientos.
        BigDecimal diferencia = base.subtract(base0.multiply(n100));
        BigDecimal uno = DecimalConstants.ONE.movePointLeft(2); // Céntimo unidad

        GregorianCalendar gc = new GregorianCalendar();
        for (int i = 0; i < dias.length; i++)
        {
            BigDecimal importe = base0; // Importe de cada vencimiento
            if (diferencia.signum() > 0)
            {   diferencia = diferencia.subtract(uno);
                importe = importe.add(uno);
            }
            if (importe.signum() < 0) throw new SQLException();
            // A zero part ends the list early: 0.02 over three dates gives 0.01 and 0.01 and then
            // stops, so the list can have fewer entries than there are offsets.
            if (importe.signum() == 0) break;

            // Each date starts from fecha plus its offset and is then moved to a fixed payment day
            // and out of both vacation periods, in that order.
            gc.setTime(fecha);
            gc.add(Calendar.DATE,dias[i]);

            adjustToFixedDays(gc,diavto1_i,diavto2_i); // Días fijos de pago si se especifican

            adjustForVacation(gc,diaini1,mesini1,diafin1,mesfin1); // Comprobar fechas vacacionales
            adjustForVacation(gc,diaini2,mesini2,diafin2,mesfin2);

            XArray cobro = new XArray(2);
            cobro.add(new XDate(gc));
            cobro.add(abono ? importe.negate() : importe);
            cobros.add(cobro);
        }
        return cobros;
    }

// Método auxiliar:

    private XArray computeDueDates(Integer cliente, XDate fecha, BigDecimal base,
        Integer formapago, Integer diavto1_i, Integer diavto2_i) throws SQLException
    {
        // Reads the client's two vacation periods and the payment form's day list and TIPO,
        // passing TIPO to buildDueDates as formapago; a client that does not exist throws.
        if (customerPeriodsStmt == null)
            customerPeriodsStmt = prepare("SELECT VACINID1,VACINIM1,VACFIND1,VACFINM1,"
                + "VACINID2,VACINIM2,VACFIND2,VACFINM2 FROM CLIENTES WHERE CODIGO=?");
        customerPeriodsStmt.setObject(1,cliente);
        ResultSet rs = customerPeriodsStmt.executeQuery();
        if (!rs.next()) throw new SQLException("No existe el cliente " + cliente);
        int col = 1;
        Integer diaini1 = (Integer)rs.getObject(col++); // VACINID1
        Integer mesini1 = (Integer)rs.getObject(col++);
        Integer diafin1 = (Integer)rs.getObject(col++);
        Integer mesfin1 = (Integer)rs.getObject(col++);
        Integer diaini2 = (Integer)rs.getObject(col++);
        Integer mesini2 = (Integer)rs.getObject(col++);
        Integer diafin2 = (Integer)rs.getObject(col++);
        Integer mesfin2 = (Integer)rs.getObject(col++);

        if (paymentTermsStmt == null)
            paymentTermsStmt = prepare("SELECT DIASVEN,TIPO FROM FORMASPAGO WHERE CODIGO=?");
        paymentTermsStmt.setObject(1,formapago);
        ResultSet rs2 = paymentTermsStmt.executeQuery();
        rs2.next();
        int tipo = rs2.getInt("TIPO");
        String diasvto = rs2.getString("DIASVEN");

        return buildDueDates(fecha,base,tipo,diasvto,diaini1,mesini1,diafin1,mesfin1,
            diaini2,mesini2,diafin2,mesfin2,diavto1_i,diavto2_i);
    }

    /**
     * Applies the change to the client account of type C; the updater is created and attached to
     * this session on first use.
     */
    private void updateBalance(Object cuenta, BigDecimal diferencia) throws SQLException
    {
        if (balanceUpdater == null)
        {   balanceUpdater = new AccountBalanceUpdater();
            balanceUpdater.attach(this);
        }
        balanceUpdater.applyBalance("C",(Integer)cuenta,diferencia);
    }

    /**
     * Moves gc forward to the next of one or two fixed days of the month, leaving it unchanged if
     * it already falls on one. Both days null means there are no fixed days; a second day without
     * a first, days not strictly increasing, or days outside 1 to 31 throw.
     */
    public static void adjustToFixedDays(GregorianCalendar gc, Integer diaini1,
        Integer diaini2) throws SQLException
    {   int[] diasfij;
        if (diaini2 == null) // Un solo día.
        {   if (diaini1 == null) // No especificado.
                return;
            else // Especificado
                diasfij = new int[] {(diaini1.intValue())};
        }
        else // Dos días
        {   if (diaini1 == null) throw new SQLException("Los días fijos de pago están mal definidos.");
            diasfij = new int[] {(diaini1.intValue()),(diaini2.intValue())};
            if (diasfij[0] >= diasfij[1]) throw new SQLException("Los días fijos de pago están mal definidos.");
        }
        for (int i = 0; i < diasfij.length; i++)
            if (diasfij[i] < 1 || diasfij[i] > 31)
                throw new SQLException("Los días fijos de pago están mal definidos.");
        // Once past the last fixed day, the search restarts on the 1st of the next month, where
        // the first fixed day always applies: with days 10 and 25, 12 March becomes 25 March and
        // 27 March becomes 10 April.
        if (gc.get(Calendar.DAY_OF_MONTH) > diasfij[diasfij.length - 1]) // Siguiente mes.
        {   gc.set(Calendar.DAY_OF_MONTH,1);
            gc.add(Calendar.MONTH,+1);
        }
        for (int i = 0; i < diasfij.length; i++)
        {   if (gc.get(Calendar.DAY_OF_MONTH) == diasfij[i])
                return;
            if (gc.get(Calendar.DAY_OF_MONTH) < diasfij[i])
            {   int month = gc.get(Calendar.MONTH); // Guardar el mes.
                gc.set(Calendar.DAY_OF_MONTH,diasfij[i]);
                // Setting a day beyond the month's length rolls the calendar into the next month;
                // this detects that and clamps to the month's last day, so day 31 from 5 April
                // gives 30 April.
                if (month != gc.get(Calendar.MONTH))
                {   gc.set(Calendar.MONTH,month);
                    gc.set(Calendar.DAY_OF_MONTH,gc.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                return;
            }
        }
    }

    // Si un recibo cae en un periodo de vacaciones lo pasa al mismo día del mes tras el final de las vacaciones
    private static void adjustForVacation(GregorianCalendar gc, Integer diaini, Integer mesini,
        Integer diafin, Integer mesfin) throws SQLException
    {
        // All four parts null means there is no period; a partly defined period throws.
        if (diaini == null && mesini == null && diafin == null && mesfin == null)
            return; // no hay periodo vacacional.
        if (diaini == null || mesini == null || diafin == null || mesfin == null)
            throw new SQLException("Los periodos vacacionales están mal definidos.");

        // The start and end are built in gc's current year; fecha0 keeps the original date for the
        // comparisons and for restoring gc.
        XDate fecha0 = new XDate(gc);

        // The original day of month is kept so that a date moved out of the period lands on that
        // same day afterwards.
        int dia = gc.get(GregorianCalendar.DAY_OF_MONTH);
        gc.set(GregorianCalendar.DAY_OF_MONTH,1); // necesario para manejar el último día.
        gc.set(GregorianCalendar.MONTH,mesini.intValue() - 1);
        gc.set(GregorianCalendar.DAY_OF_MONTH,Math.min(diaini.intValue(),
            gc.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))); // fecha inicial vacaciones.
        XDate fecha_inicial = new XDate(gc);

        gc.set(GregorianCalendar.DAY_OF_MONTH,1); // necesario para manejar el último día.
        gc.set(GregorianCalendar.MONTH,mesfin.intValue() - 1);
        gc.set(GregorianCalendar.DAY_OF_MONTH,Math.min(diafin.intValue(),
            gc.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))); // fecha final vacaciones.
        XDate fecha_final = new XDate(gc);

        // A period ending before it starts spans the new year, so for a date up to its end the
        // start is moved to the previous year, otherwise its end is moved to the next year.
        // For example, 20 Dec to 10 Jan.
        if (fecha_inicial.compareTo(fecha_final) > 0) // si término en otro año
        {   if (fecha0.compareTo(fecha_final) <= 0)
            {   gc.setTime(fecha_inicial);
                gc.add(GregorianCalendar.YEAR,-1);
                fecha_inicial = new XDate(gc);
                gc.setTime(fecha_final);
            }
            else
            {   gc.add(GregorianCalendar.YEAR,+1);
                fecha_final = new XDate(gc);
            }
        }

        // gc holds the period end here in every branch, so a date inside the period moves to the
        // day after the end and then to its original day of month: 15 August within 1 to 31 August
        // becomes 15 September.
        if (fecha0.compareTo(fecha_inicial) >= 0
            && fecha0.compareTo(fecha_final) <= 0)
        {   gc.add(GregorianCalendar.DATE,+1);
            adjustToFixedDays(gc,Integer.valueOf(dia),null);
        }
        else // recuperar la fecha
            gc.setTime(fecha0);
    }

    /**
     * Passes the register year, series and number to the rebuilder, which is created and attached
     * on first use.
     */
    private void postLedger(Integer anyo, String letra, Integer serie) throws SQLException
    {
        if (ledgerPoster == null)
        {   ledgerPoster = new ReciboRebuilder();
            ledgerPoster.attach(this);
        }
        ledgerPoster.rebuild(anyo,letra,serie);
    }

    /**
     * Closes every statement and helper; the statements are nulled so that later use prepares them
     * again.
     */
    @Override
    public void close() throws SQLException
    {
        closeQuietly(customerPeriodsStmt);
        customerPeriodsStmt = null;
        closeQuietly(paymentTermsStmt);
        paymentTermsStmt = null;
        closeQuietly(salesRepStmt);
        salesRepStmt = null;
        closeQuietly(receiptInsertStmt);
        receiptInsertStmt = null;
        closeQuietly(receiptDeleteStmt);
        receiptDeleteStmt = null;
        closeQuietly(vatReceiptInsertStmt);
        vatReceiptInsertStmt = null;
        closeQuietly(vatReceiptQueryStmt);
        vatReceiptQueryStmt = null;
        closeQuietly(balanceUpdater);

        closeQuietly(ledgerPoster);
    }
}
