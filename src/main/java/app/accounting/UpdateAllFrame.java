package app.accounting;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Confirma la actualización de todas las bases de datos de empresa y la realiza.
 */
class UpdateAllFrame extends ActionFrame {

  final UpdateAllAction owner;

  UpdateAllFrame(UpdateAllAction owner) {
    super(owner);
    this.owner = owner;
    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.addLabelRow("Pulse");
    panel.addIcon(IconRegistry.acceptIcon);
    panel.addLabel("para actualizar las bases de datos de todas las empresas.");
    getContentPane().add(panel);
  }

  @Override
  public void execute() throws SQLException {
    // Without a main-database updater no backups are made: only the company databases change.
    DatabaseUpdater.runUpdate(getOwner(), null, owner.updater);
    // The window closes only after the update returns. An SQLException propagates and leaves the
    // window open.
    closeWindow();
  }
}
