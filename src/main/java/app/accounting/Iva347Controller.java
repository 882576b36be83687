/*
 * Configures an Iva347Dialog: fills the year, contact and phone, defines the choices for support,
 * declaration type and cash handling, and ties the sequence fields to the declaration type. A
 * change listener and a validator together keep the rule that a new declaration uses sequence 1
 * with no previous one, while a complementary or substitutive one needs both numbers in increasing
 * order. execute asks for an output file and, once one is chosen, closes the dialog and starts an
 * Iva347ExportTask on it.
 */
package app.accounting;

import java.sql.SQLException;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

class Iva347Controller extends ActionFrame {

    final Iva347Dialog d;

    Iva347Controller(Iva347Dialog d) {
        super(d);
        this.d = d;
        storeValue(d.year, d.session.daysFromStart(new XDate()));
        d.contact.setObject(d.session.getVatSettings().getRepresentative());
        d.phone.setObject(Integer.valueOf(d.session.getVatSettings().getRepPhone()));
        // Sequence starts at 1 and both sequence fields stay disabled until the declaration type
        // changes to a non-null code.
        d.sequence.setValue(1);
        d.sequence.setEnabled(false);
        d.previousSequence.setEnabled(false);
        requireField(d.contact, "Contacto");
        requireField(d.phone, "Teléfono");

        d.supportType.refresh();
        d.supportType.addItem("Telemático", "T");
        d.supportType.addItem("CD", "C");
        d.declarationType.refresh();
        // A null value marks a new declaration; the other codes are two characters with a space on
        // one side and are passed unchanged to the export.
        d.declarationType.add("Nueva", null);
        d.declarationType.addItem("Complementaria", "C ");
        d.declarationType.addItem("Sustitutiva", " S");
        d.declarationType.addChangeListener((ChangeListener) e -> {
            boolean isNew = d.declarationType.getObject() == null;
            if (isNew) {
                d.sequence.setValue(1);
                d.previousSequence.setObject(null);
            }
            d.sequence.setEnabled(!isNew);
            d.previousSequence.setEnabled(!isNew);
        });
        d.cashCollection.add("Sin efectivo", null);
        d.cashCollection.addItem("Según forma de pago", "F");
        d.cashCollection.addItem("Según cobros", "C");

        // Example: sequence 3 with previous 3 is rejected, sequence 3 with previous 2 passes; for
        // a new declaration only a non-empty sequence is required.
        addValidator(() -> {
            boolean isNew = d.declarationType.getObject() == null;
            Integer newSeq = (Integer) d.sequence.getObject();
            Integer previousSeq = (Integer) d.previousSequence.getObject();
            if (newSeq == null) {
                throw new RequiredFieldException("Secuencia");
            }
            if (!isNew) {
                if (previousSeq == null) {
                    throw new RequiredFieldException("Anterior");
                }
                if (newSeq < 2) {
                    throw new SQLException("El número de secuencia debe ser mayor que 1.");
                }
                if (previousSeq >= newSeq) {
                    throw new SQLException("El número de secuencia debe ser posterior al anterior.");
                }
            }
        });

        buildLayout();
    }

    private void buildLayout() {
        GridFormPanel fv = new GridFormPanel();
        fv.addFieldRow("Ejercicio:", d.year);
        fv.addVerticalSpace(6);
        fv.addFieldRow("Tipo de soporte:", d.supportType);
        fv.addFieldRow("Tipo de declaración:", d.declarationType);
        fv.addVerticalSpace(6);
        fv.addFieldWithText("Nº secuencia:", d.sequence, " Anterior:");
        fv.addComponent(d.previousSequence);
        fv.addFieldRow("Efectivo:", d.cashCollection);
        fv.addFieldRow("Contacto:", d.contact);
        fv.addFieldRow("Teléfono:", d.phone);
        fv.addVerticalSpace(6);
        fv.addFieldRow("", d.excludeNote);
        getContentPane().add(fv);
    }

    @Override
    public void loadValues() {
        // Contact and phone are set after the base load, so these two fields end up holding the
        // stored VAT settings values.
        super.loadValues();
        d.contact.setObject(d.session.getVatSettings().getRepresentative());
        d.phone.setObject(Integer.valueOf(d.session.getVatSettings().getRepPhone()));
    }

    @Override
    public void execute() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Liquidación de IVA - Modelo 347");
        fc.setSelectedName("IVA347.txt");
        fc.setExtension("txt");
        if (fc.saveFile(getMainComponent())) {
            dismiss();
            new Iva347ExportTask(d, fc.getSelectedFile());
        }
    }
}
