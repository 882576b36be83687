/*
 * Adds a not-null one-character FACETIPO column to EMPRESAS and sets it for each company: F when
 * its DNICIF passes TaxIdValidator.isValidNif, J otherwise. A second statement runs the updates
 * while the first still holds the open result set.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AddInvoiceTypeStep extends DbTask
{ @Override public void execute() throws SQLException
  { try (Statement st=createStatement())
    { try (PreparedStatement ps=prepareStatement("UPDATE EMPRESAS SET FACETIPO=? WHERE CODIGO=?"))
      { st.executeUpdate("ALTER TABLE EMPRESAS (ADD 10 FACETIPO CHAR NOT NULL)");
        st.executeUpdate("COMMENT ON EMPRESAS.FACETIPO IS "+
          "'Factura-e: persona J:Jurídica / F:Física'");
        ResultSet rs=st.executeQuery("SELECT CODIGO,DNICIF FROM EMPRESAS");
        while (rs.next())
        { ps.setObject(1,TaxIdValidator.isValidNif(rs.getString("DNICIF"))?"F":"J");
          ps.setObject(2,rs.getObject("CODIGO"));
          // An update that touches no row ends the step with an SQLException rather than leaving
          // that company without a value.
          if (ps.executeUpdate()==0) throw new SQLException();
        }
      }
    }
  }
}
