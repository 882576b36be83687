package app.accounting;

import javax.swing.JComponent;

import lib.util.ConstantValue;

/**
 * Formulario de una factura de IVA repercutido (tabla IVAREP): el cliente es siempre un contacto
 * de tipo "C", y la factura lleva pestañas de cobros, líneas y facturas rectificadas.
 */
class VatRegisterDialog extends VatRegisterBase {

	final IvaOutputPanel panel;

	VatRegisterDialog(IvaOutputPanel panel) {
		super(panel, "IVAREP", "Registro de IVA repercutido", "cobros");
		this.panel = panel;
		subjectType = new ConstantValue("C");
		updateBindings();
	}

	@Override
	protected void buildTitle() {
		panel.setTitle("Registro de IVA repercutido");
	}

	@Override
	protected void resolveRelations() {
		DataRow contact = new DataRow();
		contact.setValueByName("TIPO", subjectType);
		contact.setValueByName("CODIGO", subjectCode);
		contact.setValueByName("NOMBREF", subjectName);
		contact.setValueByName("CUENTA", subjectAccount);
		showMessage("TIPO,CODIGO", contact, "CONTACTOS");
		DataRow customer = new DataRow();
		customer.setValueByName("CODIGO", subjectCode);
		customer.setValueByName("IVA", vatApplicable);
		customer.setValueByName("REQUIV", surchargeApplicable);
		customer.setValueByName("MONEDA", currencyCombo);
		showMessage("CODIGO", customer, "CLIENTES");
		showWarning("CODIGO", contact, "CLIENTES");
		owner.tabs.addTab("Cobros", panel.collectionsPanel.buildTitle());
		owner.tabs.addTab("Líneas", panel.secondPanel.hasChanges());
	}

	@Override
	protected JComponent buildRectificativePanel() {
		return panel.thirdPanel.hasChanges();
	}

	/** Construye el formulario (los campos se enlazan al crearlo, antes que las pestañas hijas). */
	void hasChanges() {
		buildLayout();
	}
}
