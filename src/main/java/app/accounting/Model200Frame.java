package app.accounting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Modelo 200 (impuesto sobre sociedades): escribe en un fichero los datos del balance y de la
 * cuenta de pérdidas y ganancias del periodo que calcula el procedimiento MODELO_200.
 */
public class Model200Frame extends BaseAction {

	final CompanySettings company;
	/** Modelo de balance: 1 normal, 3 abreviado (columna de los códigos en MODELO_200). */
	final OptionGroup balanceType = new OptionGroup(false);
	final DateField startDate = new DateField();
	final DateField endDate = new DateField();

	public Model200Frame(ApplicationWindow parent, CompanySettings company) {
		super(parent, "Modelo 200");
		this.company = company;
		new Panel(this);
	}

	static class Panel extends ActionFrame {
		final Model200Frame d;

		Panel(Model200Frame d) {
			super(d);
			this.d = d;
			d.balanceType.addItem("Normal", 1);
			d.balanceType.addItem("Abreviado", 3);
			storeValue(d.balanceType, 1);
			storeValue(d.startDate, d.company.getDate(0));
			storeValue(d.endDate, d.company.getDate(12));
			requireField(d.startDate, "Desde fecha");
			requireField(d.endDate, "Hasta fecha");
			GridFormPanel panel = new GridFormPanel();
			panel.setBorder(new LabeledBorder());
			panel.addFieldRow("Balance:", d.balanceType);
			panel.addFieldRow("Desde fecha:", d.startDate);
			panel.addFieldRow("Hasta fecha:", d.endDate);
			getContentPane().add(panel);
		}

		@Override
		public void execute() throws IOException, SQLException {
			FileChooser fc = new FileChooser();
			fc.setTitle(getTitle());
			fc.setSelectedName("Modelo200.xml");
			fc.setExtension("xml");
			// Cancelling the file choice returns without calling MODELO_200 and leaves the window
			// open.
			if (!fc.saveFile(getMainComponent()))
				return;
			try (PreparedStatement ps = getConnection().prepareStatement("CALL MODELO_200 (?,?,?,?)")) {
				ps.setObject(1, d.balanceType.getObject());
				ps.setObject(2, 1);
				ps.setObject(3, d.startDate.getObject());
				ps.setObject(4, d.endDate.getObject());
				// The result set is closed together with the statement at the end of the try
				// block.
				ResultSet rs = ps.executeQuery();
				StringBuilder text = new StringBuilder();
				while (rs.next())
					text.append(rs.getString("TEXTO"));
				// Written as UTF-8, replacing any existing file of that name.
				Files.write(fc.getSelectedFile().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Reached only after the file is written, so an exception leaves the window open.
			dismiss();
		}
	}
}
