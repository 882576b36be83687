/*
 * Runs the IVA_347_MAIL procedure in a progress window, either preparing a new shipment from the
 * dialog's inputs or sending an existing one by code. Rows returned by the call are shown as
 * progress messages until they run out or the run is stopped. After a completed run, it commits
 * and schedules the shipment form to open on the resulting code.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class Mail347Sender extends ProgressFrame {
	
	private final Integer recipientId;
	final Mail347PrepDialog dialog;
	
	Mail347Sender(Mail347PrepDialog dialog, Integer recipientId) {
		super(dialog);
		this.dialog = dialog;
		this.recipientId = recipientId;
	}

	@Override
	public void runProcess() throws SQLException {
		try (PreparedStatement stm = getConnection()
			.prepareStatement("CALL IVA_347_MAIL (?)")) {
			/* Set call parameters */
			Integer codigo = recipientId;
			XArray params = new XArray();
			// Without a code, the array holds year, taxpayer type, cash option and exclusion flag
			// in that order; with a code, it holds only that code.
			if (codigo == null) {
				params.add(dialog.yearField.getObject());
				params.add(dialog.tipoIvaField.getObject());
				params.add(dialog.cashField.getObject());
				params.add(dialog.excludeCheckbox.getObject());
			}
			else {
				params.add(codigo);
			}
			stm.setObject(1, params);
			/* Execute calculation */
			ResultSet rs = stm.executeQuery();
			while (isRunning() && rs.next()) {
				setMessage(rs.getString(1));
			}
			// A stopped run returns before commit, so this method commits nothing for it.
			if (!isRunning()) {
				return;
			}
			/* If no code was given, obtain the code of the new record */
			if (codigo == null) {
				// A second call with a null argument reads back the CODIGO of the shipment just
				// prepared.
				stm.setObject(1, null);
				rs = stm.executeQuery();
				rs.next();
				codigo = (Integer)rs.getObject("CODIGO");
			}
			getConnection().commit();
			/* Open the record to show the result */
			DataRow record = new DataRow("CODIGO");
			record.setValueByName("CODIGO", codigo);
			dialog.getContext().openFormLater("IVA347MAIL", record);
		}
	}

}
