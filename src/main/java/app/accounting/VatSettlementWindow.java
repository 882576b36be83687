package app.accounting;

import java.sql.SQLException;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

/**
 * Diálogo con opciones para exportar la declaración de IVA del Modelo 340.
 */
public class VatSettlementWindow extends BaseAction {

    CompanySettings company;
    ValidatedTextField year = new IntegerField(4);
    ObjectComboBox quarterPeriod = new ObjectComboBox();
    ObjectComboBox monthPeriod = new ObjectComboBox();
    ValidatedTextField sequence = new IntegerField(4, false);
    ValidatedTextField previousSequence = new IntegerField(4, false);
    ValidatedTextField contact = new ValidatedTextField(40);
    IntegerField phone = new IntegerField(9, false);
    OptionGroup supportType = new OptionGroup(false);
    OptionGroup declarationType = new OptionGroup(false);

    public VatSettlementWindow(ApplicationWindow parent, CompanySettings company) {
        super(parent, "Liquidación de IVA - Modelo 340");
        this.company = company;
        new Controller(this);
    }

    static class Controller extends ActionFrame {

        final VatSettlementWindow d;

        Controller(VatSettlementWindow d) {
            super(d);
            this.d = d;
            storeValue(d.year, d.company.daysFromStart(new XDate()));
            d.contact.setObject((Object) d.company.getVatSettings().getRepresentative());
            d.phone.setObject((Object) Integer.valueOf(d.company.getVatSettings().getRepPhone()));
            // A new declaration has sequence 1 and no previous sequence, so both fields stay
            // locked until the type changes.
            d.sequence.setValue(1);
            d.sequence.setEnabled(false);
            d.previousSequence.setEnabled(false);
            requireField(d.contact, "Contacto");
            requireField(d.phone, "Teléfono");

            // The declaration covers either a month ("01".."12") or a quarter ("1T".."4T"); the
            // procedure takes exactly one of them, so choosing one clears the other.
            d.monthPeriod.add("", null);
            String[] months = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
                    "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
            for (int i = 0; i < months.length; i++)
                d.monthPeriod.addValueItem(months[i], String.format("%02d", i + 1));
            d.quarterPeriod.add("", null);
            for (int i = 1; i <= 4; i++)
                d.quarterPeriod.addValueItem("Trimestre " + i + "º", i + "T");
            // A listener clears the other period only when its own value is not null. Clearing
            // fires the other listener with null, so they do not loop.
            d.monthPeriod.addItemListener(e -> {
                if (d.monthPeriod.getObject() != null) d.quarterPeriod.setObject(null);
            });
            d.quarterPeriod.addItemListener(e -> {
                if (d.quarterPeriod.getObject() != null) d.monthPeriod.setObject(null);
            });

            d.supportType.refresh();
            d.supportType.addItem("Telemático", "T");
            d.supportType.addItem("CD", "C");
            d.declarationType.refresh();
            d.declarationType.add("Nueva", null);
            // The spaces are part of these two values and must be kept.
            d.declarationType.addItem("Complementaria", "C ");
            d.declarationType.addItem("Sustitutiva", " S");
            d.declarationType.addChangeListener((ChangeListener) e -> {
                // A null value means Nueva, the blank entry.
                boolean isNew = d.declarationType.getObject() == null;
                if (isNew) {
                    d.sequence.setValue(1);
                    d.previousSequence.setObject((Object) null);
                }
                d.sequence.setEnabled(!isNew);
                d.previousSequence.setEnabled(!isNew);
            });

            handleResult(() -> {
                // This fails when both periods are set and when both are empty.
                if ((d.monthPeriod.getObject() == null) == (d.quarterPeriod.getObject() == null)) {
                    throw new SQLException("Indique el mes o el trimestre de la declaración.");
                }
                boolean isNew = d.declarationType.getObject() == null;
                Integer newSeq = (Integer) d.sequence.getObject();
                Integer previousSeq = (Integer) d.previousSequence.getObject();
                if (newSeq == null) {
                    throw new RequiredFieldException("Secuencia");
                }
                // Replacement declarations need a previous sequence, a new one of at least 2, and
                // a previous one lower than the new. For example, new 3 with previous 2 passes,
                // and new 2 with previous 2 fails.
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

            GridFormPanel fv = new GridFormPanel();
            fv.addFieldRow("Ejercicio:", d.year);
            fv.addFieldWithText("Mes:", d.monthPeriod, "  Trimestre:");
            fv.addComponent(d.quarterPeriod);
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
            super.loadValues();
            // Contact and phone are read from the VAT settings again on each load, replacing any
            // edited values.
            d.contact.setObject((Object) d.company.getVatSettings().getRepresentative());
            d.phone.setObject((Object) Integer.valueOf(d.company.getVatSettings().getRepPhone()));
        }

        @Override
        public void execute() {
            FileChooser fc = new FileChooser();
            fc.setTitle("Liquidación de IVA - Modelo 340");
            fc.setSelectedName("IVA340.txt");
            fc.setExtension("txt");
            if (fc.saveFile(getMainComponent())) {
                // The dialog closes before the export task starts. Cancelling the chooser leaves
                // it open.
                dismiss();
                new Iva340ExportTask(d, fc.getSelectedFile());
            }
        }
    }
}
