/*
 * Calls the stored procedure that generates payment orders from the panel's fields and the frame's
 * selected codes, and reports progress from the rows it returns. If the run is not cancelled, it
 * then closes the window and reloads the pending list on the event thread. When asked to, it also
 * queues the disk export for the first returned code.
 */
package app.accounting;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class GeneratePaymentOrdersTask extends ProgressFrame {

    final PaymentOrderPanel panel;

    GeneratePaymentOrdersTask(PaymentOrderPanel ordenesPagoPanel) {
        super(ordenesPagoPanel.context);

        panel = ordenesPagoPanel;
    }

    @Override
    public void runProcess() throws SQLException {
        // The seven parameters are bound by position, so adding or reordering one means changing
        // both this list and the CALL. Closing the statement also closes its result set.
        try (PreparedStatement statement = getConnection().prepareStatement("CALL ORDENESPAGO_REALIZAR (?,?,?,?,?,?,?)")) {
            int keyIndex = 1;
            statement.setObject(keyIndex++, panel.emissionDate.getObject());
            statement.setObject(keyIndex++, panel.chargeDate.getObject());
            statement.setObject(keyIndex++, panel.bank.getObject());
            statement.setObject(keyIndex++, panel.generateEntry.getObject());
            statement.setObject(keyIndex++, panel.concept.getObject());
            statement.setObject(keyIndex++, panel.counterpart.getObject());
            statement.setObject(keyIndex++, panel.context.selectedCodes);

            ResultSet resultSet = statement.executeQuery();
            // The first row's value is parsed as the integer order code, and later rows only
            // update the progress message. isRunning is checked before each step, so a cancelled
            // run skips the reload and the export. An empty result does nothing.
            if (isRunning() && resultSet.next()) {
                Integer code = Integer.valueOf(resultSet.getString(1));
                while (isRunning() && resultSet.next()) {
                    setMessage("Realizado hasta:  " + resultSet.getString(1));
                }
                if (isRunning()) {
                    DataRow qryRow = new DataRow("CODIGO");
                    qryRow.setValueByName("CODIGO", code);
                    // Closing, the new list of pending payments and the export launch run on the
                    // event thread because this method runs outside it.
                    EventQueue.invokeLater(() -> {
                        closeWindow();
                        panel.context.worker.reload();
                        if (panel.saveToDisk.isSelected()) {
                            panel.getMainWindow().runProcessLater("OrdenesPagoDisco", qryRow);
                        }
                    });
                }
            }
        }
    }
}
