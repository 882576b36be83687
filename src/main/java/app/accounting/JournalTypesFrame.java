package app.accounting;

/// Formulario para mantenimiento de los tipos de diario contable.
///
public class JournalTypesFrame extends FormFrame {


  public JournalTypesFrame(final ApplicationWindow mainWindow) {
    super(mainWindow);
    new JournalTypeEditor(this);
  }


  /// Crea una lista de tipos de diario.
  ///
  public static QueryDialog createTypeList(final ApplicationWindow mainWindow) {
    // The list opens over TDIARIOS with the given code and name widths.
    return new QueryDialog(mainWindow, "Tipos de diario", "TDIARIOS", 2, 30);
  }
}
