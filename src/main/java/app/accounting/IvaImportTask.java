package app.accounting;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;

import lib.util.Diagnostics;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Importa facturas de IVA desde un fichero CSV con el formato de la utilidad csvu: la primera
 * línea lleva los tipos de columna y la segunda los nombres de las columnas del registro (IVAREP
 * o IVASOP), y cada línea siguiente es una factura. El tipo de sujeto CONTIP elige el registro
 * ("C" repercutido, "P" y "A" soportado); sin columna ANYO el ejercicio sale de la fecha de
 * registro. Las columnas CUENTA1 a CUENTA4 dan la cuenta de la base IVABIM1 a IVABIM4 (IVADREP o
 * IVADSOP). Cada factura entra por el procedimiento FRM_IVA, como desde el registro.
 */
class IvaImportTask extends ProgressFrame {
	private final String path;
	private final boolean checkOnly;
	final VatImportFrame dialog;

	IvaImportTask(VatImportFrame mw, String path) throws IOException {
		super(mw);
		dialog = mw;
		this.path = path;
		checkOnly = mw.optionsPanel.checkOnly.isSelected();
	}

	@Override
	public void runProcess() throws IOException, InterruptedException, InvocationTargetException, SQLException {
		ArrayList types = new ArrayList();
		ArrayList<String> names = new ArrayList<>();
		// The file is opened here, in the task: the frame starts the task as soon as it is built,
		// so the constructor only keeps what the task needs.
		VatImportPanel options = dialog.optionsPanel;
		CsvReader reader = new CsvReader(path, options.convertDos.isSelected(), options.fieldSeparator.getStringValue().charAt(0),
				options.textDelimiter.getStringValue().charAt(0), options.decimalComma.getStringValue().charAt(0),
				options.dateFormat.getStringValue());
		try (CsvReader csv = reader; PreparedStatement ps = getConnection().prepareStatement("CALL FRM_IVA (?,?,?,?)")) {
			CsvTableImporter.readHeader(csv, types, names, new HashSet<>());
			XDate yearStart = startOfYear();
			Object[] values = new Object[names.size()];
			int count = 0;
			// The loop ends at end of input or when the task is cancelled. A line with no column
			// is skipped but still consumed by nextLine().
			while (isRunning() && csv.hasChar()) {
				if (csv.hasColumn()) {
					CsvTableImporter.readRow(csv, types, values);
					csv.checkNoMoreColumns();
					// A wrong CONTIP throws IOException outside the catch below, so it ends the
					// import even when only checking.
					Object[] call = invoiceCall(names, values, dialog.fiscalYear, yearStart);
					for (int i = 0; i < call.length; i++)
						ps.setObject(i + 1, call[i]);
					// The third parameter is the invoice's column map. It is kept only to name the
					// invoice in the error message.
					XMap row = (XMap) call[2];
					try {
						ps.executeUpdate();
					} catch (SQLException ex) {
						// When importing for real, the first rejected invoice stops the whole
						// import.
						if (!checkOnly)
							throw ex;
						String text = "Factura " + row.get("ANYO") + "-" + row.get("SERIE") + "." + row.get("NUMERO") + ": "
								+ Diagnostics.messageOf(ex);
						// The question runs on the event thread while the task waits for the
						// answer. "No" cancels, and the loop stops at the next isRunning() check.
						EventQueue.invokeAndWait(() -> {
							if (!Dialogs.confirm(this, "Error", text + "\n\n¿ Desea continuar ?", "Si", "No", Dialogs.DEFAULT_OPTION))
								cancel();
						});
					}
					// When only checking, each invoice is undone right after the procedure has checked it.
					if (checkOnly)
						getConnection().rollback();
					// The count includes invoices that failed but were passed over by the user.
					setMessage((checkOnly ? "Comprobadas:  " : "Importadas:  ") + ++count);
				}
				csv.nextLine();
			}
		}
	}

	/**
	 * The parameters of FRM_IVA for one line of the file: operation, register, the invoice's columns
	 * and the flags (no journal entry, no collections or payments, no duplicate check) with the
	 * bases by account.
	 */
	static Object[] invoiceCall(ArrayList<String> names, Object[] values, int movementLevel, XDate yearStart) throws IOException {
		XMap row = new XMap();
		XArray bases = new XArray();
		String[] accounts = new String[4];
		for (int n = 0; n < values.length; n++) {
			String name = names.get(n).toUpperCase();
			if (name.matches("CUENTA[1-4]"))
				accounts[name.charAt(6) - '1'] = values[n] == null ? null
						: AccountRegistry.adjustAccountLength(movementLevel, values[n].toString());
			else
				row.put(name, values[n]);
		}
		// Empty amounts are zero and an empty exchange rate is one, as the register form leaves them.
		for (String col : new String[] {"PRONPAGO", "BASEEX", "GASTOSF", "BASERET", "PORRET", "IMPRET"})
			zeroIfEmpty(row, col);
		for (int i = 1; i <= 4; i++) {
			for (String col : new String[] {"IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP"})
				zeroIfEmpty(row, col + i);
			// Only bases with an account are sent, each as [account, null, IVABIMn]. IVABIMn was
			// zero-filled above, so it is never null.
			if (accounts[i - 1] != null) {
				XArray base = new XArray();
				base.add(accounts[i - 1]);
				base.add(null);
				base.add(row.get("IVABIM" + i));
				bases.add(base);
			}
		}
		if (row.get("CAMBIO") == null)
			row.put("CAMBIO", BigDecimal.ONE);
		// With no ANYO and no FECHAREG, ANYO stays null and is passed as such.
		if (row.get("ANYO") == null && row.get("FECHAREG") != null)
			row.put("ANYO", FiscalYearCalculator.computeFiscalYear(yearStart, (XDate) row.get("FECHAREG")));
		String type = (String) row.get("CONTIP");
		// Any other CONTIP, null included, is rejected just below.
		String table = "C".equals(type) ? "IVAREP" : "P".equals(type) || "A".equals(type) ? "IVASOP" : null;
		if (table == null)
			throw new IOException("Tipo de sujeto erróneo: " + type);
		// Three false flags, then the list of bases, in the order FRM_IVA takes them.
		XArray flags = new XArray();
		flags.add(false);
		flags.add(false);
		flags.add(false);
		flags.add(bases);
		return new Object[] {"INSERT", table, row, flags};
	}

	private static void zeroIfEmpty(XMap row, String column) {
		if (row.get(column) == null)
			row.put(column, BigDecimal.ZERO);
	}

	private XDate startOfYear() throws SQLException {
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1")) {
			rs.next();
			return (XDate) rs.getObject(1);
		}
	}
}
