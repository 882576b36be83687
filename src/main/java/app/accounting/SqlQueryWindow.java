/*
 * Edits stored SQL query definitions through four tabs that share this frame. The save action runs
 * the selected query for non-admin users; admins get a menu to run, export or import a query
 * instead. Running loads the definition with CALL QUERYDEF inside execute and opens a
 * QueryExportDialog on the event thread. Export writes the definition plus its parameter and
 * column rows to a windows-1252 text file. Import reads that layout back into new rows and then
 * shows the new record.
 */
package app.accounting;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

public class SqlQueryWindow extends FormFrame {

    DefinitionTab queryBrowser;
    ParamsTab editorPanel;
    ColumnsTab nameField;
    UsersTab descriptionField;

    private OptionDialog actionMenu;
    FormButton runButton = new FormButton("Realizar", IconRegistry.queryIcon, false);

    /**
     * A line holding only the NUL character ends the description and SQL blocks, and a field
     * holding it stands for SQL null; tabs separate the fields of parameter and column rows.
     */
    private static final String
            NULL_MARKER = Character.toString('\0'), TAB_SEPARATOR = Character.toString('\t');
    static final Object[] EMPTY_ARGS = new Object[0];

    public SqlQueryWindow(ApplicationWindow parent) {
        super(parent);
        setSaveAction(true);
        setResizable(true);
        runButton.setFocusable(false);
        runButton.addActionListener(event -> runQuery());
        queryBrowser = new DefinitionTab(this);
        editorPanel = new ParamsTab(this);
        nameField = new ColumnsTab(this);
        descriptionField = new UsersTab(this);
        queryBrowser.setChainedForm(null);
        queryBrowser.buildLayout();
    }

    /**
     * Lists QUERYDEF rows by CODIGO. For non-admins, the list is joined to QUERYUSR on the user
     * code, placed in quotes in the text, and filtered so only queries assigned to that user
     * appear.
     */
    public static QueryDialog createQueryList(ApplicationWindow parent) {
        QueryDialog list = new QueryDialog(parent, "Consultas SQL", parent.getConnection(), "QUERYDEF", "CODIGO");

        list.addColumn("CODIGO", " Cód. ", 4, "CODIGO");
        list.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
        if (!parent.isAdminOrDba()) {
            String userCode = parent.getCredentials().getUser();
            list.addInputField("CODIGO,'" + userCode + "'", "CODIGO,USUARIO", "QUERYUSR U");
            list.setBaseFilter("U.CODIGO<>NULL");
        }

        return list;
    }

    @Override
    public void save() {
        // Non-admin users never see the menu; save runs the query directly.
        if (!getMainWindow().isAdminOrDba()) {
            runQuery();
            return;
        }

        // The menu is built once and reused. Options are identified by their label text, so the
        // labels here, in setOptionEnabled and in the switch must match. Import stays enabled for
        // new records.
        if (actionMenu == null) {
            actionMenu = new OptionDialog(getMainWindow(), "Consultas SQL - Menú");
            actionMenu.addLabelOption("Realizar la consulta SQL");
            actionMenu.addLabelOption("Exportar la consulta SQL a un fichero");
            actionMenu.addLabelOption("Importar una consulta SQL desde un fichero");
        }
        boolean enabled = !queryBrowser.isNewRecord() && !queryBrowser.isKeyIncomplete();
        actionMenu.setOptionEnabled("Realizar la consulta SQL", enabled);
        actionMenu.setOptionEnabled("Exportar la consulta SQL a un fichero", enabled);

        String optionName = (String) actionMenu.select();
        if (optionName == null) {
            return;
        }

        switch (optionName) {
            case "Realizar la consulta SQL" -> runQuery();
            case "Exportar la consulta SQL a un fichero" -> exportQuery();
            case "Importar una consulta SQL desde un fichero" -> importQuery();
            default -> throw new AssertionError();
        }
    }

    private void runQuery() {
        // Does nothing without a code or on a new record. The dialog is created through
        // invokeLater so the Swing work happens on the event thread.
        Integer queryCode = queryBrowser.codeInput.getValue();
        if (queryCode == null || queryBrowser.isNewRecord()) {
            return;
        }

        try {
            execute(() -> {
                QueryDef queryDef = fetchQueryDef(queryCode);
                EventQueue.invokeLater(() -> new QueryExportDialog(getMainWindow(), queryDef).restore());
            });
        } catch (Exception | AssertionError e) {
            cancel(e);
        }
    }

    /**
     * SneakyThrows lets SQLException escape without a throws clause. Only the first result row is
     * read, and the result set closes with the statement.
     */
    @SneakyThrows
    private QueryDef fetchQueryDef(Integer queryCode) {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement("CALL QUERYDEF (?)")) {
            statement.setObject(1, queryCode);
            ResultSet set = statement.executeQuery();
            set.next();
            return new QueryDef(queryCode, connection, set);
        }
    }

    /**
     * Maps each display label to a JDBC type; "Script" maps to Types.NULL, which QueryFieldInfo
     * and isTextOutput treat as a script column.
     */
    final ObjectComboBox buildTypeMap(boolean includeScript) {
        ObjectComboBox typeMap = new ObjectComboBox();
        typeMap.addValueItem("Cadena", Types.CHAR);
        typeMap.addValueItem("Entero", Types.INTEGER);
        typeMap.addValueItem("Decimal", Types.DECIMAL);
        typeMap.addValueItem("Fecha", Types.DATE);
        typeMap.addValueItem("Hora", Types.TIME);
        typeMap.addValueItem("Booleano", Types.BIT);
        if (includeScript) {
            typeMap.addValueItem("Script", Types.NULL);
        }
        return typeMap;
    }

    private void exportQuery() {
        String name = queryBrowser.nameInput.getStringValue();
        String fileName = queryBrowser.fileInput.getStringValue();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar: " + name);
        chooser.setSelectedName(fileName + ".sql");
        chooser.setExtension("sql");
        try {
            if (chooser.saveFile(getMainWindow())) {
                File file = chooser.getSelectedFile();
                execute(() -> writeQueryFile(file));
            }
        } catch (Exception | AssertionError e) {
            cancel(e);
        }
    }

    // File layout: file name, name, optional description, marker, SQL, marker, then parameter and column rows.
    @SneakyThrows
    private void writeQueryFile(File file) {
        // Values are read from the tab fields when the task runs. A null description writes no
        // line, so the first block read on import is empty and becomes null.
        Integer queryCode = queryBrowser.codeInput.getValue();
        String name = queryBrowser.nameInput.getStringValue();
        String description = queryBrowser.descInput.getTextValue();
        String fileName = queryBrowser.fileInput.getStringValue();
        String sql = queryBrowser.sqlInput.getTextValue();
        // The charset must match the one readQueryFile uses.
        try (PrintWriter writer = new PrintWriter(file, "windows-1252")) {
            try (Statement statement = getConnection().createStatement()) {
                writer.println(fileName);
                writer.println(name);
                if (description != null) {
                    writer.println(description);
                }
                writer.println(NULL_MARKER);
                writer.println(sql);
                writer.println(NULL_MARKER);

                // Parameter rows have five fields and column rows four; import tells them apart by
                // that count.
                writeResultRows(writer, statement, "SELECT NOMBRE,TIPO,LENGTH,NULLS,DEFVAL FROM QUERYPAR ORDER BY CODIGO,INDICE INDEX CODIGO=" + queryCode);
                writeResultRows(writer, statement, "SELECT NOMBRE,TIPO,COLUMNA,DEFVAL FROM QUERYCOL ORDER BY CODIGO,INDICE INDEX CODIGO=" + queryCode);
            }
        }
    }

    private void writeResultRows(PrintWriter writer, Statement statement, String query) throws SQLException {
        // Fields are joined with tabs and nulls written as NUL, so a row with a null DEFVAL ends
        // in a tab followed by NUL.
        ResultSet set = statement.executeQuery(query);
        int columnCount = set.getMetaData().getColumnCount();
        while (set.next()) {
            for (int column = 1; column <= columnCount; column++) {
                if (column > 1) {
                    writer.print(TAB_SEPARATOR);
                }
                Object object = set.getObject(column);
                writer.print(object == null ? NULL_MARKER : object);
            }
            writer.println();
        }
    }

    private void importQuery() {
        // The chosen file is read inside execute, like the export.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar conulta SQL");
        chooser.setExtension("sql");
        try {
            if (chooser.openFile(getMainWindow())) {
                File file = chooser.getSelectedFile();
                execute(() -> readQueryFile(file));
            }
        } catch (Exception | AssertionError e) {
            cancel(e);
        }
    }

    @SneakyThrows
    private void readQueryFile(File file) throws FileNotFoundException, UnsupportedEncodingException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "windows-1252"))) {

            try (PreparedStatement statement = getConnection().prepareStatement("INSERT INTO QUERYDEF (FICHERO,NOMBRE,DESCRIP,SENTENCIA) VALUES (?,?,?,?) INDEX (CODIGO)")) {
                try (PreparedStatement paramStatement = getConnection().prepareStatement("INSERT INTO QUERYPAR (NOMBRE,TIPO,LENGTH,NULLS,DEFVAL,CODIGO) VALUES (?,?,?,?,?,?) INDEX (CODIGO,INDICE)")) {
                    try (PreparedStatement columnStatement = getConnection().prepareStatement("INSERT INTO QUERYCOL (NOMBRE,TIPO,COLUMNA,DEFVAL,CODIGO) VALUES (?,?,?,?,?) INDEX (CODIGO,INDICE)")) {
                        // The file name and name are single lines; the description and SQL are
                        // blocks ended by a NUL line. The int returned by executeUpdate is used as
                        // the new query's code for the rows that follow.
                        String fileName = reader.readLine();
                        String name = reader.readLine();
                        String description = readBlock(reader);
                        String sql = readBlock(reader);
                        int index = 1;
                        statement.setObject(index++, fileName);
                        statement.setObject(index++, name);
                        statement.setObject(index++, description);
                        statement.setObject(index++, sql);
                        Integer queryCode = statement.executeUpdate();

                        StringTokenizer tokenizer;
                        // Rows are inserted in file order: empty lines are skipped, five fields
                        // make a parameter, four make a column, and any other count throws
                        // IOException.
                        while ((tokenizer = readTokenLine(reader)) != null) {
                            switch (tokenizer.countTokens()) {
                                case 0 -> {
                                }
                                case 5 -> insertRow(paramStatement, tokenizer, queryCode);
                                case 4 -> insertRow(columnStatement, tokenizer, queryCode);
                                default -> throw new IOException("Formato erróneo");
                            }
                        }

                        // On the event thread, copies the current key row, sets CODIGO to the new
                        // code and shows that record; errors go to cancel.
                        EventQueue.invokeLater(() -> {
                            try {
                                DataRow row = queryBrowser.getKeyData().copy();
                                row.setValueByName("CODIGO", queryCode);
                                queryBrowser.applyRecord(row);
                            } catch (AssertionError | Exception e) {
                                cancel(e);
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Reads lines up to the NUL marker line, joins them with '\n' and drops the final newline; the
     * lines "a", "b" then NUL give "a\nb", and an empty block gives null.
     */
    private String readBlock(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        String line;
        while (!(line = reader.readLine()).equals(NULL_MARKER)) {
            builder.append(line).append('\n');
        }
        int length = builder.length();
        if (length > 0 && builder.charAt(length - 1) == '\n') {
            length--;
            builder.setLength(length);
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    private StringTokenizer readTokenLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        // Returns null at end of file. StringTokenizer treats consecutive tabs as one separator,
        // so countTokens counts only non-empty fields.
        return line == null ? null : new StringTokenizer(line, TAB_SEPARATOR);
    }

    /**
     * Binds the tokens in order, turning NUL into null, then binds queryCode at the next position:
     * 6 for parameter rows and 5 for column rows, matching the CODIGO placeholder of each
     * statement.
     */
    private void insertRow(PreparedStatement statement, StringTokenizer tokenizer, Integer queryCode) throws SQLException {
        int index = 1;
        while (tokenizer.hasMoreTokens()) {
            String value = tokenizer.nextToken();
            statement.setObject(index++, value.equals(NULL_MARKER) ? null : value);
        }
        statement.setObject(index, queryCode);

        statement.executeUpdate();
    }

}
