package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Ventana de los libros anuales: cada casilla es un informe del programa; Aceptar abre los
 * marcados, cada uno con su propia ventana de opciones.
 */
class AnnualBooksPanel extends ActionFrame {

	/** Nombre del informe en la ventana principal y rótulo de su casilla. */
	private static final String[][] BOOKS = {
		{"Diario", "Libro diario"},
		{"InventarioContable", "Inventario contable"},
		{"BalanceSumasYSaldos", "Balance de sumas y saldos"},
		{"Balance", "Balances oficiales (situación y pérdidas y ganancias)"}};

	/**
	 * One box per BOOKS entry, at the same index.
	 */
	private final ObjectCheckBox[] checks = new ObjectCheckBox[BOOKS.length];

	AnnualBooksPanel(AnnualBooksItem item) {
		super(item);
		setFrameIcon(IconRegistry.reportIcon);
		setEditable(false);
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		for (int i = 0; i < BOOKS.length; i++) {
			checks[i] = new ObjectCheckBox(BOOKS[i][1]);
			// The record column takes the report name, so each box's state is kept under the name
			// that execute passes to openReport.
			getRecord().setColumn(BOOKS[i][0], checks[i]);
			// All four books start checked.
			storeValue(checks[i], Boolean.TRUE);
			// The blank first cell indents each box under the label column.
			panel.addLabelSpanned(" ", 1);
			panel.addComponent(checks[i]);
			panel.newRow();
		}
		panel.addVerticalSpace(2);
		panel.addLabelSpanned("Pulse", 2);
		panel.addIcon(IconRegistry.acceptIcon);
		panel.addLabel("para abrir los informes marcados.");
		getContentPane().add(panel);
	}

	@Override
	public void execute() {
		for (int i = 0; i < BOOKS.length; i++)
			if (checks[i].isSelected())
				getOwner().openReport(BOOKS[i][0]);
	}
}
