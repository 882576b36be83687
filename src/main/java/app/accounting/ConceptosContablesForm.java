/*
 * Edits accounting concepts in CONCONT, keyed by CODIGO, with a required name. Codes below 100 are
 * protected: save rejects changes to them, requestDelete refuses to delete them, and resetRecord
 * moves a proposed code below 100 up to 100.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

class ConceptosContablesForm extends FormTab {
    private IntegerField codigoField;
    private ValidatedTextField nombreField;
    final ConceptosContablesModule owner;

    ConceptosContablesForm(ConceptosContablesModule module) {
        super(module, "CONCONT", "Conceptos contables");
        codigoField = new IntegerField(3);
        nombreField = new ValidatedTextField(15);
        owner = module;
        getRecord().setColumn("CODIGO", codigoField);
        getRecord().setColumn("NOMBRE", nombreField);
        setPrimaryKey("CODIGO");
        addSameTable("CODIGO");
        addSameTable("NOMBRE");
        requireColumn("NOMBRE", "Nombre");
        GridFormPanel fv = new GridFormPanel();
        fv.addFieldRow("  Código:", codigoField);
        fv.addFieldWithIcon("  Nombre:", nombreField, IconRegistry.fieldIcon);
        fv.addLabel("  ");
        module.addKeyListeners(new JComponent[] { nombreField });
        getContentContainer().add(fv);
    }

    @Override
    public void resetRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.resetRecord();
        // A reset that proposes code 42 leaves 100 in both the field and the saved data, so the
        // two still match and the record does not look edited.
        Integer i = codigoField.getValue();
        if (i != null && i < 100) {
            codigoField.setValue(100);
            getSavedData().setValueByName("CODIGO", 100);
        }
    }

    @Override
    public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The check applies only when the record differs from the saved data, so saving an
        // unchanged concept with code 50 still reaches super.save.
        if (!getRecord().equals(getSavedData()) && codigoField.getValue() < 100)
            throw new SQLException("No se puede modificar los conceptos contables cuyo código sea menor que 100.");
        super.save();
    }

    @Override
    public void requestDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Deletion is refused for any code below 100, for example 99, while 100 and above go on to
        // super.requestDelete.
        if (codigoField.getValue() < 100)
            throw new SQLException("No se puede borrar los conceptos contables cuyo código sea menor que 100.");
        super.requestDelete();
    }
}
