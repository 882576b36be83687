package app.accounting;

import lib.util.MailSettings;
import lib.util.SimpleValueHolder;
import lombok.SneakyThrows;

/**
 * Test of the mail settings: sends a short message with the values given in the record
 * (MAILSMTP, MAILPORT, MAILSECUR, MAILTRUST, MAILUSER, MAILPASS, MAILFROM) to MAILTO. The settings
 * forms run it with the values on screen before saving.
 */
public class MailTestAction extends BaseAction {

    public MailTestAction(ApplicationWindow mainWindow) {
        super(mainWindow, "Prueba de envío de e-mail");
        new Panel(this);
    }

    static class Panel extends ActionFrame {
        private final ValidatedTextField to = new ValidatedTextField(40);

        Panel(BaseAction action) {
            super(action);
            DataRow r = getRecord();
            // These columns have no visible field and take their values from the record; only
            // MAILTO is edited here.
            for (String column : new String[] {"MAILFROM", "MAILSMTP", "MAILPORT", "MAILSECUR", "MAILTRUST", "MAILUSER", "MAILPASS"})
                r.setColumn(column, new SimpleValueHolder());
            r.setColumn("MAILTO", to);
            GridFormPanel df = new GridFormPanel();
            df.addFieldRow("Enviar prueba a:", to);
            getContentPane().add(df);
        }

        @SneakyThrows
        @Override
        public void calculateStep() {
            DataRow r = getRecord();
            // MAILPORT must hold an Integer and MAILPASS a byte[], or the cast throws. MAILTRUST
            // counts only when it is exactly Boolean.TRUE, so null means false.
            MailSettings settings = new MailSettings((String) r.getValueByName("MAILSMTP"),
                (Integer) r.getValueByName("MAILPORT"), (String) r.getValueByName("MAILUSER"),
                (byte[]) r.getValueByName("MAILPASS"), (String) r.getValueByName("MAILSECUR"),
                Boolean.TRUE.equals(r.getValueByName("MAILTRUST")), (String) r.getValueByName("MAILFROM"));
            settings.send((String) to.getObject(), getAction().getTitle(),
                "Mensaje de prueba de la configuración del envío de e-mail.");
            // Logged only when send returns; its exceptions leave through SneakyThrows.
            logMessage("Mensaje de prueba enviado a " + to.getObject() + ".");
        }
    }
}
