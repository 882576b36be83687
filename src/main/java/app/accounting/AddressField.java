package app.accounting;

/**
 * Campo de dirección de correo (usuario@dominio). Al salir del campo con una dirección mal formada
 * se pide de nuevo, con el nombre dado al campo.
 */
public class AddressField extends ValidatedTextField {

  public AddressField(RecordHandler owner, String label) {
    super(40);
    owner.handleTransfer(this, () -> {
      String address = getStringValue();
      if (address != null && !address.matches("[^\\s<>@,;\"]+@[^\\s<>@,;\"]+\\.[^\\s<>@,;\"]+")) {
        throw new RequiredFieldException(label + " válido");
      }
    });
  }
}
