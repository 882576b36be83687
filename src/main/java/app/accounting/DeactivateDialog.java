/*
 * Records that an amortization card leaves the asset base. The dialog checks the drop date against
 * the fiscal period, and may first run amortization up to that date through AMORTIZ_REALIZAR. It
 * then stores the drop date, the reason and, in some cases, an end date on the card. It reads the
 * type and code from the owning AmortizationForm and reloads that form's card once it is
 * confirmed.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;
import lombok.Lombok;
import lombok.SneakyThrows;

class DeactivateDialog extends DataEntryDialog {

    private DateField dateField = new DateField();
    private ValidatedTextField reasonField = new ValidatedTextField(40);
    private ObjectCheckBox entryCheck = new ObjectCheckBox("Generar asiento");

    final AmortizationForm owner;

    DeactivateDialog(AmortizationForm owner) {
        super(owner.getMainWindow(), "Fichas de amortización - Baja en activo");
        this.owner = owner;

        DataRow r = getRecord();
        r.setColumn("FECHA", dateField);
        r.setColumn("MOTIVO", reasonField);
        r.setColumn("ASIENTO", entryCheck);

        // The date is checked whenever focus leaves the field, and must lie between configured
        // dates 0 and 12 inclusive; the error message gives both limits.
        setDefaultValue(dateField, owner.settings.getDefaultDate());
        handleTransfer(dateField, () -> {
            try {
                XDate d = dateField.parseInput();
                XDate start = owner.settings.getDate(0);
                XDate end = owner.settings.getDate(12);
                if (d.compareTo(start) < 0 || d.compareTo(end) > 0)
                    throw new SQLException("La fecha de baja debe estar comprendida entre '" + start.getDMY() + "' y '" + end.getDMY() + "'.");
            } catch (Throwable t) {
                throw Lombok.sneakyThrow(t);
            }
        });

        GridFormPanel centerPanel = new GridFormPanel();
        centerPanel.setBorder(new LabeledBorder());

        centerPanel.addFieldRow("Fecha de baja:", dateField);
        centerPanel.addFieldRow("Motivo:", reasonField);
        centerPanel.addFieldRow("", entryCheck);

        getContentPane().add(centerPanel);
    }

    @Override
    public void showCentered() {
        // An accounting entry can only be requested while the card has no end date; otherwise the
        // checkbox is cleared and disabled.
        boolean aTerminoVisible = owner.card.endDateField.getObject() == null;
        setFieldValue(entryCheck, aTerminoVisible);
        entryCheck.setEnabled(aTerminoVisible);
        entryCheck.setSelected(aTerminoVisible);
        super.showCentered();
    }

    /**
     * Tras confirmar, refresca la ficha.
     */
    @Override
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
            SQLException {
        // The card is reloaded only after the superclass has completed accept without an
        // exception.
        super.accept();
        owner.card.reloadAll();
    }

    @Override
    @SneakyThrows
    public void execute() {
        try (PreparedStatement ps = getConnection().prepareStatement("UPDATE AMORTIZ WHERE TIPO=? AND CODIGO=?")) {
            int i = 1;
            ps.setObject(i++, owner.typeField.getObject());
            ps.setObject(i++, owner.codeField.getObject());
            ps.executeUpdate();
        }

        XDate fechaPrimeraLinea = null;
        XDate fechaFinLineas = null;
        XDate fechaFin = null;
        try (PreparedStatement ps = getConnection().prepareStatement(
                "SELECT FECHA,A.FECHAFIN FROM AMORLIN,AMORTIZ A WHERE TIPO=A.TIPO AND CODIGO=A.CODIGO ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?")) {
            // Only the first row returned is used, giving one line date and the card's end date.
            ps.setFetchSize(1);
            ps.setObject(1, owner.typeField.getObject());
            ps.setObject(2, owner.codeField.getObject());
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                fechaPrimeraLinea = XDate.get(rs.getDate("FECHA"));
                fechaFinLineas = XDate.get(rs.getDate("A.FECHAFIN"));
            }
        }

        // A line dated after the drop date rejects the operation before anything else runs.
        if (fechaPrimeraLinea != null && fechaPrimeraLinea.compareTo(dateField.parseInput()) > 0)
            throw new SQLException("No se puede dar de baja en activo porque la ficha está amortizada hasta una fecha posterior.");

        // Procede a realizar las amortizaciones hasta la fecha dada si resulta precisó.
        if (fechaPrimeraLinea == null || (fechaFinLineas == null && fechaPrimeraLinea.compareTo(dateField.parseInput()) < 0)) {
            // Runs when there are no lines, or when the card has no end date and the line is
            // earlier than the drop date; the checkbox value decides whether an entry is
            // generated.
            try (PreparedStatement ps = getConnection().prepareStatement("CALL AMORTIZ_REALIZAR (?,?,?,?,?)")) {
                int i = 1;
                ps.setObject(i++, entryCheck.getObject());
                ps.setObject(i++, owner.typeField.getObject());
                ps.setObject(i++, owner.codeField.getObject());
                ps.setObject(i++, dateField.getObject());
                ps.setObject(i++, Boolean.TRUE);
                ps.executeUpdate();
            }
        } else {
            // Otherwise the line date becomes the card's end date; this branch is also taken when
            // the line date equals the drop date.
            fechaFin = fechaPrimeraLinea;
        }

        // FECHAFIN is added only when fechaFin was set, and the running index i keeps the later
        // parameter positions aligned.
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE AMORTIZ SET FECHABAJ=?,MOTIVOBAJ=?");
        if (fechaFin != null)
            sb.append(",FECHAFIN=?");
        sb.append(" WHERE TIPO=? AND CODIGO=?");
        try (PreparedStatement ps = getConnection().prepareStatement(sb.toString())) {
            int i = 1;
            ps.setObject(i++, dateField.getObject());
            ps.setObject(i++, reasonField.getObject());
            if (fechaFin != null)
                ps.setObject(i++, fechaFin);
            ps.setObject(i++, owner.typeField.getObject());
            ps.setObject(i++, owner.codeField.getObject());
            // If no card row matched the type and code, the operation fails with an error.
            int count = ps.executeUpdate();
            if (count == 0)
                throw new SQLException("No se ha podido dar de baja.");
        }

    }
}
