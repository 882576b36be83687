package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * Dialog that modifies the current amortization record through the AMORTIZ_MODIFICAR procedure.
 * While the record is active (method other than 5), the useful life and the expected end date are
 * derived from the coefficient. Otherwise the record is frozen at zero life and residual equal to
 * cost.
 */
class AmortizationModifyDialog extends DataEntryDialog
{
    private DateField dateChange = new DateField();
    private DateField startDate = new DateField();
    private DateField expectedEndDate = new DateField();
    private IntegerField depreciationMethod = new IntegerField(1);
    private ValidatedTextField methodText = new ValidatedTextField(40);
    private ObjectCheckBox addAccountingEntry = new ObjectCheckBox("Generar Asiento");
    private DecimalField baseCost = new DecimalField(9, 2);
    private DecimalField residualValue = new DecimalField(9, 2);
    private DecimalField coefficient = new DecimalField(5, 2);
    private DecimalField usefulLifeYears = new DecimalField(5, 2);
    private DecimalField depreciationPercentage = new DecimalField(5, 2);
    /**
     * True unless the owner's current method is 5. It is set in showCentered before any field
     * handler runs, and every handler reads it.
     */
    private boolean activeRecord;

    final AmortizationForm owner;

    AmortizationModifyDialog(AmortizationForm owner)
    {
        super(owner.getMainWindow(), "Fichas de amortización - Modificación");

        this.owner = owner;
        initComponents();
        initEvents();
    }

    /**
     * Vincula los campos con las columnas del registro y registra las
     * validaciones y los recálculos asociados a cada campo.
     */
    private void initComponents()
    {
        //  vincular los campos con las columnas del registro principal
        DataRow record = getRecord();
        // Only these columns are bound to the record. startDate, expectedEndDate, usefulLifeYears
        // and methodText are display or derived fields and are not stored through the record.
        record.setColumn("METODO", depreciationMethod);
        record.setColumn("ASIENTO", addAccountingEntry);
        record.setColumn("FECHAINI", dateChange);
        record.setColumn("COSTEINI", baseCost);
        record.setColumn("RESIDUAL", residualValue);
        record.setColumn("COEF", coefficient);
        record.setColumn("PORCENT", depreciationPercentage);

        addCodeDependency(depreciationMethod, methodText, "AMORMET", "Método");

        // Both dates are derived from the owner's record or from the coefficient, so the user
        // never types them.
        startDate.setEnabled(false);
        expectedEndDate.setEnabled(false);
        registerField(dateChange);
        requireField(depreciationMethod, "Método amortización");
        // Re-running the method check on every change keeps depreciationPercentage enabled only
        // for method 2. It also rejects 0, and rejects 5 on an active record.
        handleTransfer(depreciationMethod, this::checkMethod);
        setFieldValue(addAccountingEntry, true);
        requireField(dateChange, "Fecha modificación");
        requireField(baseCost, "Coste inicial");
        requireField(residualValue, "Valor residual");
        requireField(coefficient, "Coeficiente");
        requireField(usefulLifeYears, "Vida útil");
        handleTransfer(dateChange, () ->
        {
            // A non-active record has dateChange disabled and fixed to the commissioning date, so
            // none of the range checks apply to it.
            if (!activeRecord) return;
            XDate date = dateChange.parseDate();
            XDate initialDate = (XDate) owner.card.initialDateField.getObject();
            // The date must fall between date slots 0 and 13 of the settings, both ends included. An
            // out-of-range date raises an SQLException that is not declared, through sneakyThrow.
            if (date.compareTo(owner.settings.getDate(0)) < 0 || date.compareTo(owner.settings.getDate(13)) > 0)
                throw sneakyThrow(new SQLException("La fecha de modificación debe estar entre " +
                        owner.settings.getDate(0).getDMY() + " y " +
                        owner.settings.getDate(13).getDMY()));
            // This only fires when a previous modification exists, meaning its initial date is
            // later than slot 0. The new date may equal that earlier date but may not come before
            // it.
            if (initialDate.compareTo(owner.settings.getDate(0)) > 0 && initialDate.compareTo(date) > 0)
                throw sneakyThrow(new SQLException("La ficha de amortización ya se modificó en la fecha " +
                        initialDate.getDMY()));
            // The change must be strictly before the expected end. A date equal to the end date is
            // rejected.
            if (date.compareTo(expectedEndDate.parseDate()) >= 0)
                throw sneakyThrow(new SQLException("La fecha de modificación debe ser anterior a la fecha prevista de finalización"));
        });

        // Any edit of cost, residual or coefficient re-derives the useful life and the end date,
        // so the displayed values always follow the coefficient.
        ThrowingRunnable onUpdate = this::flushPending;
        handleTransfer(baseCost, onUpdate);
        handleTransfer(residualValue, onUpdate);
        handleTransfer(coefficient, onUpdate);
        handleTransfer(usefulLifeYears, () ->
            owner.card.recalcUsefulLife(usefulLifeYears, coefficient, expectedEndDate));
        handleTransfer(depreciationPercentage, () ->
            owner.card.validatePercentage(depreciationMethod, depreciationPercentage));
    }


    /**
     * Define el diseño del diálogo: panel superior con el método de amortización
     * y las fechas de la ficha, y paneles inferiores con los datos de la modificación.
     */
    private void initEvents()
    {
        //  panel encabezado
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addField("Método de amortización:", depreciationMethod, methodText);
        panel.addField("F. puesta en marcha:", startDate);
        panel.addLabel("  F. prevista finalización:");
        panel.addComponent(expectedEndDate);

        //  panel izquierdo
        GridFormPanel panel2 = new GridFormPanel();
        panel2.setBorder(new LabeledBorder());
        panel2.addFieldRow("Fecha de modificación:", dateChange);
        panel2.addFieldRow("Coste inicial:", baseCost);
        panel2.addFieldRow("Valor residual:", residualValue);
        panel2.addFieldRow("", addAccountingEntry);

        //  panel derecho
        GridFormPanel panel3 = new GridFormPanel();
        panel3.setBorder(new LabeledBorder());
        panel3.addFieldRow("Coeficiente:", coefficient);
        panel3.addFieldWithText("Vida útil:", usefulLifeYears, "años");
        panel3.addFieldRow("Porcentaje:", depreciationPercentage);

        //  panel para añadir los dos paneles anteriores
        JPanel panel4 = new JPanel(new BorderLayout());
        panel4.add(panel2, BorderLayout.WEST);
        panel4.add(panel3, BorderLayout.CENTER);

        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(panel4, BorderLayout.SOUTH);
    }


    /**
     * Carga en los campos los datos de la ficha en curso y muestra el diálogo.
     * <p>Con el método 5 (bien no amortizable) se desactivan los campos que no
     * se pueden modificar.
     */
    @Override
    public void showCentered()
    {
        // Method 5 is the non-amortizable asset. For it, every editable input except base cost and
        // percentage is locked.
        activeRecord = owner.decimalField.getValue().intValue() != 5;
        depreciationMethod.setEnabled(activeRecord);
        dateChange.setEnabled(activeRecord);
        residualValue.setEnabled(activeRecord);
        addAccountingEntry.setEnabled(activeRecord);
        coefficient.setEnabled(activeRecord);
        usefulLifeYears.setEnabled(activeRecord);

        XDate date1 = (XDate) owner.card.commissioningDateField.getObject();
        XDate date2 = (XDate) owner.card.initialDateField.getObject();
        // An initial date before slot 0 is clamped to slot 0, so the proposed modification date
        // always lies inside the allowed range.
        if(date2.compareTo(owner.settings.getDate(0)) < 0)
            date2 = owner.settings.getDate(0);

        startDate.setObject(date1);
        // For a non-active record the change date is the commissioning date, and flushPending then
        // uses it as the end date.
        dateChange.setObject((activeRecord ? date2 : date1));

        setObjectAndFieldValue(depreciationMethod, owner.decimalField.getObject());
        setObjectAndFieldValue(baseCost, owner.card.initialCostField.getObject());
        setObjectAndFieldValue(residualValue, owner.card.residualValueField.getObject());
        setObjectAndFieldValue(coefficient, owner.card.coefficientField.getObject());
        setObjectAndFieldValue(depreciationPercentage, owner.card.percentageField.getObject());

        try
        {
            // The fields were just loaded, so the derived state is rebuilt here in this order:
            // method check, then derived life and end date, then the grid's own recalculation.
            // Errors are reported but do not stop the dialog from opening.
            refreshLookups();
            checkMethod();
            flushPending();
            owner.card.recalcUsefulLife(usefulLifeYears, coefficient, expectedEndDate);
        }
        catch(AssertionError | Exception ex)
        {
            handleError(ex);
        }
        super.showCentered();
    }


    /**
     * Sets the widget value and also records the value as the dialog's field value, so both stay
     * in step with the record being loaded.
     */
    private void setObjectAndFieldValue(ValueHolder field, Object value)
    {
        field.setObject(value);
        setFieldValue(field, value);
    }


    /**
     * Tras aceptar el diálogo vuelve a cargar las líneas de la ficha en curso.
     *
     * @throws SQLException si se produce un error de acceso a la base de datos
     */
    @Override
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException
    {
        super.accept();
        // Reloads the owner's lines so the grid shows what the stored procedure produced.
        owner.card.searchRecords();        //  recalcular el formulario en curso
    }


    /**
     * Ejecuta el procedimiento almacenado responsable de modificar la ficha
     * de amortización en curso.
     *
     * @throws SQLException si se produce un error de acceso a la base de datos
     */
    @Override
    public void execute()
    {
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "CALL AMORTIZ_MODIFICAR (?,?,?,?,?,?,?,?,?,?)")) {
            // The parameter order must match the ten placeholders of AMORTIZ_MODIFICAR. startDate
            // is bound as the third argument, ahead of the method.
            int nI = 1;
            stmt.setObject(nI++, owner.typeField.getObject());
            stmt.setObject(nI++, owner.codeField.getObject());
            stmt.setObject(nI++, startDate.parseDate());
            stmt.setObject(nI++, depreciationMethod.getObject());
            stmt.setObject(nI++, dateChange.getObject());
            stmt.setObject(nI++, baseCost.getObject());
            stmt.setObject(nI++, residualValue.getObject());
            stmt.setObject(nI++, coefficient.getObject());
            stmt.setObject(nI++, depreciationPercentage.getObject());
            stmt.setObject(nI++, addAccountingEntry.getObject());
            stmt.executeUpdate();
        }
        catch (Throwable ex)
        {
            // Any failure, including a checked SQLException, is rethrown unchanged without being
            // declared.
            throw sneakyThrow(ex);
        }
    }


    /**
     * Valida el método de amortización seleccionado y activa o desactiva
     * componentes en función de él. Si el método seleccionado es 2, activa el
     * campo de texto correspondiente al porcentaje de amortización.
     *
     * @throws SQLException si el método de amortización no es válido
     */
    private void checkMethod()
    {
        Integer method = (Integer) depreciationMethod.getObject();
        if(method != null)
        {
            if (method == 0)
            {
                methodText.setObject(null);
                throw sneakyThrow(new SQLException("El método de amortización 0 no es válido"));
            }
            // Method 5 can only come from a record that is already non-active. An active record
            // cannot be switched to it here.
            if (method == 5 && activeRecord)
                throw sneakyThrow(new SQLException("No se puede indicar el método 5 (bien no amortizable) " +
                        "en una ficha de amortización en curso."));
        }
        if(method != null && method == 2)
        {
            depreciationPercentage.setEnabled(true);
        }
        else
        {
            // For any method other than 2 the percentage is cleared, so a stale value is never
            // sent to the procedure.
            depreciationPercentage.setObject(null);
            depreciationPercentage.setEnabled(false);
        }
    }


    private void flushPending()
    {
        if(activeRecord)
        {
            //  al finalizar la edición de cualquier campo ajustar la vida útil en años
            usefulLifeYears.setObject(AmortizationForm.round(coefficient.getDecimal()));
            expectedEndDate.setDate(DepreciationLoader.addYearFraction(startDate.parseDate(), coefficient.getDecimal()));
        }
        else
        {
            // A non-active record carries residual equal to cost, a useful life of zero and an end
            // date equal to the change date.
            residualValue.setObject(baseCost.getObject());
            usefulLifeYears.setObject(DecimalConstants.zero);
            expectedEndDate.setDate(dateChange.parseDate());
        }
    }


    //  lanza una excepción comprobada sin necesidad de declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
