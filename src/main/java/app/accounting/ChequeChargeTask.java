package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class ChequeChargeTask extends DataEntryDialog {

	/**
	 * Campo utilizado en el cuadro de diálogo para
	 * establecer la fecha de provisión de los cheques.
	 */
	private DateField chargeDate = new DateField();

	/**
	 * Ventana principal de la provisión de cheques.
	 */
	final ChequeChargeWindow owner;

	/**
	 * Construir tarea para la provisión de cheques.
	 * 
	 * @param parent ventana principal
	 */
	ChequeChargeTask(ChequeChargeWindow parent) {
		super(parent.getContext(), "Cargos de cheques y pagarés");
		owner = parent;
		getRecord().setColumn("FCARGO", chargeDate);
		requireField(chargeDate, "Fecha de cargo");
		setFieldValue(chargeDate, new XDate());
		// ---
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addFieldRow("  Fecha de cargo:", chargeDate);
		getContentPane().add(form);
	}

	/**
	 * Mostrar el diálogo, informando de cualquier error
	 * producido al prepararlo.
	 */
	@Override
	public void showCentered() {
		try {
			// Preparation errors are reported, but the dialog is still shown.
			resetRecord();
		} catch (Exception ex) {
			handleError(ex);
		}
		super.showCentered();
	}

	/**
	 * Ejecutar tarea al finalizar la realización de
	 * los cargos de cheques.
	 */
	@Override
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Resets the charge dialog only after the base totals step completes without throwing.
		super.accept();
		owner.chequeDialog.resetExecution();
	}

	/**
	 * Procedimiento para los cargos de cheques.
	 */
	@Override
	@SneakyThrows
	public void execute() {
		ArrayList<DataRow> rows = owner.chequeDialog.chargeTable.getCheckedRows();
		// ---	Claves compuestas de las filas marcadas
		XArray keys = new XArray(rows.size());
		for (DataRow rec : rows) {
			XArray keyValues = new XArray();
			keyValues.add(rec.getValueByName("TIPO"));
			keyValues.add(rec.getValueByName("SERIE"));
			keyValues.add(rec.getValueByName("NUMERO"));
			keys.add(keyValues);
		}
		String ins = "CALL TALONARIO_CARGAR (?,?,?)";
		try (PreparedStatement st = getConnection().prepareStatement(ins)) {
			int ix = 1;
			// The bank is read from the selection field at call time, not from the copy on the
			// realization tab.
			st.setObject(ix++, owner.chequeDialog.bankField.getObject());
			st.setObject(ix++, chargeDate.getObject());
			st.setObject(ix++, keys);
			st.executeUpdate();
		}
	}

}
