package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class IvaRenumberTask extends ProgressFrame {

	/**
	 * Ventana principal del renumerador de IVA soportado.
	 */
	final IvaRenumberWindow owner;

	/**
	 * Construir tarea del renumerador de facturas de IVA soportado.
	 * 
	 * @param parent ventana del renumerador de IVA soportado
	 */
	IvaRenumberTask(IvaRenumberWindow parent) {
		super(parent);
		owner = parent;
	}

	/**
	 * Construir la tarea del renumerador de facturas de IVA soportado.
	 * 
	 * <ul>
	 * <li> Ejecutar procedimiento para renumerar las facturas de IVA.</li>
	 * <li> Informar del progreso mientras completa la renumeración.</li>
	 * </ul>
	 * 
	 * @throws SQLException
	 * @see ProgressFrame#runProcess()
	 */
	@Override
	public void runProcess() throws SQLException {
		java.sql.Connection rs = getConnection();
		String ins = "CALL IVASOP_RENUMERAR (?)";
		try (PreparedStatement st = rs.prepareStatement(ins)) {
			// The year is passed as the field's object value, so an empty field reaches the
			// procedure as its raw value with no check here.
			st.setObject(1, owner.yearField.getObject());
			ResultSet ids = st.executeQuery();
			// Progress stops being shown once the frame leaves the desktop, even if the procedure
			// returns more rows.
			while (isRunning() && ids.next()) {
				setMessage("Realizado hasta:  " + ids.getString(1) + " : " + ids.getDate(2));
			}
		}
	}

}
