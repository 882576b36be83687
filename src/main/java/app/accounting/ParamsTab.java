/*
 * Edits the parameters a user fills in before a query runs, as detail rows of the QUERYPAR table
 * under the owner's query browser. The constructor binds name, index, type, length, nullable flag
 * and default value to record columns, sorts rows by CODIGO,INDICE and adds the grid columns.
 * Without admin or DBA rights, new and delete are off and every field except the default value is
 * disabled. Such users can then only change defaults. buildPanel stacks the grid above the edit
 * form and hooks the owner's key listeners onto the default field.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Parámetros que el usuario debe rellenar previamente al lanzamiento
 * de la consulta.
 */

class ParamsTab extends EditTab {

	private IntegerField indexInput = new IntegerField( 2);
	private ValidatedTextField nameInput = new ValidatedTextField( 30);
	private ObjectComboBox typeInput;
	private IntegerField lengthInput;
	private ObjectCheckBox nullsCheck;
	private ValidatedTextField defaultInput;

	final SqlQueryWindow owner;

	ParamsTab( SqlQueryWindow form) {

		super( form, "QUERYPAR", "Parámetros");
		owner = form;
		// The type combo is built with false here, where ColumnsTab uses true.
		typeInput = form.buildTypeMap( false);
		lengthInput = new IntegerField( 4);
		nullsCheck = new ObjectCheckBox( "Permitir nulos");
		defaultInput = new ValidatedTextField( 30);
		// Defaults are upper-cased, as are the CHAR editors that QueryParam builds.
		defaultInput.setUpperCase( true);

		DataRow brow = getRecord();
		brow.addColumn( "CODIGO");
		brow.setColumn( "NOMBRE", nameInput);
		brow.setColumn( "INDICE", indexInput);
		brow.setColumn( "TIPO", typeInput);
		brow.setColumn( "LENGTH", lengthInput);
		brow.setColumn( "NULLS", nullsCheck);
		brow.setColumn( "DEFVAL", defaultInput);

		setSortKey( "CODIGO,INDICE");
		setMaster( form.queryBrowser);
		DataGrid grid = getOrCreateGrid();
		grid.addTextColumn( "INDICE", "", 2, "CODIGO,INDICE");
		grid.addLockedColumn( "NOMBRE", "Parámetros", 30);

		// Sin permisos, la definición de los parámetros queda
		// en solo lectura.

		if (!getContext().isAdminOrDba()) {
			enableNew( false);
			enableDelete( false);
			setEnabledFor( nameInput, false);
			setEnabledFor( indexInput, false);
			setEnabledFor( typeInput, false);
			setEnabledFor( lengthInput, false);
			setEnabledFor( nullsCheck, false);
			}
		}

	final JComponent buildPanel() {

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder( new LabeledBorder());
		panel.addEmptySpanned( 2);
		panel.addLabelRow( "Nombre del parámetro:");
		panel.addField( "Nº:", indexInput);
		panel.addComponentRow( nameInput);
		panel.addFieldSpanned( "Tipo:", typeInput, 2);
		panel.addLabeledComponent( " Tamaño:", lengthInput);
		panel.addComponent( nullsCheck);
		panel.addFieldSpanned( "Por defecto:", defaultInput, 2);
		panel.addIcon( IconRegistry.hintIcon);

		// Only the default field gets the owner's key listeners, matching the one field left
		// editable for every user.
		owner.addKeyListeners( new JComponent[] { defaultInput });

		JPanel title = new JPanel( new BorderLayout());
		title.add( getOrCreateGrid(), BorderLayout.CENTER);
		title.add( panel, BorderLayout.SOUTH);
		return title;
		}

	} // ParamsTab
