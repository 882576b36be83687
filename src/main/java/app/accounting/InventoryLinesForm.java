package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Partidas del inventario de la cuenta de la cabecera. Cada alta, cambio o baja recalcula el total
 * de la cuenta (unidades por precio, redondeado a céntimos por partida, como la importación).
 */
class InventoryLinesForm extends EditTab {

	private ValidatedTextField nameField = new ValidatedTextField(40);
	private DecimalField unitsField = new DecimalField(10, 2);
	private DecimalField priceField = new DecimalField(12, 4);

	final InventoryWindow owner;

	InventoryLinesForm(InventoryWindow window) {
		super(window, "INVENLIN", "Partidas");
		owner = window;
		DataRow record = getRecord();
		record.addColumn("CUENTA");
		record.addColumn("LINEA");
		record.setColumn("NOMBRE", nameField);
		record.setColumn("CANTIDAD", unitsField);
		record.setColumn("PRECIO", priceField);
		setPrimaryKey("CUENTA,LINEA");
		setParentTable(window.headerForm);
		requireField(nameField, "Nombre");
		requireField(unitsField, "Cantidad");
		requireField(priceField, "Precio");
		DataGrid grid = createGrid(7);
		grid.addTextColumn("LINEA", "Nº", 4, "CUENTA,LINEA");
		grid.addColumn("NOMBRE", "Nombre", 40, "CUENTA,NOMBRE,LINEA");
		grid.addNumberColumn("CANTIDAD", "Cantidad", 10, 2);
		grid.addNumberColumn("PRECIO", "Precio", 12, 4);
		// The grid shows each line's amount with the same rounding used for the total.
		grid.addNumberHookColumn("Importe", 12, 2, row -> amount(row.getDecimal("CANTIDAD"), row.getDecimal("PRECIO")));
	}

	private static BigDecimal amount(BigDecimal units, BigDecimal price) {
		// A missing quantity or price counts as zero. Example: 2.5 × 1.2345 = 3.08625 rounds
		// HALF_UP to 3.09.
		return units == null || price == null ? DecimalConstants.ZERO : units.multiply(price).setScale(2, RoundingMode.HALF_UP);
	}

	final JComponent buildPanel() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldRow("Nombre:", nameField);
		panel.addFieldRow("Cantidad:", unitsField);
		panel.addFieldRow("Precio:", priceField);
		JPanel main = new JPanel(new BorderLayout());
		main.add(getGrid(), BorderLayout.CENTER);
		main.add(panel, BorderLayout.SOUTH);
		return main;
	}

	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The total is recomputed after the row is stored, so it reflects the saved lines.
		super.save();
		updateTotal();
	}

	@Override
	public void requestDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.requestDelete();
		updateTotal();
	}

	/** Suma las partidas de la cuenta en INVENCAB.TOTAL y lo muestra en la cabecera. */
	private void updateTotal() throws SQLException {
		// The account comes from the header's current record.
		Object account = owner.headerForm.getRecord().getValueByName("CUENTA");
		BigDecimal total = DecimalConstants.ZERO;
		// Every line of the account is summed again, not just the one changed.
		try (PreparedStatement select = getConnection().prepareStatement("SELECT CANTIDAD,PRECIO FROM INVENLIN ORDER BY CUENTA,LINEA INDEX CUENTA=?")) {
			select.setObject(1, account);
			ResultSet rs = select.executeQuery();
			while (rs.next())
				total = total.add(amount(rs.getBigDecimal(1), rs.getBigDecimal(2)));
		}
		// TOTAL is written straight to the table, outside the header form's own save.
		try (PreparedStatement update = getConnection().prepareStatement("UPDATE INVENCAB SET TOTAL=? WHERE CUENTA=?")) {
			update.setObject(1, total);
			update.setObject(2, account);
			update.executeUpdate();
		}
		owner.headerForm.totalField.setObject(total);
		// The header's saved copy gets the new total too, so it matches the stored row.
		owner.headerForm.getSavedData().setValueByName("TOTAL", total);
	}
}
