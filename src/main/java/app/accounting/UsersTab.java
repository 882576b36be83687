/*
 * Lists and edits the logins allowed to use a query, as QUERYUSR rows keyed by CODIGO and USUARIO
 * under the owner's query browser. The login input is also bound to a LOGIN column of a separate
 * row, which showOptionMessage pairs with SYS.USERS. buildPanel places the grid above a one-field
 * form with a hint icon and hooks the owner's key listeners onto the login field.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Gestión de usuarios con permiso de acceso a la consulta.
 */

@SuppressWarnings("OverridableMethodCallInConstructor")
class UsersTab extends EditTab {

	private ValidatedTextField loginInput = new ValidatedTextField( 15);

	final SqlQueryWindow owner;

	UsersTab( SqlQueryWindow form) {

		super( form, "QUERYUSR", "Usuarios");
		owner = form;

		DataRow brow = getRecord();
		brow.addColumn( "CODIGO");
		brow.setColumn( "USUARIO", loginInput);

		setPrimaryKey( "CODIGO,USUARIO");
		setMaster( form.queryBrowser);

		DataRow fk = new DataRow();
		fk.setColumn( "LOGIN", loginInput);
		showOptionMessage( "LOGIN", fk, "SYS.USERS", "Usuario");
		getOrCreateGrid().addLockedColumn("USUARIO", " Usuarios con permiso ",
                15, "CODIGO,USUARIO");
		}

	final JComponent buildPanel() {

		GridFormPanel fp = new GridFormPanel();
		fp.setBorder( new LabeledBorder());
		fp.addRowWithExtra( "Usuario:", loginInput, new JLabel( IconRegistry.hintIcon));
		owner.addKeyListeners( new JComponent[] { loginInput });

		JPanel mp = new JPanel( new BorderLayout());
		mp.add( getOrCreateGrid(), BorderLayout.CENTER);
		mp.add( fp, BorderLayout.SOUTH);
		return mp;
		}

	} // UsersTab
