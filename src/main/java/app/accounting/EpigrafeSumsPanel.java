/*
 * Lists the formula-type epígrafes (BALANEPI with TIPO fixed to "F"), keyed by the owner's
 * balance, group and epígrafe fields. Unlike the accounts variant, the balance name and group
 * title fields belong to the owner frame. The BALANCES lookup fills the owner's nombre and both
 * group titles, and each group change sets owner.value. buildLayout places this header above the
 * owner's summand panel.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;

class EpigrafeSumsPanel extends SideTab {
	private lib.util.ValueHolder group1 = new lib.util.SimpleValueHolder();
	private lib.util.ValueHolder group2 = new lib.util.SimpleValueHolder();
	final BalanceSumsFrame owner;

	EpigrafeSumsPanel(final BalanceSumsFrame frame) {
		super(frame, "BALANEPI", "Balances - Sumandos de epígrafes");
		owner = frame;
		bindFields();
		frame.epigrafe.setUpperCase(false);
	}

	private void bindFields() {
		DataRow row = getRecord();
		// The constant "F" limits the rows to formula epígrafes and is also part of the key.
		row.setValueByName("TIPO", new lib.util.ConstantValue("F"));
		row.setValueByName("BALANCE", owner.balance);
		row.setValueByName("GRUPO", owner.grupo);
		row.setValueByName("EPIGRAFE", owner.epigrafe);
		setPrimaryKey("TIPO,BALANCE,GRUPO,EPIGRAFE");

		// Establecer el valor del balance en función del grupo actual:
		DataRow subdata = new DataRow();
		subdata.setValueByName("CODIGO", owner.balance);
		subdata.setValueByName("NOMBRE", owner.nombre);
		subdata.setValueByName("GRUPO1", group1);
		subdata.setValueByName("GRUPO2", group2);
		addSearchRelation("CODIGO", subdata, "BALANCES", "Balance");
		// For group "1", owner.value shows the GRUPO1 title. A value other than "1" or "2" clears
		// it.
		QueryUtil.bindAction(owner.grupo, () -> {
			Object val = owner.grupo.getObject();
			if ("1".equals(val)) {
				owner.value.setObject(group1.getObject());
			} else {
				if ("2".equals(val)) {
					owner.value.setObject(group2.getObject());
				} else {
					owner.value.setObject(null);
				}
			}
		});
	}

	final void buildLayout() {
		owner.value.setEnabled(false);
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithExtra("Balance:", owner.balance, owner.nombre);
		panel.addField("Grupo:", owner.grupo);
		panel.addComponent(owner.value);
		panel.addLabel("    Epígrafe:");
		panel.addComponent(owner.epigrafe);
		Container content = getContentContainer();
		content.add(panel, BorderLayout.NORTH);
		content.add(owner.sumPanel.buildPanel(), BorderLayout.CENTER);
	}
}
