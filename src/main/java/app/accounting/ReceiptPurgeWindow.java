package app.accounting;

import java.sql.PreparedStatement;

import lombok.SneakyThrows;

/**
 * Purge of collections (and optionally remittances) of an earlier fiscal year through the
 * DEPURAR_COBROS procedure; only DBA and ADMIN may run it.
 */
public class ReceiptPurgeWindow extends BaseAction {

    public ReceiptPurgeWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Depuración de cobros");
        new Panel(this, settings);
    }

    static class Panel extends ActionFrame {
        private final ValidatedTextField year = new IntegerField(4);
        private final ObjectCheckBox remittances = new ObjectCheckBox("Depurar también las remesas");

        Panel(BaseAction action, CompanySettings settings) {
            super(action);
            DataRow r = getParameters();
            r.bind("ANYO", year);
            r.bind("REMESAS", remittances);
            // The year before the open exercise is the latest one that can be purged.
            setDefaultValue(year, settings.getDate(0).getAnyo() - 1);
            requireField(year, "Año");
            GridFormPanel df = new GridFormPanel();
            df.addFieldRow("Año a depurar:", year);
            df.addFieldRow("", remittances);
            getContentPane().add(df);
        }

        /**
         * SneakyThrows lets the SQLException from the call escape even though calculateStep
         * declares none.
         */
        @SneakyThrows
        @Override
        public void calculateStep() {
            // The whole purge runs in one CALL, with the year first and the remittances flag
            // second.
            try (PreparedStatement sp = getConnection().prepareStatement("CALL DEPURAR_COBROS (?,?)")) {
                sp.setObject(1, year.getObject());
                // An unset checkbox is passed as false, never as null.
                sp.setObject(2, Boolean.TRUE.equals(remittances.getObject()));
                sp.executeUpdate();
            }
        }
    }
}
