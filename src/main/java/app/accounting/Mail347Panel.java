/*
 * Hosts the 347 shipment screen: a list tab with the shipment header, a recipients tab linked
 * under it, and two buttons. The list panel is created before the recipients panel because the
 * recipients panel uses it as its parent table. Its layout is built only after both panels exist.
 * New shipment and send pending both go through one lazily created Mail347PrepDialog, and any
 * exception is passed to cancel.
 */
package app.accounting;

import java.util.function.Function;

/**
 * All-in-one panel for preparing and sending 347 e-mail shipments.
 */
public class Mail347Panel extends FormFrame {
	/**
	 * Both buttons are placed by Mail347ListPanel.buildLayout and made non-focusable in the
	 * constructor.
	 */
	FormButton newShipmentButton = new FormButton("Nuevo envío", IconRegistry.processIcon, false);
	FormButton sendPendingButton = new FormButton("Enviar pdte.", IconRegistry.processIcon, false);

	private CompanySettings company;
	Mail347ListPanel pendingPanel;
	Mail347RecipientsPanel recipientsPanel;
	private Mail347PrepDialog prepDialog;

	/**
	 * Build panel.
	 * 
	 * @param mainWindow data window
	 * @param company company settings
	 */
	public Mail347Panel(ApplicationWindow mainWindow, CompanySettings company) {
		super(mainWindow);
		setResizable(true);

		this.company = company;
		pendingPanel = new Mail347ListPanel(this);
		recipientsPanel = new Mail347RecipientsPanel(this);
		pendingPanel.buildLayout();

		newShipmentButton.addActionListener((event) -> prepareShipment());
		newShipmentButton.setFocusable(false);
		sendPendingButton.addActionListener((event) -> sendPending());
		sendPendingButton.setFocusable(false);
	}

	public static QueryDialog buildListing(ApplicationWindow mainWindow) {
		QueryDialog grid = new QueryDialog(mainWindow,
			"Envíos de e-mail para 347", "IVA347MAIL", "CODIGO");
		grid.addColumn("CODIGO", "Código", 6, "CODIGO");
		grid.addSearchField("FECHA", " Fecha de envío ");
		grid.addField("ANYO", "Año", 4);
		grid.selectKey("TIPOIVA");
		// Shows R as Clientes and S as Proveedores y acreedores; any other code shows "?".
		grid.addFunctionColumn("Tipo de sujeto pasivo", 24, (Function<DataRow, Object>) (row) -> {
			switch (row.getStringByName("TIPOIVA")) {
				case "R":
					return "Clientes";
				case "S":
					return "Proveedores y acreedores";
				default:
					return "?";
			}
		});
		return grid;
	}

	private void prepareShipment() {
		// Created on first use and then reused, so the year and options entered in it persist
		// between runs.
		if (prepDialog == null) {
			prepDialog = new Mail347PrepDialog(getMainWindow(), company);
		}
		try {
			prepDialog.execute();
		}
		catch (Exception ex) {
			cancel(ex);
		}
	}

	private void sendPending() {
		Integer pendingCode = pendingPanel.codeField.getValue();
		// With no shipment shown, the call does nothing and asks no confirmation.
		if (pendingCode == null) {
			return;
		}
		if (!Dialogs.confirm(this, "Envíos de e-mail para 347",
			"¿Desea enviar los mensajes pendientes?", "Sí", "No", Dialogs.QUESTION)) {
			return;
		}
		if (prepDialog == null) {
			prepDialog = new Mail347PrepDialog(getMainWindow(), company);
		}
		try {
			// Sends only the shipment whose code is shown in the list tab.
			prepDialog.sendOne(pendingCode);
		}
		catch (Exception ex) {
			cancel(ex);
		}
	}
}
