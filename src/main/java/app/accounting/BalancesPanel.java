/*
 * Edits BALANCES rows, each holding a code, a name and the titles of two groups. The constructor
 * also creates the owner's G1/G2 group selector. While a balance is loaded, changing the selector
 * reloads the epígrafe list for that balance and group. buildLayout places the form above the
 * epígrafe panel.
 */
package app.accounting;

import java.awt.BorderLayout;

class BalancesPanel extends FormTab {
	private ValidatedTextField name = new ValidatedTextField(40);
	private ValidatedTextField group1 = new ValidatedTextField(40);
	private ValidatedTextField group2 = new ValidatedTextField(40);
	final BalanceFrame owner;

	BalancesPanel(final BalanceFrame frame) {
		super(frame, "BALANCES", "Balances");
		owner = frame;
		DataRow row = getRecord();
		row.setValueByName("CODIGO", frame.codeField);
		row.setValueByName("NOMBRE", name);
		row.setValueByName("GRUPO1", group1);
		row.setValueByName("GRUPO2", group2);
		setPrimaryKey("CODIGO");
		addSameTable("CODIGO");
		addSameTable("NOMBRE");
		requireField(name, "Nombre");
		// frame.grid is created here, and BalanceEpigrafePanel reads it when binding. This
		// constructor must therefore run before that panel's.
		frame.grid = new OptionGroup(false);
		frame.grid.addItem("G1", "1");
		frame.grid.addItem("G2", "2");
		frame.grid.refresh();
		frame.grid.addActionListener(event -> {
			// Con un balance cargado, se sitúa la lista de epígrafes en el grupo elegido:
			if (!getRecord().isNullByName("CODIGO")) {
				DataRow values = new DataRow();
				values.setValueByName("BALANCE", owner.codeField);
				values.setValueByName("GRUPO", owner.grid);
				owner.epigraphPanel.getTable().reloadSorted(values, false);
			}
		});
		setEnabledFor(frame.grid, true);
	}

	final void buildLayout() {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addFieldWithExtra("Balance:", owner.codeField, name);
		form.addFieldRow("Grupo 1:", group1);
		form.addLabel("  ");
		form.addLabel("Epígrafes:");
		form.addFieldRow("2:", group2);
		form.addLabel("  ");
		form.addComponent(owner.grid);
		getContentContainer().add(form, BorderLayout.NORTH);
		getContentContainer().add(owner.epigraphPanel.buildPanel(), BorderLayout.CENTER);
	}
}
