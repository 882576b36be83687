/*
 * Sets the management type and code on a list of receipts, but only on receipts that are still
 * pending (SITUACION '0'). Other receipts, and codes that match no row, are skipped without error.
 * The update statement binds the type and code only when it is prepared, which is why close() runs
 * before the loop.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;

public class ReceiptManagementUpdater extends SqlSession {

	private PreparedStatement selectStatusStatement, updateManagementStatement;
	private String managementType;
	private Integer managementCode;
	
	@Override
	public void processArray(final XArray arr) throws SQLException {
		
		Iterator it = arr.iterator();
		managementType = (String)it.next();
		managementCode = (Integer)it.next();
		final XArray receipts = (XArray)it.next();
		// The array must hold exactly the type, the code and the receipt list; any extra element
		// is rejected.
		if (it.hasNext())
			throw new SQLException();
		
		// Cerrar sentencias
		close();
		
		// Actualizar tipo y código de gestión de los cobros
		for (it = receipts.iterator(); it.hasNext(); )
			updateReceiptManagement((Integer)it.next());
		
		// Cerrar sentencias
		close();
		
	}
	
	private void updateReceiptManagement(final Integer receiptId) throws SQLException {
		
		// Seleccionar situación del cobro
		if (selectStatusStatement == null)
			selectStatusStatement = prepare("SELECT EXCLUSIVE SITUACION FROM COBROS WHERE CODIGO=?");
		selectStatusStatement.setObject(1, receiptId);
		ResultSet rset = selectStatusStatement.executeQuery();
		if (rset.next()) {
			
			// Sólo cambiar en los pendientes
			if (rset.getString("SITUACION").equals("0")) {
				
				// Crear sentencia
				if (updateManagementStatement == null) {
					// Parameters 1 and 2 are bound only here and then reused for every receipt. If
					// the statement survived from an earlier call, it would still carry the old
					// type and code, which the close() before the loop prevents.
					updateManagementStatement = prepare("UPDATE COBROS SET GESTIPO=?,GESCODIGO=? WHERE CODIGO=?");
					updateManagementStatement.setObject(1, managementType);
					updateManagementStatement.setObject(2, managementCode);
				}
				// Actualizar cobro
				updateManagementStatement.setObject(3, receiptId);
				// The row was just read under the EXCLUSIVE select, so zero updated rows is
				// treated as a failure.
				if (updateManagementStatement.executeUpdate() == 0)
					throw new SQLException();
				
			}
			
		}
		
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(selectStatusStatement); selectStatusStatement = null;
		closeQuietly(updateManagementStatement); updateManagementStatement = null;
	}

}
