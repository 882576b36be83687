package app.accounting;

/** Campo de NIF u otro documento de identidad: hasta 20 caracteres en mayúsculas. */
public class TaxIdField extends ValidatedTextField {

  public TaxIdField() {
    // The 20 and the flag give the length limit and upper-casing that the class comment describes.
    super(20, true);
  }
}
