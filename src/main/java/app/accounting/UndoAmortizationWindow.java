package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Deshacer amortización: quita la última línea de amortización de todas las fichas
 * (AMORTIZ_DESHACER sin ficha), con sus asientos, una vez confirmado.
 */
public class UndoAmortizationWindow extends BaseAction {

	public UndoAmortizationWindow(ApplicationWindow mainWindow) {
		super(mainWindow, "Deshacer amortización");
		// Creating the action opens its confirmation at once.
		new Confirm(this);
	}

	/** Pide confirmación; aceptar lanza la tarea. */
	static class Confirm extends ActionFrame {
		final UndoAmortizationWindow owner;

		Confirm(UndoAmortizationWindow owner) {
			super(owner);
			this.owner = owner;
			GridFormPanel panel = new GridFormPanel();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			panel.addLabelRow("Pulse");
			panel.addIcon(IconRegistry.acceptIcon);
			panel.addLabel("para deshacer la última amortización de las fichas.");
			getContentPane().add(panel);
		}

		@Override
		public void execute() {
			// The confirmation closes before the task starts.
			dismiss();
			new Task(owner);
		}
	}

	/** La tarea muestra cada ficha tratada según la devuelve el procedimiento. */
	static class Task extends ProgressFrame {
		Task(UndoAmortizationWindow owner) {
			super(owner);
		}

		@Override
		public void runProcess() throws SQLException {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL AMORTIZ_DESHACER")) {
				ResultSet rs = ps.executeQuery();
				// Rows stop being read once the task stops running. The result set is closed
				// together with the statement.
				while (isRunning() && rs.next())
					setMessage("Deshecho hasta:  " + rs.getString(1));
			}
		}
	}
}
