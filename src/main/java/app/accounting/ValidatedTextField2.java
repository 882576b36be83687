package app.accounting;

/** Campo de NIF u otro documento de identidad: hasta 20 caracteres en mayúsculas. */
public class ValidatedTextField2 extends ValidatedTextField {

  public ValidatedTextField2() {
    super(20, true);
  }
}
