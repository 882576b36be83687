/*
 * Opens a resizable form for user accounts, made of a UserEditor and an AccessPanel that both
 * receive this frame, and offers a static builder for the SYS.USERS query dialog keyed on LOGIN.
 */
package app.accounting;

public class UsersFrame extends FormFrame {

    UserEditor sys;
    AccessPanel access;

    public UsersFrame(ApplicationWindow parent) {
        super(parent);
        setResizable(true);
        sys = new UserEditor(this);
        access = new AccessPanel(this);
        sys.buildLayout();
    }

    /** Conexiones de un usuario nuevo, las que UserEditor da a todo login salvo WEBUSER. */
    int getDefaultMaxConnections() {
        return 5;
    }

    static public QueryDialog buildUsersTable(ApplicationWindow parent) {
        QueryDialog ret = new QueryDialog(parent, "Usuarios",
                parent.getConnection(), "SYS.USERS", "LOGIN", 0, true);
        ret.addEditableColumn("LOGIN", "Login", 15, "LOGIN");
        ret.addEditableColumn("USERGROUP", "Grupo", 15, "USERGROUP,LOGIN");
        // PASSWORD is fetched for the " A " field, which shows true when the password is not null.
        ret.selectKey("PASSWORD");
        ret.addFunctionField(" A ", (java.util.function.Function<DataRow, Object>) (row) -> {
            return !row.isNullByName("PASSWORD");
        });
        ret.addLookupColumn("NAME", "Nombre", 30, "NAME,LOGIN");

        return ret;
    }

}
