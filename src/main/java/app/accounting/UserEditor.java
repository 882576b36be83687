/*
 * Edits database users in a form tab. User columns are bound to a DataRow keyed on LOGIN, and the
 * per-user permissions live in a detail row joined through the login field. afterLoad copies the
 * permission holders into the visible fields, and executeAction copies the menu field back after a
 * call. insert, update and deleteRecord all go through executeAction, which calls the USER_ADMIN
 * procedure with ten parameters, and update skips the call when nothing changed. beforeSave may
 * ask which access to grant and run a separate two-parameter USER_ADMIN call; confirmSave asks
 * before a password change.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleValueHolder;
import lib.util.ObjectUtil;
import lib.util.ValueHolder;

class UserEditor extends FormTab {
    ValidatedTextField loginField = new ValidatedTextField(15);
    SecureField passwordField = new SecureField(15);
    private ValidatedTextField nameField = new ValidatedTextField(40);
    private ValidatedTextField groupField = new ValidatedTextField(15,
            true);
    private ValidatedTextField maxConnField = new IntegerField(3);
    ObjectCheckBox allowAccess = new ObjectCheckBox("Permitir acceso");
    /**
     * Holds MENPERMISO from the detail row; update compares it with menuPermissionField to detect
     * an edit.
     */
    private ValueHolder menuPermissions = new SimpleValueHolder();
    /**
     * Paired with menuPermissions through addKeyRelation; afterLoad shows it in
     * menuPermissionFieldCopy.
     */
    private ValueHolder menuPermissionsCopy = new SimpleValueHolder();

    /**
     * Hold EBUSQUEDA and EACCESO from the detail row. The check boxes are what the user edits, and
     * update compares them against these holders.
     */
    private ValueHolder searchPermission = new SimpleValueHolder();
    private ValueHolder accessPermission = new SimpleValueHolder();

    private ValidatedTextField menuPermissionField = new IntegerField(6);
    private ValidatedTextField menuPermissionFieldCopy = new ValidatedTextField(40);
    private ObjectCheckBox searchField = new ObjectCheckBox("Búsqueda de empresas ");
    private ObjectCheckBox accessField = new ObjectCheckBox("Acceso a nuevos ejercicios");

    /**
     * Created on the first beforeSave that reaches the prompt and reused afterwards, so its two
     * options are added only once.
     */
    private OptionDialog passwordDialog;

    final UsersFrame owner;

    UserEditor(UsersFrame owner) {
        super(owner, "SYS.USERS","Usuarios");
        this.owner = owner;
        setEditable(true);
        // Bind the user columns.
        DataRow row = getRecord();
        row.setColumn("LOGIN",loginField);
        row.setColumn("NAME",nameField);
        row.setColumn("USERGROUP",groupField);
        row.setColumn("MAXCONN",maxConnField);
        row.setColumn("PASSWORD",new CheckBoxBinding(this,owner));
        // Unticking allowAccess disables the password field, and ticking it enables the field
        // again.
        allowAccess.addItemListener(e -> setEnabledFor(passwordField,allowAccess.isSelected()));

        setPrimaryKey("LOGIN");
        bindColumns( "LOGIN"+","+"NAME", "SYSUSERS");
        // Permission subtable.
        DataRow permissionRow = new DataRow();
        // Binding USUARIO to loginField ties each permission row to the user being edited.
        permissionRow.setColumn("USUARIO",loginField);
        permissionRow.setColumn("MENPERMISO",menuPermissions);
        permissionRow.setColumn("EBUSQUEDA",searchPermission);
        permissionRow.setColumn("EACCESO",accessPermission);
        addDetailTable("USUARIO", permissionRow,"USUARIOS");
        // Related fields.
        addKeyRelation(menuPermissions,menuPermissionsCopy,"MENPERMISOS");
        addKeyLookupPair(menuPermissionField,menuPermissionFieldCopy,"MENPERMISOS","Permisos de Menús");

        // Casts pick the ValueHolder/Object overload of setDefaultValue.
        setFieldDefault((ValueHolder) groupField, (Object) "DBA");
        setFieldDefault((ValueHolder) passwordField, (Object) "");
        setFieldDefault(allowAccess, Boolean.valueOf(true));
        setEnabledFor(allowAccess,true);
        setEnabledFor(menuPermissionField,true);
        setEnabledFor(searchField,true);
        setFieldDefault(searchField, Boolean.valueOf(false));
        setEnabledFor(accessField,true);
        setFieldDefault(accessField, Boolean.valueOf(false));
        setFieldDefault(maxConnField, owner.getDefaultMaxConnections());
        // A second default computed from the login when it is read: WEBUSER gives 50, and any
        // other login gives 5.
        setFieldDefault(maxConnField, (ValueHolder) () -> "WEBUSER".equals(loginField.getStringValue()) ? 50 : 5);
        // On a new record, the logins WEBUSER and HORAS clear the group, and WEBUSER also gets a
        // fixed password text.
        QueryUtil.bindAction(loginField, () -> {
            final String login = loginField.getStringValue();
            if (isNewRecord() && ("WEBUSER".equals(login) || "HORAS".equals(login))) {
                groupField.setObject(null);
                if ("WEBUSER".equals(login)) {
                    passwordField.setObject("<password>");
                }
            }
        });
    }

    /**
     * Lays out the fields in a bordered grid, then places that grid north of the panel built by
     * owner.access, inside the content container.
     */
    final void buildLayout() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addRow("Usuario:", loginField);
        SwingStyle.installKeyNavigation(loginField, new JComponent[] { groupField });
        panel.addField("  Máx. conexiones:",maxConnField);
        panel.addField(" ",allowAccess);
        panel.addRow("Grupo:", groupField);
        panel.addField("  Clave:", passwordField);
        panel.addRow("Nombre:", nameField);
        panel.addGap(4);
        panel.addFields("Permisos:", searchField,accessField);
        panel.addFields("''  Menús:",menuPermissionField, menuPermissionFieldCopy);
        panel.addFiller(FormConstants.FILL);
        owner.addKeyListeners(new JComponent[] { menuPermissionField });
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(panel, BorderLayout.NORTH);
        headerPanel.add(owner.access.buildPanel(), BorderLayout.CENTER);
        getContentContainer().add(headerPanel);
    }

    @Override
    public void afterLoad() {
        // Copies the detail and lookup holders into the visible fields after each load, so that
        // update later compares like with like.
        menuPermissionField.setObject(menuPermissions.getObject());
        menuPermissionFieldCopy.setObject(menuPermissionsCopy.getObject());
        searchField.setObject(searchPermission.getObject());
        accessField.setObject(accessPermission.getObject());
    }

    @Override
    public void insert() {
        executeAction("CREATE");
    }

    @Override
    public void update() {
        // ALTER runs only when the main row differs from the saved data, or when any of the three
        // permission fields differs from its holder; an unchanged form sends nothing.
        if (!getRecord().equals(getSavedData()) ||
                !ObjectUtil.equal(menuPermissionField.getObject(), menuPermissions.getObject()) ||
                !ObjectUtil.equal(searchField.getObject(), searchPermission.getObject()) ||
                !ObjectUtil.equal(accessField.getObject(), accessPermission.getObject())) {
            executeAction("ALTER");
        }
    }

    @Override
    public void deleteRecord() {
        executeAction("DROP");
    }

    /**
     * Calls USER_ADMIN with, in order: action, login, name, group, password, a password-changed
     * flag, max connections, menu permission, and the search and access flags. Any Throwable,
     * checked ones included, is rethrown unchanged through sneakyThrow.
     */
    private void executeAction(final String action) {
        try {
            // The DBA row keeps its stored values.
            if ("DBA".equals(loginField.getObject())) getRecord().copyFrom(getSavedData());
            String password = getRecord().getStringByName("PASSWORD");
            String passwordCopy = getSavedData().getStringByName("PASSWORD");
            try (PreparedStatement st = getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?,?,?,?,?,?,?)")) {
                int i = 1;
                st.setObject(i++, action);
                st.setObject(i++, loginField.getObject());
                st.setObject(i++, nameField.getObject());
                st.setObject(i++, groupField.getObject());
                st.setObject(i++, password);
                // True only when the record's PASSWORD differs from the saved one; an unchanged
                // password sends false.
                st.setObject(i++, !ObjectUtil.equal(password, passwordCopy));
                st.setObject(i++, maxConnField.getObject());
                st.setObject(i++, menuPermissionField.getObject());
                st.setObject(i++, searchField.getObject());
                st.setObject(i++, accessField.getObject());
                ResultSet rs = st.executeQuery();
                while (rs.next()) System.out.println(rs.getString("MESSAGE"));
                // Runs only after the call succeeds, so that a later update sees no pending menu
                // change.
                menuPermissions.setObject(menuPermissionField.getObject());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        final String login = loginField.getStringValue();
        // A null login and the logins WEBUSER and HORAS skip the access prompt, while DBA and
        // ADMIN go straight to the full-access question.
        if (login == null || "WEBUSER".equals(login) || "HORAS".equals(login)) return;
        if ("DBA".equals(login) || "ADMIN".equals(login)) {
            confirmFullAccess(login);
            return;
        }
        String msg1 = "Permitir el acceso a todas las bases de datos";
        String msg2 = "Permitir acceso de sólo lectura";
        if (passwordDialog == null) {
            passwordDialog = new OptionDialog(owner.getMainWindow(), "Usuarios - Menú");
            passwordDialog.addLabelOption(msg1);
            passwordDialog.addLabelOption(msg2);
        }
        // The returned label decides the call; a result matching neither label grants nothing.
        Object button = passwordDialog.select();
        if (msg1.equals(button)) confirmFullAccess(login);
        else if (msg2.equals(button)) confirmReadOnlyAccess(login);
    }

    /**
     * Runs the GRANT call only when the user answers yes.
     */
    private void confirmFullAccess(String login) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        if (Dialogs.confirm(owner, owner.getTitle(), "¿Desea permitir el acceso al usuario "+login+" a todas las bases de datos?", "Sí", "No", Dialogs.QUESTION)) {
            runAdminCall("GRANT", login);
        }
    }

    /**
     * Runs the READONLY call only when the user answers yes.
     */
    private void confirmReadOnlyAccess(String login) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        if (Dialogs.confirm(owner, owner.getTitle(), "¿Desea que el usuario "+login+" tenga acceso de sólo lectura?", "Sí", "No", Dialogs.QUESTION)) {
            runAdminCall("READONLY", login);
        }
    }

    /**
     * action is placed directly into the SQL text, and only the login is a bound parameter; the
     * callers here pass GRANT or READONLY. Each MESSAGE row is printed, and reloadAll follows the
     * query. The lambda routes checked exceptions through sneakyThrow because it cannot declare
     * them.
     */
    private void runAdminCall(final String action, final String login) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        executeQuery(() -> {
            try (PreparedStatement st = getConnection().prepareStatement("CALL USER_ADMIN ('" + action + "',?)")) {
                st.setObject(1, login);
                ResultSet rs = st.executeQuery();
                while (rs.next()) System.out.println(rs.getString("MESSAGE"));
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
        reloadAll();
    }

    @Override
    public boolean confirmSave() throws IOException, SQLException {
        // New records save without any prompt.
        if (isNewRecord())
            return true;
        final String login = loginField.getStringValue();
        String password = passwordField.getPasswordText();
        String passwordCopy = getSavedData().getStringByName("PASSWORD");
        // For DBA, or when the password is unchanged, the inherited confirmation applies; any
        // other password edit asks the user instead.
        if ("DBA".equals(login) || ObjectUtil.equal(password, passwordCopy)) return super.confirmSave();
        // Confirm a password change.
        return Dialogs.confirm(owner, getFullName(), "¿Desea cambiar la clave del usuario?", "Sí", "No", Dialogs.QUESTION);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the cast passes and the original
        // Throwable is thrown as is; the RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
