/*
 * Edits the epígrafes (BALANEPI rows) of the balance loaded in the owner's balancePanel, limited
 * to the group chosen in the owner's G1/G2 selector. Fields are tied to record columns, and a grid
 * lists the rows by line. Before a save, the parent code is taken from the epígrafe's dotted code
 * and must be an accumulator. The chosen type must also agree with any rows that already depend on
 * the epígrafe in BALANEPI, BALEPICU or BALEPISUM. On deletion, the dependent rows in the table
 * that matches the saved type are removed first. Checked exceptions are rethrown undeclared
 * through sneakyThrow.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class BalanceEpigrafePanel extends EditTab {
	private ValidatedTextField epigrafe = new ValidatedTextField(15);
	private IntegerField linea = new IntegerField(4);
	private ObjectCheckBox soloPositivo = new ObjectCheckBox("Sólo positivo");
	private ObjectCheckBox soloActual = new ObjectCheckBox("Sólo ejercicio actual");
	private ObjectCheckBox invisible = new ObjectCheckBox("Invisible");
	private OptionGroup tipo;
	private MultiLineField nombre = new MultiLineField(2, 30);
	final BalanceFrame owner;

	BalanceEpigrafePanel(final BalanceFrame frame) {
		super(frame, "BALANEPI", "Epígrafes");
		owner = frame;

		// Selector del tipo de epígrafe:
		tipo = new OptionGroup("Tipo:", true);
		tipo.addItem("Acumulador", "A");
		tipo.addItem("Cuenta", "C");
		tipo.addItem("Fórmula", "F");

		nombre.setOptional(true);
		nombre.setCompact(true);
		nombre.setListening(false);
		bindFields();
		epigrafe.setUpperCase(false);
	}

	private void bindFields() {
		// owner.grid must already exist, because BalancesPanel creates it. A method reference on a
		// null receiver throws NullPointerException. Once bound, the reference reads the
		// selector's current value on each call.
		lib.util.ValueHolder valueSource = owner.grid::getObject;
		DataRow row = getRecord();
		// BALANCE and PADRE have no field of their own. validateParent fills PADRE from the code.
		row.addColumn("BALANCE");
		row.setValueByName("GRUPO", valueSource);
		row.setValueByName("EPIGRAFE", epigrafe);
		row.addColumn("PADRE");
		row.setValueByName("LINEA", linea);
		row.setValueByName("TIPO", tipo);
		row.setValueByName("NOMBRE", nombre);
		row.setValueByName("SOLOPOS", soloPositivo);
		row.setValueByName("SOLOACT", soloActual);
		row.setValueByName("INVISIBLE", invisible);
		setPrimaryKey("BALANCE,GRUPO,EPIGRAFE");
		// The key identifies a row by code, but the list is ordered by LINEA within each balance
		// and group.
		setSortKey("BALANCE,GRUPO,LINEA");
		setParentTable(owner.balancePanel, "CODIGO");
		// Filtering on the same group holder shows only the epígrafes of the selected group.
		getFilterValues().setValueByName("GRUPO", valueSource);
		DataGrid grid = createGrid(7);
		grid.addTextColumn("LINEA", "Línea", 5, "BALANCE,GRUPO,LINEA");
		grid.addLockedColumn("EPIGRAFE", "Epígrafe", 15, "BALANCE,GRUPO,EPIGRAFE");
		// Turns the stored type code back into its label, and any other code shows as an empty
		// cell.
		grid.addHookColumn("Tipo", 12, source -> {
			switch (source.getCharByName("TIPO")){
			case 'A': return "Acumulador";
			case 'C': return "Cuenta";
			case 'F': return "Fórmula";
			default: return "";
			}});
		grid.addButtonColumn("SOLOPOS", "  Sólo pos.  ");
		grid.addButtonColumn("SOLOACT", "  Sólo act.  ");
		grid.addButtonColumn("INVISIBLE", "  Invisible  ");
		addSameTable("SOLOPOS");
		addSameTable("TIPO");
	}

	final JComponent buildPanel() {
		// Keyboard navigation runs from the code to the name, from the name to the type selector,
		// and from the Invisible box back to the code.
		SwingStyle.installKeyNavigation(epigrafe, new JComponent[] { nombre });
		SwingStyle.installKeyNavigation(nombre, new JComponent[] { tipo });
		SwingStyle.installKeyNavigation(invisible, new JComponent[] { epigrafe });

		GridFormPanel panel1 = new GridFormPanel();
		panel1.setBorder(new LabeledBorder());
		panel1.addFieldRow("Línea:", linea);
		panel1.addFieldRow("Epígrafe:", epigrafe);
		LinearPanel panel2 = new LinearPanel(true);
		panel2.setBorder(new LabeledBorder());
		panel2.add(soloPositivo);
		panel2.add(soloActual);
		panel2.add(invisible);
		panel2.add(new JLabel(), 1);
		LinearPanel panel3 = new LinearPanel(false);
		panel3.add(panel1);
		panel3.add(tipo, 1);
		panel3.add(panel2, 1);

		JPanel panel4 = new JPanel(new BorderLayout());
		panel4.add(new JLabel("Nombre: "), BorderLayout.NORTH);
		JPanel panel5 = new JPanel(new BorderLayout());
		panel5.setBorder(new EmptyBorder(0, 2, 0, 0));
		panel5.add(panel4, BorderLayout.WEST);
		panel5.add(nombre, BorderLayout.CENTER);
		LinearPanel panel6 = new LinearPanel(true);
		panel6.add(panel3);
		panel6.add(panel5, 1);

		SplitPane panel7 = new SplitPane(true, getTable(), panel6);
		panel7.setResizeWeight(1.0d);
		return panel7;
	}

	/**
	 * Deduce el epígrafe padre a partir del código y comprueba que sea de tipo acumulador.
	 */
	private void validateParent()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		try {
			DataRow row = getRecord();
			String epi = row.getStringByName("EPIGRAFE");
			// The parent is everything before the last dot, so "1.2.3" gives PADRE "1.2". A code
			// with no dot leaves PADRE unchanged, and the check below runs only when PADRE is not
			// null.
			int i = epi.lastIndexOf('.');
			if (i != -1) {
				row.setValueByName("PADRE", epi.substring(0, i));
			}
			if (!row.isNullByName("PADRE")) {
				try (PreparedStatement statement = getConnection()
						.prepareStatement("SELECT TIPO FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?")) {
					int j = 1;
					statement.setObject(j++, row.getValueByName("BALANCE"));
					statement.setObject(j++, row.getValueByName("GRUPO"));
					statement.setObject(j++, row.getValueByName("PADRE"));
					ResultSet res = statement.executeQuery();
					res.next();
					// The parent row's TIPO must be "A". Any other type aborts the save with an
					// SQLException.
					if (!res.getObject(1).toString().equals("A")) {
						throw new SQLException("El epígrafe padre debe ser de tipo 'acumulador'");
					}
				}
			}
		} catch (Throwable throwable) {
			// The caught throwable, including the SQLException above, propagates unchanged even
			// though the method does not declare it.
			throw sneakyThrow(throwable);
		}
	}

	private void validateChildren()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		try {
			// Each check below runs only when the record is not of the type that owns the related
			// rows. For example, a type "C" epígrafe that has child epígrafes fails the first
			// check.
			char type = getRecord().getCharByName("TIPO");
			if (type != 'A') {
				try (PreparedStatement statement = getConnection().prepareStatement(
						"SELECT TIPO FROM BALANEPI ORDER BY BALANCE,GRUPO,PADRE INDEX BALANCE=?,GRUPO=?,PADRE=?")) {
					int j = 1;
					statement.setObject(j++, owner.codeField.getObject());
					statement.setObject(j++, owner.grid.getObject());
					statement.setObject(j++, epigrafe.getObject());
					statement.setFetchSize(1);
					if (statement.executeQuery().next()) {
						throw new SQLException(
								"El epígrafe tiene hijos, por tanto, debería ser de tipo 'acumulador'");
					}
				}
			}
			// Rows in BALEPICU are account assignments, so their presence requires type "C".
			if (type != 'C') {
				try (PreparedStatement statement = getConnection().prepareStatement(
						"SELECT GRUPO FROM BALEPICU ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?")) {
					int j = 1;
					statement.setObject(j++, owner.codeField.getObject());
					statement.setObject(j++, owner.grid.getObject());
					statement.setObject(j++, epigrafe.getObject());
					statement.setFetchSize(1);
					if (statement.executeQuery().next()) {
						throw new SQLException(
								"El epígrafe tiene cuentas asignadas, por tanto, debería ser de tipo 'cuenta'");
					}
				}
			}
			// Rows in BALEPISUM are summands, so their presence requires type "F".
			if (type != 'F') {
				try (PreparedStatement statement = getConnection().prepareStatement(
						"SELECT GRUPO FROM BALEPISUM ORDER BY BALANCE,GRUPO,EPIGRAFE INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?")) {
					int j = 1;
					statement.setObject(j++, owner.codeField.getObject());
					statement.setObject(j++, owner.grid.getObject());
					statement.setObject(j++, epigrafe.getObject());
					statement.setFetchSize(1);
					if (statement.executeQuery().next()) {
						throw new SQLException(
								"El epígrafe tiene sumandos asignados, por tanto, debería ser de tipo 'fórmula'");
					}
				}
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/** Antes de guardar se comprueban el padre y los hijos del epígrafe. */
	@Override
	public void beforeSave() throws IOException, SQLException {
		// The parent check runs first because it also sets PADRE before the record is written.
		validateParent();
		validateChildren();
	}

	/**
	 * Borra el epígrafe con las filas de la tabla hija que corresponde a su tipo.
	 */
	@Override
	public void deleteRecord()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Accumulators have no child table.
		switch (getSavedData().getCharByName("TIPO")) {
			// The switch reads the type as last saved, not as edited, so the table cleared is the
			// one that holds rows for the stored type. Child rows are removed before the epígrafe
			// itself.
			case 'C': deleteChildren("BALEPICU");
			break;
			case 'F': deleteChildren("BALEPISUM");
			break;
		}
		super.deleteRecord();
	}

	private void deleteChildren(String table) {
		DataRow saved = getSavedData();
		try (PreparedStatement statement = getConnection()
				.prepareStatement("DELETE FROM " + table + " WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?")) {
			statement.setObject(1, saved.getValueByName("BALANCE"));
			statement.setObject(2, saved.getValueByName("GRUPO"));
			statement.setObject(3, saved.getValueByName("EPIGRAFE"));
			statement.executeUpdate();
		} catch (SQLException e) {
			throw sneakyThrow(e);
		}
	}

	// Relanza la excepción sin necesidad de declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so the unchecked cast has no effect at
		// run time and the original throwable propagates. The return type only lets callers write
		// "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
