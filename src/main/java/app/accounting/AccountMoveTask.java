package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Proceso del cambio de cuenta de movimiento; cada fila del procedimiento indica el paso.
 */
class AccountMoveTask extends ProgressFrame {

	private final String source;
	private final String target;

	AccountMoveTask(AccountMoveDialog dialog, String source, String target) {
		super(dialog.owner);
		this.source = source;
		this.target = target;
	}

	@Override
	public void runProcess() throws SQLException {
		// Closing the statement in the try block also closes the result set read below.
		try (PreparedStatement ps = getConnection().prepareStatement("CALL CUENTASMOV_CAMBIAR (?,?)")) {
			ps.setObject(1, source);
			ps.setObject(2, target);
			ResultSet rs = ps.executeQuery();
			// isRunning is checked before each row, so a stop leaves the later rows unread. Column
			// 1 holds the step number.
			while (isRunning() && rs.next())
				setMessage("Cambiando " + source + " por " + target + "... paso " + rs.getInt(1));
		}
	}
}
