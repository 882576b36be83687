/*
 * Runs a stored procedure as a progress task. The procedure name comes from the form owner's
 * description, and the call passes the account field and the enabled flag. The loop stops when the
 * rows run out or the task stops running. A reconnect follows only if the task is still running.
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

class ProcedureFetch extends ProgressFrame {
    private boolean enabled;
    final YearCloseForm owner;

    ProcedureFetch(YearCloseForm form, boolean enabled) {
        super(form.owner);
        this.owner = form;
        this.enabled = enabled;
    }

    @Override
    public void runProcess() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        try (PreparedStatement statement = this.getConnection().prepareStatement("CALL " + this.owner.owner.description + " (?,?)")) {
            // A fetch size of 1 asks the driver to deliver rows one at a time, so each message can
            // appear as soon as its row arrives.
            statement.setFetchSize(1);
            statement.setObject(1, this.owner.accountField.getObject());
            statement.setObject(2, this.enabled);

            // Each returned row is shown as the progress title while the task is still running.
            ResultSet results;
            for (results = statement.executeQuery(); this.isRunning() && results.next(); this.setMessage(results.getString(1))) {
                ;
            }
        }

        if (this.isRunning()) {
            this.owner.getOwner().reconnect();
        }

    }
}
