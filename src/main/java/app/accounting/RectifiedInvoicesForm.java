package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Ventana para editar los datos de la tabla IVAREPR
 */
class RectifiedInvoicesForm extends EditTab {
  /**
  * IntegerField para editar el campo RANYO de IVAREPR
  */
  private IntegerField rectifiedYear = new IntegerField(4);
  
  /**
  * ValidatedTextField para editar el campo RSERIE de IVAREPR
  */
  private ValidatedTextField rectifiedSeries = new ValidatedTextField(2);
  
  /**
  * IntegerField para editar el campo RNUMERO de IVAREPR
  */
  private IntegerField rectifiedNumber = new IntegerField(6);
  
  /**
  * Ventana principal de IVA de ventas
  */
  final IvaOutputPanel app;

  /**
  * Crea la ventana
  * @param app Ventana principal de IVA de ventas
  */
  RectifiedInvoicesForm(IvaOutputPanel app) {
    super(app, "IVAREPR", "Facturas rectificadas");
    this.app = app;
    bindFields();
    buildGrid();
    // Browsing is turned off; rows are reached only through the parent invoice.
    enableSearch(false);
  }

  private void bindFields() {
    // Asocia los campos entre si y con los valores de IVAREPR
    DataRow r = getRecord();
    r.addColumn("ANYO");
    r.addColumn("SERIE");
    r.addColumn("NUMERO");
    r.setColumn("RANYO", rectifiedYear);
    r.setColumn("RSERIE", rectifiedSeries);
    r.setColumn("RNUMERO", rectifiedNumber);

    // Relaciona los componentes de la ventana
    setPrimaryKey("ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
    setMaster(app.invoicePanel);
    
    // Comprueba que el cliente de la factura rectificada coincida
    lib.util.ValueHolder counterpartCode = new lib.util.SimpleValueHolder();
    DataRow r2 = new DataRow();
    r2.setColumn("ANYO", rectifiedYear);
    r2.setColumn("SERIE", rectifiedSeries);
    r2.setColumn("NUMERO", rectifiedNumber);
    r2.setColumn("CONCOD", counterpartCode);
    // Looks up the rectified invoice in IVAREP by year, series and number, and loads its CONCOD
    // into the holder the validator compares against.
    addSearchRelation("ANYO,SERIE,NUMERO", r2, "IVAREP",
      "Factura rectificada");
    
    addValidator(rectifiedNumber, () -> {
      try {
        // The customer code is cast to Integer; if it is blank, the null dereference is caught and
        // rethrown as well, so the save fails.
        if (!((Integer) app.invoicePanel.subjectCode.getObject())
            .equals(counterpartCode.getObject()))
          throw new SQLException(
            "El cliente de la factura rectificada no coincide.");
      } catch (Throwable thrown) {
        // Rethrows the checked SQLException, or anything else thrown, unchanged through the
        // lambda, which cannot declare checked exceptions.
        throw sneakyThrow(thrown);
      }
    });
    
    // Asocia el nombre de la factura rectificada a los campos
    String name = "factura rectificada";
    setCaption(rectifiedYear, name);
    setCaption(rectifiedSeries, name);
    setCaption(rectifiedNumber, name);
    
    // Rectified invoice fields start blank, with no defaults copied from the parent.
    setFieldDefault(rectifiedYear, null);
    setFieldDefault(rectifiedSeries, null);
    setFieldDefault(rectifiedNumber, null);
  }

  private void buildGrid() {
    // Crea las columnas de la grid
    DataGrid g = getOrCreateGrid();
    g.addTextColumn("RANYO", "Año", 4, "ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
    g.addSortedCheckColumn("RSERIE", "S", 2, "ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
    g.addTextColumn("RNUMERO", "Nº", 6, "ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
  }

  /**
  * Si la serie de IVA no es rectificativa, lanza una excepción
  */
  @Override
  public void save() throws EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException,
      SQLException {
    // Refuses every save when the current series is not a rectifying one, whatever the fields
    // contain.
    if (!app.isRectifying())
      throw new SQLException("La serie de IVA no es rectificativa.");
    super.save();
  }

  final JComponent buildPanel() {
    GridFormPanel p = new GridFormPanel();
    p.setBorder(new LabeledBorder());
    p.addLabelCell("Año:");
    p.addLabelCell("S:");
    p.addLabelRow("Nº:");
    p.addCell(rectifiedYear);
    p.addCell(rectifiedSeries);
    p.addCell(rectifiedNumber);
    p.setIcon(IconRegistry.invoiceIcon);

    // Registers the number field with the main panel so it takes part in that panel's component
    // handling.
    app.addKeyListeners(new JComponent[]{rectifiedNumber});

    JPanel p2 = new JPanel(new BorderLayout());
    p2.setBorder(new EmptyBorder(0, 0, 1, 0));
    p2.add(new JLabel(" Facturas rectificadas:"), BorderLayout.NORTH);
    p2.add(getGrid(), BorderLayout.CENTER);
    p2.add(p, BorderLayout.SOUTH);
    return p2;
  }

  /**
  * Relanza la excepción sin declararla
  */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception leave a method that declares none; the declared
    // return type lets callers write "throw".
    throw (T) thrown;
  }
  
}
