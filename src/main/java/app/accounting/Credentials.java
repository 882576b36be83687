package app.accounting;

/** Usuario y contraseña con que se ha abierto la sesión. */
public class Credentials {

  private final String user;
  private final String password;

  public Credentials(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
