/*
 * Maintains one accounting account: the header, general data and per-period accumulated fields are
 * bound to columns of the tab's data row, and most amount fields are read-only. After each save, a
 * task adds up the fourteen period sums, derives a running balance per period and refreshes the
 * movement or accumulating indicator from the code length. Inserts send every column value to the
 * CUENTAS_REGISTRAR procedure. Updates first send opening and previous-year deltas for movement
 * accounts, then defer to the superclass. beforeSave opens either an action menu or a list of
 * child accounts, and can reload the form with another account.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.SimpleValueHolder;
import lib.util.XArray;
import lombok.SneakyThrows;

/**
 * Maestro de cuentas.
 */
class AccountForm extends FormTab {

    private ValidatedTextField codeField;
    private ValidatedTextField nameField;
    private ValidatedTextField imputationField;
    private ValidatedTextField defaultImputationField;
    private MultiLineField notesField;

    /**
     * Fourteen period sums bound to columns DEBE0..DEBE13 and HABER0..HABER13; bindFields disables
     * them, so they only display stored values.
     */
    private DecimalField[] debitFields;
    private DecimalField[] creditFields;

    private DecimalField totalDebit;
    private DecimalField totalCredit;
    /**
     * Running balance per period, split so that for each row only one side holds a non-zero
     * amount.
     */
    DecimalField[] balanceDebitFields;
    private DecimalField[] balanceCreditFields;
    private DecimalField finalBalance;

    private DecimalField openingDebit;
    private DecimalField openingCredit;
    private DecimalField openingBalance;
    private DecimalField previousDebit;
    private DecimalField previousCredit;
    private DecimalField previousBalance;

    /**
     * Holders bound to RDEBE and RHABER that start at zero.
     */
    private SimpleValueHolder balanceDebitTotal;
    private SimpleValueHolder balanceCreditTotal;

    /**
     * One read-only date per period row, taken from the configured date with the same index.
     */
    DateField[] levelIndicators;
    private JLabel levelLabel;

    /**
     * Both dialogs are built on first use in beforeSave and reused afterwards.
     */
    private OptionDialog actionMenu;
    private DuplicateNameAccountsDialog accountSearch;

    final CuentasModule owner;

    /**
     * Instancia y construye la ventana.
     */
    AccountForm(CuentasModule owner) {
        super(owner, "CUENTAS", "Cuentas");
        this.owner = owner;

        // Sized by the configured movement level; elsewhere a code of exactly that length is
        // treated as a movement account and any other length as accumulating.
        codeField = new NumericField(owner.settings.getMovementLevel());
        nameField = new ValidatedTextField(40);
        imputationField = new ValidatedTextField(4);
        defaultImputationField = new ValidatedTextField(30);
        notesField = new MultiLineField();

        debitFields = new DecimalField[14];
        creditFields = new DecimalField[14];

        totalDebit = createDecimalField();
        totalCredit = createDecimalField();

        balanceDebitFields = new DecimalField[14];
        balanceCreditFields = new DecimalField[14];
        finalBalance = createDecimalField();

        openingDebit = createDecimalField();
        openingCredit = createDecimalField();
        openingBalance = createDecimalField();

        previousDebit = createDecimalField();
        previousCredit = createDecimalField();
        previousBalance = createDecimalField();

        balanceDebitTotal = createBalanceField();
        balanceCreditTotal = createBalanceField();

        levelIndicators = new DateField[14];
        levelLabel = new JLabel();

        // Must run before bindFields, which binds the array elements that createLevelRows fills;
        // the order of the two calls cannot be swapped.
        createLevelRows();
        bindFields();

        enableNew(true);
        enableSave(true);
        enableDelete(true);
    }

    /**
     * Instancia los campos que requieren asignación individual para cada fila de los acumulados y asigna las fechas de cada periodo desde 
     * la configuración.
     */
    private void createLevelRows() {
        for (int i = 0; i < 14; i++) {
            debitFields[i] = createDecimalField();
            creditFields[i] = createDecimalField();
            balanceDebitFields[i] = createDecimalField();
            balanceCreditFields[i] = createDecimalField();
            levelIndicators[i] = createDateField();
            // Row i shows settings date i, so the configuration is expected to provide dates for
            // indexes 0 through 13.
            levelIndicators[i].setDate(owner.settings.getDate(i));
        }
    }

    /**
     * Crea las relaciones entre los campos de pantalla y filas resolviendo asímismo todas las relaciones de datos y validación.
     */
    private void bindFields() {
        DataRow r = getRecord();
        r.setColumn("CODIGO", codeField);
        r.setColumn("NOMBRE", nameField);
        r.setColumn("IMPUTACION", imputationField);
        r.setColumn("OBSERV", notesField);
        // NIVEL and CACUM have no screen field: NIVEL is written by updateLevelLabel and CACUM is
        // cleared by resetRecord.
        r.addColumn("NIVEL");
        r.addColumn("CACUM");
        r.setColumn("DEBEANT", openingDebit);
        r.setColumn("HABERANT", openingCredit);
        r.setColumn("DEBEANT2", previousDebit);
        r.setColumn("HABERANT2", previousCredit);
        r.setColumn("RDEBE", balanceDebitTotal);
        r.setColumn("RHABER", balanceCreditTotal);

        for (int i = 0; i < 14; i++) {
            r.setColumn("DEBE" + i, debitFields[i]);
            r.setColumn("HABER" + i, creditFields[i]);
            setEnabledFor(debitFields[i], false);
            setEnabledFor(creditFields[i], false);
        }

        // CODIGO identifies the record, and imputationField is paired with a description looked up
        // in IMPUTACIONES.
        setPrimaryKey("CODIGO");
        addSameTable("CODIGO");
        addSameTable("NOMBRE");

        addKeyLookupPair(imputationField, defaultImputationField, "IMPUTACIONES", "Imputación");

        /**
         * Ordena recalcular los totales cada vez que cambie una fila.
         */
        addAfterSaveTask(() -> {
            BigDecimal totalDebe;
            BigDecimal totalHaber;
            totalHaber = totalDebe = DecimalConstants.zero;

            // The totals below are read from the record columns, while the running balances
            // further down are read from the period screen fields bound to the same columns.
            DataRow row = getRecord();
            for (int i = 0; i < 14; i++) {

                // Suma de debe y haber.
                totalDebe = totalDebe.add(row.getDecimal("DEBE" + i));
                totalHaber = totalHaber.add(row.getDecimal("HABER" + i));
            }

            // With a total debit of 500 and a total credit of 200, the final balance becomes 300;
            // a negative result stays negative here, unlike the per-row split.
            totalDebit.setDecimal(totalDebe);
            totalCredit.setDecimal(totalHaber);
            finalBalance.setDecimal(totalDebe.subtract(totalHaber));
            // As in the validators, a balance is left blank when either of its sides is empty.
            openingBalance.setDecimal(differenceOrNull(openingDebit.getDecimal(), openingCredit.getDecimal()));
            previousBalance.setDecimal(differenceOrNull(previousDebit.getDecimal(), previousCredit.getDecimal()));

            // Saldos.
            BigDecimal valorCero = DecimalConstants.zero;
            BigDecimal[] saldos = new BigDecimal[14];

            for (int i = 0; i < 14; i++) {
                saldos[i] = valorCero;
            }

            // Each row's net amount is added to its own slot and every later slot, so saldos[fila]
            // is complete once row fila is processed. For example, row 0 with 100 debit and 30
            // credit gives 70, and row 1 with 100 credit gives -30.
            for (int fila = 0; fila < 14; fila++) {
                for (int i = fila; i < 14; i++) {
                    saldos[i] = saldos[i].add(debitFields[fila].getDecimal()).subtract(creditFields[fila].getDecimal());
                }

                // A negative running balance is shown as a positive credit amount; with -30 the
                // credit side shows 30 and the debit side shows 0.
                if (saldos[fila].signum() < 0) {
                    balanceDebitFields[fila].setDecimal(valorCero);
                    balanceCreditFields[fila].setDecimal(saldos[fila].negate());
                } else {
                    balanceDebitFields[fila].setDecimal(saldos[fila]);
                    balanceCreditFields[fila].setDecimal(valorCero);
                }
            }

            // Runs last, so that NIVEL reflects the current code.
            updateLevelLabel();
        });
    }

    final void buildLayout() {
        // Cabecera
        GridFormPanel header = new GridFormPanel();
        header.setBorder(new LabeledBorder());
        header.addInlineField("Cód:", codeField);
        header.addInlineField("Nombre:", nameField);
        header.addComponent(levelLabel);

        // Datos generales
        GridFormPanel info = new GridFormPanel();
        info.setBorder(new LabeledBorder());
        info.addLookupRow("Imputación por defecto:", imputationField, defaultImputationField);
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
        infoPanel.add(new JLabel(" Observaciones:"), "North");
        infoPanel.add(notesField, "Center");
        LinearPanel generalData = new LinearPanel(true);
        generalData.add(info);
        generalData.add(buildMovementsTab());
        generalData.add(infoPanel, 1);

        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Acumulados", buildAccumulatedTab());
        tabs.addTab("+Datos", generalData);

        Container panel = getContentContainer();
        panel.add(header, BorderLayout.NORTH);
        panel.add(tabs, BorderLayout.CENTER);
    }

    /**
     * Actualiza en la fila el indicador de nivel y en el formulario el panel que informa del tipo de cuenta; si se trata de una acumuladora, 
     * los campos relativos a movimientos se deshabilitan.
     */
    private void updateLevelLabel() {
        // The level is the length of the code text; for example, the code 4300 has level 4.
        int level = codeField.getText().length();
        getRecord().setValueByName("NIVEL", level);

        // Aplica el cambio de estado en el hilo de eventos.
        EventQueue.invokeLater(() -> {
            // Runs later on the event thread and compares the level captured when the task was
            // queued, not the code at the time it runs.
            boolean isMovementLevel = level == owner.settings.getMovementLevel();
            levelLabel.setText(isMovementLevel ? "  Movimiento" : "  Acumuladora");
            // Fields are toggled only when their state differs, using openingDebit as the
            // reference for all five fields.
            if (openingDebit.isEnabled() != isMovementLevel) {
                openingDebit.setEnabled(isMovementLevel);
                openingCredit.setEnabled(isMovementLevel);
                previousDebit.setEnabled(isMovementLevel);
                previousCredit.setEnabled(isMovementLevel);
                imputationField.setEnabled(isMovementLevel);
            }
        });
    }

    @Override
    public void resetRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
            SQLException {
        super.resetRecord();

        levelLabel.setText("");

        // Clears the parent-account column and puts zero back into the derived balance fields that
        // are not bound to record columns.
        getRecord().setValueByName("CACUM", null);

        for (int i = 0; i < 14; i++) {
            balanceDebitFields[i].setDecimal(DecimalConstants.ZERO);
            balanceCreditFields[i].setDecimal(DecimalConstants.ZERO);
        }
        finalBalance.setDecimal(DecimalConstants.zero);
        openingBalance.setDecimal(DecimalConstants.zero);
    }

    @Override
    @SneakyThrows
    public void insert() {
        DataRow r = getRecord();
        // Columns are read from 1 to columnCount in order, so the procedure receives the values
        // positionally in column order, together with the INSERT action.
        XArray values = new XArray();
        for (int col = 1; col <= r.columnCount(); col++)
            values.add(r.getValue(col));
        try (PreparedStatement ps = getConnection().prepareStatement("CALL CUENTAS_REGISTRAR (?,?)")) {
            ps.setObject(1, "INSERT");
            ps.setObject(2, values);
            ps.executeUpdate();
        }
    }

    @Override
    @SneakyThrows
    public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        String code = codeField.getText();
        // Each difference is the current value minus the saved one; saved 100 and current 150 give
        // 50.
        BigDecimal openingDebitDiff = differenceOf("DEBEANT");
        BigDecimal openingCreditDiff = differenceOf("HABERANT");
        BigDecimal previousDebitDiff = differenceOf("DEBEANT2");
        BigDecimal previousCreditDiff = differenceOf("HABERANT2");

        // The accumulation call is made only for movement-level codes where at least one of the
        // four amounts changed, and it sends the deltas, not the new totals.
        if (code.length() == owner.settings.getMovementLevel()
                && (openingDebitDiff.signum() != 0 || openingCreditDiff.signum() != 0 || previousDebitDiff.signum() != 0 || previousCreditDiff.signum() != 0)) {
            XArray values = new XArray();
            values.add(code);
            values.add(openingDebitDiff);
            values.add(openingCreditDiff);
            values.add(previousDebitDiff);
            values.add(previousCreditDiff);
            try (PreparedStatement ps = getConnection().prepareStatement("CALL CUENTAS_REGISTRAR (?,?)")) {
                ps.setObject(1, "ACUMULAR");
                ps.setObject(2, values);
                ps.executeUpdate();
            }
        }
        // Runs after the accumulation call, so the procedure sees the old saved values while the
        // row itself is written afterwards.
        super.update();
    }

    /**
     * Devuelve la diferencia entre el valor actual y el valor guardado para un campo de la fila de cuenta.
     *
     * @param fieldName
     *            nombre del campo sobre el que realizar la resta.
     * @return el resultado de la operación.
     */
    private BigDecimal differenceOf(String fieldName) {
        return getRecord().getDecimal(fieldName).subtract(getSavedData().getDecimal(fieldName));
    }

    /**
     * Returns null when either side is null; for example, 200 and null gives an empty balance
     * rather than 200.
     */
    private static BigDecimal differenceOrNull(BigDecimal d1, BigDecimal d2) {
        return d1 != null && d2 != null ? d1.subtract(d2) : null;
    }

    @Override
    public void deleteRecord() {
        // Deletion goes through AccountRegistry, keyed by the code text.
        AccountRegistry.deleteAccounts(getConnection(), codeField.getStringValue());
    }

    /**
     * @return un panel para los acumulados.
     */
    private GridFormPanel buildAccumulatedTab() {
        GridFormPanel panel = new GridFormPanel();
        panel.applyPanelBorder();

        panel.addLabel("Hasta", 2, 0);
        panel.addSpanLabel("Sumas", 2, 2, 2);
        panel.addSpanLabel("Saldos", 2, 2, 2);
        panel.newRow();

        panel.addLabel("Fecha", 2, 2);
        panel.addLabel("Debe", 2, 2);
        panel.addLabel("Haber", 2, 2);
        panel.addLabel("Debe", 2, 2);
        panel.addLabel("Haber", 2, 2);
        panel.newRow();

        for (int i = 0; i < 14; i++) {
            // Every row uses a value width of 1 except the fourteenth, which uses 2, matching the
            // wider cells of the totals row added after the loop.
            int valueWidth = i < 13 ? 1 : 2;
            panel.addCell(levelIndicators[i], 2, valueWidth);
            panel.addCell(debitFields[i], 1, valueWidth);
            panel.addCell(creditFields[i], 2, valueWidth);
            panel.addCell(balanceDebitFields[i], 1, valueWidth);
            panel.addCell(balanceCreditFields[i], 2, valueWidth);
            panel.newRow();
        }

        panel.addLabel("Total:", 2, 2);
        panel.addCell(totalDebit, 1, 2);
        panel.addCell(totalCredit, 2, 2);
        panel.addLabel("Saldo:", 2, 2);
        panel.addCell(finalBalance, 2, 2);
        panel.newRow();

        return panel;
    }

    /**
     * @return un panel para la entrada de los campos de apertura.
     */
    private GridFormPanel buildMovementsTab() {
        GridFormPanel panel = new GridFormPanel();
        panel.applyPanelBorder();

        OwnerBoundLabelA exerciseLabel = new OwnerBoundLabelA(this, "Ejercicio", 0);
        OwnerBoundLabelB balanceLabel = new OwnerBoundLabelB(this, "Saldo:", 0);

        panel.addCell(exerciseLabel, 2, 2);
        panel.addLabel("Debe", 2, 2);
        panel.addLabel("Haber", 2, 2);
        panel.addSpanLabel("", 2, 2, 2);
        panel.newRow();

        // The row labels are the configured start value minus 1 for the opening amounts and minus
        // 2 for the previous amounts.
        panel.addLabel(Integer.toString(owner.settings.getStartDays() - 1), 2, 2);
        panel.addCell(openingDebit, 1, 2);
        panel.addCell(openingCredit, 2, 2);
        panel.addCell(balanceLabel, 2, 2);
        panel.addCell(openingBalance, 2, 2);
        panel.newRow();

        panel.addLabel(Integer.toString(owner.settings.getStartDays() - 2), 2, 2);
        panel.addCell(previousDebit, 1, 2);
        panel.addCell(previousCredit, 2, 2);
        panel.addCell(new JLabel("''", JLabel.CENTER), 2, 2);
        panel.addCell(previousBalance, 2, 2);
        panel.newRow();

        // Always returns true, so it only refreshes the opening balance and never rejects the
        // input.
        Function<Boolean, Boolean> openingBalanceUpdater = o -> {
            // Recalcula el saldo a partir del debe y el haber; si falta alguno queda vacío.
            BigDecimal d1 = openingDebit.getDecimal();
            BigDecimal d2 = openingCredit.getDecimal();

            if (d1 != null && d2 != null)
                openingBalance.setDecimal(d1.subtract(d2));
            else
                openingBalance.setDecimal(null);
            return true;
        };

        openingDebit.addValidator(openingBalanceUpdater);
        openingCredit.addValidator(openingBalanceUpdater);

        Function<Boolean, Boolean> previousBalanceUpdater = o -> {
            // Recalcula el saldo a partir del debe y el haber; si falta alguno queda vacío.
            BigDecimal d1 = previousDebit.getDecimal();
            BigDecimal d2 = previousCredit.getDecimal();

            if (d1 != null && d2 != null)
                previousBalance.setDecimal(d1.subtract(d2));
            else
                previousBalance.setDecimal(null);
            return true;
        };

        previousDebit.addValidator(previousBalanceUpdater);
        previousCredit.addValidator(previousBalanceUpdater);

        return panel;
    }

    /**
     * @return un DateField con la configuración adecuada para este objeto.
     */
    private DateField createDateField() {
        DateField df = new DateField();
        df.setEnabled(false);
        return df;
    }

    /**
     * @return un DecimalField con las especificaciones del objeto.
     */
    private DecimalField createDecimalField() {
        // Twelve digits with two decimals, disabled and initialised to zero; callers enable the
        // ones that are editable.
        DecimalField decimalField = new OwnerBoundValueHolder(this, 12, 2);
        decimalField.setEnabled(false);
        decimalField.setDecimal(DecimalConstants.zero);
        return decimalField;
    }

    private SimpleValueHolder createBalanceField() {
        SimpleValueHolder obj = new OwnerBoundValueBox(this);
        obj.setValue(DecimalConstants.zero);
        return obj;
    }

    @Override
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Si la cuenta es de movimiento muestra un menú con las opciones de consulta y búsqueda; si es acumuladora, muestra sus cuentas
        // inferiores.
        String code = getRecord().getStringByName("CODIGO");
        // Without a code there is nothing to consult, so neither dialog is shown.
        if (code == null)
            return;

        if (code.length() == owner.settings.getMovementLevel()) {
            String results = "Consultar apuntes por cuenta";
            String seek = "Consultar cuentas con mismo nombre";

            if (actionMenu == null) {
                actionMenu = new OptionDialog(getContext(), "Cuentas - Menu");
                actionMenu.addLabelOption(results);
                actionMenu.addLabelOption(seek);
            }

            // The selected value is compared with the option label strings, so a cancelled menu
            // matches neither branch and does nothing.
            Object selectedValue = actionMenu.select();
            if (results.equals(selectedValue)) {
                DataRow r = new DataRow();
                r.addColumn("CODIGO");
                r.setValueByName("CODIGO", code);
                // The target form receives a row holding only CODIGO.
                getContext().openForm("ApuntesCuentas", r);

            } else if (seek.equals(selectedValue)) {
                if (accountSearch == null)
                    accountSearch = new DuplicateNameAccountsDialog(getContext(), getConnection(), owner.settings);
                accountSearch.searchByName(nameField.getText());
                // The form is reloaded only when the search dialog reports a selection; the
                // selected row's CODIGO becomes the current code.
                if (accountSearch.init()) {
                    codeField.setObject(accountSearch.getSelectedAccount().getValueByName("CODIGO"));
                    reloadAll();
                }
            }

        } else {
            // For an accumulating account, the catalog list is filtered on CACUM equal to this
            // code, which lists its child accounts.
            DataRow r = new DataRow();
            r.addColumn("CODIGO");
            r.addColumn("CACUM");
            r.setValueByName("CACUM", code);
            QueryDialog listWindow = owner.createCatalogWindow();
            listWindow.setTitle("Cuentas inferiores : " + code);
            listWindow.show("CODIGO", r, true);
            DataRow selectedRow = listWindow.getValues();

            // A selection is loaded only when the list was accepted and returned a row.
            if (listWindow.isAccepted() && selectedRow != null) {
                codeField.setObject(selectedRow.getValueByName("CODIGO"));
                reloadAll();
            }
        }
    }
}
