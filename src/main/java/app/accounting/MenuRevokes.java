/*
 * Returns, for a company and a user, a sorted set of the menu codes the menu query yields for each
 * one's menu permission. processArray reads the two codes and looks up both permissions. For each
 * permission listed in MENPERMISOS, the query's codes are added to one TreeSet, so results from
 * both merge without duplicates. The set is stored as an XArray in the REVOKES column, which
 * fetchRow returns once per call.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;

import lib.util.XArray;

public class MenuRevokes extends RowTypedSession {
	/**
	 * Exactly two arguments are expected: the company code, then the user code.
	 */
	@Override
	public void processArray(XArray input) throws SQLException {
		Iterator<?> argIter = input.iterator();
		Integer companyCode = (Integer) argIter.next();
		String userCode = (String) argIter.next();
		assert (!argIter.hasNext());
		revokesRow.set("REVOKES", buildRevokes(companyCode, userCode));
		revokesPending = true;
	}

	@Override
	public SQLRow fetchRow() {
		boolean pending = revokesPending;
		revokesPending = false;
		return pending ? revokesRow : null;
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(companyPermStmt);
		companyPermStmt = null;
		closeQuietly(userPermStmt);
		userPermStmt = null;
		closeQuietly(permissionCheckStmt);
		permissionCheckStmt = null;
		closeQuietly(menuLinesStmt);
		menuLinesStmt = null;
	}

	private XArray buildRevokes(Integer companyCode, String userCode)
			throws SQLException {
		// The TreeSet sorts codes and merges duplicates: {A, B} from the company and {B, C} from
		// the user give [A, B, C].
		TreeSet menus = new TreeSet();
		addMenuCodes(menus, companyPermission(companyCode));
		addMenuCodes(menus, userPermission(userCode));
		return new XArray(menus);
	}

	private Integer companyPermission(Integer companyCode) throws SQLException {
		if (companyPermStmt == null)
			companyPermStmt = prepare("SELECT MENPERMISO FROM EMPRESAS WHERE CODIGO=?");
		companyPermStmt.setObject(1, companyCode);
		ResultSet rs = companyPermStmt.executeQuery();
		// A company with no row yields null, which adds no codes.
		return rs.next() ? (Integer) rs.getObject(1) : null;
	}

	/**
	 * A null user code is treated as permission 1 without querying USUARIOS; an unknown user
	 * yields null.
	 */
	private Integer userPermission(String userCode) throws SQLException {
		if (userCode == null)
			return 1;
		if (userPermStmt == null)
			userPermStmt = prepare("SELECT MENPERMISO FROM USUARIOS WHERE USUARIO=?");
		userPermStmt.setObject(1, userCode);
		ResultSet rs = userPermStmt.executeQuery();
		return rs.next() ? (Integer) rs.getObject(1) : null;
	}

	private void addMenuCodes(TreeSet menus, Integer permission)
			throws SQLException {
		// A missing permission, or one absent from MENPERMISOS, contributes nothing.
		if (permission == null || !hasPermission(permission))
			return;
		if (menuLinesStmt == null)
			menuLinesStmt = prepare("SELECT CODIGO FROM MENUS,MENLINEAS L"
					+ " WHERE ?*=L.MENPERMISO AND CODIGO*=L.MENU"
					+ " AND L.MENU=NULL ORDER BY CODIGO");
		menuLinesStmt.setObject(1, permission);
		ResultSet rs = menuLinesStmt.executeQuery();
		while (rs.next())
			menus.add(rs.getString(1));
	}

	private boolean hasPermission(Integer permission) throws SQLException {
		if (permissionCheckStmt == null)
			permissionCheckStmt = prepare("SELECT CODIGO FROM MENPERMISOS WHERE CODIGO=?");
		permissionCheckStmt.setObject(1, permission);
		return permissionCheckStmt.executeQuery().next();
	}

	/**
	 * Each statement is prepared on first use and closed and cleared by close.
	 */
	private PreparedStatement companyPermStmt;
	private PreparedStatement userPermStmt;
	private PreparedStatement permissionCheckStmt;
	private PreparedStatement menuLinesStmt;
	private SQLRow revokesRow = newRowOf(revokesRowType);
	private boolean revokesPending;

	private static final SQLRowType revokesRowType = new SQLRowType();

	static {
		revokesRowType.add("REVOKES", 2003);
	}
}
