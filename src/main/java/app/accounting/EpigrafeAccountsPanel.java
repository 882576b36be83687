/*
 * Lists the account-type epígrafes (BALANEPI with TIPO fixed to "C"), keyed by the owner's
 * balance, group and epígrafe fields. Looking up the balance in BALANCES fills its name and both
 * group titles. Each group change then shows the matching title in the read-only value field.
 * buildLayout places this header above the owner's account panel.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

class EpigrafeAccountsPanel extends SideTab {
	private ValidatedTextField nombre = new ValidatedTextField(40);
	private ValidatedTextField value = new ValidatedTextField(15);
	private lib.util.ValueHolder group1 = new lib.util.SimpleValueHolder();
	private lib.util.ValueHolder group2 = new lib.util.SimpleValueHolder();
	final BalanceAccountsFrame owner;

	EpigrafeAccountsPanel(BalanceAccountsFrame frame) {
		super(frame, "BALANEPI", "Balances - Cuentas de epígrafes");
		owner = frame;
		bindFields();
		frame.epigrafe.setUpperCase(false);
	}

	private void bindFields() {
		DataRow row = getRecord();
		// The constant "C" limits the rows to account-type epígrafes and is also part of the key.
		row.setValueByName("TIPO", new lib.util.ConstantValue("C"));
		row.setValueByName("BALANCE", owner.balance);
		row.setValueByName("GRUPO", owner.grupo);
		row.setValueByName("EPIGRAFE", owner.epigrafe);
		setPrimaryKey("TIPO,BALANCE,GRUPO,EPIGRAFE");

		// Establecer el valor del balance en función del grupo actual:
		DataRow subdata = new DataRow();
		subdata.setValueByName("CODIGO", owner.balance);
		subdata.setValueByName("NOMBRE", nombre);
		subdata.setValueByName("GRUPO1", group1);
		subdata.setValueByName("GRUPO2", group2);
		// Finding the CODIGO row in BALANCES copies NOMBRE, GRUPO1 and GRUPO2 into the local
		// holders.
		addSearchRelation("CODIGO", subdata, "BALANCES", "Balance");
		// For group "2", value shows the GRUPO2 title. A value other than "1" or "2" clears it.
		QueryUtil.bindAction(owner.grupo, () -> {
			Object val = owner.grupo.getObject();
			if ("1".equals(val)) {
				value.setObject(group1.getObject());
			} else {
				if ("2".equals(val)) {
					value.setObject(group2.getObject());
				} else {
					value.setObject(null);
				}
			}
		});
	}

	final void buildLayout() {
		value.setEnabled(false);
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithExtra("Balance:", owner.balance, nombre);
		panel.addField("Grupo:", owner.grupo);
		panel.addComponent(value);
		panel.addLabel("   Epígrafe:");
		panel.addComponent(owner.epigrafe);
		Container content = getContentContainer();
		content.add(panel, BorderLayout.NORTH);
		content.add(owner.accountPanel.buildPanel(), BorderLayout.CENTER);
	}

	@Override
	public void resetRecord()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// value is bound to no record column, so it is cleared here before the superclass reset.
		value.setObject(null);
		super.resetRecord();
	}
}
