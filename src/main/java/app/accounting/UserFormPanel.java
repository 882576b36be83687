/*
 * Edits the signed-in user's name and password. onCalculate fills the form from the credentials
 * and, for non-administrators, reads the name from SYS.USERS. allowsCalculate may warn about a
 * weak password. calculateStep runs the dialog's statement with the current password, new password
 * and name, then stores the new password in the credentials. Administrators get a disabled name
 * field and a forced password change.
 */
package app.accounting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class UserFormPanel extends ActionFrame {

  private ValidatedTextField userField = new ValidatedTextField(20);

  private ValidatedTextField nameField = new ValidatedTextField(40);

  private SecureField currentPasswordField = new SecureField(20);

  private SecureField newPasswordField = new SecureField(20);

  private SecureField confirmPasswordField = new SecureField(20);

  private ObjectCheckBox changePasswordCheck = new ObjectCheckBox("Cambiar clave");

  final UserDialog dialog;

  UserFormPanel(UserDialog dialog) {
    super(dialog);
    this.dialog = dialog;

    setFrameIcon(IconRegistry.userIcon);
    setResizable(false);
    setStatusBarVisible(false);
    setDefaultButtonVisible(true);

    userField.setEnabled(false);
    changePasswordCheck.setSelected(true);

    // Toggling clears both new-password fields, so no earlier text is kept.
    changePasswordCheck.addActionListener(event -> {
      boolean selected = changePasswordCheck.isSelected();
      newPasswordField.setEnabled(selected);
      confirmPasswordField.setEnabled(selected);

      newPasswordField.setText("");
      confirmPasswordField.setText("");
    });

    // Registers a check that rejects the result when the new password and its confirmation differ.
    handleResult(() -> {
      try {
        if (!lib.util.ObjectUtil.equal(newPasswordField.getPasswordText(), confirmPasswordField.getPasswordText())) {
          throw new SQLException("La nueva clave y la confirmación son distintas.");
        }
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    });

    GridFormPanel mainPanel = new GridFormPanel();
    mainPanel.addFieldSpanned("Usuario:", userField, 2);
    mainPanel.addFieldSpanned("Nombre:", nameField, 2);
    mainPanel.addFieldWithText("Clave actual:", currentPasswordField, " ");

    mainPanel.addVerticalSpace(4);

    mainPanel.addField("", changePasswordCheck);
    mainPanel.addLabelRow("Confirmar nueva clave:");
    mainPanel.addField("Nueva clave:", newPasswordField);
    mainPanel.addComponentRow(confirmPasswordField);

    getContentPane().add(mainPanel);
  }

  @Override
  public boolean allowsCalculate() {
    if (!changePasswordCheck.isSelected()) return true;

    // Entries that do not match get no strength warning.
    if (!newPasswordField.getPasswordText().equals(confirmPasswordField.getPasswordText())) return true;

    String userId = userField.getStringValue().toUpperCase();
    String newPassword = newPasswordField.getPasswordText().toUpperCase();
    // The comparison is on upper-cased text, so for user ANA the password ana1234 counts as weak
    // because it contains the user name; an empty password is always weak.
    if (newPassword.length() < 7 || newPassword.contains(userId) || userId.contains(newPassword)) {
      // Returns the user's answer to the warning instead of true.
      return Dialogs.confirm(this, getTitle(),
          "La nueva contrase\u00f1a no es segura. No se permitir\u00e1 el acceso a la base de datos desde Internet.\n\nPara acceder desde Internet es necesario que la contrase\u00f1a sea segura. Para ello debe tener al menos 7 caracteres y no debe coincidir con el usuario.\n\n\u00bfDesea establecer esta contrase\u00f1a?",
          "Aceptar", "Cancelar", Dialogs.WARNING);
    }

    return true;
  }

  @Override
  public void accept() throws IOException, SQLException {
    // The window closes only after the inherited accept returns normally; an exception leaves it
    // open.
    super.accept();
    closeWindow();
  }

  @Override
  public void calculateStep() {
    try {
      System.out.println("Actualizando usuario...");

      String password = currentPasswordField.getPasswordText();
      // With the box unticked the current password is sent as the new one, so the password stays
      // the same.
      String newPassword = !changePasswordCheck.isSelected() ? password : newPasswordField.getPasswordText();

      try (PreparedStatement statement = getConnection().prepareStatement(dialog.sql)) {

        int i = 1;
        // Parameters follow the statement's order of current password, new password and name; null
        // passwords are sent as empty strings.
        statement.setObject(i++, password == null ? "" : password);
        statement.setObject(i++, newPassword == null ? "" : newPassword);
        statement.setObject(i++, lib.util.Convert.normalize(nameField.getObject()));

        // Only a statement that yields a result set has its MESSAGE column printed, one line per
        // row.
        if (statement.execute()) {
          ResultSet resultSet = statement.getResultSet();
          while (resultSet.next()) {
            System.out.println(resultSet.getString("MESSAGE"));
          }
        }
      }

      // Stored only after the statement succeeds, so the credentials match the changed password.
      getOwner().getCredentials().setPassword(newPassword);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public void onCalculate() {
    try {
      String userId = getOwner().getCredentials().getUser();

      userField.setText(userId);
      currentPasswordField.setText("");
      newPasswordField.setText("");
      confirmPasswordField.setText("");

      // An administrator cannot edit the name and must change the password.
      if (dialog.isDba) {

        nameField.setObject((Object) null);
        nameField.setEnabled(false);
        changePasswordCheck.setSelected(true);
        changePasswordCheck.setEnabled(false);

      } else {
        try (PreparedStatement statement = getConnection().prepareStatement("SELECT NAME FROM SYS.USERS WHERE LOGIN=?")) {

          statement.setString(1, userId);
          ResultSet resultSet = statement.executeQuery();
          // A missing user is only logged and the name is left empty.
          if (!resultSet.next()) {
            getOwner().logLine("No existe el usuario " + userId);
            nameField.setObject((Object) null);
          } else {
            nameField.setObject(resultSet.getObject(1));
          }
        }
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is not checked at run time, so the original exception object propagates; the
    // RuntimeException return type lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
