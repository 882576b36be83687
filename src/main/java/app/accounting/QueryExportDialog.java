/*
 * Collects the values for a stored query's parameters, lets the user pick an output format and a
 * file, and hands the export to a QueryExportThread. The dialog and the thread share
 * `exportThread`. `accept` registers the thread with compareAndSet, and the thread compares it
 * with itself on every row so it can stop. `mayClose` clears it to cancel, and `runChecks` clears
 * it when the thread ends, then unlocks the form on the event thread. The thread reads
 * `inputFields` in parameter order to bind the query and to store the values back as defaults.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import client.jdbc.ClientConnection;

class QueryExportDialog extends FormDialog {

    final QueryDef queryData;
    /**
     * One editor per parameter, in the order of queryDef.params; that order gives the 1-based
     * positions used for binding and for the INDICE written in updateParameters.
     */
    final ArrayList inputFields = new ArrayList<>();
    final OptionGroup formatCombo = new OptionGroup(false);
    /**
     * Holds the running export thread, or null when idle or cancelled; the thread stops its row
     * loop as soon as this no longer points to it.
     */
    final AtomicReference exportThread = new AtomicReference<>();
    private final DeferredLabel statusLabel = new DeferredLabel("Pulse el botón de aceptar para guardar la consulta en un fichero.");

    QueryExportDialog(ApplicationWindow parent, QueryDef queryDef) {
        super(parent, queryDef.name);
        setFrameIcon(IconRegistry.queryIcon);
        setResizable(false);
        queryData = queryDef;

        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        for (QueryParam param : (List<QueryParam>) queryDef.params) {
            addField(panel, param);
        }

        // The three labels are compared literally in applyBindings, createWriter and writeHeader,
        // so renaming one here needs the same change in all of them.
        formatCombo.refresh();
        formatCombo.addItem("Excel");
        formatCombo.addItem("CSV");
        formatCombo.addItem("CSV con tipos");
        formatCombo.setObject("CSV");
        // A text output is always written as plain text, so the format row is left out of the
        // form.
        if (isTextOutput()) {
            // No options
        } else {
            panel.addVerticalSpace(4);
            panel.addFieldRow("Destino:", formatCombo);
        }

        getContentPane().add(panel, BorderLayout.CENTER);
        statusLabel.setBorder(new EmptyBorder(0, 8, 8, 8));
        getContentPane().add(statusLabel, BorderLayout.SOUTH);
    }

    public void addField(GridFormPanel panel, QueryParam param) {
        lib.util.ValueHolder editor = param.createEditor();

        // Check boxes get an empty row label; every other editor is labelled with the parameter
        // name and a colon.
        if (editor instanceof ObjectCheckBox) {
            panel.addFieldRow("", (JComponent) editor);
        } else {
            panel.addFieldRow(param.name + ":", (JComponent) editor);
        }

        // The parameter's stored value, converted to a Java object, becomes the editor's starting
        // value.
        Object value = param.toJavaValue();
        storeValue(editor, value);
        inputFields.add(editor);

        // For a non-nullable parameter, setDefaultValue receives the stored value or, when there
        // is none, the parameter name instead.
        if (!param.nullable) {
            if (value != null) {
                setDefaultValue(editor, value);
            } else {
                setDefaultValue(editor, param.name);
            }
        }
    }

    @Override
    public void accept() {
        // A second accept while an export is registered does nothing.
        if (exportThread.get() != null) {
            return;
        }

        String extension = applyBindings();
        File file = null;
        // If scriptPath names an existing directory, the chooser starts on the file inside it
        // (scriptPath "/q", fileName "ventas", Excel gives "/q/ventas.xlsx"); otherwise only the
        // name is suggested.
        if (queryData.scriptPath != null) {
            if (new File(queryData.scriptPath).isDirectory()) {
                file = new File(queryData.scriptPath, queryData.fileName + "." + extension);
            }
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle(queryData.name);
        chooser.setExtension(extension);
        if (file == null) {
            chooser.setSelectedName(queryData.fileName + "." + extension);
        } else {
            chooser.rememberSelection(file);
        }

        if (chooser.saveFile(getOwner())) {
            QueryExportThread thread = new QueryExportThread(this, chooser.getSelectedFile());
            // Only the thread that wins the compareAndSet is started. The inputs are locked before
            // it starts because the thread reads the editors while it runs.
            if (exportThread.compareAndSet(null, thread)) {
                setBusy(false);
                thread.start();
            }
        }
    }

    /**
     * True only when there is exactly one column, named "txt" in any case, whose type is
     * Types.NULL, the type buildTypeMap calls "Script".
     */
    final boolean isTextOutput() {
        if (queryData.columns.size() == 1) {
            QueryFieldInfo column = (QueryFieldInfo) queryData.columns.get(0);
            if ("txt".equalsIgnoreCase(column.name) && column.type == Types.NULL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the chosen format to a file extension; both CSV variants map to csv, and an unknown
     * label throws AssertionError.
     */
    private String applyBindings() {
        if (isTextOutput()) {
            return "txt";
        }
        switch ((String) formatCombo.getObject()) {
            case "Excel" -> {
                return "xlsx";
            }
            case "CSV", "CSV con tipos" -> {
                return "csv";
            }
            default -> throw new AssertionError();
        }
    }

    void setColumns(int progress) {
        // Called by the export thread with the current row number; once exportThread is null, it
        // shows the cancelling text instead.
        statusLabel.setText(exportThread.get() == null ? "Cancelando..." : "Guardando... " + progress);
    }

    private void setBusy(boolean enabled) {
        // true restores the prompt and makes the inputs editable; false shows "Guardando..." and
        // locks the inputs and the format combo.
        statusLabel.setText(enabled ? "Pulse el botón de aceptar para guardar la consulta en un fichero." : "Guardando...");
        for (lib.util.ValueHolder editor : (ArrayList<lib.util.ValueHolder>) inputFields) {
            ((JComponent) editor).setEnabled(enabled);
        }
        formatCombo.setEnabled(enabled);
    }

    final void runChecks() {
        // Runs in the thread's finally block and clears the reference only if it still points to
        // the calling thread; after a cancel it is already null and nothing changes. The form is
        // unlocked later on the event thread, and only if no export is registered by then.
        exportThread.compareAndSet(Thread.currentThread(), null);
        EventQueue.invokeLater(() -> {
            if (exportThread.get() == null) {
                setBusy(true);
            }
        });
    }

    @Override
    public boolean mayClose() {
        // When idle, the dialog is disposed and closing is allowed. While an export runs, the
        // dialog stays open (false is returned). Confirming the cancel clears the reference, so
        // the thread's row loop stops at its next check. It also shows the cancelling status and
        // disposes the session of the thread's connection, ignoring any SQLException.
        QueryExportThread thread = (QueryExportThread) exportThread.get();

        if (thread == null) {
            dispose();
        } else {
            if (Dialogs.confirm(this, getTitle(), "¿Desea cancelar el proceso?", "Sí", "No", Dialogs.DEFAULT_OPTION)) {
                exportThread.set(null);
                setColumns(0);
                try {
                    Object connection = thread.connection;
                    if (connection != null) {
                        ((ClientConnection) connection).disposeSession();
                    }
                } catch (SQLException e) {
                    // No action needed
                }
            }
            return false;
        }
        return true;
    }

}
