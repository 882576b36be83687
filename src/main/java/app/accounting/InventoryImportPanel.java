/*
 * Builds the options window for inventory import, with CSV format fields and two checkboxes, and
 * on accept asks for a file and starts InventoryImportTask, which reads the options back through
 * the frame's optionsPanel.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.IOException;

class InventoryImportPanel extends ActionFrame {

	/**
	 * The task uses only the first character of each field, so none may be left empty.
	 */
	ValidatedTextField
		fieldSeparator = new ValidatedTextField(1),
		textDelimiter = new ValidatedTextField(1),
		decimalComma = new ValidatedTextField(1);
	/**
	 * With clearInventory set, the task empties INVENLIN and INVENCAB after locking the tables and
	 * before importing any line.
	 */
	ObjectCheckBox
		convertDos = new ObjectCheckBox("Convertir caracteres de DOS"),
		clearInventory = new ObjectCheckBox("Borrar el inventario contable actual");

	final InventoryImportFrame dialog;

	InventoryImportPanel(InventoryImportFrame mw) {
		super(mw);
		dialog = mw;
		// Valores iniciales
		storeValue(fieldSeparator,";");
		storeValue(textDelimiter,"\"");
		storeValue(decimalComma,",");
		// Marco superior con el formato CSV
		GridFormPanel panel0 = new GridFormPanel();
		panel0.setBorder(new LabeledBorder("Formato CSV"));
		panel0.addFieldRow("Separador de campos:",fieldSeparator);
		panel0.addFieldRow("Separador de texto:",textDelimiter);
		panel0.addFieldRow("Coma decimal:",decimalComma);
		// Marco inferior con instrucciones
		GridFormPanel panel1 = new GridFormPanel();
		panel1.setBorder(new LabeledBorder());
		panel1.addComponentRow(convertDos);
		panel1.addComponentRow(clearInventory);
		panel1.addVerticalSpace(2);
		panel1.addLabelCell("Pulse");
		panel1.addIcon(IconRegistry.acceptIcon);
		panel1.addLabel("y seleccione el fichero de importación.");
		// Ensamblar ventana
		getContentPane().add(panel0,BorderLayout.NORTH);
		getContentPane().add(panel1,BorderLayout.CENTER);
	}
	
	@Override
	public void execute() throws IOException {
		// Elegir fichero
		FileChooser chooser = new FileChooser();
		chooser.setTitle(getTitle());
		// If no file is chosen, the window stays open and no task is created.
		if (chooser.openFile(getMainComponent())) {
			dismiss();
			new InventoryImportTask(dialog,chooser.getSelectedFile().getPath());
		}
	}

}
