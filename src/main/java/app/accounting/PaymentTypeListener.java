package app.accounting;

/**
 * Shows the description of the management type of a collection.
 */
class PaymentTypeListener extends lib.util.SimpleValueHolder {

	final IvaOutputPanel ivaPanel;
	final CollectionsPanel collectionsPanel;

	PaymentTypeListener(CollectionsPanel collectionsPanel2, IvaOutputPanel ivaPanel2) {
		super();
		this.collectionsPanel = collectionsPanel2;
		this.ivaPanel = ivaPanel2;
	}
	
	@Override
	public void valueChanged(Object value2) {
		if (value2 == null) {
			collectionsPanel.gestionField.setText("Caja");
		}
		else {
			if (value2.equals("B")) {
				collectionsPanel.gestionField.setText("Banco");
			}
			else if (value2.equals("R")) {
				collectionsPanel.gestionField.setText("Cobrador");
			}
			else {
				if (!value2.equals("A")) {
					throw new AssertionError();
				}
				collectionsPanel.gestionField.setText("Reembolso");
			}
		}
	}
}
