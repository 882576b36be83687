/*
 * Posts depreciation amounts for asset sheets up to a cut-off date and records each posting.
 * processArray unpacks the arguments. processAmortization loads cached parameters, fixes the
 * cut-off and the optional finalization date, validates them and opens the pending schedule
 * reader. No rows are written until fetchRow is called. Each fetchRow call adds each pending
 * amount to the sheet's accumulated total, optionally creates a balanced journal entry and inserts
 * an AMORLIN line, returning a progress row after about a second of work and null once the reader
 * is exhausted.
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
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AmortizationPosting extends RowTypedSession implements AccountEntity {

    private PreparedStatement updateFicha;
    private PreparedStatement insertLinea;
    private RowTypedSession cursor;
    private AmortizationScheduleReader pendingRows;
    private JournalEntryEditor journalHeader;
    private JournalLineEditor journalLine;
    private XDate fechaMinima;
    private XDate fechaCierre;
    private XDate fechaMaxima;
    private Integer diario;
    private Integer concepto;
    private boolean withAccounting;
    private XDate amortDate;
    private XDate effectiveDate;

    /**
     * Reusable one-column row (FICHA) that fetchRow returns as a progress marker in place of a
     * schedule row; it is overwritten on each report.
     */
    private final SQLRow rowBuffer = newRowOf(progressRowType);
    private static final SQLRowType progressRowType = new SQLRowType();
    static {
        progressRowType.add("FICHA",Types.CHAR);
    }

    @Override
    public void processArray(XArray dataEntry) throws SQLException {
        // CONTABILIZAR is always read; the other four values are read together only when present,
        // otherwise tipo, codigo and date stay null and processAmortization falls back to the
        // FECHA12 closing date.
        Iterator<Object> iterator = dataEntry.iterator();
        // CONTABILIZAR
        boolean contabilizar = (Boolean) iterator.next();
        // TIPO, CODIGO, FECHA, FECHAFIN
        Integer tipo = null;
        Integer codigo = null;
        XDate fecha = null;
        boolean fechaFin = false;

        if (iterator.hasNext()) {
            tipo = (Integer) iterator.next();
            codigo = (Integer) iterator.next();
            fecha = (XDate) iterator.next();
            fechaFin = (Boolean) iterator.next();
            assert !iterator.hasNext();
        }
        processAmortization(contabilizar, tipo, codigo, fecha, fechaFin);
    }

    public void processAmortization(boolean withAccounting, Integer tipo, Integer codigo, XDate limitDate,
            boolean finalizar)
            throws SQLException {
        loadParameters();

        this.withAccounting = withAccounting;
        // Without an explicit limit, the cut-off is FECHA12 from PARCONT; effectiveDate is
        // non-null only when finalizing, and fetchRow starts from it when choosing the FECHAFIN to
        // store.
        this.amortDate = (limitDate == null) ? fechaCierre : limitDate;
        this.effectiveDate = (finalizar) ? amortDate : null;

        checkDateRange();

        prepareStatements();

        // Order matters: parameters must be loaded before the range check, and the statements and
        // reader must exist before the schedules are opened here.
        pendingRows.openSchedules(true, amortDate, tipo, codigo, null, null);

    }

    private void loadParameters() throws SQLException {
        // concepto doubles as the loaded flag, so both parameter tables are read once per
        // instance; while PARAMOR's CONCEPTO is null they are read again on each call.
        if (concepto != null) {
            // Ya se han cargado
            return;
        }
        try (Statement st = createStatement()) {
            ResultSet RS = st.executeQuery("SELECT FECHA0,FECHA12,FECHA13 FROM PARCONT WHERE CODIGO=1");
            RS.next();
            fechaMinima = (XDate) RS.getObject(1);
            fechaCierre = (XDate) RS.getObject(2);
            fechaMaxima = (XDate) RS.getObject(3);
            RS = st.executeQuery("SELECT DIARIO,CONCEPTO FROM PARAMOR WHERE CODIGO=1");
            RS.next();
            diario = (Integer) RS.getObject("DIARIO");
            concepto = (Integer) RS.getObject("CONCEPTO");
        }
    }

    private void checkDateRange() throws SQLException {
        // Both bounds are inclusive, so a cut-off equal to FECHA0 or FECHA13 passes.
        if (amortDate.compareTo(fechaMinima) < 0 || amortDate.compareTo(fechaMaxima) > 0) {
            throw new SQLException("La fecha de amortización debe estar comprendida entre '"
                    + fechaMinima.getDMY() + "' y '" + fechaMaxima.getDMY() + "'.");
        }
    }

    private void prepareStatements() {
        if (updateFicha == null) {
            updateFicha = prepare(
                    "UPDATE AMORTIZ SET FECHAFIN=?,ACUMULADA=ACUMULADA+? WHERE TIPO=? AND CODIGO=?");
        }
        if (insertLinea == null) {
            insertLinea = prepare(
                    "INSERT INTO AMORLIN (TIPO,CODIGO,FECHAINI,FECHA,BASE,FACTOR,DIAS,IMPORTE,ASIENTO) VALUES (?,?,?,?,?,?,?,?,?)");
        }
        if (pendingRows == null) {
            pendingRows = new AmortizationScheduleReader();
            pendingRows.attach(this);
        }
    }

    private Integer createAccountEntry(String cuAmac, String cuDotac, Integer tipo, Integer codigo, BigDecimal importe)
            throws SQLException {
        // No entry is created when accounting is off or the amount is zero; the null result is
        // then stored as the line's ASIENTO.
        if (!withAccounting || importe.signum() == 0) {
            return null;
        }
        if (journalHeader == null) {
            journalHeader = new JournalEntryEditor();
            journalHeader.attach(this);
        }
        journalHeader.clearState();
        SQLRow journalRow = journalHeader.getCurrentRow();
        journalRow.set("FECHA", amortDate);
        journalRow.set("DIARIO", diario);
        // The header is inserted first so that the entry number can be read back from CODIGO on
        // its current row and shared by both lines.
        journalHeader.insert();
        Integer asiento = (Integer) journalRow.get("CODIGO");
        String docum = "Ficha: " + tipo + "/" + codigo;
        insertJournalLine(asiento, 1, cuDotac, concepto, docum, cuAmac, true, importe);
        insertJournalLine(asiento, 2, cuAmac, concepto, docum, cuDotac, false, importe);
        return asiento;
    }

    private void insertJournalLine(Integer asiento, int linea, String cuenta, Integer concepto, String docum,
            String contrap, boolean esDebe, BigDecimal valor) throws SQLException {
        if (journalLine == null) {
            journalLine = new JournalLineEditor();
            journalLine.attach(this);
        }
        // The editor is created once and cleared before each line so that no values carry over;
        // refreshImputation is called only after every field is set.
        journalLine.clearState();
        SQLRow row = journalLine.getCurrentRow();
        row.set("ASIENTO", asiento);
        row.set("LINEA", linea);
        row.set("FECHA", amortDate);
        row.set("CUENTA", cuenta);
        row.set("CONCEP", concepto);
        row.set("DOCUM", docum);
        row.set("CONTRAP", contrap);
        row.set("ESDEBE", esDebe);
        row.set("VALOR", valor);
        journalLine.refreshImputation();
    }

    @Override
    public SQLRow fetchRow() throws SQLException {
        SQLRow row;

        long startTime = System.currentTimeMillis();

        // Rows are processed until the reader returns null or more than 1000 ms have passed since
        // this call began, so a long run is split across repeated calls.
        while ((row = pendingRows.fetchRow()) != null) {
            Integer tipo = (Integer) row.get("TIPO");
            Integer codigo = (Integer) row.get("CODIGO");
            XDate fechaFin = effectiveDate;
            XDate date = row.getDate("FECHA");

            if (date.compareTo(amortDate) > 0) {
                throw new SQLException(date + " > " + amortDate + "\n" + row);
            }
            // fechaFin starts as effectiveDate, which is null unless finalizing; zero PENDIENTE,
            // or a finalization date later than the row's date, stores the row's own date instead.
            if (row.getBigDecimal("PENDIENTE").signum() == 0
                    || (fechaFin != null && fechaFin.compareTo(date) > 0)) {
                // Sin importe pendiente o con fecha de finalización posterior:
                // la ficha se finaliza en esta fecha.
                fechaFin = date;
            }
            int i = 1;
            updateFicha.setObject(i++, fechaFin);
            updateFicha.setObject(i++, row.get("IMPORTE"));
            updateFicha.setObject(i++, tipo);
            updateFicha.setObject(i++, codigo);
            // Zero updated rows stops the run before any journal entry or AMORLIN line is written
            // for that sheet.
            if (updateFicha.executeUpdate() == 0) {
                throw new SQLException();
            }
            // The journal entry is made after the sheet update so that its number, or null, can go
            // into the AMORLIN insert below.
            Integer asiento = createAccountEntry(
                    row.getString("CUAMACU"), row.getString("CUDOTAC"),
                    tipo, codigo, row.getBigDecimal("IMPORTE"));
            i = 1;
            insertLinea.setObject(i++, tipo);
            insertLinea.setObject(i++, codigo);
            insertLinea.setObject(i++, row.get("FECHAINI"));
            insertLinea.setObject(i++, date);
            insertLinea.setObject(i++, row.get("BASE"));
            insertLinea.setObject(i++, row.get("FACTOR"));
            insertLinea.setObject(i++, row.get("DIAS"));
            insertLinea.setObject(i++, row.get("IMPORTE"));
            insertLinea.setObject(i++, asiento);
            insertLinea.executeUpdate();

            // The time check runs only after a sheet is fully recorded, so a progress row never
            // splits one sheet's writes; FICHA then holds the text "tipo : codigo".
            if ((System.currentTimeMillis() - startTime) > 1000) {
                rowBuffer.set(1, tipo + " : " + codigo);
                row = rowBuffer;
                break;
            }
        }
        // Nos volvemos si aún faltan filas o en caso de haber llegado al final, ya
        // calculado el último elemento.
        return row;
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(updateFicha);
        updateFicha = null;
        closeQuietly(insertLinea);
        insertLinea = null;
        closeQuietly(cursor);
        closeQuietly(pendingRows);
        closeQuietly(journalHeader);
        closeQuietly(journalLine);
    }
}
