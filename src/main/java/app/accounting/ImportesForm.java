package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* Ventana para editar los datos de la tabla IVAREPLIN
*/
class ImportesForm extends EditTab {

  /**
  * IntegerField para editar el campo LINEA de IVAREPLIN
  */
  private IntegerField lineNumber = new IntegerField(4);
  
  /**
  * MultiLineField para editar el campo DESCRIP de IVAREPLIN
  */
  private MultiLineField description = new MultiLineField(2, 2);

  /**
  * DecimalField para editar el campo UNIDADES de IVAREPLIN
  */
  private DecimalField units = new DecimalField(6);

  /**
  * DecimalField para editar el campo PRECIO de IVAREPLIN
  */
  private DecimalField price = new DecimalField(6);

  /**
  * DecimalField que muestra el importe calculado de la línea
  */
  private DecimalField amount = new DecimalField(9, 2);

  /**
  * DecimalField para editar el campo IVAPOR de IVAREPLIN
  */
  private DecimalField vatRate = new DecimalField(2, -1);

  /**
  * ValidatedTextField para editar el campo REFERENCIA de IVAREPLIN
  */
  private ValidatedTextField reference = new ValidatedTextField(20);

  /**
  * Ventana principal de IVA de ventas
  */
  final IvaOutputPanel app;

  /**
  * Crea la ventana
  * @param app Ventana principal de IVA de ventas
  */
  ImportesForm(IvaOutputPanel app) {
    super(app, "IVAREPLIN", "Importes");
    this.app = app;
    bindFields();
    buildGrid();
  }

  private void bindFields() {
    // Asocia los campos entre si y con los valores de IVAREPLIN
    DataRow r = getRecord();
    r.addColumn("ANYO");
    r.addColumn("SERIE");
    r.addColumn("NUMERO");
    r.setColumn("UNIDADES", units);
    r.setColumn("PRECIO", price);
    r.setColumn("LINEA", lineNumber);
    r.setColumn("DESCRIP", description);
    r.setColumn("IVAPOR", vatRate);
    r.setColumn("REFERENCIA", reference);

    // Relaciona los componentes de la ventana
    setPrimaryKey("ANYO,SERIE,NUMERO,LINEA");
    setAutoKey(true);
    setMaster(app.invoicePanel);

    // Cada cambio en unidades o precio se verá reflejado en importes
    lib.util.ThrowingRunnable f = () -> amount.setDecimal(computeAmount(r));
    QueryUtil.bindAction(units, f);
    QueryUtil.bindAction(price, f);

    // El importe es calculado y no se puede editar
    setEnabledFor(amount, false);
    // No default value, so a new line starts with a blank amount until units or price are entered.
    setFieldDefault(amount, null);
  }

  /**
  * Calcula el importe dada la fila con los datos de la línea
  */
  private BigDecimal computeAmount(DataRow r) {
    BigDecimal N = r.getDecimal("UNIDADES");
    BigDecimal P = r.getDecimal("PRECIO");
    // With either operand blank the amount is blank instead of zero, so an empty price never shows
    // a misleading 0.00.
    if (N == null || P == null)
      return null;
    // Multiplies units by price and rounds half up to two decimals, matching the two-decimal
    // amount field; for example 3 units at 1.335 gives 4.005, shown as 4.01.
    return N.multiply(P).setScale(2, RoundingMode.HALF_UP);
  }

  private void buildGrid() {
    // Crea las columnas de la grid
    DataGrid g = createGrid(9);
    g.addTextColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
    g.addField("DESCRIP");
    g.addHookCheckColumn("Descripción", 30, row -> row.getValueByName("DESCRIP"));
    g.addField("UNIDADES");
    g.addField("PRECIO");
    // The grid amount is computed per row with the same rounding as the form, so both always
    // agree.
    g.addNumberHookColumn("Importe", 9, 2, r1 -> computeAmount(r1));
    g.addNumberColumn("IVAPOR", "% IVA", 2, -1);
    g.addCheckColumn("REFERENCIA", "Referencia", 20);
  }

  /**
  * Ajusta las unidades según el precio y exige la descripción antes de
  * guardar un importe o una referencia
  */
  @Override
  public void save() throws EOFException, FileNotFoundException,
    InterruptedIOException, UnsupportedEncodingException, SocketException,
    SQLException {
    // Ajusta las unidades según esté o no en blanco el precio
    BigDecimal P = price.getDecimal();
    // A blank price clears the units, and a price with blank units defaults them to one; this runs
    // before the checks and before saving, so the stored row follows these rules.
    if (P == null)
      units.setObject(null);
    else if (units.getObject() == null)
      units.setDecimal(DecimalConstants.ONE);

    // Si tiene un precio por unidad, debería tener una descripción
    if (P != null && description.getObject() == null)
      throw new SQLException("No se puede guardar un importe sin su "
        + "descripción.");

    // Exige la descripción para guardar la referencia
    if (reference.getObject() != null && description.getObject() == null)
      throw new SQLException("No se puede guardar una referencia sin su "
        + "descripción.");

    // Runs only after both description checks pass; any failing check stops the save with an
    // SQLException.
    super.save();
  }
  
  final JComponent buildPanel() {
    FormPanel p1 = new FormPanel();
    p1.setBorder(new LabeledBorder());
    p1.addRow("Línea:", lineNumber);
    p1.addSpacer();
    p1.addRow("Unidades:", units);
    p1.addSpacer();
    p1.addRow("Precio:", price);
    p1.addSpacer();
    p1.addRow("Importe:", amount);
    p1.addSpacer();
    p1.addRow("IVA:", vatRate, new JLabel("%"));
    p1.addSpacer();
    p1.addRow("Referencia:", reference);
    
    JPanel p2 = new JPanel(new BorderLayout());
    p2.add(new JLabel(" Descripción:"), BorderLayout.NORTH);
    p2.add(description, BorderLayout.CENTER);
    
    JPanel p3 = new JPanel(new BorderLayout());
    p3.add(p1, BorderLayout.NORTH);
    p3.add(p2, BorderLayout.CENTER);
    
    // Resize weight 1 gives any extra space to the grid, keeping the edit panel at its preferred
    // size.
    SplitPane splitPane = new SplitPane(true, getGrid(), p3);
    splitPane.setResizeWeight(1);
    return splitPane;
  }
  
}
