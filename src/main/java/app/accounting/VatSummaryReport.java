/*
 * Builds a VAT summary report: each detail line passed to addDetailLine has its sign, rate and
 * scaled amounts adjusted, then goes to one or two per-section maps of SQLRow totals chosen by
 * sale or purchase, regime, rectification and flags. buildRows later turns those maps into
 * accrued, deductible, result and additional-information rows. processArray unpacks the period
 * bounds and the equivalence flag and passes them to generate. The maps are the shared state of
 * one run: close clears them and, outside summary mode, refills regimeGeneral and surchargeRows
 * with zero rows for the allowed rates, which addSaleLine checks against. Those rate rows exist
 * only after close has run, since the constructor just sets the row type.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class VatSummaryReport extends AbstractVatReport
{
    /**
     * Used in place of any surcharge percent that is not a preloaded key, and also preloaded
     * itself, so unknown surcharge rates are folded into its row.
     */
    private static BigDecimal HALF_PERCENT = new BigDecimal("0.5");

    /**
     * LinkedHashMap keeps the preloaded rates in insertion order, and its lookups use
     * BigDecimal.equals, so a percent must match a key's scale as well as its value (21 and 21.00
     * are different keys).
     */
    private Map regimeGeneral = new LinkedHashMap();

    /**
     * The TreeMap fields order and match their keys with compareTo, which ignores scale, unlike
     * the two LinkedHashMap fields.
     */
    private Map intracommunityAcquisitions = new TreeMap();
    private Map reverseChargeOther = new TreeMap();
    private Map basesAdjustments = new TreeMap();

    /**
     * Equivalence-surcharge sale rows, also preloaded outside summary mode and checked against by
     * addSaleLine.
     */
    private Map surchargeRows = new LinkedHashMap();
    private Map surchargeBasesAdjustments = new TreeMap();

    private Map domesticCurrentInput = new TreeMap();
    private Map domesticCapitalInput = new TreeMap();
    private Map importCurrentInput = new TreeMap();
    private Map importCapitalInput = new TreeMap();
    private Map intracommunityCurrentInput = new TreeMap();
    private Map intracommunityCapitalInput = new TreeMap();
    private Map deductionRectifications = new TreeMap();
    private Map agriculturalRegime = new TreeMap();

    private Map intracommunityDeliveries = new TreeMap();
    private Map exports = new TreeMap();
    private Map nonTaxableLocation = new TreeMap();
    private Map reverseChargeSubject = new TreeMap();
    private Map nonTaxableVentanilla = new TreeMap();

    private Map cashBasisAcquisitions = new TreeMap();
    private Map exemptDomesticAcquisitions = new TreeMap();
    private Map exemptIntracommunityAcquisitions = new TreeMap();
    private Map exemptImports = new TreeMap();

    /**
     * Column layout shared by every row the report emits: TIPO labels headers and summary rows,
     * TOTAL labels total rows, and BASE, PORCENT and IMPORTE carry the figures.
     */
    private static final SQLRowType resultRowType = new SQLRowType();

    static {
        resultRowType.add("TIPO", Types.CHAR);
        resultRowType.add("TOTAL", Types.CHAR);
        resultRowType.add("BASE", Types.DECIMAL);
        resultRowType.add("PORCENT", Types.DECIMAL);
        resultRowType.add("IMPORTE", Types.DECIMAL);
    }

    public VatSummaryReport() {
        setRowType(resultRowType);
    }

    @Override
    public void processArray(XArray array) throws SQLException {
        // Expects exactly three elements in order: start date, end date and a Boolean equivalence
        // flag; extra elements are caught only when assertions are enabled.
        Iterator it = array.iterator();

        XDate from = XDate.get(it.next());
        XDate to = XDate.get(it.next());
        boolean requivalence = ((Boolean)it.next()).booleanValue();
        assert !it.hasNext();

        generate(from, to, requivalence);
    }

    //.......................................................................................................
    // Collecting data

    @Override
    protected void addDetailLine(
        boolean sale,
        String rectification, String type, String regime, boolean reverseCharge, boolean accredited,
        boolean nonTaxableVentanilla, boolean cashBasis, boolean paymentDeferred, boolean rg2004Surcharge,
        BigDecimal coefficient, BigDecimal base, BigDecimal vatPercent, BigDecimal vatAmount,
        boolean primary
    ) throws SQLException {

        // Both R and X rectifications start out as corrections, and X also flips the sign of base
        // and amount.
        boolean correction = "R".equals(rectification) || "X".equals(rectification);

        if ("X".equals(rectification)) {
            base = base.negate();
            vatAmount = vatAmount.negate();
        }

        // Keeps the correction flag only for non-accredited lines that are either sales under
        // regime N without reverse charge, or purchases under regime N or I; every other rectified
        // line is booked like an ordinary line of its kind.
        if (correction && (accredited ||
                               sale && reverseCharge || sale && !"N".equals(regime) || !sale && !"N".equals(regime) && !"I".equals(regime)))
        {
            correction = false;
        }

        // Truncates the rate to two decimals before normalizing, e.g. 10.999 becomes 10.99, so
        // every later rate lookup sees the truncated value.
        vatPercent = normalizeDecimal(vatPercent.setScale(2, RoundingMode.DOWN));

        // compareTo ignores scale, so a coefficient of 1.00 also skips this; otherwise the
        // incoming amount is discarded and recomputed from the scaled base: base 100.00,
        // coefficient 0.5 and rate 21 give base 50.00 and amount 10.50.
        if (coefficient.compareTo(DecimalConstants.ONE) != 0) {
            base = base.multiply(coefficient).setScale(2, RoundingMode.HALF_UP);
            vatAmount = base.multiply(vatPercent).divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
        }

        // Only summary mode drops lines that add nothing; outside it a zero line still passes
        // through the rate checks below.
        if (summary && base.signum() == 0 && vatAmount.signum() == 0) {
            return;
        }

        if (sale) {
            addSaleLine(regime, accredited, nonTaxableVentanilla, cashBasis, base, vatPercent, vatAmount, primary, correction);
        }
        else {
            addPurchaseLine(type, regime, accredited, paymentDeferred, rg2004Surcharge, base, vatPercent, vatAmount, primary, correction);
        }
    }

    private void addSaleLine(
        String regime, boolean accredited, boolean nonTaxableVentanilla, boolean cashBasis,
        BigDecimal base, BigDecimal vatPercent, BigDecimal vatAmount,
        boolean primary, boolean correction
    ) throws SQLException {

        // Corrections are split by the primary flag between the surcharge and the ordinary
        // adjustment maps, before any regime is looked at.
        if (correction) {
            accumulate(primary ? surchargeBasesAdjustments : basesAdjustments, base, vatPercent, vatAmount);
        }
        else if (regime.equals("N")) {
            // Within one-stop lines, cashBasis decides which of the two not-subject maps receives
            // the line.
            if (nonTaxableVentanilla) {
                accumulate(cashBasis ? this.nonTaxableVentanilla : nonTaxableLocation, base, vatPercent, vatAmount);
            }
            else if (accredited) {
                accumulate(this.reverseChargeSubject, base, vatPercent, vatAmount);
            }
            else if (primary) {
                // Outside summary mode a surcharge rate that is not preloaded is booked under
                // HALF_PERCENT instead of being rejected, e.g. a 2 percent line lands in the 0.5
                // row.
                if (!summary && !surchargeRows.containsKey(vatPercent)) {
                    vatPercent = HALF_PERCENT;
                }
                accumulate(surchargeRows, base, vatPercent, vatAmount);
            }
            else {
                // Outside summary mode the rate must be one of the preloaded regimeGeneral keys,
                // else the whole run fails with an SQLException; in summary mode any rate is
                // accepted.
                if (!summary && !regimeGeneral.containsKey(vatPercent)) {
                    throw new SQLException("Tipo de IVA no permitido: " + vatPercent);
                }
                accumulate(regimeGeneral, base, vatPercent, vatAmount);
            }
        }
        else if (regime.equals("X")) {
            accumulate(exports, base, vatPercent, vatAmount);
        }
        else {
            // With assertions disabled, any regime other than N or X is treated as intracommunity.
            assert regime.equals("I");
            accumulate(intracommunityDeliveries, base, vatPercent, vatAmount);
        }
    }

    private void addPurchaseLine(
        String type, String regime, boolean accredited, boolean paymentDeferred, boolean rg2004Surcharge,
        BigDecimal base, BigDecimal vatPercent, BigDecimal vatAmount,
        boolean primary, boolean correction
    ) {

        // Lines flagged this way are only counted when the report includes equivalence surcharge
        if (!requivalence && primary) {
            return;
        }

        // Flagged lines go only to cashBasisAcquisitions and skip every other classification,
        // including correction handling.
        if (rg2004Surcharge) {
            accumulate(cashBasisAcquisitions, base, vatPercent, vatAmount);
            return;
        }

        // Corrections with a zero rate count as exempt domestic acquisitions whatever their
        // regime.
        if (correction) {
            if (vatPercent.signum() == 0) {
                accumulate(exemptDomesticAcquisitions, base, vatPercent, vatAmount);
            }
            else {
                accumulate(deductionRectifications, base, vatPercent, vatAmount);
                // Non-accredited type C intracommunity corrections are also added to the accrued
                // adjustments, so they appear on both sides of the result computation.
                if ("C".equals(type) && "I".equals(regime) && !accredited) {
                    accumulate(basesAdjustments, base, vatPercent, vatAmount);
                }
            }
        }
        else if (regime.equals("N")) {
            // Accredited lines are booked twice: in reverseChargeOther on the accrued side and in
            // an input map on the deductible side.
            if (accredited) {
                accumulate(reverseChargeOther, base, vatPercent, vatAmount);
                accumulate(type.equals("B") ? domesticCapitalInput : domesticCurrentInput,
                           base, vatPercent, vatAmount);
            }
            else if (vatPercent.signum() == 0) {
                // Checked before type, so a zero-rate capital purchase counts as exempt rather
                // than as capital input.
                accumulate(exemptDomesticAcquisitions, base, vatPercent, vatAmount);
            }
            else if (type.equals("B")) {
                accumulate(domesticCapitalInput, base, vatPercent, vatAmount);
            }
            else if (paymentDeferred) {
                // Deferred-payment current purchases go to the agricultural regime map instead of
                // current input; capital purchases never reach this test.
                accumulate(agriculturalRegime, base, vatPercent, vatAmount);
            }
            else {
                accumulate(domesticCurrentInput, base, vatPercent, vatAmount);
            }
        }
        else if (regime.equals("X")) {
            // Same double booking as the domestic reverse charge, with the import input maps on
            // the deductible side.
            if (accredited) {
                accumulate(reverseChargeOther, base, vatPercent, vatAmount);
                accumulate(type.equals("B") ? importCapitalInput : importCurrentInput,
                           base, vatPercent, vatAmount);
            }
            else if (vatPercent.signum() == 0) {
                accumulate(exemptImports, base, vatPercent, vatAmount);
            }
            else {
                accumulate(type.equals("B") ? importCapitalInput : importCurrentInput,
                           base, vatPercent, vatAmount);
            }
        }
        else {
            assert regime.equals("I");
            // Accredited intracommunity lines always use the current input map, even for type B.
            if (accredited) {
                accumulate(intracommunityAcquisitions, base, vatPercent, vatAmount);
                accumulate(this.intracommunityCurrentInput, base, vatPercent, vatAmount);
            }
            else if (vatPercent.signum() == 0) {
                accumulate(exemptIntracommunityAcquisitions, base, vatPercent, vatAmount);
            }
            else {
                // Ordinary taxed intracommunity acquisitions are likewise booked on both sides:
                // accrued in intracommunityAcquisitions and deductible in an input map.
                accumulate(intracommunityAcquisitions, base, vatPercent, vatAmount);
                accumulate(type.equals("B") ? intracommunityCapitalInput : intracommunityCurrentInput,
                           base, vatPercent, vatAmount);
            }
        }
    }

    //.......................................................................................................
    // Formatting

    @Override
    protected Map rowsByRate(String rectification, String type, BigDecimal vatPercent) {
        // Here the second argument decides correction and the first is compared with B for capital
        // goods; the choice mirrors the purchase-side choice among these four maps, except that a
        // correction wins even at a zero rate.
        boolean correction = "R".equals(type) || "X".equals(type);
        if (correction) {
            return deductionRectifications;
        }
        else if (vatPercent.signum() == 0) {
            return exemptDomesticAcquisitions;
        }
        else if (rectification.equals("B")) {
            return domesticCapitalInput;
        }
        else {
            return domesticCurrentInput;
        }
    }

    @Override
    protected void buildRows() {

        SQLRow row;

        //===================================================================================================
        // IVA devengado

        row = createTotalRow("IVA DEVENGADO");

        // emitGroups receives the running total row for each section; whatever it leaves in
        // IMPORTE is read back below for the result.
        emitGroups(row, regimeGeneral, "Régimen general");
        emitGroups(row, intracommunityAcquisitions, "Adquisiciones intracomunitarias de bienes y servicios");
        emitGroups(row, reverseChargeOther, "Otras operaciones con inversión del sujeto pasivo");
        emitGroups(row, basesAdjustments, "Modificación bases y cuotas");
        emitGroups(row, surchargeRows, "Recargo de equivalencia");
        emitGroups(row, surchargeBasesAdjustments, "Modificación bases y cuotas del recargo de equivalencia");

        // The total keeps only its amount: BASE is cleared after the groups are emitted and before
        // the row is output.
        row.setNull("BASE");
        emit(row);

        //===================================================================================================
        // IVA Deducible

        SQLRow deductibleRow = createTotalRow("IVA DEDUCIBLE");

        emitGroups(deductibleRow, domesticCurrentInput, "Operaciones interiores corrientes");
        emitGroups(deductibleRow, domesticCapitalInput, "Operaciones interiores con bienes de inversión");
        emitGroups(deductibleRow, importCurrentInput, "Importaciones de bienes corrientes");
        emitGroups(deductibleRow, importCapitalInput, "Importaciones de bienes de inversión");
        emitGroups(deductibleRow, intracommunityCurrentInput, "Adquisiciones intracomunitarias de bienes y servicios corrientes");
        emitGroups(deductibleRow, intracommunityCapitalInput, "Adquisiciones intracomunitarias de bienes de inversión");
        emitGroups(deductibleRow, deductionRectifications, "Rectificación de deducciones");
        emitGroups(deductibleRow, agriculturalRegime, "Régimen especial de agricultura, ganadería y pesca");

        deductibleRow.setNull("BASE");
        emit(deductibleRow);

        //===================================================================================================
        // Resultado régimen general

        SQLRow resultRow = createTotalRow("RESULTADO RÉGIMEN GENERAL");

        resultRow.setNull("BASE");
        // Result amount is accrued IMPORTE minus deductible IMPORTE, e.g. 2100.00 accrued and
        // 840.00 deductible give 1260.00, so both total rows must be filled before this
        // subtraction.
        resultRow.set("IMPORTE",
                row.getBigDecimal("IMPORTE").subtract(deductibleRow.getBigDecimal("IMPORTE")));

        emit(resultRow);

        //===================================================================================================
        // Información adicional

        createTotalRow("INFORMACIÓN ADICIONAL");

        // The total row returned above is discarded, so this section gets a header in summary mode
        // only and no total; each map below yields one row even when empty, with zero base and
        // amount.
        emitSummaryRow(intracommunityDeliveries, "Entregas intracomunitarias de bienes y servicios");
        emitSummaryRow(exports, "Exportaciones y operaciones asimiladas");
        emitSummaryRow(nonTaxableLocation, "Operaciones no sujetas por reglas de localización");
        emitSummaryRow(reverseChargeSubject, "Operaciones sujetas con inversión del sujeto pasivo");
        emitSummaryRow(nonTaxableVentanilla, "Op. no suj. p. reglas de localización acogidas a r. e. ventanilla única");
        emitSummaryRow(cashBasisAcquisitions, "Importe de las adquisiciones sujetas al R.E. Criterio de Caja");
        emitSummaryRow(exemptDomesticAcquisitions, "Adquisiciones interiores exentas");
        emitSummaryRow(exemptIntracommunityAcquisitions, "Adquisiciones intracomunitarias exentas");
        emitSummaryRow(exemptImports, "Importaciones exentas");
    }

    private SQLRow createTotalRow(String summaryType) {

        // In summary mode a header row with just the section name is emitted at once; the total
        // row is returned unemitted so the caller can fill and emit it after its groups.
        if (summary) {
            SQLRow row = new SQLRow(resultRowType);
            row.set("TIPO", summaryType);
            emit(row);
        }

        SQLRow row = new SQLRow(resultRowType);
        row.set("TOTAL", "Total  " + summaryType + ":");
        row.set("BASE", DecimalConstants.ZERO);
        row.set("IMPORTE", DecimalConstants.ZERO);

        return row;
    }

    private void emitSummaryRow(Map table, String summaryType) {

        //---------------------------------------------------------------------------------------------------
        // Sumarizar

        SQLRow row = new SQLRow(resultRowType);
        row.set("TIPO", summaryType);
        row.set("BASE", DecimalConstants.ZERO);
        row.set("IMPORTE", DecimalConstants.ZERO);

        // Collapses every rate row of the table into one line: rows of 100.00/21.00 and
        // 50.00/10.50 give BASE 150.00 and IMPORTE 31.50, and no PORCENT is set.
        Iterator it = table.values().iterator();
        while (it.hasNext()) {
            SQLRow vatRow = (SQLRow)it.next();
            row.add("BASE", vatRow.getBigDecimal("BASE"));
            row.add("IMPORTE", vatRow.getBigDecimal("IMPORTE"));
        }

        //---------------------------------------------------------------------------------------------------
        // Emitir

        row.set("TIPO", summaryType);
        emit(row);
    }

    //.......................................................................................................

    private void loadRequivalence() {

        // Summary mode gets no preloaded rows, so no rate check applies to it.
        if (this.summary) return;

        // Preload the allowed VAT rates and equivalence surcharge rates

        SQLRow base0 = newRow();

        base0.set("BASE", DecimalConstants.ZERO);
        base0.set("IMPORTE", DecimalConstants.ZERO);

        base0.set("PORCENT", DecimalConstants.ZERO);
        regimeGeneral.put(DecimalConstants.ZERO, base0);

        // Each row is copied from the previous one, inheriting its zero BASE and IMPORTE, and only
        // PORCENT is overwritten to match the key it is stored under.
        SQLRow base4 = new SQLRow(base0);
        base4.set("PORCENT", new BigDecimal("4"));
        regimeGeneral.put(new BigDecimal("4"), base4);

        SQLRow base5 = new SQLRow(base4);
        base5.set("PORCENT", new BigDecimal("5"));
        regimeGeneral.put(new BigDecimal("5"), base5);

        SQLRow base10 = new SQLRow(base5);
        base10.set("PORCENT", new BigDecimal("10"));
        regimeGeneral.put(new BigDecimal("10"), base10);

        SQLRow base21 = new SQLRow(base10);
        base21.set("PORCENT", new BigDecimal("21"));
        regimeGeneral.put(new BigDecimal("21"), base21);

        SQLRow base175 = new SQLRow(base21);
        base175.set("PORCENT", new BigDecimal("1.75"));
        // Surcharge rates go to surchargeRows; these keys are the ones addSaleLine accepts, with
        // any other surcharge rate remapped to HALF_PERCENT.
        surchargeRows.put(new BigDecimal("1.75"), base175);

        SQLRow base05 = new SQLRow(base175);
        base05.set("PORCENT", HALF_PERCENT);
        surchargeRows.put(HALF_PERCENT, base05);

        SQLRow base14 = new SQLRow(base05);
        base14.set("PORCENT", new BigDecimal("1.4"));
        surchargeRows.put(new BigDecimal("1.4"), base14);

        SQLRow base52 = new SQLRow(base14);
        base52.set("PORCENT", new BigDecimal("5.2"));
        surchargeRows.put(new BigDecimal("5.2"), base52);
    }

    @Override
    public void close() throws SQLException {
        Map[] all = {
            regimeGeneral,
            intracommunityAcquisitions, reverseChargeOther, basesAdjustments,
            surchargeRows, surchargeBasesAdjustments,
            domesticCurrentInput, domesticCapitalInput,
            importCurrentInput, importCapitalInput, intracommunityCurrentInput, intracommunityCapitalInput,
            deductionRectifications, agriculturalRegime,
            intracommunityDeliveries, exports, nonTaxableLocation, reverseChargeSubject, nonTaxableVentanilla,
            cashBasisAcquisitions, exemptDomesticAcquisitions, exemptIntracommunityAcquisitions, exemptImports,
        };
        // Every collecting map is cleared so the next run starts empty; a map field left out of
        // this array would carry stale rows into the next report.
        for (int i = 0; i < all.length; i++) all[i].clear();
        super.close();
        // Reloaded after clearing and after super.close, so the rate rows are back for the next
        // run; the summary flag at this moment decides whether they are loaded.
        loadRequivalence();
    }
}
