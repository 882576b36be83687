/*
 * Lists the fiscal years of the company selected in a parent list and lets the user delete them;
 * new, save and undo are switched off. Deleting first asks for confirmation, then calls the
 * BORRAR_EJERCICIO procedure, and only after that removes the row through the inherited delete.
 * When the procedure fails, the user is asked whether to remove the year's reference anyway, and
 * declining stops the deletion.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.Diagnostics;

class DeleteExerciseDialog extends EditTab {

    private IntegerField year = new IntegerField(4);

    final CompaniesPanel companies;

    DeleteExerciseDialog(CompaniesPanel w) {
        super(w, "BDDATOS", "Ejercicios");
        companies = w;
        enableNew(false);
        enableSave(false);
        enableUndo(false);
        // EMPRESA is a record column with no widget; together with ANYO it forms the primary key.
        getRecord()
            .addColumn("EMPRESA");
        getRecord()
            .setColumn("ANYO", year);
        setPrimaryKey("EMPRESA,ANYO");
        // Years are only deleted here: no year number is proposed (BDDATOS is ordered newest first).
        setAutoKey(false);
        setParentTable(w.listPanel);
        DataGrid clist = createGrid(5);
        clist.setMinVisibleRows(4);
        // Rows are ordered by company, then by year descending, so the newest year is shown first.
        clist.addTextColumn("ANYO", "", 8, "EMPRESA,ANYO DESC");
    }

    @Override
    public boolean confirmDelete() {
        return Dialogs
            .confirm(
                companies, companies.getTitle(),
                "\u00bfDesea borrar el ejercicio " + year.getObject()
                    + " de la empresa '" + companies.companyNameField.getObject() + "'?",
                "S\u00ed", "No", Dialogs.QUESTION);
    }

    /**
     * On success, control falls through to super.deleteRecord. On an SQL error, a "No" answer
     * returns before the inherited delete runs, and a "Yes" answer continues to it.
     */
    @Override
    public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
        UnsupportedEncodingException, SocketException {
        try (PreparedStatement stmt
            = getConnection().prepareStatement("CALL BORRAR_EJERCICIO (?,?)")) {
            // The procedure takes the year first and the company code second.
            stmt.setObject(1, year.getObject());
            stmt.setObject(2, companies.companyCodeField.getObject());
            stmt.executeUpdate();
        } catch (SQLException ex) {
            // the stored procedure failed: offer to remove only the reference
            try {
                StringBuilder buf = new StringBuilder();
                buf.append("Se ha producido el siguiente error:\n\n");
                buf.append(Diagnostics.messageOf(ex)).append("\n\n");
                buf.append("\u00bfDesea borrar de todas formas ");
                buf.append("la referencia al ejercicio ");
                buf.append(year.getObject()).append("?");
                if (!Dialogs.confirm(getWindow(), "Atenci\u00f3n", buf.toString(),
                    "S\u00ed", "No", Dialogs.QUESTION)) {
                    return;
                }
            } catch (AssertionError | Exception ex2) {
                handleError(ex2);
            }
        }
        super.deleteRecord();
    }
}
