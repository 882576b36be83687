/*
 * Shows one SII send from SIIENVIOS: its header fields, the sent and response XML held in hidden
 * holders, and two tabs with the output and input VAT grids owned by SiiWindow. buildLayout must
 * run after the owner has created those grids. After a load the form moves away from an empty tab.
 * beforeSave, when focus is inside either grid, offers to save the sent or response XML to a UTF-8
 * file.
 */
package app.accounting;
import java.sql.SQLException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.SimpleValueHolder;

class SiiSendForm extends SideTab {
    private IntegerField idField = new IntegerField(6);
    private ValidatedTextField nameField = new ValidatedTextField(40);
    private ValidatedTextField dateField = new DateField();
    private ValidatedTextField timeField = new TimeField();
    private ValidatedTextField csvField = new ValidatedTextField(16);
    private ValidatedTextField nifField = new ValidatedTextField(9);
    private ValidatedTextField statusField = new ValidatedTextField(21);
    /**
     * Held without a visible field and read only by beforeSave to enable and write the XML
     * options.
     */
    private SimpleValueHolder sentXml = new SimpleValueHolder();
    private SimpleValueHolder responseXml = new SimpleValueHolder();
    private TabbedPane tabs = new TabbedPane();
    final SiiWindow owner;
    private OptionDialog saveMenu;

    SiiSendForm(SiiWindow owner) {
        super(owner, "SIIENVIOS", "Envíos SII");
        this.owner = owner;
        this.enableRefresh(true);
        this.setupFields();
    }

    private void setupFields() {
        DataRow vc = this.getRecord();
        vc.setColumn("CODIGO", this.idField);
        vc.setColumn("NOMBRE", this.nameField);
        vc.setColumn("FECHA", this.dateField);
        vc.setColumn("HORA", this.timeField);
        vc.setColumn("CSV", this.csvField);
        vc.setColumn("DNICIF", this.nifField);
        vc.setColumn("ESTADO", this.statusField);
        vc.setColumn("XMLENV", this.sentXml);
        vc.setColumn("XMLRES", this.responseXml);
        this.setPrimaryKey("CODIGO");
    }

    /**
     * Needs owner.outputVatPanel and owner.inputVatPanel to exist, which is why the constructor
     * does not call this method.
     */
    final void buildLayout() {
        GridFormPanel fp = new GridFormPanel();
        fp.setBorder(new LabeledBorder());
        fp.addFieldRow("Código:", this.idField);
        fp.addLabeledComponent(" Fecha:", this.dateField);
        fp.addComponent(this.timeField);
        fp.addLabeledComponent(" NIF:", this.nifField);
        fp.addFieldRow("Descripción:", this.nameField);
        fp.addFieldRow("CSV:", this.csvField);
        fp.addLabeledComponent(" Estado:", this.statusField);
        this.tabs.addTab("IVA repercutido", this.owner.outputVatPanel.buildPanel());
        this.tabs.addTab("IVA soportado", this.owner.inputVatPanel.buildPanel());
        this.getContentContainer().add(fp, "North");
        this.getContentContainer().add(this.tabs, "Center");
    }

    @Override
    public void afterLoad() {
        // Switches to the other tab when the selected one has no rows. The grids load the send's
        // rows through the event queue, so the check waits for them.
        java.awt.EventQueue.invokeLater(() -> {
            if (this.tabs.getSelectedIndex() == 0 && this.owner.outputVatPanel.getTable().getRowCount() == 0) {
                this.tabs.setSelectedIndex(1);
            } else if (this.tabs.getSelectedIndex() == 1 && this.owner.inputVatPanel.getTable().getRowCount() == 0) {
                this.tabs.setSelectedIndex(0);
            }
        });
    }

    @Override
    public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, SQLException, UnsupportedEncodingException, SocketException {
        // When any other component owns the focus, such as a header field, the hook does nothing.
        if (hasFocus(this.owner.outputVatPanel.getTable()) || hasFocus(this.owner.inputVatPanel.getTable())) {
            final String SAVE_SENT_XML_OPTION = "Guardar el envío en XML";
            final String SAVE_RESPONSE_XML_OPTION = "Guardar la respuesta en XML";
            // The menu is built once, and the enabled states below are set again on every call.
            if (this.saveMenu == null) {
                this.saveMenu = new OptionDialog(this.getContext(), "Envíos SII - menú");
                this.saveMenu.addLabelOption(SAVE_SENT_XML_OPTION);
                this.saveMenu.addLabelOption(SAVE_RESPONSE_XML_OPTION);
            }

            final String sxml = (String)this.sentXml.getObject();
            final String rxml = (String)this.responseXml.getObject();
            // Each option is enabled only when its XML is present on the loaded record.
            this.saveMenu.setOptionEnabled(SAVE_SENT_XML_OPTION, sxml != null);
            this.saveMenu.setOptionEnabled(SAVE_RESPONSE_XML_OPTION, rxml != null);

            final Object OPTION = this.saveMenu.select();
            String xml;
            String type;
            if (SAVE_SENT_XML_OPTION.equals(OPTION)) {
                xml = sxml;
                type = "envío";
            } else {
                // A dismissed menu, or any other value, ends the hook without opening a file
                // dialog.
                if (!SAVE_RESPONSE_XML_OPTION.equals(OPTION)) {
                    return;
                }

                xml = rxml;
                type = "respuesta";
            }

            FileChooser fc = new FileChooser();
            fc.setTitle("Envíos SII - guardar XML");
            // The suggested name joins the code and the part; with code 12 and the sent part it is
            // SII-12-envío.xml.
            fc.setSelectedName("SII-" + this.idField.getValue() +"-" + type + ".xml");
            if (fc.saveFile(this.getContext())) {
                // The write runs through executeQuery, and a cancelled file dialog writes nothing.
                executeQuery(() -> this.writeXml(fc.getSelectedFile(), xml));
            }

        }
    }

    private void writeXml(File file, String xml) throws FileNotFoundException, UnsupportedEncodingException {
        // The file is always written as UTF-8 whatever the platform default, and
        // try-with-resources closes the stream on errors too.
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write(xml);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Uses the permanent focus owner, so a temporary focus move such as to a popup still counts as
     * the grid. Any component nested inside the grid is accepted.
     */
    private static boolean hasFocus(DataGrid grid) {
        java.awt.Component c = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        return c != null && javax.swing.SwingUtilities.isDescendingFrom(c, grid);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
