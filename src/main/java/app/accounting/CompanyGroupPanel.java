package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Ficha de los grupos de empresas (tabla GEMPRESAS); es la lista maestra de las empresas del
 * grupo que muestra la ficha de detalle.
 */
class CompanyGroupPanel extends FormTab {

  private ValidatedTextField codeField = new IntegerField(4);
  private ValidatedTextField nameField = new ValidatedTextField(40);
  final CompanyGroupsFrame owner;

  CompanyGroupPanel(CompanyGroupsFrame frame) {
    super(frame, "GEMPRESAS", "Grupos de empresas");
    owner = frame;
    DataRow rec = getRecord();
    rec.setColumn("CODIGO", codeField);
    rec.setColumn("NOMBRE", nameField);
    // CODIGO is the key of GEMPRESAS.
    setPrimaryKey("CODIGO");
    addSameTable("NOMBRE");
    requireField(nameField, "Nombre");
  }

  /** Coloca la cabecera del grupo y, debajo, las empresas del grupo. */
  final void buildLayout() {
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new LabeledBorder());
    panel.addFieldRow("Código:", codeField);
    panel.addFieldRow("Nombre:", nameField);
    // Only the code field gets the frame's key listeners.
    owner.addKeyListeners(new JComponent[] {codeField});
    getContentContainer().add(panel, BorderLayout.NORTH);
    // Reads owner.groupDetail, so the frame must have built it before buildLayout runs.
    getContentContainer().add(owner.groupDetail.buildPanel(), BorderLayout.CENTER);
  }
}
