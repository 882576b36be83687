/*
 * Fetches one page of rows ordered by a list of order keys, plus earlier rows read by a second
 * query with every sort direction reversed. The rows are kept in a deque that `fetchRow` drains
 * from the front. `values` carries the parameters of the table, join and filter text, followed by
 * order-key values: the first `fixedCount` act as equalities and the rest as lower bounds.
 * `buildQuery` turns these into an INDEX clause, optionally followed by explicit lower and upper
 * bounds. Both queries run as WEBUSER. An empty row from `newRow()` is placed between the earlier
 * rows and the page.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.ArrayDeque;
import lib.util.XArray;

/**
 * Consulta paginada por claves de orden. Además de la página solicitada, obtiene
 * con una consulta en sentido inverso los registros anteriores a ella.
 */
public class PagedQuery extends RowTypedSession {

    /**
     * Shared by every `buildQuery` call and reset at its start.
     */
    private StringBuilder sql = new StringBuilder();
    private ArrayDeque buffer = new ArrayDeque();
    /**
     * Together with `lastOrder`, which holds the select column list, this decides when the row
     * type must be rebuilt from metadata.
     */
    private String lastTable;
    private String lastOrder;

    @Override
    public void processArray(XArray cmd) throws SQLException {
        Iterator<?> it = cmd.iterator();
        int pageSize = (Integer) it.next();
        int prefetch = (Integer) it.next();
        String table = (String) it.next();
        String keyColumns = (String) it.next();
        String joinCondition = (String) it.next();
        String filter = (String) it.next();
        String orderColumns = (String) it.next();
        int fixedCount = (Integer) it.next();
        XArray values = (XArray) it.next();
        XArray lower = null, upper = null;
        if (it.hasNext()) {
            lower = (XArray) it.next();
            upper = (XArray) it.next();
            assert !it.hasNext();
        }
        // `sudoEndFor` in the finally block restores the session user even when the query fails.
        String user = "WEBUSER";
        sudoBeginFor(user);
        try {
            queryPage(pageSize, prefetch, table, keyColumns,
                joinCondition, filter, orderColumns, fixedCount, values, lower, upper);
        }
        finally {
            sudoEndFor(user);
        }
    }

    private void queryPage(int pageSize, int prefetch, String table, String keyColumns, String joinCondition,
                           String filter, String orderColumns, int fixedCount, XArray values, XArray lower, XArray upper)
                           throws SQLException {
        // Counts the '?' placeholders outside quotes, so `values` must start with exactly that
        // many WHERE parameters.
        int whereCount = countParams(table) + countParams(joinCondition) + countParams(filter);
        buffer.clear();
        String[] keys = splitText(keyColumns);
        StringTokenizer tk = new StringTokenizer(orderColumns, ",");
        String[] orderKeys = new String[tk.countTokens()];
        boolean[] desc = new boolean[orderKeys.length];
        parseOrder(tk, orderKeys, desc);
        // Se eliminan los valores nulos finales que sobran tras los fijos.
        trimArray(values, whereCount, fixedCount);
        try (PreparedStatement statement = buildQuery(false, table, keys, joinCondition, filter, orderKeys, desc,
                                                      fixedCount, values, whereCount, lower, upper)) {
            statement.setFetchSize(pageSize);
            ResultSet resultSet = statement.executeQuery();
            // On the first call `lastTable` is null, so the first test is true and `lastOrder` is
            // never read while still null.
            if (!table.equals(lastTable) || !lastOrder.equals(keyColumns)) {
                SQLRowType rowType = new SQLRowType();
                ResultSetMetaData meta = resultSet.getMetaData();
                int columnCount = meta.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    rowType.add(meta.getColumnName(i), meta.getColumnType(i));
                }
                lastTable = table;
                lastOrder = keyColumns;
                setRowType(rowType);
            }
            while (buffer.size() < pageSize && resultSet.next()) {
                buffer.addLast(readRow(resultSet));
            }
        }
        // The page's first row, or null if empty, later seeds the reversed query and detects
        // whether that query returns this same row first.
        SQLRow prevRow = (buffer.isEmpty() ? null : (SQLRow) buffer.getFirst());
        // Empty marker row placed before the page; `pageSize` grows by one to count it.
        buffer.addFirst(newRow());
        pageSize += 1;
        // With a full page and no prefetch requested, the reversed query is skipped.
        if (buffer.size() >= pageSize && prefetch <= 0) {
            return;
        }
        // Appends the first row's values for the order keys not already in `values`, so the
        // reversed query is bound to that row's position.
        padArray(values, whereCount, prevRow, orderKeys);
        // Consulta en sentido inverso, con los límites intercambiados.
        try (PreparedStatement statement = buildQuery(true, table, keys, joinCondition, filter, orderKeys, desc, fixedCount,
                                                      values, whereCount, upper, lower)) {
            // Fetches enough rows to fill the page or to satisfy `prefetch`, plus one that may
            // repeat `prevRow`.
            statement.setFetchSize(1 + Math.max(prefetch, pageSize - buffer.size()));
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int count = 0;
                if (!sameKeys(orderKeys, prevRow, resultSet)) {
                // El primer registro previo no era el mismo.
                    buffer.addFirst(readRow(resultSet));
                    count++;
                }
                // Each earlier row goes to the front, so the final order is earlier rows, marker,
                // then page rows.
                while ((buffer.size() < pageSize || count < prefetch) && resultSet.next()) {
                    buffer.addFirst(readRow(resultSet));
                    count++;
                }
            }
        }
        // Worked case with `pageSize` 10 (11 with the marker) and `prefetch` 0: a forward read of
        // 7 rows gives 8 entries, 3 earlier rows are added, and this loop keeps at most 11 by
        // dropping page rows from the end.
        while (buffer.size() > pageSize + Math.max(prefetch, 0)) {
            buffer.removeLast();
        }
    }

    private int countParams(String text) {
        int count = 0;
        if (text == null) {
            return count;
        }
        int length = text.length();
        boolean quoted = false;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // Each single quote toggles quoted state, so in "a=? AND b='?'" only one parameter is
            // counted.
            if (c == '\'') {
                quoted = !quoted;
                continue;
            }
            if (!quoted && c == '?') {
                count += 1;
            }
        }
        return count;
    }

    private void parseOrder(StringTokenizer tk, String[] keys, boolean[] desc) {
        for (int i = 0; i < keys.length; i++) {
            // Items must be split by commas only; a space begins the direction, so "A,B DESC"
            // gives keys A and B with B descending.
            String token = tk.nextToken();
            int pos = token.indexOf(' ');
            if (pos == -1) {
                keys[i] = token;
                desc[i] = false;
            }
            else {
            // El único modificador aceptado es "DESC".
                assert token.substring(pos + 1).trim().equals("DESC");
                keys[i] = token.substring(0, pos);
                desc[i] = true;
            }
        }
    }

    private void trimArray(XArray values, int whereCount, int fixedCount) {
        // Only trailing nulls beyond the WHERE and fixed values are removed; the first non-null
        // stops the trim.
        int limit = fixedCount + whereCount;
        while (values.size() > limit) {
            int pos = values.size() - 1;
            if (values.get(pos) != null) {
                break;
            }
            values.remove(pos);
        }
    }

    private void padArray(XArray values, int whereCount, SQLRow row, String[] orderKeys) {
        if (row == null) {
            return;
        }
        int limit = whereCount + orderKeys.length;
        while (values.size() < limit) {
            // The index `values.size() - whereCount` selects the next order key whose value is
            // still missing.
            values.add(row.get(orderKeys[values.size() - whereCount]));
        }
    }

    private boolean sameKeys(String[] orderKeys, SQLRow row, ResultSet resultSet) throws SQLException {
        if (row == null) {
            return false;
        }
        for (String key : orderKeys) {
            // The rows count as the same only if every order key matches.
            if (!equalValues(row.get(key), resultSet.getObject(key))) {
                return false;
            }
        }
        return true;
    }

    private SQLRow readRow(ResultSet resultSet) throws SQLException {
        SQLRow row = newRow();
        // Copies columns by position, relying on the current row type matching the select list.
        int columnCount = row.getType().getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            row.set(i, resultSet.getObject(i));
        }
        return row;
    }

    private PreparedStatement buildQuery(boolean inverse, String table, String[] keys,
            String joinCondition, String filter, String[] orderKeys, boolean[] desc, int fixedCount,
            XArray values, int whereCount, XArray lower, XArray upper) throws SQLException {
        sql.setLength(0);
        sql.append("SELECT ");
        sql.append(keys[0]);
        for (int i = 1; i < keys.length; i++) {
            sql.append("," + keys[i]);
        }
        sql.append(" FROM ");
        sql.append(table);
        // The filter is parenthesized only when a join condition precedes it.
        if (joinCondition != null || filter != null) {
            sql.append(" WHERE ");
            if (joinCondition != null) {
                sql.append(joinCondition);
                if (filter != null) {
                    sql.append(" AND (");
                }
            }
            if (filter != null) {
                sql.append(filter);
                if (joinCondition != null) {
                    sql.append(')');
                }
            }
        }
        sql.append(" ORDER BY ");
        sql.append(orderKeys[0]);
        // En la consulta inversa se invierte el sentido de cada clave de orden.
        if (inverse ^ desc[0]) {
            sql.append(" DESC");
        }
        for (int i = 1; i < orderKeys.length; i++) {
            sql.append("," + orderKeys[i]);
            if (inverse ^ desc[i]) {
                sql.append(" DESC");
            }
        }
        // The number of order-key values after the WHERE parameters; for example, `whereCount` 1
        // with 3 values gives 2.
        int lowerCount = (values == null ? 0 : values.size()) - whereCount;
        int count = whereCount;
        if (lowerCount > 0 || lower != null || upper != null) {
            sql.append(" INDEX ");
        }
        // Queries with fewer than `fixedCount` or more than `orderKeys.length` key values are
        // rejected with the SQL text as the message.
        if (fixedCount <= lowerCount && lowerCount <= orderKeys.length) {
            if (fixedCount > 0) {
                for (int i = 0; i < fixedCount; i++) {
                    // A comma is added only after a previous condition, so the first one follows "
                    // INDEX " directly.
                    if (sql.charAt(sql.length() - 1) == '?') {
                        sql.append(",");
                    }
                    sql.append(orderKeys[i] + "=?");
                    count++;
                }
            }
            if (fixedCount < lowerCount) {
                for (int i = fixedCount; i < lowerCount; i++) {
                    if (sql.charAt(sql.length() - 1) == '?') {
                        sql.append(",");
                    }
                    sql.append(orderKeys[i] + ">?");
                    count++;
                }
                // When `values` already holds lower bounds, the explicit `lower` is dropped from
                // both the clause and the bindings.
                lower = null;
            }
            if (lower != null) {
                for (int i = 0; i < lower.size(); i++) {
                    if (sql.charAt(sql.length() - 1) == '?') {
                        sql.append(",");
                    }
                    // Explicit bounds start at the first order key after the fixed ones.
                    sql.append(orderKeys[fixedCount + i] + ">?");
                    count++;
                }
            }
            if (upper != null) {
                for (int i = 0; i < upper.size(); i++) {
                    if (sql.charAt(sql.length() - 1) == '?') {
                        sql.append(",");
                    }
                    sql.append(orderKeys[fixedCount + i] + "<?");
                    count++;
                }
            }
            PreparedStatement statement = prepare(sql.toString());
            int index = 1;
            if (values != null) {
                for (Object value : values) {
                    statement.setObject(index++, value);
                }
            }
            if (lower != null) {
                for (Object value : lower) {
                    statement.setObject(index++, value);
                }
            }
            if (upper != null) {
                for (Object value : upper) {
                    statement.setObject(index++, value);
                }
            }
            // Confirms that the placeholders appended match the values bound: `values`, then
            // `lower`, then `upper`.
            if (count != index - 1) {
                throw new SQLException(count + " != " + (index - 1));
            }
            return statement;
        }
        throw new SQLException(sql.toString());
    }

    @Override
    public SQLRow fetchRow() {
        return (buffer.isEmpty() ? null : (SQLRow) buffer.removeFirst());
    }
}
