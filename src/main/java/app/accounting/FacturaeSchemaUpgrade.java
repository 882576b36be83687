/*
 * Upgrades the schema for Facturae. It first hands this task to
 * AddCountryAlpha3Step.addCountryCodeColumn, then runs a fixed sequence of table changes through
 * one shared Statement. The order matters: TAXTYPES is created and filled before PARIVA and
 * IVASREP get foreign keys to it. CLIENTES handles Facturae columns that already exist by dropping
 * them first, and CLIFACEROL is skipped when the table already exists.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Crea y modifica las tablas necesarias para Facturae.
public class FacturaeSchemaUpgrade extends DbTask {

  @Override
  public void execute() throws SQLException {
    AddCountryAlpha3Step.addCountryCodeColumn(this);

    try (Statement stm = createStatement()) {
      alterClicuban(stm);
      alterIvarepLin(stm);
      createTaxTypes(stm);
      alterPariva(stm);
      alterIvasrep(stm);
      alterClientes(stm);
      createCliFaceRol(stm);
    }
  }

  private void alterClicuban(Statement stm) throws SQLException {
    // Drops PAIS and adds a two-character CODPAIS checked against PAISES; old PAIS values are not
    // carried over into the new column.
    stm.executeUpdate(""
      + "ALTER TABLE CLICUBAN ("
+ "DROP PAIS,"
+ "ADD 16 CODPAIS CHAR(2),"
+ "ADD FOREIGN KEY (CODPAIS) REFERENCES PAISES)"
    );
  }

  private void alterIvarepLin(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE IVAREPLIN ("
+ "ADD 6 IVAPOR     DECIMAL,"
+ "ADD 7 REFERENCIA CHAR(20))"
    );
  }

  private void createTaxTypes(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "CREATE TABLE TAXTYPES ("
+ "CODIGO CHAR(2)  NOT NULL,"
+ "NOMBRE CHAR(30) NOT NULL,"
+ "OBSERV LONG CHAR,"
+ "PRIMARY KEY (CODIGO),"
+ "UNIQUE (NOMBRE,CODIGO))"
    );
    stm.executeUpdate(""
      + "COMMENT ON TAXTYPES IS "
      + "'Facturae: tipos de impuestos'"
    );
    // Fills TAXTYPES through the shared connection right after creating it, so the later foreign
    // keys from PARIVA and IVASREP can point at existing rows.
    FiscalYearCreator.insertTaxTypes(getConnection());
  }

  private void alterPariva(Statement stm) throws SQLException {
    stm.executeUpdate(""
      + "ALTER TABLE PARIVA ("
+ "ADD TAXTYPE CHAR(2) NOT NULL,"
+ "ADD FOREIGN KEY (TAXTYPE) REFERENCES TAXTYPES)"
    );
    stm.executeUpdate(""
      + "COMMENT ON PARIVA.TAXTYPE IS "
      + "'Facturae: tipo de impuesto'"
    );
    // Sets tax type '01' on every PARIVA row, including the rows that existed before the column
    // was added.
    stm.executeUpdate(""
      + "UPDATE PARIVA SET TAXTYPE='01'"
    );
  }

  private void alterIvasrep(Statement stm) throws SQLException {
    // Unlike PARIVA, the tax type here is nullable and is left unset for existing rows.
    stm.executeUpdate(""
      + "ALTER TABLE IVASREP ("
+ "ADD 20 TAXTYPE  CHAR(2),"
+ "ADD 21 TXTLEGAL LONG CHAR,"
+ "ADD FOREIGN KEY (TAXTYPE) REFERENCES TAXTYPES)"
    );
    stm.executeUpdate(""
      + "COMMENT ON IVASREP.TAXTYPE IS "
      + "'Facturae: tipo de impuesto'"
    );
    stm.executeUpdate(""
      + "COMMENT ON IVASREP.TXTLEGAL IS "
      + "'Facturae: texto legal'"
    );
  }

  private void alterClientes(Statement stm) throws SQLException {
    // If FACETIPO already exists, the ALTER drops the foreign key and both columns and re-adds
    // them. The foreign key is dropped before FACEBANCO because it references that column.
    boolean alterTable = columnExists("CLIENTES","FACETIPO");
    StringBuilder sql = new StringBuilder();
    sql.append("ALTER TABLE CLIENTES (");
    if (alterTable) {
      sql.append("DROP FOREIGN KEY (FACEBANCO) REFERENCES BANCOS,");
      sql.append("DROP FACETIPO,");
      sql.append("DROP FACEBANCO,");
    }
    sql.append("ADD 26 FACETIPO  CHAR NOT NULL,");
    sql.append("ADD 27 FACEBANCO INTEGER,");
    sql.append("ADD FOREIGN KEY (FACEBANCO) REFERENCES BANCOS)");
    stm.executeUpdate(sql.toString());
    stm.executeUpdate(""
      + "COMMENT ON CLIENTES.FACETIPO IS "
      + "'Factura-e: persona J:Jurídica / F:Física'"
    );
    stm.executeUpdate(""
      + "COMMENT ON CLIENTES.FACEBANCO IS "
      + "'Factura-e: banco para pago por transferencia'"
    );
    // FACETIPO is derived only when the column did not exist before this run.
    if (!alterTable) {
      updateClientFaceType(stm);
    }
  }

  private void updateClientFaceType(Statement stm) throws SQLException {
    try (
      PreparedStatement pstm = prepareStatement(
        "UPDATE CLIENTES SET FACETIPO=? WHERE CODIGO=?"
      )
    ) {
      // Joins each client with its contact row of type 'C' that shares the same CODIGO; clients
      // without such a contact are not visited.
      ResultSet rset = stm.executeQuery(""
        + "SELECT CODIGO,C.DNICIF"
        + " FROM CLIENTES,CONTACTOS C"
        + " WHERE 'C'=C.TIPO"
        + " AND CODIGO=C.CODIGO"
        + " ORDER BY CODIGO"
      );
      while (rset.next()) {
        // A DNICIF that passes the NIF check marks the client as F (natural person); any value
        // that fails it becomes J (legal person).
        pstm.setObject(
          1,
          TaxIdValidator.isValidNif(rset.getString("C.DNICIF")) ? "F" : "J"
        );
        pstm.setObject(2,rset.getObject("CODIGO"));
        // An update that touches no row means the selected CODIGO no longer matches a client, and
        // the whole upgrade is aborted with an SQLException.
        if (pstm.executeUpdate() == 0) {
          throw new SQLException();
        }
      }
    }
  }

  private void createCliFaceRol(Statement stm) throws SQLException {
    // An existing CLIFACEROL is left untouched, including its column layout.
    if (tableExists("CLIFACEROL")) {
      return;
    }
    // CODPAIS is created with three characters here, and rows are deleted along with their client
    // through ON DELETE CASCADE.
    stm.executeUpdate(""
      + "CREATE TABLE CLIFACEROL ("
+ "CLIENTE   INTEGER NOT NULL,"
+ "ROL       CHAR(2) NOT NULL,"
+ "CENTRO    CHAR(10) NOT NULL,"
+ "NOMBRE    CHAR(40) NOT NULL,"
+ "DOMICILIO CHAR(80) NOT NULL,"
+ "CPOSTAL   CHAR(8) NOT NULL,"
+ "POBLACION CHAR(50) NOT NULL,"
+ "PROVINCIA CHAR(20) NOT NULL,"
+ "CODPAIS   CHAR(3) NOT NULL,"
+ "PRIMARY KEY (CLIENTE,ROL),"
+ "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES ON DELETE CASCADE)"
    );
    stm.executeUpdate(""
      + "COMMENT ON CLIFACEROL IS "
      + "'Factura-e: centros administrativos'"
    );
  }
}
