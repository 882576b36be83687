/*
 * Shows the current maximum entry date and lets the user enter a new one, validating it as it is
 * typed and applying it in the database. The input validator rejects an empty value, a date before
 * the session's stored maximum, and a year too far ahead. accept() skips all work when the date is
 * unchanged and otherwise asks for an exclusive connection first. calculateStep() then checks the
 * ASIENTOS table under a lock, writes FECHA13 in PARCONT, commits, and reconnects the owner.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

@SuppressWarnings("serial")
class ChangeMaxDateDialog
    extends ActionFrame
{
    final MaxDateChangeDialog owner;

    private DateField currentDateField = new DateField();
    private DateField newDateField = new DateField();

    ChangeMaxDateDialog(final MaxDateChangeDialog owner)
    {
        super(owner);

        this.owner = owner;
        setFrameIcon(IconRegistry.appIcon);

        // Datos de entrada:
        currentDateField.setEnabled(false);
        // The current value is read-only and is compared with the new field in accept() to detect
        // "no change".
        currentDateField.setObject(owner.session.getDate(13));

        // Validador:
        handleTransfer(newDateField, () ->
        {
            XDate newMax = newDateField.parseDate();
            if (newMax == null)
                throw new RequiredFieldException("nueva fecha máxima");
            XDate currentMax = owner.session.getDate(12);
            // A new maximum earlier than the current one is rejected; an equal date passes here
            // and is handled in accept.
            if (newMax.compareTo(currentMax) < 0)
	            throw new SQLException(
		            "La fecha de máxima debe ser mayor que " + currentMax);
            // getStartDays() is used as a year here: if it returns N, a new maximum in year N+1
            // passes and one in N+2 or later is rejected.
            int year = owner.session.getStartDays();
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(newMax);
            if (cal.get(GregorianCalendar.YEAR) > year + 1)
                throw new SQLException(
                    "La fecha máxima no debe superar el año siguiente.");
        });

        // Construir formulario:
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        panel.addField("Fecha máxima actual:", currentDateField);
        panel.addLabel(" Nueva:");
        panel.addComponent(newDateField);
        panel.newRow();

        panel.addVerticalSpace(2);

        panel.addLabelSpanned("Pulse", 2);
        panel.addIcon(IconRegistry.acceptIcon);
        panel.addLabel("para cambiar la fecha de máxima introducción.");

        getContentPane().add(panel);
    }

    @Override
    public void accept()
        throws IOException, SQLException
    {
        // Equal dates close the dialog without asking for confirmation or touching the database; a
        // different date proceeds only if the user confirms the exclusive connection.
        if (currentDateField.getObject().equals(newDateField.getObject()))
            closeWindow();
        else
        // Solicitar confirmación:
        if (ConfigDialog.confirmExclusiveConnection(this))
            super.accept();
    }

    @Override
    public void calculateStep()
    {
        try
        {
            try (Statement statement = getConnection().createStatement())
            {
                // The shared lock is taken before the check so that the latest-date check and the
                // following update see the same ASIENTOS contents.
                statement.executeUpdate("LOCK TABLE ASIENTOS IN SHARED MODE");
	            // Comprobar que no hay asientos desps de la nueva fecha máxima:
	            statement.setFetchSize(1);
                // Sorting by date descending with a fetch size of 1 makes the first row the latest
                // entry; an empty table skips the check.
                ResultSet result = statement.executeQuery(
                    "SELECT FECHA FROM ASIENTOS ORDER BY FECHA DESC,CODIGO DESC");
	            if (result.next())
	            {
		            java.sql.Date lastDate = result.getDate(1);
		            if (lastDate.compareTo(newDateField.parseDate()) > 0)
			            throw new SQLException("No se ha podido cambiar la fecha máxima porque" +
			               " hay asientos después de la fecha " + newDateField.parseDate() + ".");
	            }
            }

            // Cambiar fecha máxima:
            try (PreparedStatement s=getConnection().prepareStatement(
              "UPDATE PARCONT SET FECHA13=? WHERE CODIGO=1")) {
                s.setObject(1, newDateField.parseDate());
                // Zero updated rows means PARCONT has no row with CODIGO=1, so nothing is
                // committed.
                if (s.executeUpdate() == 0)
                  throw new SQLException("No se ha podido cambiar la fecha máxima");
                getConnection().commit();
            }

            getOwner().reconnect();
        }
        catch (Throwable e)
        {
            // calculateStep declares no checked exceptions, so every failure, SQLException
            // included, is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Relanza la excepción sin declararla en la firma:
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The cast to T is erased at runtime, so the checked throwable escapes undeclared; the
        // method never returns normally.
        throw (T)thrown;
    }
}
