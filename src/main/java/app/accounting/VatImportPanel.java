/*
 * Builds the options window for VAT import, with CSV format and date format fields and two
 * checkboxes, and on accept asks for a file and passes its path with the owning frame to
 * IvaImportTask.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.IOException;

class VatImportPanel extends ActionFrame {

	/**
	 * Unlike the one-character separator fields, the date format field takes ten characters, the
	 * length of its default pattern dd/MM/yyyy.
	 */
	ValidatedTextField
		fieldSeparator = new ValidatedTextField(1),
		textDelimiter = new ValidatedTextField(1),
		decimalComma = new ValidatedTextField(1),
		dateFormat = new ValidatedTextField(10);
	ObjectCheckBox
		convertDos = new ObjectCheckBox("Convertir caracteres de DOS"),
		checkOnly = new ObjectCheckBox("Sólo comprobar importación");

    final VatImportFrame dialog;

	/**
	 * Until this constructor returns, the frame's optionsPanel field is still unset, so nothing
	 * here may read it through dialog.
	 */
	VatImportPanel(VatImportFrame mw) {
        super(mw);
        dialog = mw;
		// Valores iniciales
		storeValue(fieldSeparator,";");
		storeValue(textDelimiter,"\"");
		storeValue(decimalComma,",");
		storeValue(dateFormat,"dd/MM/yyyy");
		// Marco superior con el formato CSV
		GridFormPanel panel0 = new GridFormPanel();
		panel0.setBorder(new LabeledBorder("Formato CSV"));
		panel0.addFieldRow("Separador de campos:",fieldSeparator);
		panel0.addFieldRow("Separador de texto:",textDelimiter);
		panel0.addFieldRow("Coma decimal:",decimalComma);
		panel0.addFieldRow("Formato de fecha:",dateFormat);
		// Marco inferior con instrucciones
		GridFormPanel panel1 = new GridFormPanel();
		panel1.setBorder(new LabeledBorder());
		panel1.addComponentRow(checkOnly);
		panel1.addComponentRow(convertDos);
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
		// Cancelling the chooser leaves the window open and starts no import; on accept the window
		// is dismissed before the task is created.
		if (chooser.openFile(getMainComponent())) {
			dismiss();
			new IvaImportTask(dialog,chooser.getSelectedFile().getPath());
		}
	}

}
