/*
 * Configures an Iva349Dialog: fills year, contact and phone, lists the months, quarters and whole
 * year as periods, and defines support and declaration type choices. Listeners keep the bimonthly
 * box usable only for certain months and keep the sequence fields in step with the declaration
 * type, while a validator checks the sequence numbers. execute asks for an output file and, once
 * one is chosen, closes the dialog and starts an Iva349ExportTask with it.
 */
package app.accounting;

import java.sql.SQLException;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

class Iva349Controller extends ActionFrame {

    final Iva349Dialog d;

    Iva349Controller(Iva349Dialog d) {
        super(d);
        this.d = d;
        storeValue(d.year, d.session.daysFromStart(new XDate()));
        d.contact.setObject(d.session.getVatSettings().getRepresentative());
        d.phone.setObject(Integer.valueOf(d.session.getVatSettings().getRepPhone()));
        d.sequence.setValue(1);
        d.sequence.setEnabled(false);
        d.previousSequence.setEnabled(false);
        requireField(d.contact, "Contacto");
        requireField(d.phone, "Teléfono");

        // The period value is what the export sends: two-digit months, 1T to 4T for quarters and
        // 0A for the whole year.
        d.period.addValueItem("Enero", "01");
        d.period.addValueItem("Febrero", "02");
        d.period.addValueItem("Marzo", "03");
        d.period.addValueItem("Abril", "04");
        d.period.addValueItem("Mayo", "05");
        d.period.addValueItem("Junio", "06");
        d.period.addValueItem("Julio", "07");
        d.period.addValueItem("Agosto", "08");
        d.period.addValueItem("Septiembre", "09");
        d.period.addValueItem("Octubre", "10");
        d.period.addValueItem("Noviembre", "11");
        d.period.addValueItem("Diciembre", "12");
        d.period.addValueItem("Trimestre 1º", "1T");
        d.period.addValueItem("Trimestre 2º", "2T");
        d.period.addValueItem("Trimestre 3º", "3T");
        d.period.addValueItem("Trimestre 4º", "4T");
        d.period.addValueItem("Anual", "0A");
        // Bimonthly is allowed only for periods 02, 05, 08 and 11; any other choice unchecks and
        // disables it. Example: picking 05 enables the box, then switching to 3T clears and
        // disables it again.
        d.period.addItemListener(e -> {
            String periodValue = (String) d.period.getObject();
            boolean enabled = "02".equals(periodValue)
                    || "05".equals(periodValue)
                    || "08".equals(periodValue)
                    || "11".equals(periodValue);
            if (!enabled) {
                d.bimonthly.setSelected(false);
            }
            d.bimonthly.setEnabled(enabled);
        });
        // Starts disabled because the listener reacts only to later selection changes.
        d.bimonthly.setEnabled(false);

        d.supportType.refresh();
        d.supportType.addItem("Telemático", "T");
        d.supportType.addItem("CD", "C");
        d.declarationType.refresh();
        d.declarationType.add("Nueva", null);
        // Null means a new declaration; the C and S codes keep their padding space, since the
        // export passes them unchanged.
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

        // A new declaration needs only a sequence; otherwise previous is required, sequence must
        // be at least 2 and previous below it, so 4 after 3 passes but 3 after 3 fails.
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
        fv.addFieldRow("Periodo:", d.period);
        fv.addLabel(" ");
        fv.addComponent(d.bimonthly);
        fv.addVerticalSpace(6);
        fv.addFieldRow("Tipo de soporte:", d.supportType);
        fv.addFieldRow("Tipo de declaración:", d.declarationType);
        fv.addVerticalSpace(6);
        fv.addFieldWithText("Nº secuencia:", d.sequence, " Anterior:");
        fv.addComponent(d.previousSequence);
        fv.addFieldRow("Contacto:", d.contact);
        fv.addFieldRow("Teléfono:", d.phone);
        getContentPane().add(fv);
    }

    @Override
    public void loadValues() {
        // Contact and phone are reloaded after the base load, so these two fields end up holding
        // the stored VAT settings values.
        super.loadValues();
        d.contact.setObject(d.session.getVatSettings().getRepresentative());
        d.phone.setObject(Integer.valueOf(d.session.getVatSettings().getRepPhone()));
    }

    @Override
    public void execute() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Liquidación de IVA - Modelo 349");
        fc.setSelectedName("IVA349.txt");
        fc.setExtension("txt");
        // Cancelling the save dialog leaves this dialog open and starts no export.
        if (fc.saveFile(getMainComponent())) {
            dismiss();
            new Iva349ExportTask(d, fc.getSelectedFile());
        }
    }
}
