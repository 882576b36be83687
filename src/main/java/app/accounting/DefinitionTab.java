/*
 * Edits the header of a saved SQL query (code, name, file, description and statement) in the
 * QUERYDEF table. The constructor binds inputs to record columns and marks name, file and
 * statement as required. It also allows save, delete and search, and editing of name, file and
 * description, only when the context is admin or DBA. buildLayout puts the code fields and the
 * owner's run button at the top. Below them it places either a tabbed pane with the description
 * and SQL panels for admins, or the description panel alone for everyone else.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class DefinitionTab extends FormTab {

	IntegerField codeInput = new IntegerField( 4);
	ValidatedTextField nameInput = new ValidatedTextField( 40);
	ValidatedTextField fileInput = new ValidatedTextField( 30);
	MultiLineField descInput = new MultiLineField( 7, 7);
	MultiLineField sqlInput = new MultiLineField( 3, 3);

	final SqlQueryWindow owner;

	DefinitionTab( SqlQueryWindow form) {

		super( form, "QUERYDEF", "Consultas SQL");
		owner = form;

			// Controles de acceso al menú

		boolean admin = getContext().isAdminOrDba();
		enableSave( admin);
		enableDelete( admin);
		enableSearch( admin);

		DataRow brow = getRecord();
		brow.setColumn( "CODIGO", codeInput);
		brow.setColumn( "NOMBRE", nameInput);
		brow.setColumn( "FICHERO", fileInput);
		brow.setColumn( "DESCRIP", descInput);
		brow.setColumn( "SENTENCIA", sqlInput);

		setPrimaryKey( "CODIGO");
		// A save needs name, file and statement; the code is the primary key.
		requireField( nameInput, "Nombre");
		requireField( fileInput, "Fichero");
		requireField( sqlInput, "Sentencia SQL");

		addSameTable( "CODIGO,NOMBRE");

		// Nombre, fichero y descripción solo editables con permisos.

		setEnabledFor( nameInput, admin);
		setEnabledFor( fileInput, admin);
		setEnabledFor( descInput, admin);
		}

	final void buildLayout() {

		GridFormPanel fp = new GridFormPanel();
		fp.addRow( "Cód:", codeInput);
		fp.addRow( "Nombre:", nameInput);
		fp.addRowWithExtra( "Fichero:", fileInput, new JLabel( " "));

		JPanel mp = new JPanel( new BorderLayout());
		mp.setBorder( new LabeledBorder());
		mp.add( fp, BorderLayout.CENTER);
		mp.add( owner.runButton, BorderLayout.EAST);
		getContentContainer().add( mp, BorderLayout.NORTH);

		// Only admins or DBAs get the SQL tab, so for other users sqlInput is never laid out.
		if (getContext().isAdminOrDba()) {
			TabbedPane tp = new TabbedPane();
			tp.addTab( "Descripción", buildDescriptionPanel());
			tp.addTab( "Sentencia SQL", buildSqlPanel());
			getContentContainer().add( tp, BorderLayout.CENTER);
			}
		else {
			getContentContainer().add( buildDescriptionPanel(), BorderLayout.CENTER);
			}
		}

	private JComponent buildDescriptionPanel() {
		JPanel panel = new JPanel( new BorderLayout());
		panel.add( descInput, BorderLayout.CENTER);
		if (getContext().isAdminOrDba()) {
			// The owner's description side panel is also shown only to admins or DBAs.
			panel.add( owner.descriptionField.buildPanel(), BorderLayout.EAST);
			}
		return panel;
		}

	private JComponent buildSqlPanel() {
		JPanel panel = new JPanel( new BorderLayout());
		panel.add( owner.editorPanel.buildPanel(), BorderLayout.WEST);
		panel.add( owner.nameField.buildPanel(), BorderLayout.CENTER);
		// The statement editor and the owner's editor and name panels share a split pane.
		return new SplitPane( true, sqlInput, panel);
		}

	} // DefinitionTab
