package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleValueHolder;
import lib.util.ValueHolder;

/**
 * Read-only grid of the amortization lines of the current record, with the AMORDAT details shown
 * below it. The only edits allowed are changing a line amount and undoing the last line.
 */
class AmortizationLinesPanel extends EditTab
{
    private ValidatedTextField startDate = new DateField();
    private ValidatedTextField depreciationMethod = new IntegerField(1);
    private ValidatedTextField methodText = new ValidatedTextField(40);
    private ValidatedTextField baseCost = new DecimalField(9, 2);
    private ValidatedTextField residualValue = new DecimalField(9, 2);
    private ValidatedTextField coefficient = new DecimalField(5, 2);
    private ValidatedTextField depreciationPct = new DecimalField(5, 2);
    /**
     * Holds the raw COEF value. The refresh task copies it to the visible coefficient field after
     * adjusting it.
     */
    private ValueHolder coefficientValue = new SimpleValueHolder();

    private OptionDialog optionsDialog;
    private LineEditDialog amountEditor;

    final AmortizationForm owner;

    AmortizationLinesPanel(AmortizationForm owner)
    {
        super(owner, "AMORLIN", "Líneas");

        this.owner = owner;
        enableNew(false);
        enableSave(false);
        enableDelete(false);
        enableSearch(false);
        enableReset(true);
        DataRow record = getRecord();
        record.addColumn("TIPO");
        record.addColumn("CODIGO");
        record.setColumn("FECHAINI", startDate);
        record.addColumn("FECHA");
        record.addColumn("IMPORTE");
        setPrimaryKey("TIPO,CODIGO,FECHAINI,FECHA");
        setParentTable(owner.card);
        DataRow record2 = new DataRow();
        record2.setColumn("TIPO", getRecord().getCellByName("TIPO"));
        record2.setColumn("CODIGO", getRecord().getCellByName("CODIGO"));
        record2.setColumn("FECHAINI", startDate);
        record2.setColumn("METODO", depreciationMethod);
        record2.setColumn("COSTEINI", baseCost);
        record2.setColumn("RESIDUAL", residualValue);
        record2.setColumn("PORCENT", depreciationPct);
        record2.setColumn("COEF", coefficientValue);
        addDetailTable("TIPO,CODIGO,FECHAINI", record2, "AMORDAT");
        addKeyRelation(depreciationMethod, methodText, "AMORMET");
        addAfterSaveTask(() ->
        {
            BigDecimal coef = (BigDecimal) coefficientValue.getObject();
            Integer method = (Integer) depreciationMethod.getObject();
            // A coefficient of 0 combined with method 0 is shown as empty rather than as 0.
            if(coef != null && method != null && coef.signum() == 0 && method == 0)
                coef = null;
            coefficient.setObject(coef);
        });

        DataGrid grid = getOrCreateGrid();
        grid.addImageColumn("FECHA", "Fecha", "TIPO,CODIGO,FECHAINI,FECHA");
        grid.addField("BASE");
        grid.addField("FACTOR");
        grid.addNumberHookColumn("Base", 11, 2, (Function<DataRow, Object>) lineRec ->
        {
            BigDecimal base = lineRec.getDecimal("BASE");
            // Zero base and zero factor are shown as blank cells. This relies on getDecimal
            // returning a non-null value.
            return base.signum() == 0 ? null : base;
        });
        grid.addNumberHookColumn("Factor", 6, 2, (Function<DataRow, Object>) lineRec ->
        {
            BigDecimal factor = lineRec.getDecimal("FACTOR");
            return factor.signum() == 0 ? null : factor;
        });
        grid.addTextColumn("DIAS", "Días", 7);
        grid.addNumberColumn("IMPORTE", "Importe", 11, 2);
        grid.addTextColumn("ASIENTO", "Asiento", 7);

        setEnabledFor(startDate, false);
        setEnabledFor(coefficient, false);
    }


    /**
     * Crea un objeto JPanel compuesto por el formulario situado debajo de la rejilla
     * de datos que representa a la tabla anidada.
     *
     * @return el panel con la rejilla y el formulario situado debajo (no null)
     */
    final JComponent buildPanel()
    {
        //  panel para añadir los datos en curso del método de amortización
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabelSpanned("Método amortización:", 5);
        panel.addComponent(depreciationMethod);
        panel.addComponent(methodText);

        //  panel del formulario anidado
        panel.newRow();
        panel.addLabelCell("F.P. marcha:");
        panel.addLabelCell("Coste inicial:");
        panel.addLabelCell("Valor residual:");
        panel.addLabelCell("Coef:");
        panel.addLabelCell("%:");
        panel.newRow();
        panel.addCell(startDate);
        panel.addLabel(" ");
        panel.addCell(baseCost);
        panel.addLabel(" ");
        panel.addCell(residualValue);
        panel.addLabel(" ");
        panel.addCell(coefficient);
        panel.addLabel(" ");
        panel.addCell(depreciationPct);

        JPanel main = new JPanel(new BorderLayout());
        main.add(getGrid(), BorderLayout.CENTER);
        main.add(panel, BorderLayout.SOUTH);
        return main;
    }


    /**
     * Lanza el diálogo responsable de modificar el importe de una línea o borrar
     * la última línea del registro correspondiente al formulario en curso.
     *
     * @throws SQLException si se produce un error de acceso a la base de datos
     */
    @Override
    @lombok.SneakyThrows
    public void onReset()
    {
        //  sin líneas no hay nada que editar
        if (!getGrid().hasRows()) return;
        final String MODIFY_LINE = "Modificar importe de la línea actual",
                DELETE_LINE = "Borrar última línea de la ficha";
        // The options dialog is built once and reused. Options are compared by their label text,
        // so the labels and the comparisons must stay identical.
        if(optionsDialog == null)
        {
            optionsDialog = new OptionDialog(getContext(), owner.getTitle());
            optionsDialog.addLabelOption(MODIFY_LINE);
            optionsDialog.addLabelOption(DELETE_LINE);
        }
        Object option = optionsDialog.select();
        if(MODIFY_LINE.equals(option))
            editAmount();
        else if(DELETE_LINE.equals(option))
            deleteLastLine();
    }


    /**
     * Lanza el diálogo responsable de modificar el importe de una línea del registro
     * correspondiente al formulario en curso.
     */
    private void editAmount()
    {
        if(amountEditor == null)
            amountEditor = new LineEditDialog(owner);
        amountEditor.showCentered();
    }


    /**
     * Se crea una ventana de confirmación para borrar la última línea del registro
     * correspondiente al formulario en curso. Si se acepta se procede a borrar la
     * línea.
     *
     * @throws SQLException si se produce un error de acceso a la base de datos
     */
    private void deleteLastLine() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException
    {
        if(!Dialogs.confirm(owner, "Fichas de amortización - Líneas",
                "¿ Desea borrar la última línea de la ficha de amortización ?",
                "Sí", "No", Dialogs.QUESTION)) return;

        // AMORTIZ_DESHACER receives only the type and the code, so it always removes the last line
        // of the record, whatever row is selected.
        executeQuery(() ->
        {
            try (PreparedStatement stmt = getConnection().prepareStatement(
                    "CALL AMORTIZ_DESHACER (?,?)")) {
                stmt.setObject(1, owner.typeField.getObject());
                stmt.setObject(2, owner.codeField.getObject());
                stmt.executeUpdate();
            }
            catch (Throwable ex)
            {
                throw sneakyThrow(ex);
            }
        });
        owner.card.searchRecords();        //  recalcular el formulario en curso
        // Once the last line is gone, the owner's lines are refreshed so the form does not keep
        // stale state for an empty grid.
        if(!getGrid().hasRows()) owner.card.reloadAll();
    }


    //  lanza una excepción comprobada sin necesidad de declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
