package app.accounting;

/** Usuario y contraseña con que se ha abierto la sesión. */
public class Credentials {

  private final String user;
  /**
   * Not final, unlike user, because setPassword replaces it while the session stays open.
   */
  private String password;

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

  /** Tras cambiar la clave en la base de datos, las conexiones nuevas usan la nueva. */
  public void setPassword(String password) {
    this.password = password;
  }
}
