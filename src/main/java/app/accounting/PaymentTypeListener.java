/*
 * Turns a collection's management type into text in CollectionsPanel.gestionField whenever the
 * held value changes: null gives Caja, B gives Banco, R gives Cobrador and A gives Reembolso. Any
 * other value throws AssertionError, whether or not assertions are enabled.
 */
package app.accounting;

/**
 * Shows the description of the management type of a collection.
 */
class PaymentTypeListener extends lib.util.SimpleValueHolder {

	final IvaOutputPanel ivaPanel;
	final CollectionsPanel collectionsPanel;

	PaymentTypeListener(CollectionsPanel collectionsPanel, IvaOutputPanel ivaPanel) {
		super();
		this.collectionsPanel = collectionsPanel;
		this.ivaPanel = ivaPanel;
	}
	
	@Override
	public void valueChanged(Object value) {
		if (value == null) {
			collectionsPanel.gestionField.setText("Caja");
		}
		else {
			if (value.equals("B")) {
				collectionsPanel.gestionField.setText("Banco");
			}
			else if (value.equals("R")) {
				collectionsPanel.gestionField.setText("Cobrador");
			}
			else {
				if (!value.equals("A")) {
					throw new AssertionError();
				}
				collectionsPanel.gestionField.setText("Reembolso");
			}
		}
	}
}
