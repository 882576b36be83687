package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Envío SII de los registros pendientes de una serie de IVA, abierto desde la ficha de la serie.
 */
class SiiSendDialog extends DataEntryDialog {

	final ValidatedTextField serieInput = new ValidatedTextField(2);
	final ValidatedTextField serieDesc = new ValidatedTextField(30);
	private final ObjectCheckBox firstSendCheck = new ObjectCheckBox("Primer envío");
	private final OptionGroup sendTypeField = new OptionGroup(false);
	final IvaRegistryDialog owner;

	SiiSendDialog(IvaRegistryDialog parent) {
		super(parent.getMainWindow(), "Envío SII de la serie");
		owner = parent;
		serieInput.setEnabled(false);
		serieDesc.setEnabled(false);
		sendTypeField.addItem("Alta de facturas/registro", "A0");
		sendTypeField.addItem("Modificación (errores registrales)", "A1");
		// A0 is preselected, so a send type is always set.
		sendTypeField.setObject("A0");
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addFieldWithExtra("Serie:", serieInput, serieDesc);
		form.addComponentRow(firstSendCheck);
		form.addLabeledComponent("Tipo de comunicación:", sendTypeField);
		getContentPane().add(form);
	}

	/** Envía por SII_RUN los registros no enviados de la serie ("IVASREP" envía IVAREP). */
	@Override
	public void accept() throws SQLException {
		SignatureCredentials credentials = getMainWindow().getSessionInfo();
		if (credentials == null)
			throw new SQLException("No se pueden realizar envíos SII sin certificado digital.");
		char[] password = credentials.getPassword();
		// The password is read before this check; if the credentials are not loaded, nothing is
		// sent.
		if (!credentials.isLoaded())
			return;
		String message = "¿Desea enviar los registros pendientes de la serie '" + serieInput.getStringValue() + "'?";
		if (!Dialogs.confirm(this, getTitle(), message, "Sí", "No", Dialogs.QUESTION))
			return;
		try (PreparedStatement st = getConnection().prepareStatement("CALL SII_RUN (?,?,?,?,?,?,?,?)")) {
			st.setObject(1, owner.source.getName());
			st.setObject(2, owner.source.getTaxId());
			st.setObject(3, new String(password));
			st.setObject(4, firstSendCheck.isSelected());
			st.setObject(5, sendTypeField.getObject());
			// The table name is derived from the owner's code. For example, "IVASREP".substring(4)
			// is "REP", which gives "IVAREP".
			st.setObject(6, "IVA" + owner.code.substring(4));
			st.setObject(7, serieInput.getStringValue());
			// No row keys are passed, so the procedure is not limited to selected rows.
			st.setObject(8, null);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				getMainWindow().logLine(rs.getString(1));
		}
	}
}
