package app.accounting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import client.jdbc.ConnectionFactory;

/**
 * Ficha con los datos de la empresa; al aceptar los guarda en EMPRESAS de la base de datos
 * principal (la que precede a "_año_empresa" en el nombre de la actual) y los muestra en el título.
 */
class CompanyDataFrame extends ActionFrame {

  /**
   * The order must match fields, labels and the UPDATE placeholders. CODIGO is bound after them as
   * the last parameter.
   */
  private static final String[] COLUMNS = {"NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO",
      "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO"};

  private OptionGroup companyType = new OptionGroup(false);
  private lib.util.ValueHolder[] fields = {new ValidatedTextField(40), new TaxIdField(),
      new ValidatedTextField(2, true), new ValidatedTextField(40), new ValidatedTextField(40),
      new ValidatedTextField(8, true), new ValidatedTextField(40), new ValidatedTextField(40),
      new MultiLineField(2, 2), companyType};
  final CompanyDataWindow owner;

  CompanyDataFrame(CompanyDataWindow owner) {
    super(owner);
    this.owner = owner;
    companyType.addItem("Persona jurídica", "J");
    companyType.addItem("Persona física", "F");
    // Loads the current values of the company row into the fields.
    for (int i = 0; i < COLUMNS.length; i++) {
      storeValue(fields[i], owner.company.getValueByName(COLUMNS[i]));
    }
    requireField(fields[0], "Nombre");

    GridFormPanel panel = new GridFormPanel();
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    String[] labels = {"Nombre:", "DNI o CIF:", "País:", "Domicilio:", "'' :", "C. postal:",
        "Población:", "Provincia:", "Teléfonos:", "Tipo:"};
    for (int i = 0; i < labels.length; i++) {
      panel.addFieldRow(labels[i], (javax.swing.JComponent) fields[i]);
    }
    getContentPane().add(panel);
  }

  @Override
  public void execute() throws IOException, SQLException {
    String url = getConnection().getMetaData().getURL();
    String name = url.substring(url.lastIndexOf('/') + 1);
    // "CONT_2024_7" belongs to company 7 of the main database "CONT".
    String mainUrl = url.substring(0, url.lastIndexOf('/') + 1) + name.substring(0, name.indexOf('_'));
    Credentials credentials = getOwner().getCredentials();
    try (Connection main = ConnectionFactory.connect(mainUrl, credentials.getUser(), credentials.getPassword());
        PreparedStatement ps = main.prepareStatement("UPDATE EMPRESAS SET NOMBRE=?,DNICIF=?,CODPAIS=?,"
            + "DOMICILIO=?,DOMICILIO2=?,CPOSTAL=?,POBLACION=?,PROVINCIA=?,TELEFONOS=?,FACETIPO=? WHERE CODIGO=?")) {
      // The update is committed only after it has matched a row.
      main.setAutoCommit(false);
      for (int i = 0; i < fields.length; i++) {
        ps.setObject(i + 1, fields[i].getObject());
      }
      ps.setObject(fields.length + 1, owner.company.getValueByName("CODIGO"));
      // No matching row throws before the commit, so neither the database nor the in-memory row
      // changes.
      if (ps.executeUpdate() == 0) {
        throw new SQLException("No se ha encontrado la empresa " + owner.company.getValueByName("CODIGO") + ".");
      }
      main.commit();
    }
    // The in-memory row is updated only after the commit has succeeded.
    for (int i = 0; i < COLUMNS.length; i++) {
      owner.company.setValueByName(COLUMNS[i], fields[i].getObject());
    }
    owner.frame.loadSettings();
    String title = owner.frame.getTitle();
    // Keeps the title up to and including the last " : " and appends the new name.
    owner.frame.setTitle(title.substring(0, title.lastIndexOf(" : ") + 3) + fields[0].getObject());
    closeWindow();
  }
}
