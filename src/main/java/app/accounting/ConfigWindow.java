/*
 * A base data form for option records that need not exist yet: it does not require an existing
 * record and disables delete. After the key is set it shows an option message. When the key row's
 * cell at index columnCount() is a Swing component, that cell gets the window's key listeners.
 */
package app.accounting;

import javax.swing.JComponent;

import lib.util.ValueHolder;

public abstract class ConfigWindow extends DataForm {
	public ConfigWindow(FormFrame window, String fullName, String foreignKey) {
		super(window, fullName, foreignKey);

		setRequireExisting(false);
		enableDelete(false);
	}

	@Override
	public void setPrimaryKey(String primaryKey) {
		super.setPrimaryKey(primaryKey);

		showOptionMessage(primaryKey, getRecord(), getTableName(), getFullName());
	}

	@Override
	protected void buildQuery() {
		super.buildQuery();

		DataRow keyData = getKeyData();

		ValueHolder keyCell = keyData.getCell(keyData.columnCount());
		if (keyCell instanceof JComponent) {
			getWindow().addKeyListeners(new JComponent[]{(JComponent) keyCell});
		}
	}
}
