/*
 * Contact editing form over CONTACTOS. configureQuery defaults the type to X and, on leaving the
 * type field, shows its name in tipoLabel, rejecting unknown codes. setupFields builds the tabs,
 * letting the hosting ContactosBaseForm add its own through addTabs. persist and deleteRecord
 * limit this form to X (Otros) contacts, apart from changes to OCULTO alone.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContactosForm extends BaseContactForm {
    private ValidatedTextField tipoLabel;
    final ContactosBaseForm contactsPanel;

    ContactosForm(ContactosBaseForm base) {
        super(base, "CONTACTOS", "Contactos");
        tipoLabel = new ValidatedTextField(15);
        contactsPanel = base;
        // These fill fields inherited from BaseContactForm; the code and account widths come from
        // the company's year-start and movement level settings.
        type = new ValidatedTextField(1);
        tipoLabel = new ValidatedTextField(15);
        code = new IntegerField(base.company.getYearStartLevel());
        account = new NumericField(base.company.getMovementLevel());
    }

    @Override
    protected void configureQuery() {
        super.configureQuery();
        addSameTable("TIPO,CODIGO,NOMBREF,NOMBREC,DNICIF");
        setEnabledFor(tipoLabel, false);
        // New contacts default to type X, the only type this form can fully edit or delete.
        setFieldDefault(type, (Object) "X");
        // Runs when leaving the type field. C, P, A, B, R, O and X each set their group name, null
        // clears the label, and any other value raises SQLException through rethrow, because the
        // lambda cannot throw a checked exception.
        handleTransfer(type, () -> {
            try {
                Object value = type.getObject();
                if (value == null)
                    tipoLabel.setObject((Object) null);
                else if (value.equals("C"))
                    tipoLabel.setObject((Object) "Clientes");
                else if (value.equals("P"))
                    tipoLabel.setObject((Object) "Proveedores");
                else if (value.equals("A"))
                    tipoLabel.setObject((Object) "Acreedores");
                else if (value.equals("B"))
                    tipoLabel.setObject((Object) "Bancos");
                else if (value.equals("R"))
                    tipoLabel.setObject((Object) "Representantes");
                else if (value.equals("O"))
                    tipoLabel.setObject((Object) "Operarios");
                else if (value.equals("X"))
                    tipoLabel.setObject((Object) "Otros");
                else
                    throw new SQLException("Tipo '" + value + "' erróneo.");
            } catch (Throwable ex) {
                throw rethrow(ex);
            }
        });
    }

    @Override
    protected void setupFields() {
        // Tabs are added in a fixed order: Datos, any tabs from contactsPanel.addTabs,
        // Observaciones, then Documentos.
        SwingStyle.installKeyNavigation(tradeName, new JComponent[]{taxId});
        tabs.addTab("Datos", buildAddressPanel());
        contactsPanel.addTabs(tabs);
        tabs.addTab("Observaciones", notes);
        tabs.addTab("Documentos", createMainPanel());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buildHeaderPanel(), "North");
        panel.add(tabs, "Center");
        getContentContainer().add(panel);
    }

    @Override
    protected JComponent buildHeaderPanel() {
        GridFormPanel headerPanel = new GridFormPanel();
        headerPanel.setBorder(new LabeledBorder());
        headerPanel.addFieldWithExtra("Tipo:", (JComponent) type, tipoLabel);
        headerPanel.addLabel(" Código:");
        headerPanel.addComponent(code);
        headerPanel.addFieldRow("Nombre fiscal:", name);
        headerPanel.addFieldRow("''  Comercial:", tradeName);
        SwingStyle.installKeyNavigation(code, new JComponent[] { name });
        SwingStyle.installKeyNavigation(tradeName, new JComponent[] { taxId });
        return headerPanel;
    }

    @Override
    public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        try {
            // For a contact that is not type X, the save goes ahead only if nothing differs or
            // only OCULTO differs. For example, [OCULTO] passes, while [NOMBREF] or [OCULTO,
            // NOMBREF] throws.
            if (!type.getObject().equals("X")) {
                ArrayList list = getRecord().differingColumns(getSavedData());
                int size = list.size();
                if (size > 1 || size == 1 && !list.get(0).equals("OCULTO"))
                    throw new SQLException("En este formulario sólo se permite modificar contactos de tipo 'X:Otros'");
            }
            super.persist();
        } catch (Throwable ex) {
            // persist declares no SQLException, so any failure, including the one above, is
            // rethrown undeclared.
            throw rethrow(ex);
        }
    }

    @Override
    public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        try {
            // Only X contacts can be deleted here; any other type throws before super.deleteRecord
            // runs.
            if (!type.getObject().equals("X"))
                throw new SQLException("En este formulario sólo se permite modificar contactos de tipo 'X:Otros'");
            super.deleteRecord();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception leave unchanged, and the RuntimeException
        // return type permits "throw rethrow(x)".
        throw (T) thrown;
    }
}
