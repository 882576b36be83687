package app.accounting;

import java.sql.PreparedStatement;

import lombok.SneakyThrows;

/**
 * Purge of output VAT (issued invoices) of earlier fiscal years, optionally of one client only,
 * through the DEPURAR_IVA procedure.
 */
public class VatOutputPurgeWindow extends BaseAction {

    public VatOutputPurgeWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Depuración de IVA repercutido");
        new Panel(this, settings, true);
    }

    /** Options of the purge; the issued side purges clients ("C"), the received side "P" or "A". */
    static class Panel extends ActionFrame {
        private final ValidatedTextField year = new IntegerField(4);
        private final OptionGroup contactType = new OptionGroup(false);
        private final ValidatedTextField contactCode;
        private final boolean output;

        Panel(BaseAction action, CompanySettings settings, boolean output) {
            super(action);
            this.output = output;
            contactCode = new IntegerField(settings.getYearStartLevel(), false);
            DataRow r = getRecord();
            r.bind("ANYO", year);
            r.bind("CONCOD", contactCode);
            // Invoices before the open exercise are the ones that can be purged.
            setDefaultValue(year, settings.getDate(0).getAnyo() - 1);
            requireField(year, "Año");
            GridFormPanel df = new GridFormPanel();
            df.addFieldRow("Depurar hasta el año:", year);
            // Only the received side offers a contact type. The issued side always sends "C".
            if (!output) {
                contactType.refresh();
                contactType.addItem("Proveedores", "P");
                contactType.addItem("Acreedores", "A");
                r.bind("CONTIP", contactType);
                df.addFieldRow("Tipo de sujeto:", contactType);
            }
            // The label tells the user that leaving the code empty covers every contact.
            df.addFieldRow(output ? "Cliente (vacío, todos):" : "Sujeto (vacío, todos):", contactCode);
            getContentPane().add(df);
        }

        /**
         * SneakyThrows lets the SQLException from the call leave calculateStep without being
         * declared.
         */
        @SneakyThrows
        @Override
        public void calculateStep() {
            try (PreparedStatement sp = getConnection().prepareStatement("CALL DEPURAR_IVA (?,?,?)")) {
                sp.setObject(1, year.getObject());
                // The second parameter is the contact type: fixed "C" for issued invoices, and the
                // chosen "P" or "A" for received ones.
                sp.setObject(2, output ? "C" : contactType.getObject());
                sp.setObject(3, contactCode.getObject());
                sp.executeUpdate();
            }
        }
    }
}
