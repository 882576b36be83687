/*
 * Runs the amortization procedure from a progress frame, passing the owner's checkbox value, and
 * shows each row the procedure returns as the progress message.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tarea que realiza las amortizaciones.
 */
class AmortizationTask
        extends ProgressFrame {

    final AmortizationRunWindow owner;

    /** Constructor generico. */
    AmortizationTask (AmortizationRunWindow qq) {
        super (qq);
        owner = qq;
    }
    
    @Override
    public void runProcess()
        throws SQLException
    {
        Connection con = getConnection();
        try (PreparedStatement ps = con.prepareStatement ("CALL AMORTIZ_REALIZAR (?)")) {
            ps.setObject (1, owner.runButton.getObject());
            ResultSet rs = ps.executeQuery();
            // Checking isRunning first stops reading rows once the task is no longer running.
            while (isRunning() && rs.next()) {
                setMessage("Realizado hasta:  " + rs.getString (1));
            }
        } // try
    }
        
} // class AmortizationTask
