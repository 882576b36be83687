package app.accounting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

/**
 * Ventana del bloqueo del registro de IVA: muestra la fecha de bloqueo actual y aplica la nueva
 * con el procedimiento IVA_BLOQUEAR; una fecha vacía anula el bloqueo.
 */
class VatLockDialog extends ActionFrame {

    final IvaLockDialog owner;

    VatLockDialog(IvaLockDialog owner) {
        super(owner);
        this.owner = owner;
        // The current lock is only shown; the new one is the date sent to the procedure.
        owner.lockStart.setEnabled(false);
        DataRow r = getRecord();
        r.setColumn("FECHAANT", owner.lockStart);
        r.setColumn("FECHA", owner.lockEnd);
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.addFieldRow("Fecha de bloqueo anterior:", owner.lockStart);
        panel.addFieldRow("Fecha de bloqueo nueva:", owner.lockEnd);
        panel.addVerticalSpace(2);
        panel.addLabelSpanned("Pulse", 2);
        panel.addIcon(IconRegistry.acceptIcon);
        panel.addLabel("para realizar el bloqueo . . .");
        getContentPane().add(panel);
    }

    /** Each opening shows the current lock date, as the accounting lock does. */
    @Override
    public void restore() {
        super.restore();
        try {
            resetRecord();
        } catch (Exception exc) {
            handleError(exc);
        }
    }

    @Override
    public void loadValues() {
        owner.lockStart.setObject(owner.session.getVatSettings().getLockDate());
        // The new date starts empty on each opening, so an unchanged dialog sends no date.
        owner.lockEnd.setObject(null);
    }

    @Override
    public void execute() throws IOException, SQLException {
        XDate previous = owner.lockStart.getDate();
        XDate next = owner.lockEnd.getDate();
        // With no current lock and no new date there is nothing to set or to cancel.
        if (previous == null && next == null)
            throw new SQLException("No se ha indicado la fecha de bloqueo.");
        // An unchanged date is reported, and the procedure is not called.
        if (next != null && previous != null && next.compareTo(previous) == 0) {
            Dialogs.showMessage(this, "Atención", "No se ha modificado la fecha de bloqueo.", "Aceptar",
                    Dialogs.INFORMATION);
            return;
        }
        // An empty new date lifts the lock, so it needs confirmation.
        if (next == null && !Dialogs.confirm(this, "Atención", "¿Desea anular el bloqueo del registro de IVA?",
                "Sí", "No", Dialogs.QUESTION))
            return;
        // Moving the lock back to an earlier date needs confirmation. Moving it forward does not.
        if (next != null && previous != null && next.compareTo(previous) < 0
                && !Dialogs.confirm(this, "Atención", "¿Desea hacer retroceder la fecha de bloqueo del registro de IVA a '"
                        + next.getDMY() + "'?", "Sí", "No", Dialogs.QUESTION))
            return;
        try (PreparedStatement ps = getConnection().prepareStatement("CALL IVA_BLOQUEAR (?)")) {
            ps.setObject(1, next);
            ps.executeUpdate();
        }
        // The commit comes before the shown date changes, so the dialog shows the new date only
        // once it is stored.
        getConnection().commit();
        owner.lockStart.setObject(next);
        // The settings are read again, so the dialog and the registers see the new lock date.
        getOwner().reconnect();
    }
}
