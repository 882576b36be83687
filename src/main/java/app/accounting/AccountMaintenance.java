package app.accounting;

/**
 * Rejilla de las cuentas (CUENTAS) cuya imputación por defecto es la de la ficha de
 * {@link AllocationMaintenance}, por código. Sólo se consulta: la imputación de una cuenta se
 * cambia en su ficha.
 */
class AccountMaintenance extends EditTab {

	final AllocationFrame owner;

	AccountMaintenance(AllocationFrame frame) {
		super(frame, "CUENTAS", null);
		owner = frame;
		DataRow record = getRecord();
		// IMPUTACION is added first so that it exists for the two-column key below.
		record.addColumn("IMPUTACION");
		record.addColumn("CODIGO");
		// Clave en el orden del índice único (IMPUTACION,CODIGO) de CUENTAS.
		setPrimaryKey("IMPUTACION,CODIGO");
		// The rows follow the allocation selected in the list panel.
		setParentTable(frame.listPanel, "CODIGO");
		// The grid is read-only. An account's allocation is changed in the account's own record.
		setEditable(false);
		DataGrid grid = createGrid(7);
		grid.setMinVisibleRows(10);
		grid.addTextColumn("CODIGO", "Cuenta", frame.ledgerId, "IMPUTACION,CODIGO");
		grid.addLookupColumn("NOMBRE", "Nombre", 40);
	}
}
