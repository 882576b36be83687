/*
 * Stores and reads SAVEDATA records keyed by type and code, driven by operation arrays passed to
 * runArray. Insert, update and delete write the table directly. Select loads a record's DATA map,
 * adds values looked up in other tables according to the given column and child configurations,
 * and stores it in the shared one-row result. insert and select set the dirty flag, and fetchRow
 * hands the row out once; update and delete do not touch the flag.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;
import lib.util.XMap;

public class SaveDataTable extends RowTypedSession {
	
	private static final SQLRowType rowType;
	static {
		rowType = new SQLRowType();
		rowType.add("CODE", Types.INTEGER);
		rowType.add("NAME", Types.CHAR);
		rowType.add("DATA", Types.STRUCT);
	}
	private boolean dirty;
	private final SQLRow row = newRowOf(rowType);
	
	// MODOS:
	// INSERT, <type>, name, data
	// UPDATE, <type>, code, name, data
	// DELETE, <type>, code
	// SELECT, <type>, code, columns, children
	
	@Override
	public void runArray(XArray params) throws SQLException {
		Iterator<Object> i = params.iterator();
		final String oper = (String) i.next();
		final String type = (String) i.next();
		switch (oper) {
		case "INSERT":
			insert(type, i);
			break;
		case "UPDATE":
			update(type, i);
			break;
		case "DELETE":
			delete(type, i);
			break;
		case "SELECT":
			select(type, i);
			break;
		default:
			throw new AssertionError();
		}
	}
	
	private void insert(String type, Iterator<Object> i) throws SQLException {
		// name, data
		String name = (String) i.next();
		XMap data = (XMap) i.next();
		assert !i.hasNext();
		try (PreparedStatement pst = prepareInsert("SAVEDATA", "TYPE", "NAME", "DATA", "INDEX", "TYPE", "CODE")) {
			int idx=1;
			pst.setObject(idx++, type);
			pst.setObject(idx++, name);
			pst.setObject(idx++, data);
			// The int that executeUpdate returns is stored as the record's CODE; NAME and DATA are
			// nulled so the fetched row carries only the code.
			int code = pst.executeUpdate();
			row.set("CODE",  code);
			row.setNull("NAME");
			row.setNull("DATA");
			dirty=true;
		}
	}
	
	private void update(String type, Iterator<Object> i) throws SQLException {
		// code, name, data
		Integer code = (Integer) i.next();
		String name = (String) i.next();
		XMap data = (XMap) i.next();
		assert !i.hasNext();
		try (PreparedStatement pst = prepare("UPDATE SAVEDATA SET NAME=?,DATA=? WHERE TYPE=? AND CODE=?")) {
			int idx=1;
			pst.setObject(idx++, name);
			pst.setObject(idx++, data);
			pst.setObject(idx++, type);
			pst.setObject(idx++, code);
			// Zero affected rows means no record matches the type and code, and this is reported
			// as an error; delete does the same.
			if (pst.executeUpdate()==0) {
				throw new SQLException("No se ha podido actualizar.");
			}
		}
	}
	
	private void delete(String type, Iterator<Object> i) throws SQLException {
		// code
		Integer code = (Integer) i.next();
		assert !i.hasNext();
		try (PreparedStatement pst = prepare("DELETE FROM SAVEDATA WHERE TYPE=? AND CODE=?")) {
			pst.setObject(1, type);
			pst.setObject(2, code);
			if (pst.executeUpdate()==0) {
				throw new SQLException("No se ha podido borrar.");
			}
		}
	}
	
	private void select(String type, Iterator<Object> i) throws SQLException {
		// code, columns, children
		Integer code = (Integer) i.next();
		XArray cols = (XArray) i.next();
		XMap children = (XMap) i.next();
		assert !i.hasNext();
		// Order matters: loadRow fills CODE and NAME, fillRows adds looked-up columns, and
		// fillChildren rebuilds the child lists before DATA is set.
		XMap data = loadRow(type, code);
		fillRows(data, cols);
		fillChildren(data, children);
		row.set("DATA", data);
		dirty=true;
	}
	
	private XMap loadRow(String type, Integer code) throws SQLException {
		try (PreparedStatement pst = prepare("SELECT NAME,DATA FROM SAVEDATA WHERE TYPE=? AND CODE=?")) {
			pst.setObject(1, type);
			pst.setObject(2, code);
			ResultSet rs = pst.executeQuery();
			if (!rs.next()) {
				throw new SQLException("No se ha encontrado el registro.");
			}
			row.set("CODE", code);
			row.set("NAME", rs.getString("NAME"));
			return (XMap) rs.getObject("DATA");
		}
	}
	
	private void fillRows(XMap data, XArray cols) throws SQLException {
		for (Object i:cols) {
			fillRow(data, (XMap) i);
		}
	}
	
	/**
	 * Each config names a table (NAME), its KEY columns and a COLUMNS map from table column to
	 * data key. Every KEY column must also be in COLUMNS, since its data key supplies the
	 * parameter. For example, NAME=CLIENTS, KEY=[ID], COLUMNS={ID=clientId, NAME=clientName} runs
	 * SELECT ID,NAME FROM CLIENTS WHERE ID=? bound to data's clientId.
	 */
	private void fillRow(XMap data, XMap rcols) throws SQLException {
		String name = rcols.getString("NAME");
		XArray key = (XArray) rcols.get("KEY");
		XMap kmap = (XMap) rcols.get("COLUMNS");
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		for (Object i:kmap.keySet()) {
			sql.append(i+",");
		}
		sql.setLength(sql.length()-1);
		sql.append(" FROM "+name+" WHERE ");
		String where = " AND ";
		for (Object i:key) {
			sql.append(i+"=?"+where);
		}
		sql.setLength(sql.length()-where.length());
		try (PreparedStatement pst = prepare(sql.toString()) ) {
			for (int i=0; i<key.size(); i++) {
				pst.setObject(i+1, data.get((String) kmap.get((String) key.get(i))));
			}
			ResultSet rs = pst.executeQuery();
			// Only the first matching row is copied into data; with no match, data is left
			// unchanged.
			if (rs.next()) {
				for (Object o:kmap.entrySet()) {
					Map.Entry pair = (Map.Entry) o;
					data.put((String) pair.getValue(), rs.getObject((String) pair.getKey()));
				}
			}
		}
	}
	
	
	private void fillChildren(XMap data, XMap children) throws SQLException {
		for (Object o:children.entrySet()) {
			Map.Entry i = (Map.Entry) o;
			fillChild(data, (String) i.getKey(), (XMap) i.getValue());
		}
	}
	
	/**
	 * Stored child rows hold only the columns without a dot, and each dotted column gets a null
	 * slot, so COLUMNS [A, T.B, C] turns [1, 3] into [1, null, 3]. The FKEYS lookups then fill
	 * those slots, and the rebuilt list replaces the original under the same key. A missing list
	 * is skipped.
	 */
	private void fillChild(XMap data, String key, XMap config) throws SQLException {
		XArray rows = (XArray) data.get(key);
		if (rows==null) {
			return;
		}
		XArray cols = (XArray) config.get("COLUMNS");
		XArray fkey = (XArray) config.get("FKEYS");
		XArray newRows = new XArray();
		for (Object o:rows) {
			XArray i = (XArray) o;
			XArray j = new XArray();
			int idx=0;
			for (Object c:cols) {
				String k = (String) c;
				// columns with a dot are filled later from their foreign key
				boolean special = k.indexOf('.')!=-1;
				j.add(special ? null : i.get(idx++));
			}
			newRows.add(j);
		}
		for (Object i:fkey) {
			fillByForeignKey(newRows, (XMap) i);
		}
		data.put(key, newRows);
	}
	
	/**
	 * TABLE, KEY, COLSMAP and a COLUMNS select-list string drive one query per child row; COLSMAP
	 * maps each key and result column name to its slot index in the row.
	 */
	private void fillByForeignKey(XArray rows, XMap config) throws SQLException {
		// table, key, colsmap, columns
		String name = config.getString("TABLE");
		XArray key = (XArray) config.get("KEY");
		XMap colsmap = (XMap) config.get("COLSMAP");
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT "+config.getString("COLUMNS"));
		sql.append(" FROM "+name+" WHERE ");
		String where = " AND ";
		for (Object i:key) {
			sql.append(i+"=?"+where);
		}
		sql.setLength(sql.length()-where.length());
		try (PreparedStatement pst = prepare(sql.toString()) ) {
			for (Object o:rows) {
				XArray i = (XArray) o;
				int idx = 1;
				for (Object j:key) {
					pst.setObject(idx++, i.get((int) colsmap.get((String) j)));
				}
				ResultSet rs = pst.executeQuery();
				ResultSetMetaData metaData = rs.getMetaData();
				int count = metaData.getColumnCount();
				while (rs.next()) {
					for (int j=1; j<=count; j++) {
						String column = metaData.getColumnName(j);
						Object val = rs.getObject(j);
						// Each returned column is written to the slot COLSMAP gives for its name;
						// a non-null return from set aborts with AssertionError.
						if (null!=i.set((Integer) colsmap.get(column), val)) {
							throw new AssertionError();
						}
					}
				}
			}
		}
	}

	@Override
	public SQLRow fetchRow() {
		// Returns the row only on the first call after insert or select, then null until one of
		// them runs again.
		boolean d = dirty;
		dirty = false;
		return d ? row : null;
	}

}
