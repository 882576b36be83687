package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;

class JournalRenumberTask extends ProgressFrame {

	/**
	 * Ventana del renumerador de asientos.
	 */
	final JournalRenumberWindow owner;

	/**
	 * Construir tarea del renumerador de asientos.
	 * 
	 * @param parent ventana del renumerador de asientos
	 */
	JournalRenumberTask(JournalRenumberWindow parent) {
		super(parent);
		owner = parent;
	}

	/**
	 * Construir la tarea del renumerador de asientos.
	 * 
	 * <ul>
	 * <li> Ejecutar procedimiento de renumeración de asientos.</li>
	 * <li> Informar del progreso mientras completa la renumeración.</li>
	 * </ul>
	 * 
	 * @throws SQLException
	 * @see ProgressFrame#runProcess()
	 */
	@Override
	public void runProcess() throws SQLException {
		// Set before the call and cleared in finally, so an SQL error still lets the renumberer be
		// opened again.
		owner.running = true;
		try (Statement st = getConnection().createStatement()) {
			ResultSet rs = st.executeQuery("CALL ASIENTOS_RENUMERAR");
			// Stops reading rows once the progress frame is no longer shown on the desktop; rows
			// left unread are not reported.
			while (isRunning() && rs.next()) {
				// Column 1 is the last entry number processed and column 2 its date, which is cast
				// to XDate to print it in day/month/year form.
				setMessage("Realizado hasta:  " + rs.getInt(1) + " : " + ((XDate) rs.getDate(2)).getDMY());
			}
		} finally {
			owner.running = false;
		}
	}

}
