/*
 * Changes or withdraws the depreciation data of one asset sheet, identified by tipo and codigo.
 * processArray loads the sheet's latest AMORDAT row and its AMORTIZ row. It then either applies
 * new parameters or, when no further arguments are given, cancels the latest data change. New
 * parameters do nothing unless they differ from the latest row; under stored method 5 the row is
 * updated in place. Otherwise, recalculate validates the change, posts depreciation up to the day
 * before the new start through AmortizationPosting, and inserts a new AMORDAT row that carries the
 * current accumulated amount.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AmortizationSheetUpdate extends SqlSession {

    private Integer tipo;
    private Integer codigo;

    private Integer metodo;
    private XDate fechaInicio;
    private XDate fechaInicioOriginal;
    private BigDecimal costeInicial;
    private BigDecimal residual;
    private BigDecimal coeficiente;
    private BigDecimal porcentaje;
    private boolean contabilizar;

    private SQLRow ficha;
    private SQLQuery fichaQuery;
    private SQLQuery amorDatQuery;
    private SQLQuery amorLinQuery;
    private PreparedStatement insertStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement deleteStatement;
    private PeriodCalendar fiscalDates;
    private DepreciationLoader calculator;
    private AmortizationPosting postingSet;
    private AmortizationRecalculator reversal;

    @Override
    public void processArray(XArray input) throws SQLException {
        Iterator<Object> iterator = input.iterator();

        // TIPO, CODIGO
        tipo = (Integer) iterator.next();
        codigo = (Integer) iterator.next();

        // amorDatQuery must run before loadFicha, which reads its METODO to decide whether a
        // finalized sheet may still be changed.
        loadAmortDat();
        loadFicha();

        if (iterator.hasNext()) {
            // FECHAINIORIG, METODO, FECHAINI, COSTEINI, RESIDUAL, COEF, PORCENT,
            // CONTABILIZAR
            fechaInicioOriginal = XDate.get(iterator.next());
            metodo = (Integer) iterator.next();
            fechaInicio = XDate.get(iterator.next());
            costeInicial = (BigDecimal) iterator.next();
            residual = (BigDecimal) iterator.next();
            coeficiente = (BigDecimal) iterator.next();
            porcentaje = (BigDecimal) iterator.next();
            contabilizar = ((Boolean) iterator.next());
            assert !iterator.hasNext();
            // hasChanged does not compare the start date, so a request that only moves FECHAINI
            // writes nothing.
            if (hasChanged()) {
                // The branch follows the stored METODO, not the requested one.
                if (amorDatQuery.getInt("METODO") == 5) {
                    updateCosts();
                } else {
                    recalculate();
                }
            }
        } else {
            fechaInicioOriginal = null;
            metodo = null;
            // fechaInicio is set to the latest row's FECHAINI because deleteDat keys its delete on
            // it.
            fechaInicio = amorDatQuery.getDate("FECHAINI");
            porcentaje = null;
            coeficiente = null;
            residual = null;
            costeInicial = null;
            cancelLastChange();
        }
    }

    private void loadFicha() throws SQLException {
        if (fichaQuery == null) {
            fichaQuery = createQuery(
                    "SELECT EXCLUSIVE FECHAFIN,ACUMULADA FROM AMORTIZ WHERE TIPO=? AND CODIGO=?");
        }
        fichaQuery.set(1, tipo);
        fichaQuery.set(2, codigo);
        fichaQuery.run();
        // A sheet with FECHAFIN set is rejected unless its stored method is 5, whose path only
        // updates costs.
        if (fichaQuery.get("FECHAFIN") != null
                && amorDatQuery.getInt("METODO") != 5) {
            throw new SQLException(
                    "No se puede modificar la ficha de amortización porque está finalizada.");
        }
        if (calculator == null) {
            calculator = new DepreciationLoader();
            calculator.attach(this);
        }
        calculator.loadEntry(tipo, codigo);
        // ficha holds the row computed by DepreciationLoader, read later for FECHAPFIN and
        // ACUMULADA.
        ficha = calculator.fetchRow();
    }

    private void loadAmortDat() throws SQLException {
        if (amorDatQuery == null) {
            // Descending order with a fetch size of 1 makes the row read here the sheet's latest
            // data, the one with the greatest FECHAINI.
            amorDatQuery = createQuery(
                    "SELECT FECHAINI,METODO,COSTEINI,RESIDUAL,COEF,PORCENT,ACUMIMP FROM AMORDAT ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC INDEX TIPO=?,CODIGO=?");
            amorDatQuery.setFetchSize(1);
        }

        amorDatQuery.set(1, tipo);
        amorDatQuery.set(2, codigo);
        amorDatQuery.run();
    }

    private boolean hasChanged() {
        return (!equalValues(metodo, amorDatQuery.getInt("METODO")))
                || (!equalValues(costeInicial, amorDatQuery.getBigDecimal("COSTEINI")))
                || (!equalValues(residual, amorDatQuery.getBigDecimal("RESIDUAL")))
                || (!equalValues(coeficiente, amorDatQuery.getBigDecimal("COEF")))
                || (!equalValues(porcentaje, amorDatQuery.getBigDecimal("PORCENT")));
    }

    private void updateCosts() throws SQLException {
        assert (metodo == 5);
        // The method-5 path keeps the start date and updates the row keyed by the original start
        // instead of inserting a new one; if no row matches, an error is raised.
        assert (fechaInicioOriginal.equals(fechaInicio));
        if (updateStatement == null) {
            updateStatement = prepare(
                    "UPDATE AMORDAT SET COSTEINI=?,RESIDUAL=? WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
        }
        int i = 1;
        updateStatement.setObject(i++, costeInicial);
        updateStatement.setObject(i++, costeInicial);
        updateStatement.setObject(i++, tipo);
        updateStatement.setObject(i++, codigo);
        updateStatement.setObject(i++, fechaInicioOriginal);
        if (updateStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido modificar la ficha de amortización");
        }
    }

    private void recalculate() throws SQLException {
        // checkLines and checkAccumulated run before any delete, posting or insert, so a change
        // they reject leaves the tables as they were.
        checkLines();
        checkAccumulated();
        removeIfStart();
        recomputeLines();
        insertDat();
    }

    /**
     * Comprobar que no se ha amortizado en este ejercicio.
     */
    private void checkLines() throws SQLException {
        if (amorLinQuery == null) {
            amorLinQuery = createQuery(
                    "SELECT FECHA FROM AMORLIN ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
            amorLinQuery.setFetchSize(1);
        }
        amorLinQuery.set(1, tipo);
        amorLinQuery.set(2, codigo);
        amorLinQuery.run();
        if (amorLinQuery.hasNext()) {
            XDate lastDate = amorLinQuery.getDate("FECHA");
            // A line dated on or after the new start, or on or after the planned end FECHAPFIN,
            // rejects the change.
            if (lastDate.compareTo(fechaInicio) >= 0) {
                throw new SQLException(
                        "No se puede modificar la ficha porque ya se ha amortizado en este ejercicio.");
            }
            if (lastDate.compareTo(ficha.getDate("FECHAPFIN")) >= 0) {
                throw new SQLException(
                        "La ficha ya se ha amortizado hasta una fecha posterior a la fecha prevista de finalización");
            }
        }
    }

    private void checkAccumulated() throws SQLException {
        // Example: cost 1000 and residual 100 leave 900, which must be strictly greater than
        // ACUMULADA; an accumulated 900 is rejected and 899.99 passes.
        BigDecimal difference = costeInicial.subtract(residual);
        BigDecimal accumulated = ficha.getBigDecimal("ACUMULADA");
        if (difference.compareTo(accumulated) <= 0) {
            throw new SQLException(
                    "La diferencia entre el coste inicial y el valor residual debe superar la amortización acumulada.");
        }
    }

    private void removeIfStart() throws SQLException {
        // When the new start equals period date 0 or the original start, the row with that start
        // is deleted so that insertDat can write its replacement under the same key.
        if (fechaInicio.compareTo(fiscalDate(0)) == 0
                || fechaInicio.compareTo(fechaInicioOriginal) == 0) {
            deleteDat();
        }
    }

    private boolean deleteDat() throws SQLException {
        if (deleteStatement == null) {
            deleteStatement = prepare("DELETE FROM AMORDAT WHERE TIPO=? AND CODIGO=? AND FECHAINI=?");
        }
        deleteStatement.setObject(1, tipo);
        deleteStatement.setObject(2, codigo);
        deleteStatement.setObject(3, fechaInicio);
        return (deleteStatement.executeUpdate() != 0);
    }

    private XDate fiscalDate(int asientoData) throws SQLException {
        if (fiscalDates == null) {
            fiscalDates = new PeriodCalendar();
            fiscalDates.attach(this);
        }
        return fiscalDates.getPeriodDate(asientoData);
    }

    private void recomputeLines() throws SQLException {
        // Only a start later than both period date 0 and the original start triggers posting, up
        // to the day before the new start; a start on the 1st of a month posts through the last
        // day of the previous month.
        if (fechaInicio.compareTo(fiscalDate(0)) > 0 && fechaInicio.compareTo(fechaInicioOriginal) > 0) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(fechaInicio);
            cal.add(GregorianCalendar.DATE, -1);
            XDate date = new XDate(cal.getTime());
            if (postingSet == null) {
                postingSet = new AmortizationPosting();
                postingSet.attach(this);
            }
            // When that day lies beyond period date 12, a run limited to period date 12 is
            // requested first.
            if (date.compareTo(fiscalDate(12)) > 0) {
                postingSet.processAmortization(contabilizar, tipo, codigo, fiscalDate(12), false);
            }
            postingSet.processAmortization(contabilizar, tipo, codigo, date, false);
            // fetchRow returns progress rows while work remains, so it is called until null to
            // finish all postings before the new data row is written.
            while (postingSet.fetchRow() != null) {
                // Consumimos
            }
        }
    }

    private void insertDat() throws SQLException {
        // Re-run so that the closed flag and ACUMULADA reflect the postings just made; a sheet
        // finalized by those postings rejects the change.
        fichaQuery.run();
        boolean closed = (fichaQuery.get("FECHAFIN") != null);
        BigDecimal accumulated = fichaQuery.getBigDecimal("ACUMULADA");
        if (closed) {
            throw new SQLException(
                    "No se puede modificar la ficha después de la fecha prevista de finalización.");
        }
        if (insertStatement == null) {
            insertStatement = prepareInsert(
                    "AMORDAT", "TIPO", "CODIGO", "FECHAINI", "METODO", "COSTEINI", "RESIDUAL", "COEF", "PORCENT", "ACUMIMP");
        }
        // COEF stores the rate converted by DepreciationLoader.toRate for the method, not the raw
        // input; ACUMIMP records the accumulated total at this change, which cancelLastChange
        // checks later.
        final BigDecimal coefficient = DepreciationLoader.toRate(metodo, coeficiente);
        int i = 1;
        insertStatement.setObject(i++, tipo);
        insertStatement.setObject(i++, codigo);
        insertStatement.setObject(i++, fechaInicio);
        insertStatement.setObject(i++, metodo);
        insertStatement.setObject(i++, costeInicial);
        insertStatement.setObject(i++, residual);
        insertStatement.setObject(i++, coefficient);
        insertStatement.setObject(i++, porcentaje);
        insertStatement.setObject(i++, accumulated);
        insertStatement.executeUpdate();
    }

    private void cancelLastChange() throws SQLException {
        // pendientes compares the total recorded with the latest data against the sheet's current
        // total; ACUMIMP 400 with ACUMULADA 450 gives 50, meaning postings used this data, so
        // cancelling is refused.
        BigDecimal pendientes = amorDatQuery.getBigDecimal("ACUMIMP")
                .subtract(fichaQuery.getBigDecimal("ACUMULADA"));
        // An older AMORDAT row must remain after the delete, otherwise the sheet would have no
        // data.
        if (!amorDatQuery.hasFollowing()) {
            throw new SQLException(
                    "No se puede anular la última modificación porque la ficha no sería válida.");
        }
        if (pendientes.signum() != 0) {
            throw new SQLException(
                    "No se puede anular la última modificación porque ya se ha amortizado con sus datos.");
        }
        if (fechaInicio.compareTo(fiscalDate(0)) < 0) {
            throw new SQLException("No se puede anular la última modificación porque no pertenece al ejercicio actual.");
        }
        if (!deleteDat()) {
            throw new SQLException("No se ha podido anular la última modificación en los datos de la amortización.");
        }
        // With a start equal to period date 0 only the delete is done; a later start also opens
        // the AmortizationRecalculator cursor for the sheet.
        if (fechaInicio.compareTo(fiscalDate(0)) > 0) {
            if (reversal == null) {
                reversal = new AmortizationRecalculator();
                reversal.attach(this);
            }
            reversal.openCursor(tipo, codigo);
        }
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(fichaQuery);
        fichaQuery = null;
        closeQuietly(amorDatQuery);
        amorDatQuery = null;
        closeQuietly(amorLinQuery);
        amorLinQuery = null;
        closeQuietly(insertStatement);
        insertStatement = null;
        closeQuietly(updateStatement);
        updateStatement = null;
        closeQuietly(deleteStatement);
        deleteStatement = null;
        closeQuietly(fiscalDates);
        closeQuietly(calculator);
        closeQuietly(postingSet);
        closeQuietly(reversal);
    }
}
