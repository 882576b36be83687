/*
 * Changes the amount of the amortization line selected in the owner's detail panel. The current
 * amount is preloaded, AMORLIN_MODIFICAR is called with the card key and the line dates, and the
 * card records are searched again after acceptance.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.SneakyThrows;

class LineEditDialog extends DataEntryDialog {

    private DecimalField amountField = new DecimalField(11, 2);

    final AmortizationForm owner;

    LineEditDialog(AmortizationForm owner) {
        super(owner.getMainWindow(), "Fichas de amortización - Modificación");
        this.owner = owner;

        GridFormPanel centerPanel = new GridFormPanel();
        centerPanel.setBorder(new LabeledBorder());

        centerPanel.addFieldRow("Nuevo importe de la línea:", amountField);

        getContentPane().add(centerPanel);
    }

    @Override
    public void showCentered() {
        // Preloads IMPORTE from whichever detail row is current when the dialog opens.
        amountField.setObject(owner.detailPanel.getRecord().getValueByName("IMPORTE"));
        super.showCentered();
    }

    /**
     * Tras confirmar, refresca la ficha.
     */
    @Override
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
            SQLException {
        super.accept();
        owner.card.searchRecords();
    }

    @Override
    @SneakyThrows
    public void execute() {
        DataRow r = owner.detailPanel.getRecord();
        // The line is identified by the card type and code plus its FECHAINI and FECHA values, and
        // the new amount goes last.
        try (PreparedStatement ps = getConnection().prepareStatement("CALL AMORLIN_MODIFICAR (?,?,?,?,?)")) {
            int i = 1;
            ps.setObject(i++, owner.typeField.getObject());
            ps.setObject(i++, owner.codeField.getObject());
            ps.setObject(i++, r.getValueByName("FECHAINI"));
            ps.setObject(i++, r.getValueByName("FECHA"));
            ps.setObject(i++, amountField.getObject());
            ps.executeUpdate();
        }
    }
}
