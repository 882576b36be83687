package app.accounting;

import java.awt.EventQueue;

public class SiiSendWindow extends BaseAction {

	CompanySettings company;
	/**
	 * Volatile because the dialog reads it and the send task clears it when it ends.
	 */
	volatile boolean sendingFlag;
	DataGrid firstSendTable;
	DataGrid secondSendTable;

	/**
	 * Construir panel principal para el envío a través de SII.
	 * 
	 * @param top
	 * @param company
	 */
	public SiiSendWindow(ApplicationWindow top, CompanySettings company) {
		super(top, "Proceso de envíos SII");
		this.company = company;
		new SiiSendFrame(this);
	}
	
	final void refreshTables() {
		// Runs on the event thread, since the send task calls this from outside the table's own
		// flow.
		EventQueue.invokeLater(this::reloadTables);
	}
	
	private void reloadTables() {
		// Empty tables are skipped, so a tab that has not been filtered yet is not loaded.
		if (firstSendTable.getRowCount() > 0) {
			firstSendTable.reloadDefault();
		}
		if (secondSendTable.getRowCount() > 0) {
			secondSendTable.reloadDefault();
		}
	}
	
}
