package app.accounting;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ConstantValue;

/**
 * Formulario de una factura de IVA repercutido (tabla IVAREP): el cliente es siempre un contacto
 * de tipo "C", y la factura lleva pestañas de cobros, líneas y facturas rectificadas.
 */
class IvaRepercutidoForm extends VatRegisterBase {

	final IvaOutputPanel panel;

	IvaRepercutidoForm(IvaOutputPanel panel) {
		super(panel, "IVAREP", "Registro de IVA repercutido", "cobros");
		this.panel = panel;
		// The subject type is fixed to "C", so the CONTACTOS lookup only matches customers.
		subjectType = new ConstantValue("C");
		bindFields();
	}

	@Override
	protected void buildTitle() {
		panel.setTitle("Registro de IVA repercutido");
	}

	@Override
	protected void addSubjectRelationsAndTabs() {
		DataRow contact = new DataRow();
		contact.setValueByName("TIPO", subjectType);
		contact.setValueByName("CODIGO", subjectCode);
		contact.setValueByName("NOMBREF", subjectName);
		contact.setValueByName("CUENTA", subjectAccount);
		// The contact is found by TIPO and CODIGO and fills the name and account.
		showMessage("TIPO,CODIGO", contact, "CONTACTOS");
		DataRow customer = new DataRow();
		customer.setValueByName("CODIGO", subjectCode);
		customer.setValueByName("IVA", vatApplicable);
		customer.setValueByName("REQUIV", surchargeApplicable);
		customer.setValueByName("MONEDA", currencyCombo);
		showMessage("CODIGO", customer, "CLIENTES");
		showWarning("CODIGO", contact, "CLIENTES");
		// The Cobros tab is added before Líneas, which sets their order.
		owner.tabs.addTab("Cobros", panel.collectionsPanel.buildPanel());
		owner.tabs.addTab("Líneas", panel.secondPanel.buildPanel());
	}

	@Override
	protected JComponent buildRectificativePanel() {
		return panel.thirdPanel.buildPanel();
	}

	/** "Guardar factura electrónica (Facturae)": IVAREP_XML escribe la factura y se guarda en un fichero. */
	@Override
	protected void saveFacturae() throws IOException, SQLException {
		DataRow row = getRecord();
		byte[] xml;
		try (PreparedStatement ps = getConnection().prepareStatement("CALL IVAREP_XML (?,?,?)")) {
			ps.setObject(1, row.getValueByName("ANYO"));
			ps.setObject(2, row.getValueByName("SERIE"));
			ps.setObject(3, row.getValueByName("NUMERO"));
			// The result set is closed together with its statement when the try block ends.
			ResultSet rs = ps.executeQuery();
			// Only the first row of IVAREP_XML is read.
			rs.next();
			xml = rs.getBytes("FACTURA");
			// Sin factura, ERRORES lista los datos que faltan.
			if (xml == null) throw new SQLException(rs.getString("ERRORES"));
		}
		FileChooser fc = new FileChooser();
		fc.setTitle("Guardar factura electrónica (Facturae)");
		// The default name is ANYO-SERIE-NUMERO.xml; series "A", number 15 gives
		// "<year>-A-15.xml".
		fc.setSelectedName(row.getValueByName("ANYO") + "-" + row.getValueByName("SERIE") + "-" + row.getValueByName("NUMERO") + ".xml");
		fc.setExtension("xml");
		// The XML is produced before the chooser opens, so missing data is reported before a file
		// is asked for. Cancelling writes nothing.
		if (fc.saveFile(getContext())) Files.write(fc.getSelectedFile().toPath(), xml);
	}

	/** Construye el formulario (los campos se enlazan al crearlo, antes que las pestañas hijas). */
	void buildForm() {
		buildLayout();
	}
}
