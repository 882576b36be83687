/*
 * Drives the data-entry tab for asset depreciation cards. bindFields ties widgets to the AMORTIZ
 * row, its AMORTIP type row, the method and account lookups and the AMORTIZ_SELECT child row, then
 * attaches per-field checks and recalculations that share these widgets and the form's settings.
 * New cards go through the AMORTIZ_INSERT procedure after their two movement accounts are
 * imported, and deletions go through AMORTIZ_DELETE. A loaded card has its calculation fields
 * locked by afterLoad, so saving an existing card goes through beforeSave's menu (modify, undo
 * last change, dispose or lift disposal) and then reloads everything. onStateChanged(true) seeds
 * the card from the selected type's method and accounts and clears its dates.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Tab bound to the AMORTIZ table; the shared key, method and account widgets live on the owning
 * AmortizationForm, and the rest are created here.
 */
class AmortizationCard extends FormTab {

    /**
     * These six columns belong to the AMORTIP type row (c2 in bindFields), not the card;
     * onStateChanged copies the method and the three accounts into the card, and the description
     * is passed along whenever accounts are imported.
     */
    private ValidatedTextField typeDescription = new ValidatedTextField(40);
    private ObjectCheckBox materialField = new ObjectCheckBox("Material");
    private lib.util.ValueHolder methodField = new lib.util.SimpleValueHolder();
    private lib.util.ValueHolder fixedAssetAccountField = new lib.util.SimpleValueHolder();
    private lib.util.ValueHolder accumulatedAccountField = new lib.util.SimpleValueHolder();
    private lib.util.ValueHolder depreciationAccountField = new lib.util.SimpleValueHolder();
    /**
     * Main-row widgets; name, acquisition date and both accounts are required before saving.
     */
    private ValidatedTextField nameField = new ValidatedTextField(40);
    private DateField acquisitionDateField = new DateField();
    /**
     * A non-null end date marks a finished card: the save guard then allows only OBSERV to change,
     * the accumulated-depreciation check is skipped and the modify option is refused unless the
     * method is 5.
     */
    DateField endDateField = new DateField();
    private DateField plannedEndDateField = new DateField();
    private DateField disposalDateField = new DateField();
    /**
     * Bound to NUEVO; fillAcquisitionTypes gives it "Nuevo" storing true and "Usado" storing
     * false.
     */
    private OptionGroup acquisitionTypeField = new OptionGroup(false);
    private ValidatedTextField disposalReasonField = new ValidatedTextField(40);

    /**
     * Account code and its description, registered as a pair through AccountRegistry in
     * bindFields.
     */
    private ValidatedTextField depreciationAccountCodeField;
    private ValidatedTextField depreciationDescriptionField;

    /**
     * baseField is bound to no row, so it is always recomputed (cost less residual) by the
     * recalculation and by afterLoad; pending and useful life come from the child row.
     */
    private DecimalField baseField;
    private DecimalField usefulLifeField;
    private DecimalField pendingField;
    private DecimalField accumulatedDepreciationField;
    private DecimalField factorField;
    private MultiLineField notesField;

    /**
     * Columns of the AMORTIZ_SELECT child row; because they are not in the main row, insert passes
     * them to the procedure one by one.
     */
    DateField commissioningDateField;

    /**
     * Plain holder, never shown in the layout; insert sets it to the commissioning date.
     */
    lib.util.ValueHolder initialDateField;
    DecimalField initialCostField;
    DecimalField residualValueField;
    DecimalField coefficientField;
    DecimalField percentageField;
    
    /**
     * Built on first use in beforeSave and kept for later saves.
     */
    private OptionDialog menuDialog;
    private DataEntryDialog modifyAction;
    private DataEntryDialog cancelAction;

    /**
     * Supplies the shared type, code, method number, method name and account widgets, plus
     * settings, tabs and detail panels.
     */
    final AmortizationForm form;

    /**
     * Every widget must exist before bindFields runs, since bindFields registers them with rows,
     * relations and validators.
     */
    AmortizationCard(AmortizationForm form) {
        super(form, "AMORTIZ", "Fichas de amortización");
        this.form = form;

        depreciationAccountCodeField = new AccountField(form.settings);
        depreciationDescriptionField = new ValidatedTextField(38);
        baseField = new DecimalField(9, 2, false);
        usefulLifeField = new DecimalField(4, 2, false);
        pendingField = new DecimalField(9, 2, false);
        accumulatedDepreciationField = new DecimalField(9, 2, false);
        factorField = new DecimalField(3, 1, false);
        notesField = new MultiLineField();

        commissioningDateField = new DateField();
        initialDateField = new lib.util.SimpleValueHolder();
        initialCostField = new DecimalField(9, 2, false);
        residualValueField = new DecimalField(9, 2, false);
        coefficientField = new DecimalField(5, 2, false);
        percentageField = new DecimalField(5, 2, false);

        // Turns on editing and the new, delete and search actions.
        setEnabledAll(true);
        enableNew(true);
        enableDelete(true);
        enableSearch(true);
        
        // Options are filled before binding so NUEVO maps onto the two listed values.
        fillAcquisitionTypes();
        bindFields();
    }

    private void fillAcquisitionTypes() {
        acquisitionTypeField.refresh();
        acquisitionTypeField.addItem("Nuevo", true);
        acquisitionTypeField.addItem("Usado", false);
    }

    private void bindFields() {
        // Each column name of the AMORTIZ row is tied to the widget that reads and writes it; TIPO
        // and CODIGO reuse the form's key widgets.
        DataRow  c = getRecord();
        c.setValueByName("TIPO", form.typeField);
        c.setValueByName("CODIGO", form.codeField);
        c.setValueByName("NOMBRE", nameField);
        c.setValueByName("NUEVO", acquisitionTypeField);
        c.setValueByName("FECHAADQ", acquisitionDateField);
        c.setValueByName("FECHAFIN", endDateField);
        c.setValueByName("FECHABAJ", disposalDateField);
        c.setValueByName("MOTIVOBAJ", disposalReasonField);
        c.setValueByName("CUINMOV", form.fromField);
        c.setValueByName("CUAMACU", form.toField);
        c.setValueByName("CUDOTAC", depreciationAccountCodeField);
        c.setValueByName("ACUMULADA", accumulatedDepreciationField);
        c.setValueByName("FACTOR", factorField);
        c.setValueByName("OBSERV", notesField);

        // The type row shares form.typeField as its CODIGO, so the AMORTIP relation below fills
        // these columns from whatever type is entered.
        DataRow  c2 = new DataRow();
        c2.setValueByName("CODIGO", form.typeField);
        c2.setValueByName("NOMBRE", typeDescription);
        c2.setValueByName("MATERIAL", materialField);
        c2.setValueByName("METODO", methodField);
        c2.setValueByName("CUINMOV", fixedAssetAccountField);
        c2.setValueByName("CUAMACU", accumulatedAccountField);
        c2.setValueByName("CUDOTAC", depreciationAccountField);

        addSimpleRelation("CODIGO", c2, "AMORTIP", "TIPO", "Tipo de amortización");
        // The card is keyed by type plus code, the same pair used by the child row, insert, delete
        // and every stored-procedure call.
        setPrimaryKey("TIPO,CODIGO");
        addSameTable("CODIGO,NOMBRE");

        // The method number widget is wrapped in decimalModel so one value drives both the AMORTIP
        // message row and the AMORMET key relation that fills the method description.
        lib.util.FieldValue decimalModel = new lib.util.FieldValue(form.decimalField);
        DataRow  c3 = new DataRow();
        c3.setValueByName("CODIGO", form.typeField);
        c3.setValueByName("METODO", new lib.util.FieldValue(decimalModel));

        showMessage("CODIGO", c3, "AMORTIP");
        addKeyRelation(decimalModel, new lib.util.FieldValue(form.descriptionField), "AMORMET");
        addKeyLookupPair(form.decimalField, form.descriptionField, "AMORMET", "Método");

        // Both movement-account lookups search CUENTAS at the level returned by
        // settings.getMovementLevel, read through a method reference when the lookup runs.
        DataRow  c4 = new DataRow();
        c4.setValueByName("NIVEL", form.settings::getMovementLevel);
        c4.setValueByName("CODIGO", form.fromField);
        showOptionMessage("NIVEL,CODIGO", c4, "CUENTAS", "Cuenta de inmovilizado");

        DataRow  c5 = new DataRow();
        c5.setValueByName("NIVEL", form.settings::getMovementLevel);
        c5.setValueByName("CODIGO", form.toField);
        showOptionMessage("NIVEL,CODIGO", c5, "CUENTAS", "Cuenta de amortización acumulada");

        // The depreciation account is wired through the shared registry rather than a CUENTAS
        // option lookup like the two accounts above.
        AccountRegistry.registerBasicAccount(this, depreciationAccountCodeField, depreciationDescriptionField, "Cuenta de dotación");

        // Per-card calculation values loaded from AMORTIZ_SELECT by TIPO,CODIGO, including the
        // method number and name shown in the header.
        DataRow  c7 = new DataRow();
        c7.setValueByName("TIPO", form.typeField);
        c7.setValueByName("CODIGO", form.codeField);
        c7.setValueByName("METODO", form.decimalField);
        c7.setValueByName("M_NOMBRE", form.descriptionField);
        c7.setValueByName("FECHAORG", commissioningDateField);
        c7.setValueByName("FECHAINI", initialDateField);
        c7.setValueByName("COSTEINI", initialCostField);
        c7.setValueByName("RESIDUAL", residualValueField);
        c7.setValueByName("COEF", coefficientField);
        c7.setValueByName("PORCENT", percentageField);
        c7.setValueByName("VIDAUTIL", usefulLifeField);
        c7.setValueByName("PENDIENTE", pendingField);
        c7.setValueByName("FECHAPFIN", plannedEndDateField);

        addChildRelation("TIPO,CODIGO", c7, "AMORTIZ_SELECT");

        // These values are filled by code or other dialogs, never typed: base and planned end by
        // the recalculation, pending by insert, accumulated only when the commissioning validator
        // unlocks it.
        setEnabledFor(baseField, false);
        setEnabledFor(endDateField, false);
        setEnabledFor(disposalDateField, false);
        setEnabledFor(disposalReasonField, false);
        setEnabledFor(plannedEndDateField, false);
        setEnabledFor(accumulatedDepreciationField, false);
        setEnabledFor(pendingField, false);

        // Required fields are checked before save; the numeric ones are registered together with a
        // zero value.
        requireField(nameField, "Nombre");
        requireField(form.fromField, "Cuenta de inmovilizado");
        requireField(form.toField, "Cuenta de amortización acumulada");
        requireField(depreciationAccountCodeField, "Cuenta de dotación");
        requireField(acquisitionDateField, "Fecha adquisición");
        requireField(form.decimalField, "Método");
        requireField(commissioningDateField, "Fecha puesta en marcha");
        setRequired(initialCostField, DecimalConstants.ZERO, "Coste inicial");
        setRequired(residualValueField, DecimalConstants.ZERO, "Valor residual");
        setRequired(coefficientField, DecimalConstants.ZERO, "Coeficiente");
        setRequired(usefulLifeField, DecimalConstants.ZERO, "Vida útil");
        setRequired(accumulatedDepreciationField, DecimalConstants.ZERO, "Amortización acumulada");
        setFieldDefault(pendingField, DecimalConstants.ZERO);

        // Save guard for finished cards: only OBSERV may differ from the saved data, so changing
        // OBSERV alone passes, while changing OBSERV and NOMBRE gives two differing columns and is
        // rejected.
        handleResult(()->{
                if (endDateField.getObject() != null) {
                    ArrayList cols = getRecord().differingColumns(getSavedData());
                    if (cols.size() > 0  &&  (cols.size() != 1  ||  ! cols.get(0).equals("OBSERV"))) {
                        throw new SQLException("En las amortizaciones finalizadas sólo se permite modificar las observaciones.");
                    }
                }
            });

        // Reapplies the method rules each time a method number is entered.
        handleTransfer(form.decimalField, ()->{
                checkMethod();
            });

        // Cost must be positive and at least the accumulated depreciation; for example cost 500
        // with accumulated 600 is rejected.
        handleTransfer(initialCostField, ()->{
                BigDecimal value = initialCostField.getDecimal();
                if (value.signum() <= 0) {
                    throw new SQLException("El coste inicial debe ser mayor que cero.");
                } else if (value.compareTo(accumulatedDepreciationField.getDecimal()) < 0) {
                    throw new SQLException("El coste inicial debe ser mayor o igual que la amortización acumulada.");
                }
            });
        
        // Residual must stay strictly below cost, so cost 1000 with residual 1000 fails; with no
        // cost yet there is nothing to compare.
        handleTransfer(residualValueField, ()->{
                BigDecimal value = initialCostField.getDecimal();
                BigDecimal value2 = residualValueField.getDecimal();
                if (value != null  &&  value2.compareTo(value) >= 0) {
                    throw new SQLException("El valor residual debe ser menor que el coste inicial.");
                }
            });

        // One check shared by both date fields so the order holds whichever is edited last:
        // commissioning may not precede acquisition, and on a new card it may not be later than
        // settings.getDate(13), whose value is also shown in the message.
        lib.util.ThrowingRunnable startDateCheck = ()->{
            XDate value = commissioningDateField.getDate();
            XDate value2 = acquisitionDateField.getDate();
            if (value != null  &&  value2 != null  &&  value.compareTo(value2) < 0) {
                throw new SQLException("La fecha de puesta en marcha debe ser igual o posterior a la de adquisición.");
            } else if (isNewRecord()  &&  value != null  &&  value.compareTo(form.settings.getDate(13)) > 0) {
                throw new SQLException("La fecha de puesta en marcha debe ser menor o igual que '" + form.settings.getDate(13).getDMY() + "'.");
            }
        };

        handleTransfer(acquisitionDateField, startDateCheck);
        handleTransfer(commissioningDateField, startDateCheck);
        
        handleTransfer(coefficientField, ()->{
                Integer method = (Integer) form.decimalField.getObject();
                BigDecimal value = coefficientField.getDecimal();
                // Method 5 clears and disables the coefficient (see checkMethod), so only the
                // other methods need a positive value.
                if (method != null  &&  method.intValue() != 5  &&  (value == null  ||  value.signum() <= 0)) {
                    throw new SQLException("Es necesario introducir un coeficiente positivo.");
                }
            });

        // Percentage rules depend on the method, so they are delegated to validatePercentage.
        handleTransfer(percentageField, ()->{
                validatePercentage(form.decimalField, percentageField);
            });

        // Recomputes base, useful life and planned end date from the entered values
        lib.util.ThrowingRunnable recalculate = ()->{
            // Base is cost less residual, for example 10000 - 1000 = 9000; the planned end is the
            // commissioning date moved forward by DepreciationLoader.addYearFraction using the
            // coefficient.
            baseField.setDecimal(initialCostField.getDecimal().subtract(residualValueField.getDecimal()));
            usefulLifeField.setDecimal(AmortizationForm.round(coefficientField.getDecimal()));
            plannedEndDateField.setDate(DepreciationLoader.addYearFraction(commissioningDateField.getDate(), coefficientField.getDecimal()));
        };
        
        // Any of these four inputs reruns the whole recalculation.
        QueryUtil.bindAction(commissioningDateField, recalculate);
        QueryUtil.bindAction(initialCostField, recalculate);
        QueryUtil.bindAction(residualValueField, recalculate);
        QueryUtil.bindAction(coefficientField, recalculate);
        // Useful life runs the inverse direction, deriving the coefficient from the life entered.
        QueryUtil.bindAction(usefulLifeField, ()->{
                recalcUsefulLife(usefulLifeField, coefficientField, plannedEndDateField);
            });

        // The accumulated depreciation is only editable for assets commissioned before the fiscal year that are still running
        commissioningDateField.addValidator((Boolean value) -> {
                // A false flag accepts the value without touching the accumulated field.
                if (! value) {
                    return true;
                }
                XDate fiscalYearStart = form.settings.getDate(0);
                XDate commissioningDate = commissioningDateField.getDate();
                // Editable only for a new card commissioned before the fiscal year start whose
                // planned end is on or after that start, so earlier depreciation can be entered
                // for an asset still running.
                boolean plannedEndBeforeStart = plannedEndDateField.getDate().compareTo(fiscalYearStart) < 0;
                boolean editable = (isNewRecord()  &&  commissioningDate != null  &&  commissioningDate.compareTo(fiscalYearStart) < 0  &&  ! plannedEndBeforeStart);
                setEnabledFor(accumulatedDepreciationField, editable);
                if (editable) {
                    SwingStyle.requestFocusLater(accumulatedDepreciationField);
                } else {
                    // When locked, a new card has its accumulated value reloaded through loadField
                    // before focus moves on to the factor.
                    if (isNewRecord()) {
                        loadField(accumulatedDepreciationField);
                    }
                    SwingStyle.requestFocusLater(factorField);
                }
                return true;
            });

        // Applies only to unfinished cards.
        handleTransfer(accumulatedDepreciationField, ()->{
                if (endDateField.getObject() == null) {
                    XDate fiscalYearStart = form.settings.getDate(0);
                    XDate commissioningDate = commissioningDateField.getDate();
                    XDate plannedEndDate = plannedEndDateField.getDate();
                    int method = form.decimalField.getValue();
                    // Only cards commissioned before the fiscal year start with a method below 3
                    // are checked.
                    if (commissioningDate.compareTo(fiscalYearStart) < 0  &&  method < 3) {
                        // If the planned end also precedes the start the asset is treated as fully
                        // depreciated and accumulated is set to the base (base 9000 gives 9000);
                        // otherwise accumulated must be strictly below base.
                        if (plannedEndDate.compareTo(fiscalYearStart) < 0) {
                            accumulatedDepreciationField.setDecimal(baseField.getDecimal());
                        } else if (accumulatedDepreciationField.getDecimal().compareTo(baseField.getDecimal()) >= 0) {
                            throw new SQLException("La amortización acumulada anterior debe ser inferior a la base.");
                        }
                    }
                }
            });

        // Only method 1 may carry a factor; a factor with no method chosen is rejected as well.
        handleTransfer(factorField, ()->{
                Integer method = form.decimalField.getValue();
                if (factorField.getObject() != null  &&  (method == null  ||  method.intValue() != 1)) {
                    throw new SQLException("El factor para las cuotas pendientes sólo se permite en las amortizaciones lineales.");
                }
            });

    }

    /**
     * Method 0 clears the description and is rejected; method 5 zeroes residual, coefficient and
     * useful life and disables them; any other method, or none, enables them. The percentage field
     * is then adjusted for the same method.
     */
    private void checkMethod() throws SQLException {
        boolean yon = true;
        Integer method = (Integer) form.decimalField.getObject();
        if (method != null) {
            if (method.intValue() == 0) {
                form.descriptionField.setObject(null);
                throw new SQLException("El método de amortización 0 no es válido");
            }
            if (method.intValue() == 5) {
                residualValueField.setObject(DecimalConstants.ZERO);
                coefficientField.setObject(DecimalConstants.ZERO);
                usefulLifeField.setObject(DecimalConstants.ZERO);
                yon = false;
            }
        }
        setEnabledFor(residualValueField, yon);
        setEnabledFor(coefficientField, yon);
        setEnabledFor(usefulLifeField, yon);
        updatePercentageField();
    }
    
    /**
     * Inverse of the recalculation: when life is non-zero and differs from the rounded
     * coefficient, the coefficient becomes 100 / life to six decimals with HALF_DOWN (life 3 gives
     * 33.333333), life is rounded back from it and the planned end recomputed. A life of zero
     * changes nothing, which also keeps the division from running on zero.
     */
    void recalcUsefulLife(DecimalField uf, DecimalField tasa, DateField fecha) {
        BigDecimal vida = uf.getDecimal();
        if (vida.signum() != 0  &&  vida.compareTo(AmortizationForm.round(tasa.getDecimal())) != 0) {
            tasa.setDecimal(DecimalConstants.HUNDRED.divide(vida, 6, RoundingMode.HALF_DOWN));
            uf.setDecimal(AmortizationForm.round(tasa.getDecimal()));
            fecha.setDate(DepreciationLoader.addYearFraction(commissioningDateField.getDate(), tasa.getDecimal()));
        }
    }

    /**
     * Method 2 needs a percentage above zero, so null or zero is rejected; other methods, or no
     * method, pass.
     */
    void validatePercentage(IntegerField method, DecimalField percentage) throws SQLException {
        Integer method_ = (Integer) method.getObject();
        BigDecimal percentage_ = percentage.getDecimal();
        if (method_ != null  &&  method_.intValue() == 2  &&  (percentage_ == null  || percentage_.signum() <= 0)) {
            throw new SQLException("Es necesario introducir un porcentaje positivo.");
        }
    }
    
    /**
     * Method 2 is the only one with an editable percentage; for any other method the value is
     * nulled so it is not sent to AMORTIZ_INSERT.
     */
    private void updatePercentageField() {
        Integer method = (Integer) form.decimalField.getObject();
        boolean yon = (method != null  &&  method.intValue() == 2);
        setEnabledFor(percentageField, yon);
        if (! yon) {
            percentageField.setObject(null);
        }
    }

    /**
     * Header panel with type, code, name and method above a tab set whose first tab stacks the
     * account, amount, date and disposal panels.
     */
    final void buildLayout() {
        GridFormPanel  panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addRowWithDetail("Tipo:", form.typeField, typeDescription);
        panel.addText("  ");
        panel.addComponent(materialField);
        panel.addRowWithText("Código:", form.codeField, " Nombre:");
        panel.addComponent(nameField);
        panel.addRowWithDetail("Método:", form.decimalField, form.descriptionField);

        // Keyboard navigation from the method number leads to the fixed-asset account.
        SwingStyle.installKeyNavigation(form.decimalField, new JComponent[]{form.fromField});

        GridFormPanel  panel2 = new GridFormPanel();
        panel2.setBorder(new LabeledBorder());
        panel2.addRow("C. inmovilizado:", form.fromField);
        panel2.addText("  Amortización acumulada:");
        panel2.addComponent(form.toField);
        panel2.addRowWithDetail("Cuenta dotación:", depreciationAccountCodeField, depreciationDescriptionField);

        GridFormPanel  panel3 = new GridFormPanel();
        panel3.setBorder(new LabeledBorder());
        panel3.addRow("Coste inicial:", initialCostField);
        panel3.addRow("Valor residual:", residualValueField);
        panel3.addRow("Base:", baseField);
        panel3.addRow("Coeficiente:", coefficientField);
        panel3.addRowWithText("Vida útil:", usefulLifeField, "años");
        panel3.addRow("Porcentaje:", percentageField);

        GridFormPanel  panel4 = new GridFormPanel();
        panel4.setBorder(new LabeledBorder());
        panel4.addRow("Tipo de adquisición:", acquisitionTypeField);
        panel4.addRow("Fecha de adquisición:", acquisitionDateField);
        panel4.addRow("F. puesta en marcha:", commissioningDateField);
        panel4.addRow("F. prevista finalización:", plannedEndDateField);
        panel4.addRow("Fecha de finalización:", endDateField);
        panel4.addRowWithText("Amortización acumulada:", accumulatedDepreciationField, "");
        panel4.addText("Factor:");
        panel4.addRowWithText("Pendiente:", pendingField, "");
        panel4.addComponent(factorField);

        GridFormPanel  panel5 = new GridFormPanel();
        panel5.setBorder(new LabeledBorder("Baja en activo"));
        panel5.addField("Fecha:", disposalDateField);
        panel5.addField(" Motivo:", disposalReasonField);

        // Amounts sit beside the dates panel, which takes the spare width.
        LinearPanel p1 = new LinearPanel(false);
        p1.add(panel3);
        p1.add(panel4, 1);

        LinearPanel p2 = new LinearPanel(true);
        p2.add(panel2);
        p2.add(p1);
        p2.add(panel5, 1);

        // The accumulated-depreciation and documents tabs reuse panels owned by the form.
        form.tabs.addTab("Datos", p2);
        form.tabs.addTab("Observaciones", notesField);
        form.tabs.addTab("Amortización acumulada", form.detailPanel.getPanel());
        form.tabs.addTab("Documentos", form.documentsTab.getPanel());

        JPanel  panel6 = new JPanel(new BorderLayout());
        panel6.add(panel, BorderLayout.NORTH);
        panel6.add(form.tabs, BorderLayout.CENTER);

        getContentContainer().add(panel6);
    }

    /**
     * Imports the two movement accounts, calls AMORTIZ_INSERT and copies the generated code and
     * derived values back into the widgets.
     */
    @Override
    @lombok.SneakyThrows(SQLException.class)
    public void insert() {

        // Each account is imported only when the row holds a value, using the type description as
        // the label.
        importAccounts("CUINMOV");
        importAccounts("CUAMACU");

        // Eighteen positional parameters whose order must match the procedure; the child-row
        // values follow the main-row ones.
        try (PreparedStatement st = getConnection().prepareStatement("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            int pos = 1;
            st.setObject(pos++, form.typeField.getObject());
            st.setObject(pos++, form.codeField.getObject());
            st.setObject(pos++, nameField.getObject());
            st.setObject(pos++, acquisitionTypeField.getObject());
            st.setObject(pos++, acquisitionDateField.getObject());
            st.setObject(pos++, form.fromField.getObject());
            st.setObject(pos++, form.toField.getObject());
            st.setObject(pos++, depreciationAccountCodeField.getObject());
            st.setObject(pos++, accumulatedDepreciationField.getObject());
            st.setObject(pos++, notesField.getObject());
            st.setObject(pos++, commissioningDateField.getObject());
            st.setObject(pos++, form.decimalField.getObject());
            st.setObject(pos++, initialCostField.getObject());
            st.setObject(pos++, residualValueField.getObject());
            st.setObject(pos++, coefficientField.getObject());
            st.setObject(pos++, percentageField.getObject());
            st.setObject(pos++, plannedEndDateField.getObject());
            // The last parameter is always passed as true.
            st.setObject(pos++, true);

            // The procedure returns the stored card's CODIGO, which replaces whatever code was
            // entered.
            ResultSet rs = st.executeQuery();
            rs.next();
            form.codeField.setObject(rs.getObject("CODIGO"));
            // The initial date of a new card is its commissioning date; for example cost 10000,
            // residual 1000 and accumulated 2000 leave 7000 pending.
            initialDateField.setObject(commissioningDateField.getObject());
            // Likewise the pending amount before the first run: cost less residual less the
            // accumulated depreciation entered.
            pendingField.setDecimal(initialCostField.getDecimal().subtract(residualValueField.getDecimal())
                .subtract(accumulatedDepreciationField.getDecimal()));
        }

    }

    /**
     * Before the standard update, each movement account is imported again only if it differs from
     * the saved value.
     */
    @Override
    public void update() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        validateUnchanged("CUINMOV");
        validateUnchanged("CUAMACU");
        super.update();
    }

    @Override
    @lombok.SneakyThrows(SQLException.class)
    public void deleteRecord() {
        // Deletion goes through the procedure keyed by type and code rather than the generic row
        // delete.
        try (PreparedStatement st = getConnection().prepareStatement("CALL AMORTIZ_DELETE (?,?)")) {
            st.setObject(1, form.typeField.getObject());
            st.setObject(2, form.codeField.getObject());
            st.executeUpdate();
        }
    }

    /**
     * Base is rebuilt because it is not stored; then the method, amounts and dates of a stored
     * card are locked so changes go through the modify dialog in beforeSave.
     */
    @Override
    public void afterLoad() {
        baseField.setDecimal(initialCostField.getDecimal().subtract(residualValueField.getDecimal()));

        setEnabledFor(form.decimalField, false);
        setEnabledFor(initialCostField, false);
        setEnabledFor(residualValueField, false);
        setEnabledFor(acquisitionDateField, false);
        setEnabledFor(commissioningDateField, false);
        setEnabledFor(coefficientField, false);
        setEnabledFor(usefulLifeField, false);
        setEnabledFor(percentageField, false);
        setEnabledFor(accumulatedDepreciationField, false);
    }

    /**
     * On true, seeds the card from the selected type and prepares a blank calculation.
     */
    @Override
    @lombok.SneakyThrows(SQLException.class)
    public void onStateChanged(boolean yon) {
        if (yon) {
            // Applies the type's default method first so checkMethod can zero and disable fields
            // for method 5.
            form.decimalField.setObject(methodField.getObject());
            checkMethod();
            
            // The type's default accounts are offered through acceptMovementAccount rather than
            // written directly.
            form.acceptMovementAccount(form.fromField, (String) fixedAssetAccountField.getObject());
            form.acceptMovementAccount(form.toField, (String) accumulatedAccountField.getObject());

            depreciationAccountCodeField.setObject(depreciationAccountField.getObject());

            setEnabledFor(form.decimalField, true);
            setEnabledFor(initialCostField, true);
            setEnabledFor(residualValueField, true);
            setEnabledFor(acquisitionDateField, true);
            setEnabledFor(commissioningDateField, true);
            setEnabledFor(coefficientField, true);
            setEnabledFor(usefulLifeField, true);

            // Percentage starts at zero, then updatePercentageField clears it again unless the
            // method is 2.
            percentageField.setObject(DecimalConstants.ZERO);

            // Dates from any previous card are cleared so the new card's dates are calculated from
            // fresh input.
            commissioningDateField.setObject(null);
            endDateField.setObject(null);
            plannedEndDateField.setObject(null);

            updatePercentageField();
        }
    }

    /**
     * Imports the account held in the given column, doing nothing when it is null.
     */
    private void importAccounts(String fld) {
        String  type = getRecord().getStringByName(fld);
        if (type != null) {
            AccountRegistry.callImportAccounts(getConnection(), type, typeDescription.getText());
        }
    }

    @SuppressWarnings("empty-statement")
    private void validateUnchanged(String fld) {
        String  after = getRecord().getStringByName(fld);
        String  before = getSavedData().getStringByName(fld);
        if (after != null) {
            if (after.equals(before)) {
                    ;
            } else {
                AccountRegistry.callImportAccounts(getConnection(), after, typeDescription.getText());
            }
        }
    }

    /**
     * For existing cards, replaces a plain save with a menu of three actions and reloads
     * afterwards.
     */
    @Override
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Since && binds tighter than ||, this returns for any new card, or for an existing one
        // whose type and code are both null.
        if (isNewRecord()  ||  form.typeField.getObject() == null  &&  form.codeField.getObject() == null) {
            return;
        }

        String action1 = "Modificar la Ficha de Amortización";
        String action2 = "Anular la Última Modificación";
        String action3 = "Baja de Ficha en Activo";

        // The option list is built once and reused on later saves.
        if (menuDialog == null) {
            menuDialog = new OptionDialog(getContext(), form.getTitle());
            menuDialog.addLabelOption(action1);
            menuDialog.addLabelOption(action2);
            menuDialog.addLabelOption(action3);
        }

        // The chosen label is matched against the three action strings; any other result runs no
        // action.
        Object  option = menuDialog.select();

        if (action1.equals(option)) {
            // A finished card can still be modified when its method is 5.
            if (form.decimalField.getValue() != 5  &&  endDateField.getDate() != null) {
                throw new SQLException("No se puede modificar la ficha de amortización porque está finalizada.");
            }
            if (modifyAction == null) {
                modifyAction = new AmortizationModifyDialog(form);
            }
            modifyAction.showCentered();

        } else if (action2.equals(option)) {
            if (Dialogs.confirm(getContext(), "Fichas de amortización - Anulación",
                          "¿ Desea anular la última modificación en los datos de la ficha de amortización actual ?", "Sí", "No",
                          Dialogs.QUESTION)) {
                undoModification();
            }
        } else if (action3.equals(option)) {
            // Without a disposal date the disposal dialog opens; with one, the user may lift it
            // instead.
            if (disposalDateField.getObject() == null) {
                if (cancelAction == null) {
                    cancelAction = new DeactivateDialog(form);
                }
                cancelAction.showCentered();
            } else if (Dialogs.confirm(form, "Fichas de amortización",
                                 "¿ Desea anular la baja en activo ?", "Sí", "No", Dialogs.QUESTION)) {
                cancelWriteOff();
            }
        }

        // Reloads after every path, including a dismissed menu or a declined confirmation.
        reloadAll();
    }

    @Override
    public void onReset() {
        getContext().runReport("AmortizFichas", getKeyData());
    }

    /** Ejecuta la acción y confirma; si falla, deshace los cambios. */
    private void runInTransaction(lib.util.ThrowingRunnable action) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // Only SQLException and IOException trigger the rollback before being rethrown; other
        // exceptions leave without it.
        try {
            action.run();
            getConnection().commit();
        } catch (SQLException | java.io.IOException e) {
            getConnection().rollback();
            throw e;
        }
    }

    /**
     * Calls AMORTIZ_MODIFICAR for the current card and commits, or rolls back if it fails.
     */
    private void undoModification() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        runInTransaction(()->{
                try (PreparedStatement st = getConnection().prepareStatement("CALL AMORTIZ_MODIFICAR (?,?)")) {
                    st.setObject(1, form.typeField.getObject());
                    st.setObject(2, form.codeField.getObject());
                    st.executeUpdate();
                }
            });
    }

    /**
     * Clears the disposal date and reason; zero rows updated raises an error, which makes
     * runInTransaction roll back.
     */
    private void cancelWriteOff() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        runInTransaction(()->{
                try (PreparedStatement st = getConnection().prepareStatement("UPDATE AMORTIZ SET FECHABAJ=NULL,MOTIVOBAJ=NULL WHERE TIPO=? AND CODIGO=?")) {
                    st.setObject(1, form.typeField.getObject());
                    st.setObject(2, form.codeField.getObject());
                    if (st.executeUpdate() == 0) {
                        throw new SQLException("No se ha podido anular la baja.");
                    }
                }
            });
    }
}
