/*
 * Runs one query export away from the event thread. It opens its own connection with the owner's
 * credentials and first stores the current parameter values as the query's defaults. It then
 * writes an optional type row and a header row, and streams rows into a Channel chosen from the
 * dialog's format. Rows come either from the stored SQL or from SQL and iteration functions
 * supplied by the query's script. On every row it checks the dialog's exportThread to detect
 * cancellation. Errors go to dialog.handleError, and the finally block closes the script and calls
 * runChecks to unlock the dialog.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

class QueryExportThread extends Thread {

    private final File outputFile;
    /**
     * Set when run connects and stays null until then; the dialog reads it from the event thread
     * to dispose the session on cancel.
     */
    Connection connection;
    final QueryExportDialog dialog;

    QueryExportThread(QueryExportDialog dialog, File outputFile) {
        this.dialog = dialog;
        this.outputFile = outputFile;
    }

    /**
     * Text output uses a CsvWriter built with an empty string, two nulls and the pattern
     * dd/MM/yyyy. Both CSV variants use the same writer; the type row that sets them apart comes
     * from writeHeader.
     */
    private Channel createWriter() throws IOException {
        if (dialog.isTextOutput()) {
            return new CsvWriter(outputFile, "", null, null, "dd/MM/yyyy");
        }
        switch ((String) dialog.formatCombo.getObject()) {
            case "Excel" -> {
                return new XlsxWriter(outputFile);
            }
            case "CSV", "CSV con tipos" -> {
                return new CsvWriter(outputFile);
            }
            default -> throw new AssertionError();
        }
    }

    @Override
    public void run() {
        // The chained assignment publishes the connection to the dialog and also puts it under
        // try-with-resources, so it closes after the writer.
        try (Connection session = connection = dialog.getOwner().connectWithCredentials()) {
            try (Channel channel = createWriter()) {
                session.setAutoCommit(true);
                // Parameter defaults are saved before the query runs, in autocommit mode, so they
                // are kept even if the export fails later.
                updateParameters();
                if (!dialog.isTextOutput()) {
                    writeHeader(channel);
                }
                writeRows(channel);
            }
        } catch (Exception | AssertionError e) {
            dialog.handleError(e);
        } finally {
            // The script is closed after every run, whether it succeeded or failed.
            if (dialog.queryData.script != null) {
                dialog.queryData.script.close();
            }
            dialog.runChecks();
        }
    }

    private void updateParameters() throws SQLException {
        // One MULTI_UPDATE call sets DEFVAL on the QUERYPAR rows keyed by CODIGO,INDICE. Each row
        // is [formatted value, queryId, 1-based index]; two editors on query 7 give
        // [[v1,7,1],[v2,7,2]].
        try (PreparedStatement statement = connection.prepareStatement("CALL MULTI_UPDATE ('QUERYPAR','DEFVAL=?','CODIGO,INDICE',?)")) {
            int size = dialog.queryData.params.size();
            XArray array, row;
            int index = 1;

            array = new XArray(size);
            for (lib.util.ValueHolder editor : (ArrayList<lib.util.ValueHolder>) dialog.inputFields) {
                row = new XArray(3);
                row.add(formatValue(editor));
                row.add(dialog.queryData.queryId);
                row.add(index++);
                array.add(row);
            }
            statement.setObject(1, array);
            statement.executeUpdate();
        }
    }

    /**
     * Dates become getDMY text and times getHM text; anything else uses toString, and null stays
     * null so a cleared value is stored as null.
     */
    private String formatValue(lib.util.ValueHolder editor) {
        Object object = editor.getObject();
        if (object instanceof XDate) {
            return ((XDate) object).getDMY();
        }
        if (object instanceof XTime) {
            return ((XTime) object).getHM();
        }
        return object == null ? null : object.toString();
    }

    private void writeHeader(Channel channel) throws IOException {
        // "CSV con tipos" first writes one row of type names. Only these six JDBC types are
        // accepted, so any other type, including a Types.NULL script column, throws
        // AssertionError.
        if ("CSV con tipos".equals(dialog.formatCombo.getObject())) {
            for (QueryFieldInfo column : (List<QueryFieldInfo>) dialog.queryData.columns) {
                switch (column.type) {
                    case Types.BIT -> channel.emit("BIT");
                    case Types.CHAR -> channel.emit("CHAR");
                    case Types.DECIMAL -> channel.emit("DECIMAL");
                    case Types.DATE -> channel.emit("DATE");
                    case Types.TIME -> channel.emit("TIME");
                    case Types.INTEGER -> channel.emit("INTEGER");
                    default -> throw new AssertionError();
                }
            }
            channel.endRow();
        }

        // Header row format
        for (QueryFieldInfo column : (List<QueryFieldInfo>) dialog.queryData.columns) {
            channel.emit(column.name);
        }
        channel.endRow();
    }

    private void writeRows(Channel channel) throws IOException, SQLException {
        // Setup the query
        String sql = dialog.queryData.sql;
        // Without stored SQL, the script receives the credentials, the connection and the
        // parameter values in editor order, then runs. queryGetSQL supplies the SQL; if it returns
        // null, the script must iterate the rows itself.
        if (sql == null) {
            Credentials credentials = dialog.getOwner().getCredentials();
            // Setup the script
            dialog.queryData.script.setCredentials(credentials.getUser(), credentials.getPassword());
            dialog.queryData.script.setConnection(connection);
            dialog.queryData.script.setRows(collectValues());
            dialog.queryData.script.run();
            sql = (String) dialog.queryData.script.invoke("queryGetSQL", new Object[0]);
        }
        // With null SQL the resource is null, which try-with-resources accepts without closing
        // anything.
        try (SQLQuery query = sql == null ? null : new SQLQuery(connection, sql)) {
            executeQuery(query);
            int index = 1;
            while (hasMoreRows(query)) {
                // Stops once the dialog has cleared or replaced the reference; rows already
                // written stay in the file.
                if (dialog.exportThread.get() != this) {
                    break;
                }
                dialog.setColumns(index++);
                for (QueryFieldInfo column : (List<QueryFieldInfo>) dialog.queryData.columns) {
                    // A column with a result index is read from the query. A non-script column
                    // without an index writes a constant parsed from its text. A script column
                    // writes blank when there is no script or no function name; otherwise the
                    // function is called with its parsed arguments.
                    if (column.columnIndex != null) {
                        channel.emit(readColumn(query, column));
                    } else if (column.type != Types.NULL) {
                        // Parse the column value from string
                        channel.emit(QueryRunner.parseValue(column.type, column.functionName));
                    } else if (dialog.queryData.script == null || column.functionName == null) {
                        channel.emitBlank();
                    } else {
                        channel.emit(dialog.queryData.script.invoke(column.functionName, column.args));
                    }
                }
                channel.endRow();
                advanceRow(query);
            }
        }
    }

    private ArrayList collectValues() {
        // Raw editor objects in parameter order, unlike updateParameters, which formats them as
        // text.
        ArrayList list = new ArrayList<>(dialog.inputFields.size());
        for (lib.util.ValueHolder editor : (ArrayList<lib.util.ValueHolder>) dialog.inputFields) {
            list.add(editor.getObject());
        }
        return list;
    }

    private void executeQuery(SQLQuery query) throws SQLException {
        // With no script, the editors are bound by position. With a script, the script receives
        // the query (possibly null), and querySetParameters takes over binding when the script
        // defines it.
        if (dialog.queryData.script == null) {
            bindParameters(query);
        } else {
            dialog.queryData.script.setQuery(query);
            if (dialog.queryData.script.hasFunction("querySetParameters")) {
                dialog.queryData.script.invoke("querySetParameters", new Object[0]);
            } else if (query != null) {
                bindParameters(query);
            }
        }
        // A null query is allowed only when the script provides its own row iteration; otherwise
        // SQLException is thrown.
        if (query != null) {
            query.run();
        } else if (!dialog.queryData.scriptHasNext) {
            throw new SQLException("Si la función 'queryGetSQL' devuelve 'null' hay que definir las funciones 'queryHasNext' y 'queryNext");
        }
    }

    private void bindParameters(SQLQuery query) throws SQLException {
        int index = 1;
        for (lib.util.ValueHolder editor : (ArrayList<lib.util.ValueHolder>) dialog.inputFields) {
            query.set(index++, editor.getObject());
        }
    }

    private boolean hasMoreRows(SQLQuery query) {
        // When scriptHasNext is set, the script drives iteration even if a query exists, and
        // advanceRow must follow the same choice.
        return dialog.queryData.scriptHasNext ? (boolean) dialog.queryData.script.invoke("queryHasNext", new Object[0]) : query.hasNext();
    }

    private void advanceRow(SQLQuery query) {
        if (dialog.queryData.scriptHasNext) {
            dialog.queryData.script.invoke("queryNext", new Object[0]);
        } else {
            query.next();
        }
    }

    private Object readColumn(SQLQuery query, QueryFieldInfo column) throws SQLException {
        // A null column value is replaced by the column's default, parsed from its function text.
        Object value = query.get(column.columnIndex);
        if (value == null) {
            value = QueryRunner.parseValue(column.type, column.functionName);
        }
        return value;
    }

}
