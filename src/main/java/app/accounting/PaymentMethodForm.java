/*
 * A form tab for the payment methods stored under "FORMASPAGO", keyed by CODIGO, with name, type,
 * receipt printing, due days and document observations. The constructor calls initFields,
 * bindFields and buildLayout in that order, so the type options exist before the record binds to
 * them and the components are bound before they are laid out. Due days are checked on transfer as
 * an ascending comma-separated list, and payment method 1 can be neither deleted nor searched away
 * from.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

class PaymentMethodForm extends FormTab {

  private IntegerField paymentCode = new IntegerField(2);// Payment method code
  /**
   * The stored TIPO value is the Integer attached to the chosen item, one of 1 to 5 as added in
   * initFields.
   */
  private OptionGroup paymentType = new OptionGroup(false);// Payment type
  private ValidatedTextField paymentName = new ValidatedTextField(30);// Payment name
  private ObjectCheckBox printReceipts = new ObjectCheckBox("Imprimir recibos");// Whether to print receipts for these payments
  private MultiLineField
    dueDays = new MultiLineField(2, 30),	// Payment due days
    observations = new MultiLineField(2, 30); // Additional information displayed in documents

  /**
   * Constructor.
   */
  PaymentMethodForm(PaymentMethodsFrame container) {
    super(container, "FORMASPAGO", "Formas de pago");
    container.setMaximizable(true);
    initFields();
    bindFields();
    buildLayout();
  }

  /**
   * Add provided options to the type combo box.
   */
  private void initFields() {
    // refresh runs before the items are added.
    paymentType.refresh();
    paymentType.addItem("Giro", Integer.valueOf(1));
    paymentType.addItem("Recibo", Integer.valueOf(2));
    paymentType.addItem("Reposición", Integer.valueOf(3));
    paymentType.addItem("Pagaré", Integer.valueOf(4));
    paymentType.addItem("Contado", Integer.valueOf(5));
    // The due-days list is optional, so a blank value can be saved.
    dueDays.setListening(false);
    dueDays.setOptional(true);
    dueDays.setCompact(true);
  }

  /**
   * Associate each field with a column in the record view.
   * Set field events.
   */
  private void bindFields() {
    DataRow av= getRecord();
    av.setColumn("CODIGO", paymentCode);
    av.setColumn("NOMBRE", paymentName);
    av.setColumn("TIPO", paymentType);
    av.setColumn("RECIBOS", printReceipts);
    av.setColumn("DIASVEN", dueDays);
    av.setColumn("OBSERV", observations);
    // CODIGO is the primary key, and searches can use the code, name or type.
    setPrimaryKey("CODIGO");
    addSearchColumn("CODIGO");
    addSearchColumn("NOMBRE");
    addSearchColumn("TIPO");
    requireField(paymentName, "Nombre");
    // Validation runs when the due-days value is transferred. A null value passes, and an empty
    // string also passes because the tokenizer returns no tokens. Each token is trimmed and
    // parsed. "0, 15, 30" passes; "30,30" fails because max < day is false for equal values;
    // "10,x" fails on the NumberFormatException.
    handleTransfer(dueDays, () -> {
      String paymentDays= dueDays.getTextValue();
      if (paymentDays == null) {
        return;
      }
      // Check syntax
      int max= -1;
      boolean fault= false;
      StringTokenizer st= new StringTokenizer(paymentDays, ",");
      while (st.hasMoreTokens()) {
        try {
          int day= Integer.parseInt(st.nextToken().trim());
          if (max < day) {
            max= day;
          }
          else {
            fault= true;
          }
        }
        catch (NumberFormatException e) {
          fault= true;
        }
        // The check sits inside the loop, so the exception is thrown at the first bad token and
        // the rest are not parsed.
        if (fault) {
          throw new SQLException("Los días de vencimiento deben ser una secuencia ascendente de números separados por comas.");
        }
      }
    });
  }

  /**
   * Create panel and components.
   */
  private void buildLayout() {
    GridFormPanel fv= new GridFormPanel();
    fv.setBorder(new LabeledBorder());
    fv.addFieldWithText("Código:", paymentCode, "   Nombre:");
    fv.addComponent(paymentName);
    fv.addFieldRow("Tipo:", paymentType);
    fv.addFieldRow("", printReceipts);
    JPanel hv1= new JPanel(new BorderLayout());
    hv1.setBorder(new EmptyBorder(2, 0, 0, 0));
    hv1.add(new JLabel(" Días de vencimiento:"), BorderLayout.NORTH);
    hv1.add(dueDays, BorderLayout.CENTER);
    JPanel hv2 = new JPanel(new BorderLayout());
    hv2.setBorder(new EmptyBorder(2, 0, 0, 0));
    hv2.add(new JLabel(" Observaciones en los documentos:"),
              BorderLayout.NORTH);
    hv2.add(observations, BorderLayout.CENTER);
    // A resize weight of 0 gives all extra space to the second component, the observations area,
    // while the due-days area keeps its preferred size.
    JSplitPane hr = new SplitPane(true, hv1, hv2);
    hr.setResizeWeight(0);
    hv1= new JPanel(new BorderLayout());
    hv1.add(fv, BorderLayout.NORTH);
    hv1.add(hr, BorderLayout.CENTER);
    getContentContainer().add(hv1);
  }

  /**
   * Do not delete the payment method 1.
   */
  @Override
  public void requestDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // Method 1 is the default payment method, so deleting it is refused with an SQLException
    // before the base delete runs.
    if (paymentCode.getValue().intValue() == 1) {
      throw new SQLException("No se puede borrar la forma de pago 1 porque se utiliza por defecto.");
    }
    super.requestDelete();
  }

  /**
   * Do not change the key of the payment method 1.
   */
  @Override
  public void openSearch() throws SQLException {
    // The same guard blocks openSearch while method 1 is shown, since the message treats searching
    // as the way the key would change.
    if (paymentCode.getValue().intValue() == 1) {
      throw new SQLException("No se puede cambiar la clave de la forma de pago 1 porque se utiliza por defecto.");
    }
    super.openSearch();
  }
}
