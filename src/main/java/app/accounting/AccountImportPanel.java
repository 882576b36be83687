/*
 * Builds the options window for account import, with CSV format fields and three checkboxes, and
 * on accept asks for a file and hands its path to AccountMovementImportTask. The task reads these
 * fields back through the frame's optionsPanel, so their names and types are shared between the
 * two classes.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.IOException;

class AccountImportPanel extends ActionFrame {

	/**
	 * The task takes only the first character of each field, so none may be empty when accept is
	 * pressed.
	 */
	ValidatedTextField
		// Separadores y delimitadores del CSV
		fieldSeparator = new ValidatedTextField(1),
		textDelimiter = new ValidatedTextField(1),
		decimalComma = new ValidatedTextField(1);
	/**
	 * With checkOnly set, the task sends one row per call, rolls each back and offers to continue
	 * after an SQL error; otherwise it commits in blocks of 32 rows.
	 */
	ObjectCheckBox
		// Convertir caracteres de DOS
		convertDos = new ObjectCheckBox("Convertir caracteres de DOS"),
		// Sólo comprobar, sin confirmar
		checkOnly = new ObjectCheckBox("Sólo comprobar importación"), 
		// Alta automática de niveles superiores
		autoCreateParents = new ObjectCheckBox("Alta automática de niveles superiores");

	final AccountImportFrame dialog;
	
	AccountImportPanel(AccountImportFrame mw) {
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
		panel1.addComponentRow(checkOnly);
		panel1.addComponentRow(convertDos);
		panel1.addComponentRow(autoCreateParents);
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
		// A cancelled chooser leaves the window open and imports nothing.
		if (chooser.openFile(getMainComponent())) {
			dismiss();
			new AccountMovementImportTask(dialog,chooser.getSelectedFile().getPath());
		}
	}
	 
}
