package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;

/**
 * Ficha de una imputación (IMPUTACIONES): código y nombre; debajo, las cuentas que la tienen
 * como imputación por defecto ({@link AccountMaintenance}).
 */
class AllocationMaintenance extends FormTab {

	private ValidatedTextField codeField = new ValidatedTextField(4);
	private ValidatedTextField nameField = new ValidatedTextField(40);

	final AllocationFrame owner;

	AllocationMaintenance(AllocationFrame frame) {
		super(frame, "IMPUTACIONES", "Imputaciones");
		owner = frame;
		DataRow record = getRecord();
		record.setColumn("CODIGO", codeField);
		record.setColumn("NOMBRE", nameField);
		setPrimaryKey("CODIGO");
		addSameTable("CODIGO");
		addSameTable("NOMBRE");
		// The name is mandatory, and the message refers to the field as "Nombre".
		requireField(nameField, "Nombre");
	}

	/** Dibuja la imputación arriba y la rejilla de sus cuentas debajo. */
	final void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldRow("Código:", codeField);
		panel.addFieldRow("Nombre:", nameField);
		Container content = getContentContainer();
		content.add(panel, BorderLayout.NORTH);
		// owner.detailPanel must already exist when the layout is built, since its grid fills the
		// centre.
		content.add(owner.detailPanel.getGrid(), BorderLayout.CENTER);
	}
}
