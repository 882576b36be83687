/*
 * Assigns the collections checked in the filter dialog's grid to one management contact, chosen by
 * type (Cobrador "R" or Reembolso "A") and code, with the contact's name looked up in CONTACTOS.
 * On accept, the base class runs first and then the filter dialog reloads its grid. execute sends
 * the CODIGO of each checked row, together with the chosen type and code, to the COBROS_ASIGNAR
 * procedure.
 */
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
import lombok.SneakyThrows;

@SuppressWarnings("serial")
class CobroAssignDialog extends DataEntryDialog {
	private OptionGroup typeCombo = new OptionGroup(false);
	private ValidatedTextField codeField;
	private ValidatedTextField nameField;

	final CollectionAssignmentDialog owner;

	CobroAssignDialog (CollectionAssignmentDialog parent)
	{
		super(parent.getMainWindow(), "Asignación de cobros");
		owner = parent;
		// Code width comes from the session's year-start level, the same width the filter dialog
		// uses for its management code.
		codeField = new IntegerField(owner.session.getYearStartLevel());
		nameField = new ValidatedTextField(40);
		setupOptions();
		bindFields();
		layoutFields();
	}

	@SuppressWarnings("synthetic-access")
	private void setupOptions() {
		typeCombo.refresh();
		typeCombo.addItem("Cobrador", "R");
		typeCombo.addItem("Reembolso", "A");
	}

	@SuppressWarnings("synthetic-access")
	private void bindFields() {
		// The record columns feed execute. The separate key row (TIPO, CODIGO, NOMBREF) drives the
		// CONTACTOS lookup that fills the name field for the chosen type and code.
		DataRow r = getRecord();
		r.setColumn("GESTIPO", typeCombo);
		r.setColumn("GESCODIGO", codeField);
		DataRow gestionKey = new DataRow();
		gestionKey.setColumn("TIPO", typeCombo);
		gestionKey.setColumn("CODIGO", codeField);
		gestionKey.setColumn("NOMBREF", nameField);
		showOptionMessage("TIPO,CODIGO", gestionKey, "CONTACTOS", "Gestión");
		showWarning("CODIGO", gestionKey, "ContactosPorTipo");
		requireField(codeField, "Gestión");
	}

	private void layoutFields () {
		GridFormPanel fv = new GridFormPanel();
		fv.setBorder(new LabeledBorder());
		fv.addFieldRow("Tipo de gestión:", typeCombo);
		fv.addFieldWithExtra("Gestión:", codeField, nameField);
		getContentPane().add(fv);
	}

	@Override
	public void showCentered() {
		try {
			// The record is reset on every showing, so a previous assignment's type and code do
			// not carry over. A reset error is reported, but the dialog still opens.
			resetRecord();
		} catch (Exception x) {
			handleError(x);
		}
		super.showCentered();
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public void accept()
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		super.accept();
		// The reload is queued on the event thread, so assigned rows show their new management
		// once the base accept has finished.
		owner.filterDialog.refreshLater();
	}

	@Override
	@SneakyThrows
	public void execute() {
		// The rows come from the filter dialog's grid, so that grid must already exist. Example:
		// checked rows with CODIGO 15 and 22 give ids [15, 22].
		ArrayList<DataRow> cobros = owner.filterDialog.cobrosTable.getCheckedRows();
		XArray ids = new XArray(cobros.size());
		for (DataRow cobro: cobros)
			ids.add(cobro.getValueByName("CODIGO"));
		String sql = "CALL COBROS_ASIGNAR (?,?,?)";
		try (PreparedStatement q = getConnection().prepareStatement(sql)) {
			// The parameters are bound in placeholder order: type, code, then the id array.
			int index = 1;
			q.setObject(index++, typeCombo.getObject());
			q.setObject(index++, codeField.getObject());
			q.setObject(index++, ids);
			q.executeUpdate();
		}
	}
}
