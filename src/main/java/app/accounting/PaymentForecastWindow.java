package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Payment forecasts window over PAGOSPREV: an amount paid from FECHAINI to FECHAFIN every PERIODO
 * days, months or years (TIPO D, M or A), by bank or, without bank, by cash.
 */
public class PaymentForecastWindow extends FormFrame {

    public PaymentForecastWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow);
        // The form is not kept here. It is handed the window in its constructor.
        new ForecastForm(this, settings);
    }

    public static QueryDialog buildList(ApplicationWindow mainWindow) {
        QueryDialog list = new QueryDialog(mainWindow, "Previsiones de pago", "PAGOSPREV", "CODIGO");
        list.addColumn("CODIGO", "Código", 6, "CODIGO");
        list.addLookupColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
        list.addSearchField("FECHAINI", "Inicio");
        list.addSearchField("FECHAFIN", "Fin");
        list.addNumericColumn("IMPORTE", "Importe", 9, 2);
        return list;
    }

    static class ForecastForm extends FormTab {
        private final ValidatedTextField code = new IntegerField(6);
        private final ValidatedTextField name = new ValidatedTextField(40);
        private final ValidatedTextField name2 = new ValidatedTextField(40);
        private final OptionGroup type = new OptionGroup(false);
        private final ValidatedTextField period = new IntegerField(3);
        private final ValidatedTextField amount = new DecimalField(9, 2, false);
        private final ValidatedTextField startDate = new DateField();
        private final ValidatedTextField endDate = new DateField();
        private final ValidatedTextField bank;
        private final ValidatedTextField bankName = new ValidatedTextField(40);

        ForecastForm(PaymentForecastWindow owner, CompanySettings settings) {
            super(owner, "PAGOSPREV", "Previsiones de pago");
            // The bank code width comes from the company settings.
            bank = new IntegerField(settings.getYearStartLevel());
            // The stored values D, M and A are the TIPO codes for the period unit.
            type.addItem("Días", "D");
            type.addItem("Meses", "M");
            type.addItem("Años", "A");
            DataRow record = getRecord();
            record.setColumn("CODIGO", code);
            record.setColumn("NOMBRE", name);
            record.setColumn("NOMBRE2", name2);
            record.setColumn("TIPO", type);
            record.setColumn("PERIODO", period);
            record.setColumn("IMPORTE", amount);
            record.setColumn("FECHAINI", startDate);
            record.setColumn("FECHAFIN", endDate);
            record.setColumn("BANCO", bank);
            setPrimaryKey("CODIGO");
            addSameTable("NOMBRE");
            ContactsPanel.addContactsWithSearch(this, bank, bankName, "BANCOS", "Banco");
            // A new forecast defaults to every 1 month.
            setFieldValue(type, "M");
            setFieldValue(period, 1);
            requireField(name, "Nombre");
            requireField(amount, "Importe");
            requireField(startDate, "Fecha de inicio");
            // Bank is optional. Without it, the forecast is paid by cash.
            requireField(endDate, "Fecha de fin");

            GridFormPanel header = new GridFormPanel();
            header.setBorder(new LabeledBorder());
            header.addFieldRow("Código:", code);
            header.addFieldRow("Nombre:", name);
            header.addFieldRow("Descripción:", name2);
            GridFormPanel data = new GridFormPanel();
            data.setBorder(new LabeledBorder());
            data.addFieldRow("Importe:", amount);
            data.addFieldRow("Fecha de inicio:", startDate);
            data.addFieldRow("''   Fin:", endDate);
            // Period and unit share one row, read as every N days, months or years.
            data.addFieldRow("Cada:", period);
            data.addComponent(type);
            data.addFieldWithExtra("Banco:", bank, bankName);
            owner.addKeyListeners(new JComponent[]{bank});
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(header, "North");
            panel.add(data, "Center");
            getContentContainer().add(panel);
        }
    }
}
