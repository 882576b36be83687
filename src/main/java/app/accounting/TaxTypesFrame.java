/*
 * Maintenance window for TAXTYPES rows, each holding a tax-type code, a name and a free-text
 * description, built on a plain FormTab with no subclass. Code and name sit in a panel at the top.
 * The description area fills the centre, so it is the part that grows when the window is resized.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/// Formulario para mantenimiento de los tipos de impuestos conforme a Facturae.
///
public class TaxTypesFrame extends FormFrame {

  private ValidatedTextField codeField = new ValidatedTextField(2);
  private ValidatedTextField nameField = new ValidatedTextField(30);
  private MultiLineField observationsArea = new MultiLineField(3, 3);


  public TaxTypesFrame(final ApplicationWindow mainWindow) {
    super(mainWindow);
    setResizable(true);

    // Configurar la tabla
    final FormTab formTab = new FormTab(this, "TAXTYPES", "Facturae: tipos de impuestos");
    final DataRow title = formTab.getRecord();
    title.setValueByName("CODIGO", codeField);
    title.setValueByName("NOMBRE", nameField);
    title.setValueByName("OBSERV", observationsArea);
    // Code is the primary key, and searches can use code or name.
    formTab.setPrimaryKey("CODIGO");
    formTab.setSearchKey("CODIGO,NOMBRE");

    // Dibujar el formulario
    final GridFormPanel topPanel = new GridFormPanel();
    topPanel.setBorder(new EmptyBorder(4, 4, 0, 4));
    topPanel.addFieldRow("Código:", codeField);
    topPanel.addLabeledComponent(" Nombre:", nameField);
    topPanel.addIcon(IconRegistry.hintIcon);
    addKeyListeners(new JComponent[]{nameField});
    topPanel.addLabelSpanned("Descripción:", 2);
    getContentPane().add(topPanel, BorderLayout.NORTH);
    getContentPane().add(observationsArea, BorderLayout.CENTER);
  }
}
