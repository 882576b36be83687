package app.accounting;

import java.sql.PreparedStatement;

import lombok.SneakyThrows;

/**
 * Purge of payments of an earlier fiscal year, optionally with cheques, promissory notes, direct
 * debits and payment orders, through the DEPURAR_PAGOS procedure; only DBA and ADMIN may run it.
 */
public class PaymentDebugForm extends BaseAction {

    public PaymentDebugForm(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Depuración de pagos");
        new Panel(this, settings);
    }

    static class Panel extends ActionFrame {
        private final ValidatedTextField year = new IntegerField(4);
        private final ObjectCheckBox cheques = new ObjectCheckBox("Depurar cheques, pagarés y domiciliaciones");
        private final ObjectCheckBox orders = new ObjectCheckBox("Depurar órdenes de pago");

        Panel(BaseAction action, CompanySettings settings) {
            super(action);
            DataRow r = getParameters();
            r.bind("ANYO", year);
            r.bind("TALONARIO", cheques);
            r.bind("ORDENES", orders);
            // The year before the open exercise is the latest one that can be purged.
            setDefaultValue(year, settings.getDate(0).getAnyo() - 1);
            // Year is the only mandatory input. Both boxes may stay unchecked.
            requireField(year, "Año");
            GridFormPanel df = new GridFormPanel();
            df.addFieldRow("Año a depurar:", year);
            df.addFieldRow("", cheques);
            df.addFieldRow("", orders);
            getContentPane().add(df);
        }

        /**
         * Lombok rethrows the SQLException unchecked, since calculateStep declares none.
         */
        @SneakyThrows
        @Override
        public void calculateStep() {
            // try-with-resources closes the statement even when the call fails.
            try (PreparedStatement sp = getConnection().prepareStatement("CALL DEPURAR_PAGOS (?,?,?)")) {
                sp.setObject(1, year.getObject());
                // An unchecked or unset box is passed as false, never as null.
                sp.setObject(2, Boolean.TRUE.equals(cheques.getObject()));
                sp.setObject(3, Boolean.TRUE.equals(orders.getObject()));
                sp.executeUpdate();
            }
        }
    }
}
