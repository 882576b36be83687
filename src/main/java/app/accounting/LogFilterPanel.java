/*
 * Provides the filter form for the transaction log report. The date range, user and table fields
 * and three operation-type checkboxes are bound as named columns of the window's parameter record,
 * and a grid below lets the user list column/value pairs. accept refuses to go on unless at least
 * one type is checked, and resetRecord also empties the grid. getColumnChecks turns the grid rows
 * into an upper-cased map, which TransactionLog.buildQuery passes as the last query argument.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XMap;

class LogFilterPanel extends ReportWindow {
    private ValidatedTextField
                startDate = new DateField(),
                endDate = new DateField(),
                userFilter = new ValidatedTextField(40, true),
                tableFilter = new ValidatedTextField(40, true);

    private ObjectCheckBox insertCheck = new ObjectCheckBox("Insert"),
                            updateCheck = new ObjectCheckBox("Update"),
                            deleteCheck = new ObjectCheckBox("Delete");

    /**
     * The rows of this COLUMNA/VALOR grid are not part of the parameter record; getColumnChecks
     * reads them separately.
     */
    private RecordGrid valueTable = new RecordGrid(getOwner());

    final TransactionLog transactionLog;

    LogFilterPanel(final TransactionLog p_menuMsg) {
        super(p_menuMsg);
        this.transactionLog = p_menuMsg;

        this.setResizable(true);
        bindFields();
        buildLayout();
    } // constructor


    private void bindFields() {
        // These column names are the keys that TransactionLog.buildQuery reads with
        // getValueByName, so a name changed on only one side leaves that query argument unmatched.
        DataRow param = getRecord();
        param.setColumn("FECHAINI", startDate);
        param.setColumn("FECHAFIN", endDate);
        param.setColumn("USUARIO", userFilter);
        param.setColumn("TABLA", tableFilter);
        param.setColumn("INSERT", insertCheck);
        param.setColumn("UPDATE", updateCheck);
        param.setColumn("DELETE", deleteCheck);

        valueTable.addTextColumn("COLUMNA", "Columna", 20);
        valueTable.addTextColumn("VALOR", "Valor", 30);
        valueTable.initialize();

        // All three types start checked, so the default filter includes every operation type and
        // passes the check in accept.
        setDefaultValue(insertCheck, Boolean.valueOf(true));
        setDefaultValue(updateCheck, Boolean.valueOf(true));
        setDefaultValue(deleteCheck, Boolean.valueOf(true));
    } // bindFields

    private void buildLayout() {
        GridFormPanel filterPanel = new GridFormPanel();
        filterPanel.setBorder(new LabeledBorder());
        filterPanel.addFieldRow("Fecha inicio:", startDate);
        filterPanel.addLabeledComponent("  Fin:", endDate);
        filterPanel.addFieldRow("Usuario:", userFilter);
        filterPanel.addFieldRow("Tabla:", tableFilter);

        filterPanel.addFieldRow("Tipo:", insertCheck);
        filterPanel.addComponent(updateCheck);
        filterPanel.addComponent(deleteCheck);

        getContentPane().add(filterPanel, BorderLayout.NORTH);
        getContentPane().add(valueTable, BorderLayout.CENTER);
    } // buildLayout

    @Override
    public void resetRecord() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
    {
        super.resetRecord();
        // Check rows are cleared on each resetRecord.
        valueTable.clearRecords();
    } // resetRecord

    @Override
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
    {
        // When all three types are unchecked, the dialog is stopped by an SQLException that
        // carries the message, before the parent's accept runs.
        if (!insertCheck.isSelected() && !updateCheck.isSelected() && !deleteCheck.isSelected())
             throw new SQLException("Es necesario seleccionar al menos un tipo.");
        super.accept();
    } // accept

    /**
     * Reads the grid row by row and upper-cases both name and value when present, leaving null as
     * null. Names that differ only in case end up as the same key: rows (estado, a) and (ESTADO,
     * b) are both put under ESTADO.
     */
    final XMap getColumnChecks() {
        int size = valueTable.recordCount();

        XMap checks = new XMap();
        for(int i = 0; i < size; i++) {
            DataRow row = valueTable.getRecord(i);

            String name = row.getStringByName("COLUMNA");
            String value = row.getStringByName("VALOR");
            if (name != null) {
                name = name.toUpperCase();
            } // if

            if (value != null) {
                value = value.toUpperCase();
            } // if

            checks.put(name, value);
        } // for

        return checks;
    } // getColumnChecks

}
