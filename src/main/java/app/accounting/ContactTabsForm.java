package app.accounting;

import javax.swing.JComponent;

/**
 * Window of a trading party (clients, suppliers, creditors): holds the company settings and the
 * party form, and builds the classification tab over the party's types table (CLITIPOS,
 * PROTIPOS or ACRTIPOS).
 */
public class ContactTabsForm extends ContactsPanel {
	protected final CompanySettings settings;
	/**
	 * Must be set before buildClassificationPanel runs, since ClassificationTab reads its entity
	 * and rowName.
	 */
	PartyDetailForm form;

	public ContactTabsForm(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, settings);
		this.settings = settings;
	}

	/** Grid of the classification types of the current party. */
	JComponent buildClassificationPanel() {
		return new ClassificationTab(this, form).getOrCreateGrid();
	}

	static class ClassificationTab extends EditTab {
		private final ValidatedTextField typeCode = new ValidatedTextField(10);
		private final ValidatedTextField typeName = new ValidatedTextField(40);

		ClassificationTab(ContactTabsForm window, PartyDetailForm party) {
			// CLIENTES gives CLITIPOS, PROVEEDORES PROTIPOS and ACREEDORES ACRTIPOS.
			super(window, ClassificationTypesFrame.buildSuffixedName(party.entity), "Clasificación");
			String types = ClassificationTypesFrame.buildTableName(party.entity);
			DataRow r = getRecord();
			// The key is the party's own code column plus TIPO, and rows follow the party through
			// its CODIGO.
			r.addColumn(party.rowName);
			r.setColumn("TIPO", typeCode);
			setPrimaryKey(party.rowName + ",TIPO");
			setParentTable(party, "CODIGO");
			DataRow typeRow = new DataRow();
			typeRow.setColumn("CODIGO", typeCode);
			typeRow.setColumn("NOMBRE", typeName);
			// TIPO is looked up by CODIGO in the party's types table.
			addSearchRelation("CODIGO", typeRow, types, "Tipo");
			DataGrid grid = getOrCreateGrid();
			grid.addColumn("TIPO", "Tipo", 10, party.rowName + ",TIPO");
			grid.addRelation("TIPO", "CODIGO", types);
			// The name comes from the types table and cannot be edited here.
			grid.addLockedColumn(types + ".NOMBRE", "Nombre", 40);
		}
	}
}
