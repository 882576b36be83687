/*
 * Introduces a fourth VAT type. It registers code 4 in IVATIPOS at 5% with a 0.625 surcharge and
 * copies its account columns from type 3. It then adds the type-4 base, rate and amount columns to
 * IVAREP and IVASOP, and a rate column to IVASREP and IVASSOP. All steps share one Statement and
 * run in this order.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
 Añade las columnas para soportar IVA tipo 4 = 5,00%
 Actualizar IVASREP para IVAPOR4
*/
public class IvaTypeFourMigration extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      updateIvaTipos(st);
      addIvaFourColumns(st, "IVAREP",30);
      addIvaFourColumns(st, "IVASOP",28);
      addIvaPor4Column(st,  "IVASREP",16);
      addIvaPor4Column(st,  "IVASSOP",17);
    }
  }

  private void updateIvaTipos(Statement st) throws SQLException {
    try (PreparedStatement pst = prepareStatement(
           "UPDATE IVATIPOS SET CIVAR=?,CIVAS=?,CRECR=?,CRECS=?,CIVARD=?,CIVASD=? WHERE CODIGO=4")) {
      // PORCENT and REQUIV are redeclared as plain DECIMAL before the insert, which stores the
      // three-decimal surcharge 0.625.
      st.executeUpdate(
           "ALTER TABLE IVATIPOS ("
        +     "ALTER PORCENT DECIMAL NOT NULL,"
        +     "ALTER REQUIV  DECIMAL NOT NULL)");
      st.executeUpdate(
           "INSERT INTO IVATIPOS (CODIGO,PORCENT,REQUIV,CIVAR,CIVAS,CRECR,CRECS) "
          +"VALUES (4,5,0.625,'4770','4720','4770','4720')");
      // This requires a type-3 row; the result of next() is ignored, so without one, getObject
      // throws. The account values inserted above ('4770', '4720') are then overwritten by type
      // 3's values.
      ResultSet rs = st.executeQuery("SELECT CIVAR,CIVAS,CRECR,CRECS,CIVARD,CIVASD FROM IVATIPOS WHERE CODIGO=3");
      rs.next();
      // The SELECT lists the columns in the same order as the UPDATE placeholders, so column i
      // fills parameter i: 1 CIVAR through 6 CIVASD.
      for (int i=1; i<=rs.getMetaData().getColumnCount(); i++)
        pst.setObject(i, rs.getObject(i));
      pst.executeUpdate();
    }
  }

  /**
   * The number after each ADD counts up from index. IVAREP with 30 gets 30 to 35, and IVASOP with
   * 28 gets 28 to 33. The DUA columns use the fixed numbers 67 to 69 whatever the index. Rates are
   * plain DECIMAL and bases and amounts DECIMAL(2). Rates 1 to 3 are redeclared the same way.
   */
  private void addIvaFourColumns(Statement st, String table, int index) throws SQLException {
    boolean ivasop = "IVASOP".equals(table);
    int i = index;
    StringBuilder add = new StringBuilder();
    add.append("ALTER TABLE "+table+" (");
    add.append("ADD "+(i++)+" IVABIM4 DECIMAL(2) NOT NULL,");
    add.append("ADD "+(i++)+" IVAPOR4 DECIMAL NOT NULL,");
    add.append("ADD "+(i++)+" IVAIMP4 DECIMAL(2) NOT NULL,");
    add.append("ADD "+(i++)+" RECBIM4 DECIMAL(2) NOT NULL,");
    add.append("ADD "+(i++)+" RECPOR4 DECIMAL NOT NULL,");
    add.append("ADD "+(i++)+" RECIMP4 DECIMAL(2) NOT NULL,");
    if (ivasop) {
      add.append("ADD 67 DUABIM4 DECIMAL(2) NOT NULL,");
      add.append("ADD 68 DUAPOR4 DECIMAL NOT NULL,");
      add.append("ADD 69 DUAIMP4 DECIMAL(2) NOT NULL,");
      add.append("ALTER DUAPOR1 DECIMAL NOT NULL,");
      add.append("ALTER DUAPOR2 DECIMAL NOT NULL,");
      add.append("ALTER DUAPOR3 DECIMAL NOT NULL,");
    }
    add.append("ALTER IVAPOR1 DECIMAL NOT NULL,");
    add.append("ALTER RECPOR1 DECIMAL NOT NULL,");
    add.append("ALTER IVAPOR2 DECIMAL NOT NULL,");
    add.append("ALTER RECPOR2 DECIMAL NOT NULL,");
    add.append("ALTER IVAPOR3 DECIMAL NOT NULL,");
    add.append("ALTER RECPOR3 DECIMAL NOT NULL)");
    st.executeUpdate(add.toString());
    // Comentarios
    st.executeUpdate("COMMENT ON "+table+".IVABIM4 IS 'Base imponible IVA tipo 4'");
    st.executeUpdate("COMMENT ON "+table+".IVAPOR4 IS 'Porcentaje IVA tipo 4'");
    st.executeUpdate("COMMENT ON "+table+".IVAIMP4 IS 'Importe IVA tipo 4'");
    st.executeUpdate("COMMENT ON "+table+".RECBIM4 IS 'Base imponible recargo tipo 4'");
    st.executeUpdate("COMMENT ON "+table+".RECPOR4 IS 'Porcentaje recargo tipo 4'");
    st.executeUpdate("COMMENT ON "+table+".RECIMP4 IS 'Importe recargo tipo 4'");
    // Valores iniciales de las nuevas columnas NOT NULL
    add.setLength(0);
    add.append("UPDATE "+table+" SET ");
    add.append("IVABIM4=0,IVAPOR4=0,IVAIMP4=0,");
    add.append("RECBIM4=0,RECPOR4=0,RECIMP4=0");
    if (ivasop)
      add.append(",DUABIM4=0,DUAPOR4=0,DUAIMP4=0");
    st.executeUpdate(add.toString());
  }

  /**
   * Adds a nullable IVAPOR4 and makes IVAPOR1 to IVAPOR3 plain nullable DECIMAL. IVASREP is called
   * with 16 and IVASSOP with 17.
   */
  private void addIvaPor4Column(Statement st, String table, int index) throws SQLException {
    st.executeUpdate(
           "ALTER TABLE "+table+" ("
        +     "ADD "+(index)+" IVAPOR4 DECIMAL,"
        +     "ALTER IVAPOR1 DECIMAL,"
        +     "ALTER IVAPOR2 DECIMAL,"
        +     "ALTER IVAPOR3 DECIMAL)");
  }
}
