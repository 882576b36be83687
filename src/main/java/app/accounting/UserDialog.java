/*
 * Opens the user-data form, using a default statement that changes the current user's password and
 * name unless other SQL text is given.
 */
package app.accounting;

public class UserDialog extends BaseAction {

  String sql;

  boolean isDba;

  public UserDialog(ApplicationWindow frame, String sql) {
    this(frame, sql, false);
  }

  public UserDialog(ApplicationWindow frame, String sql, boolean isDba) {
    super(frame, "Datos del usuario");

    String userId = frame.getCredentials().getUser();

    this.sql = sql;
    // The DBA login is always treated as an administrator.
    this.isDba = isDba || "DBA".equals(userId);

    if (this.sql == null) {
      this.sql = "ALTER USER " + userId + ",? SET PASSWORD=?,NAME=?";
    }

    new UserFormPanel(this);
  }

}
