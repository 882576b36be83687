/*
 * Lets the user tick unlinked collections or payments and link them to the VAT register entry open
 * in the owning panel. buildLayout picks the ordering, grid mode and status label from
 * panel.paymentsName, and filters out rows already present in panel.paymentsVatTable.
 * reloadPayments refills the grid for the current customer or counterpart whenever the dialog is
 * shown or reset. execute pairs each checked code with the entry's year, series and number, then
 * inserts all of them in one MULTI_INSERT call.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import lib.util.XArray;

/**
 * Dialog for selecting collections (COBROS) or payments (PAGOS) to link to a
 * VAT register entry.
 */
class LinkDialog extends DataEntryDialog {
	/**
	 * Created in buildLayout, which the constructor runs before adding the grid to the content
	 * pane.
	 */
	private DataGrid grid;

	final VatRegisterBase panel;

	LinkDialog(VatRegisterBase panel) {
		super(panel.getContext(), panel.getFullName() + " - Vincular " + panel.paymentsLabel);

		this.panel = panel;
		setResizable(true);

		buildLayout();

		getContentPane().add(grid);
	}

	private void buildLayout() {
		String orderClause;
		int gridMode;
		String statusName;
		// COBROS rows are ordered by CLIENTE and show status '1' as Remesado; PAGOS rows use the
		// CONTIP,CONCOD pair and Emitido. Any other name fails the assertion when assertions are
		// enabled, and is otherwise handled as PAGOS.
		if (panel.paymentsName.equals("COBROS")) {
			orderClause = "CLIENTE,FECHAVEN,CODIGO";
			gridMode = 1;
			statusName = "Remesado";
		}
		else {
			assert panel.paymentsName.equals("PAGOS");

			orderClause = "CONTIP,CONCOD,FECHAVEN,CODIGO";
			gridMode = 2;
			statusName = "Emitido";
		}
		/* Create grid */
		grid = new DataGrid(9, getConnection(),
			panel.paymentsName, "CODIGO", gridMode, true);
		/* Add columns */
		grid.addImageColumn("FECHAVEN", "Vencimiento", orderClause);
		grid.addCheckColumn("DOCUMENTO", "Documento", 20);
		// situacion
		grid.addField("SITUACION");
		grid.addHookColumn("Situaci\u00f3n", 9, (Function<DataRow, Object>) (row) -> {
			switch (row.getCharByName("SITUACION")) {
				case '0':
					return "Pendiente";
				case '1':
					return statusName;
				case '2':
					return "Pagado";
				default:
					return "?????????";
			}
		});
		// formapago
		grid.addTextColumn("FORMAPAGO", "", 2);
		grid.addRelation("FORMAPAGO", "CODIGO", "FORMASPAGO");
		grid.addLockedColumn("FORMASPAGO.NOMBRE", "Forma de Pago", 22);
		// importe
		grid.addNumberColumn("IMPORTE", "Importe", 9, 2);
		// indice
		grid.addRelation("CODIGO", panel.paymentName, panel.paymentsVatTable);
		grid.addField(panel.paymentsVatTable + ".ANYO");
		/* Build filter:
		 * <ul>
		 *   <li>Situation: pendiente, remesado/emitido, pagado.
		 *   <li>Index (table iva): null ANYO (no link to iva).
		 *</ul>
		 */
		StringBuilder builder = new StringBuilder();
		// Only situations '0', '1' and '2' are loaded, so the hook column's question-mark default
		// is not reached for listed rows.
		builder.append("(SITUACION='0' OR "
			+ "SITUACION='1' OR "
			+ "SITUACION='2')");
		builder.append(" AND " + panel.paymentsVatTable + ".ANYO="
			+ "NULL");
		// Special cases
		if (panel.paymentsName.equals("COBROS")) {
			// Grouped collections are left out as well; payments carry no such condition.
			builder.append(" AND GRUPO=NULL");
		}
		// Set filter
		grid.setFilter(builder.toString());
		grid.initColumns();
	}

	@Override
	public void showCentered() {
		// Reloads before showing so the grid reflects the current entry's subject rather than the
		// one from an earlier opening.
		reloadPayments();

		grid.focusFirstCell();
		super.showCentered();
	}

	@Override
	public void resetRecord() {
		reloadPayments();
	}

	private void reloadPayments() {
		DataRow link;
		// Retrieve the client or counterpart from the parent window
		if (panel.paymentsName.equals("COBROS")) {
			// The column names follow the order clause chosen in buildLayout for the same table.
			link = new DataRow("CLIENTE", "FECHAVEN", "CODIGO");
			link.setValueByName("CLIENTE", panel.subjectCode.getObject());
		}
		else {
			assert panel.paymentsName.equals("PAGOS");
			link = new DataRow("CONTIP", "CONCOD", "FECHAVEN", "CODIGO");
			link.setValueByName("CONTIP", panel.subjectType.getObject());
			link.setValueByName("CONCOD", panel.subjectCode.getObject());
		}
		// Set or update link
		link.copyFrom(panel.getRecord());
		grid.reloadSortedBy(link);
	}

	@Override
	public void execute() {
		try {
			ArrayList<DataRow> rows = grid.getCheckedRows();
			// An empty selection is reported as an SQLException, which the catch below rethrows
			// unchecked.
			if (rows.isEmpty()) {
				throw new SQLException("No ha seleccionado "
					+ panel.paymentsLabel + ".");
			}
			/* Build data matrix */
			XArray list = new XArray(rows.size());
			Integer year = panel.owner.yearField.getValue();
			String serie = panel.owner.seriesField.getStringValue();
			Integer number = panel.owner.numberField.getValue();
			for (DataRow row : rows) {
				XArray record = new XArray(4);
				/* Values for the columns: item column, ANYO, SERIE, NUMERO.
				 */
				record.add(row.getValueByName("CODIGO"));
				record.add(year);
				record.add(serie);
				record.add(number);
				list.add(record);
			}
			/* Link */
			try (PreparedStatement statement = getConnection()
				.prepareStatement("CALL MULTI_INSERT (?,?,?)")) {
				int i = 1;
				statement.setObject(i++, panel.paymentsVatTable);
				// The column order must match the order in which values were added to each inner
				// array, with panel.paymentName naming the code column.
				statement.setObject(i++, panel.paymentName + ",ANYO,SERIE,NUMERO");
				statement.setObject(i++, list);
				statement.executeUpdate();
			}
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/* Rethrows any exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
