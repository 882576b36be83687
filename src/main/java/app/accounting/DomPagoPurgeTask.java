/*
 * Deletes a DOMPAGOS row by code together with every TALONARIO entry indexed under that code.
 * processArray prepares the statements and a ChequeDeleter on first use and passes each matching
 * cheque key to the deleter. It then removes the DOMPAGOS row itself, failing with an SQLException
 * when that row does not exist.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;

public class DomPagoPurgeTask extends SqlSession {

    private PreparedStatement deleteDomStmt;
    private PreparedStatement selectTalonarioStmt;

    /**
     * Created once and attached to this session; it removes each cheque by its TIPO, BANCO, SERIE,
     * NUMERO key.
     */
    private ChequeDeleter talonarioHandler;

    @Override
    public void processArray(XArray args) throws SQLException {
        assert args.size() == 1;
        Integer dompagoCode = (Integer)args.get(0);

        prepareStatements();

        selectTalonarioStmt.setObject(1, dompagoCode);
        ResultSet rset = selectTalonarioStmt.executeQuery();
        while (rset.next()) {
            talonarioHandler.deleteCheque(
                rset.getString("TIPO"),
                (Integer)rset.getObject("BANCO"),
                rset.getString("SERIE"),
                (Integer)rset.getObject("NUMERO"));
        }

        // Runs after the cheque loop, so the cheques are gone before the row they point to; a zero
        // count means the code was unknown.
        deleteDomStmt.setObject(1, dompagoCode);
        if (deleteDomStmt.executeUpdate() == 0)
            throw new SQLException();
    }

    private void prepareStatements() {
        if (selectTalonarioStmt == null) {
            String sql =
                "SELECT TIPO,BANCO,SERIE,NUMERO FROM TALONARIO "+
                "ORDER BY DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO "+
                    "INDEX DOMPAGO=?";
            selectTalonarioStmt = prepare(sql);
        }

        if (deleteDomStmt == null)
            deleteDomStmt = prepare("DELETE FROM DOMPAGOS WHERE CODIGO=?");

        if (talonarioHandler == null) {
            talonarioHandler = new ChequeDeleter();
            talonarioHandler.attach(this);
        }
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(deleteDomStmt);
        deleteDomStmt = null;
        closeQuietly(selectTalonarioStmt);
        selectTalonarioStmt = null;
        closeQuietly(talonarioHandler);
    }
}
