/*
 * Edits the result columns of a query as detail rows of the QUERYCOL table, tied to the owner's
 * query browser as master. The constructor binds each input to a column of the shared record, sets
 * the sort order and adds the grid columns. buildPanel then stacks the grid above a small edit
 * form and registers the owner's key listeners on the default-value field.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Columnas del resultado de la consulta.
 */

class ColumnsTab extends EditTab {

	private IntegerField indexInput = new IntegerField( 2);
	private IntegerField sourceInput = new IntegerField( 2);
	private ValidatedTextField nameInput = new ValidatedTextField( 30);
	private ObjectComboBox typeInput;
	private ValidatedTextField defaultInput;

	final SqlQueryWindow owner;

	ColumnsTab( SqlQueryWindow form) {

		super( form, "QUERYCOL", "Columnas");
		owner = form;
		// The type combo comes from the owner with true; ParamsTab asks for it with false.
		typeInput = form.buildTypeMap( true);
		defaultInput = new ValidatedTextField( 30);

		DataRow brow = getRecord();
		// CODIGO is added as a record column with no input of its own, unlike the other fields.
		brow.addColumn( "CODIGO");
		brow.setColumn( "NOMBRE", nameInput);
		brow.setColumn( "INDICE", indexInput);
		brow.setColumn( "COLUMNA", sourceInput);
		brow.setColumn( "TIPO", typeInput);
		brow.setColumn( "DEFVAL", defaultInput);

		setSortKey( "CODIGO,INDICE");
		setMaster( form.queryBrowser);
		DataGrid grid = getOrCreateGrid();
		grid.addTextColumn( "INDICE", "Nº", 2, "CODIGO,INDICE");
		grid.addTextColumn( "COLUMNA", "Cª", 2);
		grid.addLockedColumn( "NOMBRE", "Columnas", 20);
		}

	final JComponent buildPanel() {

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder( new LabeledBorder());
		panel.addEmptySpanned( 2);
		panel.addLabelRow( "Nombre de la columna:");
		panel.addField( "Nº:", indexInput);
		panel.addComponentRow( nameInput);
		panel.addFieldSpanned( "Tipo:", typeInput, 2);
		panel.addLabeledComponent( " Columna sentencia:", sourceInput);
		panel.addFieldSpanned( "Por defecto:", defaultInput, 2);
		panel.addIcon( IconRegistry.hintIcon);

		// Only the default-value field gets the owner's key listeners.
		owner.addKeyListeners( new JComponent[] { defaultInput });

		JPanel title = new JPanel( new BorderLayout());
		title.add( getOrCreateGrid(), BorderLayout.CENTER);
		title.add( panel, BorderLayout.SOUTH);
		return title;
		}

	} // ColumnsTab
