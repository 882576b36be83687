/*
 * Merges a client's pending receipts into one new group receipt. processArray unpacks an argument
 * array and calls createGroup. createGroup stores the arguments in fields and then runs four steps
 * in order. First it checks and locks the selected receipts and sorts them into two lists. Then it
 * inserts the group row, marks the listed receipts as grouped under it, and deletes any earlier
 * group rows that were broken up. The prepared statements and code lists are shared fields;
 * close() resets them at the start of every createGroup call.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;
import lib.util.XDate;

public class CollectionGrouper extends SqlSession {

	/**
	 * Each statement is prepared lazily on first use and reused inside one createGroup call;
	 * close() closes it and sets it back to null.
	 */
	private PreparedStatement amountQuery, groupQuery, insertGroupStatement, markGroupedStatement, deleteReceiptStatement;
	private Integer groupId;
	private Integer clientId;
	private BigDecimal totalAmount;
	private XDate dueDate, startDate;
	private String document;
	private XDate documentDate;
	private Integer paymentMethod;
	private String managementType;
	private Integer managementCode;
	private Boolean received;
	/**
	 * classifyReceipt fills both lists. markReceiptsGrouped consumes codesToRegroup and
	 * deleteMergedReceipts consumes codesToDelete. close() empties both, so codes from an earlier
	 * call never leak into a new group.
	 */
	private ArrayList codesToRegroup = new ArrayList(), codesToDelete = new ArrayList();
	
	@Override
	public void processArray(final XArray arr) throws SQLException {
		// The array is positional and must hold exactly these eleven values in this order; the
		// last one is an XArray of Integer receipt codes.
		final Iterator it = arr.iterator();
		final Integer clientId = (Integer)it.next();
		final BigDecimal totalAmount = (BigDecimal)it.next();
		final XDate dueDate = (XDate)it.next();
		final XDate startDate = (XDate)it.next();
		final String document = (String)it.next();
		final XDate documentDate = (XDate)it.next();
		final Integer paymentMethod = (Integer)it.next();
		final String managementType = (String)it.next();
		final Integer managementCode = (Integer)it.next();
		final Boolean received = (Boolean)it.next();
		final XArray receipts = (XArray)it.next();
		assert !it.hasNext();
		createGroup(clientId, totalAmount, dueDate, startDate, document, documentDate,
				paymentMethod, managementType, managementCode, received, receipts);
	}

	/**
	 * Returns the groupId field after the group row is inserted and the receipts are updated. Any
	 * failed check throws SQLException before or during the writes.
	 */
	public Integer createGroup(
			final Integer clientId,
			final BigDecimal totalAmount,
			final XDate dueDate,
			final XDate startDate,
			final String document,
			final XDate documentDate,
			final Integer paymentMethod,
			final String managementType,
			final Integer managementCode,
			final Boolean received,
			final XArray receipts) throws SQLException {
		
		this.clientId = clientId;
		this.totalAmount = totalAmount;
		this.dueDate = dueDate;
		this.startDate = startDate;
		this.document = document;
		this.documentDate = documentDate;
		this.paymentMethod = paymentMethod;
		this.managementType = managementType;
		this.managementCode = managementCode;
		this.received = received;
		
		// Cerrar sentencias
		close();
		
		// Comprobar y bloquear cobros seleccionados
		checkAndLockReceipts(receipts);
		
		// Crear grupo de cobro
		insertGroup();
		
		// Marcar cobros como agrupados
		markReceiptsGrouped();
		
		// Borrar cobros reagrupados
		deleteMergedReceipts();
		
		// groupId holds what insertGroupStatement.executeUpdate returned, and the same value was
		// written into GRUPO by markReceiptsGrouped.
		return groupId;
	}
	
	/**
	 * Fails with fewer than two receipt codes, so an empty or single selection never creates a
	 * group. Each code must match a row for this client with SITUACION '0', CAMBIO 1 and the GRUPO
	 * condition; otherwise it throws.
	 */
	private void checkAndLockReceipts(final XArray receipts) throws SQLException {
		
		if (receipts.size() < 2)
			throw new SQLException();
		
		// Crear sentencia
		if (amountQuery == null)
			amountQuery = prepare("SELECT EXCLUSIVE IMPORTE FROM COBROS "
				+ "WHERE CLIENTE=? AND SITUACION='0' AND CAMBIO=1 AND GRUPO=NULL "
				+ "ORDER BY CODIGO INDEX CODIGO=?");
		// The client parameter stays bound for every loop iteration; only parameter 2 changes per
		// receipt.
		amountQuery.setObject(1, clientId);
		
		// Comprobar y bloquear cobros
		BigDecimal sum = DecimalConstants.ZERO;
		// For codes 11 and 12 with IMPORTE 20.00 and 30.00, sum ends at 50.00 and totalAmount must
		// equal it.
		for (final Iterator it = receipts.iterator(); it.hasNext(); ) {
			
			// Seleccionar importe del cobro
			final Integer receiptId = (Integer)it.next();
			amountQuery.setObject(2, receiptId);
			final ResultSet rset = amountQuery.executeQuery();
			// A missing row means the receipt changed state or owner since it was selected, and
			// the whole grouping is rejected.
			if (rset.next()) {
				
				// Agregar a la suma de importes
				final BigDecimal amount = rset.getBigDecimal("IMPORTE");
				sum = sum.add(amount);
				
				// Clasificar cobro según esté agrupado o no
				classifyReceipt(receiptId, amount);
				
			} else {
				
				// Cobro no encontrado
				throw new SQLException("Alguno de los cobros seleccionados ha sido modificado.");
				
			}
			
		}
		
		// Comprobar importe total
		if (totalAmount.compareTo(sum) != 0)
			throw new SQLException("Alguno de los cobros seleccionados ha sido modificado.");
		
	}
	
	/**
	 * A receipt whose code appears as GRUPO on this client's SITUACION '2' rows is an existing
	 * group. Its members go to codesToRegroup and the group row itself goes to codesToDelete. A
	 * receipt without such rows is regrouped directly.
	 */
	private void classifyReceipt(final Integer receiptId, final BigDecimal amount) throws SQLException {
		
		// Seleccionar posibles cobros agrupados (bloqueados)
		if (groupQuery == null)
			groupQuery = prepare("SELECT EXCLUSIVE CODIGO,IMPORTE FROM COBROS "
				+ "WHERE CLIENTE=? AND SITUACION='2' ORDER BY GRUPO INDEX GRUPO=?");
		groupQuery.setObject(1, clientId);
		groupQuery.setObject(2, receiptId);
		final ResultSet rset = groupQuery.executeQuery();
		if (rset.next()) {
			
			// Agregar cobro a la lista de cobros a borrar
			codesToDelete.add(receiptId);
			
			// Agregar cobros agrupados y comprobar suma de importes
			codesToRegroup.add((Integer)rset.getObject("CODIGO"));
			// The member amounts must add up exactly to the group's amount. For a group of 50.00
			// with members 20.00 and 30.00, am becomes 50.00 - 20.00 - 30.00 = 0; any other
			// remainder throws.
			BigDecimal am = amount.subtract(rset.getBigDecimal("IMPORTE"));
			while (rset.next()) {
				codesToRegroup.add((Integer)rset.getObject("CODIGO"));
				am = am.subtract(rset.getBigDecimal("IMPORTE"));
			}
			if (am.signum() != 0)
				throw new SQLException("Alguno de los cobros seleccionados ha sido modificado.");
			
		} else {
			
			// Agregar cobro
			codesToRegroup.add(receiptId);
			
		}
		
	}
	
	/**
	 * A zero total marks the new row as settled: SITUACION '2' with FECHAPAG set to documentDate.
	 * Otherwise the row is pending, with SITUACION '0' and no payment date.
	 */
	private void insertGroup() throws SQLException {
		// Crear sentencia
		if (insertGroupStatement == null)
			insertGroupStatement = prepareInsert("COBROS", "CLIENTE", "FECHAVEN", "FECHAINI", "CAMBIO",
				"IMPORTE", "SITUACION", "FORMAPAGO", "GESTIPO", "GESCODIGO", "DOCUMENTO", "FECHADOC",
				"FECHAPAG", "IMPAGASTO", "RECIBIDO", "INDEX", "CODIGO");
		// Insertar
		final boolean paid = totalAmount.signum() == 0;
		// The values are bound by position, so their order must follow the column list passed to
		// prepareInsert.
		int p = 1;
		insertGroupStatement.setObject(p++, clientId);
		insertGroupStatement.setObject(p++, dueDate);
		insertGroupStatement.setObject(p++, startDate);
		insertGroupStatement.setObject(p++, DecimalConstants.ONE);
		insertGroupStatement.setObject(p++, totalAmount);
		insertGroupStatement.setObject(p++, paid ? "2" : "0");
		insertGroupStatement.setObject(p++, paymentMethod);
		insertGroupStatement.setObject(p++, managementType);
		insertGroupStatement.setObject(p++, managementCode);
		insertGroupStatement.setObject(p++, document);
		insertGroupStatement.setObject(p++, documentDate);
		insertGroupStatement.setObject(p++, paid ? documentDate : null);
		insertGroupStatement.setObject(p++, Boolean.FALSE);
		insertGroupStatement.setObject(p++, received);
		groupId = insertGroupStatement.executeUpdate();
	}
	
	/**
	 * Every regrouped code gets SITUACION '2', the document date as payment date, and the new
	 * groupId. A code that updates no row throws.
	 */
	private void markReceiptsGrouped() throws SQLException {
		
		// Crear sentencia
		if (markGroupedStatement == null)
			markGroupedStatement = prepare("UPDATE COBROS SET SITUACION='2',FECHAPAG=?,GRUPO=?"
					+ " WHERE CODIGO=?");
		
		// Actualizar datos del cobro
		markGroupedStatement.setObject(1, documentDate);
		// Parameters 1 and 2 are the same for every receipt and stay bound across executions, so
		// only parameter 3 is set in the loop.
		markGroupedStatement.setObject(2, groupId);
		for (final Iterator it = codesToRegroup.iterator(); it.hasNext(); ) {
			// Actualizar datos del cobro
			markGroupedStatement.setObject(3, it.next());
			if (markGroupedStatement.executeUpdate() == 0)
				throw new SQLException();
		}
		
	}
	
	/**
	 * Runs after markReceiptsGrouped, so the members of each dissolved group already point at the
	 * new group before the old group row is deleted.
	 */
	private void deleteMergedReceipts() throws SQLException {
		
		// Crear sentencia
		if (deleteReceiptStatement == null)
			deleteReceiptStatement = prepare("DELETE FROM COBROS WHERE CODIGO=?");
		
		for (final Iterator it = codesToDelete.iterator(); it.hasNext(); ) {
			// Borrar registro
			deleteReceiptStatement.setObject(1, it.next());
			if (deleteReceiptStatement.executeUpdate() == 0)
				throw new SQLException();
		}
		
	}

	@Override
	public void close() throws SQLException {
		// Clearing the lists here is what makes each createGroup call start with empty code lists.
		codesToDelete.clear();
		codesToRegroup.clear();
		closeQuietly(amountQuery); amountQuery = null;
		closeQuietly(groupQuery); groupQuery = null;
		closeQuietly(insertGroupStatement); insertGroupStatement = null;
		closeQuietly(markGroupedStatement); markGroupedStatement = null;
		closeQuietly(deleteReceiptStatement); deleteReceiptStatement = null;
	}
	
}
