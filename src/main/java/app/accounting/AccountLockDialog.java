package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Permite marcar los asientos como «bloqueados».
 *
 * <p>El bloqueo puede anularse en la misma pantalla.</p>
 */
class AccountLockDialog extends ActionFrame {

        final AccountLockWindow owner;

    AccountLockDialog (final AccountLockWindow aa) {
        super (aa);
        owner = aa;
                
        // The previous date only shows the current lock and cannot be edited.
        aa.previousDateField.setEnabled (false);
        DataRow strc = getRecord();
        strc.setColumn ("FECHAANT", aa.previousDateField);
        strc.setColumn ("FECHA", aa.newDateField);
        
        // Validar que se indique alguna fecha de bloqueo.
        handleTransfer (aa.newDateField, () -> checkLockDate());
        
        GridFormPanel detailPanel = new GridFormPanel();
        detailPanel.setBorder (new EmptyBorder (5,5,5,5));
        detailPanel.addFieldRow ("Fecha de bloqueo anterior:", aa.previousDateField);
        detailPanel.addFieldRow ("Fecha de bloqueo nueva:", aa.newDateField);
        detailPanel.addVerticalSpace (2);
        detailPanel.addLabelSpanned ("Pulse", 2);
        detailPanel.addIcon (IconRegistry.acceptIcon);
        detailPanel.addLabel ("para realizar el bloqueo . . .");

        getContentPane().add (detailPanel);
    }

    @SneakyThrows
    private void checkLockDate() {
        XDate fechaNueva = owner.newDateField.getDate();
        // If both dates are empty there is nothing to lock or unlock, so the input is rejected.
        if (owner.previousDateField.getDate() == null && fechaNueva == null)
            throw new SQLException ("No se ha indicado la fecha de bloqueo.");
    }

    /**
     * Muestra la fecha de bloqueo actual y deja en blanco la nueva fecha.
     */
    @Override
    public void loadValues() {
        // The previous date comes from the company configuration; the new date starts empty.
        owner.previousDateField.setObject (owner.parentForm.getLockDate());
        owner.newDateField.setObject (null);
    }
    
    /**
     * Realiza el bloqueo de asientos.
     */
    @Override
    public void execute()
        throws IOException, SQLException
    {
        // Si no se obtiene la confirmacion, cancelar el bloqueo.
        if (!ConfigDialog.confirmExclusiveConnection (this))
            return;

        XDate fechaAnt = owner.previousDateField.getDate();
        XDate fechaNueva = owner.newDateField.getDate();

        // Si no se ha indicado la nueva fecha, es el desbloqueo de asientos.
        if (fechaNueva == null) {
            if (Dialogs.confirm (this, "Atención",
                                 "¿Desea anular el bloqueo de asientos?",
                                 "Sí", "No", Dialogs.QUESTION))
                super.execute();
        } else if (fechaAnt == null || fechaNueva.compareTo (fechaAnt) > 0) {
            super.execute();
        } else if (fechaNueva.compareTo (fechaAnt) < 0) {
            if (Dialogs.confirm (this, "Atención",
                                 "¿Desea hacer retroceder la fecha de bloqueo del registro de IVA a '"
                                     + fechaNueva.getDMY() + "'?",
                                 "Sí", "No", Dialogs.QUESTION))
                super.execute();
            
        } else if (fechaNueva.compareTo (fechaAnt) == 0) {
            Dialogs.showMessage (this, "Atención",
                            "No se ha modificado la fecha de bloqueo.", "Aceptar",
                            Dialogs.INFORMATION);
            // If the date is the same, the action finishes without saving.
            dismiss();
        } else {
            throw new AssertionError();
        }
    } // execute
    
    /**
     * Guarda la nueva fecha de bloqueo.
     */
    @Override
    @SneakyThrows
    public void save()
        throws EOFException, FileNotFoundException, InterruptedIOException,
               UnsupportedEncodingException, SocketException
    {
        try (PreparedStatement ps = getConnection().prepareStatement (
            "UPDATE PARCONT SET FECHABLOQ=? WHERE CODIGO=1")) {
            ps.setObject (1, owner.newDateField.getDate());
            ps.executeUpdate();
            getConnection().commit();
        } // try

        // The settings are read again, so the dialog and the windows see the new lock date.
        getOwner().reconnect();
    }
    
    /**
     * Restaura el dialogo y vuelve a conectar.
     */
    @Override
    public void restore()
    {
        super.restore();
        try {
            // The connection is made again after restoring, and any failure goes to handleError
            // instead of being thrown.
            resetRecord();
        } catch (Exception exc) {
            handleError (exc);
        }
    }

} // class AccountLockDialog
