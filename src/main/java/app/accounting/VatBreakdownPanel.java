package app.accounting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import lib.util.ValueHolder;
import lib.util.XArray;

/**
 * Desglose de las bases de una factura de IVA por cuentas de contrapartida e imputaciones. Sin
 * líneas, la base entera va a la contrapartida de la factura.
 */
class VatBreakdownPanel {

	private static final String[] COLUMNS = {"CUENTA", "NOMBRE", "IMPUTACION", "I.NOMBRE", "IMPORTE"};
	private static final String[] TITLES = {"Cuenta", "Nombre", "Imputación", "Nombre imputación", "Importe"};

	final ApplicationWindow desktop;
	final CompanySettings context;
	private final ValidatedTextField counterpartAccount;
	private final ValueHolder counterpartImputation;
	private final DefaultTableModel model = new DefaultTableModel(TITLES, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			// The name columns are not editable.
			return column != 1 && column != 3;
		}
	};
	private final JLabel totalLabel = new JLabel();
	private BigDecimal baseTotal = BigDecimal.ZERO;

	VatBreakdownPanel(ApplicationWindow desktop, CompanySettings context, ValidatedTextField counterpartAccount,
			ValueHolder counterpartImputation) {
		this.desktop = desktop;
		this.context = context;
		this.counterpartAccount = counterpartAccount;
		this.counterpartImputation = counterpartImputation;
		// Every change to the table, including adds and removes, refreshes the totals label.
		model.addTableModelListener(e -> showTotals());
	}

	JComponent buildPanel() {
		JTable table = new JTable(model);
		JButton add = new JButton("Añadir línea");
		// The new line starts with every column null.
		add.addActionListener(e -> model.addRow(new Object[COLUMNS.length]));
		JButton remove = new JButton("Borrar línea");
		remove.addActionListener(e -> {
			int row = table.getSelectedRow();
			if (row >= 0)
				model.removeRow(row);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(add);
		buttons.add(remove);
		buttons.add(totalLabel);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		showTotals();
		return panel;
	}

	/** Fila vacía con las columnas de una línea del desglose. */
	DataRow getRow() {
		return new DataRow(COLUMNS);
	}

	void reset() {
		model.setRowCount(0);
	}

	void loadLines(List<DataRow> lines) {
		reset();
		for (DataRow line : lines) {
			Object[] values = new Object[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++)
				values[i] = line.getValueByName(COLUMNS[i]);
			model.addRow(values);
		}
	}

	void setBaseTotal(BigDecimal total) {
		// A null total counts as zero, so the label always has a number to show.
		baseTotal = total == null ? BigDecimal.ZERO : total;
		showTotals();
	}

	/**
	 * Líneas (cuenta, imputación, importe) que recibe el registro de la factura. Sin desglose, una
	 * sola línea con la contrapartida y la base total; null si tampoco hay contrapartida. Las
	 * líneas se guardan también sin asiento (forEntry falso), para conservar la contrapartida.
	 */
	XArray getLines(boolean forEntry) {
		XArray lines = new XArray();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object account = model.getValueAt(row, 0);
			// Lines without an account are left out of the register, even if they have an amount.
			if (account == null || account.toString().trim().isEmpty())
				continue;
			XArray line = new XArray();
			// Each line is ordered account, imputation, amount. Blank imputations become null.
			line.add(account.toString().trim());
			line.add(blankToNull(model.getValueAt(row, 2)));
			line.add(amount(model.getValueAt(row, 4)));
			lines.add(line);
		}
		// With no breakdown the whole base goes to the counterpart. Without a counterpart either,
		// nothing is added.
		if (lines.isEmpty() && counterpartAccount.getObject() != null) {
			XArray line = new XArray();
			line.add(counterpartAccount.getObject());
			line.add(counterpartImputation.getObject());
			line.add(baseTotal);
			lines.add(line);
		}
		// null rather than an empty list when there are no lines.
		return lines.isEmpty() ? null : lines;
	}

	private BigDecimal sum() {
		BigDecimal sum = BigDecimal.ZERO;
		for (int row = 0; row < model.getRowCount(); row++)
			sum = sum.add(amount(model.getValueAt(row, 4)));
		return sum;
	}

	private void showTotals() {
		totalLabel.setText("  Base total: " + baseTotal.toPlainString() + "   Pendiente: "
				+ (model.getRowCount() == 0 ? BigDecimal.ZERO : baseTotal.subtract(sum())).toPlainString());
	}

	private static Object blankToNull(Object value) {
		return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
	}

	private static BigDecimal amount(Object value) {
		if (value == null || value.toString().trim().isEmpty())
			return BigDecimal.ZERO;
		// A BigDecimal is returned unchanged, keeping its scale.
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		try {
			// A decimal comma is accepted: "12,50" reads as 12.50. Text that still fails to parse,
			// such as "1.234,56", counts as zero.
			return new BigDecimal(value.toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
