package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Cambio del factor de amortizaciones: la rejilla muestra las fichas sin terminar ni dar de baja
 * con su factor; se marcan las que se quieren cambiar (ninguna, todas) y el diálogo
 * {@link AmortFactorDialog} pide el nuevo factor.
 */
public class ChangeAmortizationFactorWindow extends BaseAction {

	final CompanySettings settings;
	/** Fichas de amortización que se pueden marcar. */
	final DataGrid factorPanelTable;
	private AmortFactorDialog factorDialog;

	public ChangeAmortizationFactorWindow(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, "Cambio del factor de amortizaciones");
		this.settings = settings;
		// settings is assigned first because Selection reads it to size the code column.
		Selection selection = new Selection(this);
		factorPanelTable = selection.grid;
	}

	/** La ventana con la rejilla; aceptarla abre el diálogo del factor. */
	static class Selection extends ActionFrame {
		final ChangeAmortizationFactorWindow owner;
		final DataGrid grid;

		Selection(ChangeAmortizationFactorWindow owner) {
			super(owner);
			this.owner = owner;
			setRepeatable(true);
			grid = new DataGrid(12, getConnection(), "AMORTIZ", "TIPO,CODIGO", true);
			grid.addTextColumn("TIPO", "T", 2, "TIPO,CODIGO");
			grid.addTextColumn("CODIGO", "Código", owner.settings.getYearStartLevel(), "TIPO,CODIGO");
			grid.addLockedColumn("NOMBRE", "Nombre", 40);
			grid.addNumberColumn("FACTOR", "Factor", 4, 1);
			grid.initColumns();
			// Only records with neither a cancellation date nor an end date can have their factor
			// changed.
			grid.setFilter("FECHABAJ=NULL AND FECHAFIN=NULL");
			// The rows are loaded once, when the window is built.
			grid.fillRows(null);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(grid, BorderLayout.CENTER);
			getContentPane().add(panel);
		}

		@Override
		public void calculateStep() {
			// calculateStep runs on a worker thread; the dialog is built and shown on the event thread.
			java.awt.EventQueue.invokeLater(() -> {
				// Built on first use and reused afterwards.
				if (owner.factorDialog == null)
					owner.factorDialog = new AmortFactorDialog(owner, getOwner());
				owner.factorDialog.showCentered();
			});
		}
	}
}
