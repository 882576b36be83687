package app.accounting;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Rejilla de los apuntes de la cuenta elegida en {@link AccountLedgerQuery}, por fecha, con el
 * debe, el haber y el saldo acumulado de cada línea. Sólo se consulta.
 */
class LedgerEntryWindow extends EditTab {

	final EntryWindow owner;
	private OptionDialog menu;

	LedgerEntryWindow(EntryWindow window) {
		super(window, "APUNTES", null);
		owner = window;
		DataRow record = getRecord();
		record.addColumn("CUENTA");
		record.addColumn("FECHA");
		record.addColumn("ASIENTO");
		record.addColumn("LINEA");
		// Clave de la consulta en el orden del índice (CUENTA,FECHA,ASIENTO,LINEA) de APUNTES.
		setPrimaryKey("CUENTA,FECHA,ASIENTO,LINEA");
		setParentTable(window.journalPanel, "CODIGO");
		// Entries are only shown here; review marks change through stored procedures.
		setEditable(false);
		DataGrid grid = createGrid(7);
		grid.setMinVisibleRows(12);
		grid.addImageColumn("FECHA", "Fecha", "CUENTA,FECHA,ASIENTO,LINEA");
		grid.addTextColumn("ASIENTO", "Asiento", 7);
		grid.addTextColumn("LINEA", "Nº", 4);
		grid.addTextColumn("CONCEP", "Con.", 3);
		grid.addCheckColumn("DOCUM", "Documento", 20);
		grid.addField("ESDEBE");
		grid.addField("VALOR");
		// VALOR va al debe o al haber según ESDEBE, como en los apuntes del asiento.
		grid.addNumberHookColumn("Debe", 11, 2, row -> row.getBooleanByName("ESDEBE") ? row.getValueByName("VALOR") : null);
		grid.addNumberHookColumn("Haber", 11, 2, row -> row.getBooleanByName("ESDEBE") ? null : row.getValueByName("VALOR"));
		grid.addCheckColumn("CONTRAP", "Contrap.", 10);
		grid.addButtonColumn("REPASO", "R");
	}

	/** Menú del repaso de apuntes: cambia la marca de repaso del apunte o de toda la cuenta. */
	@Override
	public void beforeSave() throws IOException, SQLException {
		// Only review frames get the menu; other owners return at once.
		if (!(owner instanceof EntryReviewFrame))
			return;
		final String line = "Cambiar la marca de repaso del apunte";
		final String markAll = "Marcar todos los apuntes de la cuenta";
		final String unmarkAll = "Desmarcar todos los apuntes de la cuenta";
		// Built on first use and reused. The choice from select is compared by equality against
		// the option texts above.
		if (menu == null) {
			menu = new OptionDialog(getContext(), owner.getTitle() + " - Menú");
			menu.addLabelOption(line);
			menu.addLabelOption(markAll);
			menu.addLabelOption(unmarkAll);
		}
		final Object option = menu.select();
		final DataRow row = getGrid().getCurrentRow();
		// A cancelled or unknown choice matches no branch. The single-entry change also needs a
		// current row.
		if (line.equals(option) && row != null) {
			review("CALL APUNTES_REPASAR (?,?,?,?,?,?)", row.getValueByName("ASIENTO"), row.getValueByName("LINEA"),
				row.getValueByName("CUENTA"), row.getValueByName("ESDEBE"), row.getValueByName("VALOR"), row.getValueByName("REPASO"));
		} else if (markAll.equals(option) || unmarkAll.equals(option)) {
			// The procedure toggles the lines whose mark equals the one given.
			review("CALL APUNTES_REPASAR (?,?)", owner.header.getObject(), Boolean.valueOf(unmarkAll.equals(option)));
		}
	}

	private void review(String call, Object... args) throws IOException, SQLException {
		// Arguments bind to the ? markers in order, starting at 1, so their count must match the
		// call.
		executeQuery(() -> {
			try (PreparedStatement statement = getConnection().prepareStatement(call)) {
				for (int i = 0; i < args.length; i++)
					statement.setObject(i + 1, args[i]);
				// The result set is closed at once; only the procedure's effect on the data
				// matters.
				statement.executeQuery().close();
			}
		});
		// Reloads the journal and redraws the grid so the new marks appear.
		owner.journalPanel.searchRecords();
		getGrid().refresh();
	}
}
