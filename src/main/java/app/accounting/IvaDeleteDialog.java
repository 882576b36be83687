package app.accounting;

import java.awt.BorderLayout;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Borrado de facturas de IVA importadas: lee un fichero CSV con serie, número, fecha, tipo y
 * código de sujeto de cada factura y las borra con el procedimiento IMPORTAR_IVA_BORRAR.
 */
public class IvaDeleteDialog extends BaseAction {

	ValidatedTextField
		fieldSeparator = new ValidatedTextField(1),
		textDelimiter = new ValidatedTextField(1),
		dateFormat = new ValidatedTextField(10);
	ObjectCheckBox convertDos = new ObjectCheckBox("Convertir caracteres de DOS");

	public IvaDeleteDialog(ApplicationWindow mw) {
		super(mw, "Borrado de IVA importado");
		new Panel(this);
	}

	static class Panel extends ActionFrame {
		final IvaDeleteDialog dialog;

		Panel(IvaDeleteDialog d) {
			super(d);
			dialog = d;
			// Defaults are a semicolon separator, double quote text delimiter and day/month/year
			// dates.
			storeValue(d.fieldSeparator, ";");
			storeValue(d.textDelimiter, "\"");
			storeValue(d.dateFormat, "dd/MM/yyyy");
			GridFormPanel panel0 = new GridFormPanel();
			panel0.setBorder(new LabeledBorder("Formato CSV"));
			panel0.addFieldRow("Separador de campos:", d.fieldSeparator);
			panel0.addFieldRow("Separador de texto:", d.textDelimiter);
			panel0.addFieldRow("Formato de fecha:", d.dateFormat);
			GridFormPanel panel1 = new GridFormPanel();
			panel1.setBorder(new LabeledBorder());
			panel1.addComponentRow(d.convertDos);
			panel1.addVerticalSpace(2);
			panel1.addLabelCell("Pulse");
			panel1.addIcon(IconRegistry.acceptIcon);
			panel1.addLabel("y seleccione el fichero de facturas a borrar.");
			getContentPane().add(panel0, BorderLayout.NORTH);
			getContentPane().add(panel1, BorderLayout.CENTER);
		}

		@Override
		public void execute() throws IOException {
			FileChooser chooser = new FileChooser();
			chooser.setTitle(getTitle());
			if (chooser.openFile(getMainComponent())) {
				dismiss();
				new Task(dialog, chooser.getSelectedFile().getPath());
			}
		}
	}

	static class Task extends ProgressFrame {
		private final IvaDeleteDialog dialog;
		private final String path;

		Task(IvaDeleteDialog d, String path) throws IOException {
			super(d);
			dialog = d;
			this.path = path;
		}

		@Override
		public void runProcess() throws IOException, SQLException {
			// The procedure groups and orders the invoices itself, so the whole file goes in one call.
			XArray rows = new XArray();
			// The file is opened here, in the task: the frame starts the task as soon as it is built.
			IvaDeleteDialog d = dialog;
			// Only the first character of each separator field is used; an empty field fails here.
			try (CsvReader csv = new CsvReader(path, d.convertDos.isSelected(), d.fieldSeparator.getStringValue().charAt(0),
					d.textDelimiter.getStringValue().charAt(0), ',', d.dateFormat.getStringValue())) {
				// The first line is skipped before reading invoices.
				csv.nextLine();
				while (isRunning() && csv.hasChar()) {
					// Columns are series, number, date, type and subject code; extra columns are
					// rejected.
					XArray row = new XArray(5);
					row.add(csv.readString());
					row.add(csv.readInteger());
					row.add(csv.readDate());
					row.add(csv.readString());
					row.add(csv.readInteger());
					csv.checkNoMoreColumns();
					rows.add(row);
					setMessage("Leídas:  " + rows.size());
					csv.nextLine();
				}
			}
			// A cancelled read sends nothing, so no invoice is deleted from a partial file.
			if (!isRunning())
				return;
			try (PreparedStatement ps = getConnection().prepareStatement("CALL IMPORTAR_IVA_BORRAR (?)")) {
				ps.setObject(1, rows);
				ps.executeUpdate();
			}
			// The commit follows only a successful call.
			getConnection().commit();
		}
	}
}
