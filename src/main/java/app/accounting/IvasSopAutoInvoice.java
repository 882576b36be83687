package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Adds the NOT NULL DOCAUTO flag to IVASSOP, which says whether the document is calculated
 * automatically as a self-invoice, and sets it FALSE on every existing row.
 */
public class IvasSopAutoInvoice extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      st.executeUpdate("ALTER TABLE IVASSOP (ADD 12 DOCAUTO BIT NOT NULL)");
      st.executeUpdate("COMMENT ON IVASSOP.DOCAUTO IS 'Calcular documento automáticamente (autofactura)'");
      st.executeUpdate("UPDATE IVASSOP SET DOCAUTO=FALSE");
    }
  }
}
