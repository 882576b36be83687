/*
 * A base form for editing one configuration record. New and delete are disabled, and the key
 * column is always written with the constant 1. Saving asks for confirmation only when changes are
 * pending. After a save with changes, a subclass that set restartNeeded lets the user reset the
 * connection; otherwise the window closes unless closeOnSave was cleared. The two static helpers
 * build confirmation texts that name the database only when the parent frame is an
 * ApplicationWindow with its driver loaded.
 */
package app.accounting;

import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JFrame;

import lib.util.ConstantValue;
import lombok.SneakyThrows;

/**
 * Formulario de mantenimiento de parametros de configuracion.
 */
public abstract class ConfigDialog extends DataForm {

	/**
	 * Set only through setRestartNeeded and read only in save, where it decides whether
	 * reconnecting is offered instead of closing.
	 */
	private boolean restartNeeded = false;
	private boolean closeOnSave = true;

	public ConfigDialog(FormFrame window, String fullName, String foreignKey) {
		super(window, fullName, foreignKey);

		window.setFrameIcon(IconRegistry.CONFIG_ICON);

		// Only a single existing row is edited, so creating or deleting records is switched off
		// from the start.
		enableNew(false);
		enableDelete(false);
	}

	@Override
	public void setPrimaryKey(String primaryKey) {
		// The key value 1 is written into the record before the base call, so the form always
		// addresses that one row; auto key is disabled only after the base setup has run.
		getRecord().writeValueByName(primaryKey, new ConstantValue(1));

		super.setPrimaryKey(primaryKey);

		setAutoKey(false);
	}

	/** Si la ventana se cierra tras guardar los parámetros (por defecto sí). */
	public void setCloseOnSave(boolean closeOnSave) {
		this.closeOnSave = closeOnSave;
	}

	public void setRestartNeeded(boolean modified) {
		this.restartNeeded = modified;
	}

	@Override
	public boolean confirmSave() {
		// The || short-circuits: with nothing pending this returns true and no dialog is shown.
		return !hasPendingChanges() || Dialogs.confirm(getWindow(), "Parámetros de configuración", "¿Desea guardar los cambios realizados?", "Sí", "No", Dialogs.QUESTION);
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Without pending changes nothing is saved and the window stays open, even when
		// closeOnSave is true.
		if (hasPendingChanges()) {
			super.save();

			// When a restart is needed and accepted, the connection is reset and the window stays
			// open; otherwise it closes if closeOnSave is set.
			if (restartNeeded && confirmRestartConnections((Component) getWindow())) {
				getContext().reconnect();
			} else if (closeOnSave) {
				getWindow().closeWindow();
			}
		}
	}

	@Override
	@SneakyThrows
	public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The commit runs on the same connection after the base persist; @SneakyThrows lets an
		// SQLException from commit escape although this signature does not declare it.
		super.persist();
		getConnection().commit();
	}

	/**
	 * Asked after saving; returns true only when the user picks "Sí", and a true result leads save
	 * to call reconnect.
	 */
	public static boolean confirmRestartConnections(Component parent) {
		StringBuilder message = new StringBuilder();
		message.append("Ha realizado modificaciones en los parámetros de configuración.\n\n");

		JFrame parentFrame = SwingStyle.getParentFrame(parent);
		if (parentFrame instanceof ApplicationWindow && ((ApplicationWindow) parentFrame).isDriverLoaded()) {
			message.append("Para que los cambios tengan efecto hay que reiniciar todas las conexiones en la base de datos '" + ((ApplicationWindow) parentFrame).getConnectionName() + "' además de la actual.\n\n");
		}
		message.append("¿Desea reiniciar su conexión?");

		return Dialogs.confirm(parent, "Parámetros de configuración", message.toString(), "Sí", "No", Dialogs.QUESTION);
	}

	/**
	 * Asked before editing and shown with the WARNING icon; it has the same database-name
	 * condition as confirmRestartConnections but a different text.
	 */
	public static boolean confirmExclusiveConnection(Component parent) {
		StringBuilder message = new StringBuilder();
		message.append("Se dispone a realizar modificaciones en los parámetros de configuración.\n\n");

		JFrame parentFrame = SwingStyle.getParentFrame(parent);
		if (parentFrame instanceof ApplicationWindow && ((ApplicationWindow) parentFrame).isDriverLoaded()) {
			message.append("Es necesario que no haya más conexiones en la base de datos '" + ((ApplicationWindow) parentFrame).getConnectionName() + "' aparte de la actual.\n\n");
		}
		message.append("¿Desea continuar?");

		return Dialogs.confirm(parent, "Parámetros de Configuración", message.toString(), "Sí", "No", Dialogs.WARNING);
	}
}
