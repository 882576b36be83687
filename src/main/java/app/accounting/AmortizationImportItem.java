package app.accounting;

import java.awt.BorderLayout;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Importación de fichas de amortización desde un fichero CSV. Tras una línea de títulos, cada
 * línea es una ficha con las columnas que pide AMORTIZ_INSERT, como las entra la ventana de
 * fichas: tipo, código (vacío para el siguiente libre), nombre, nuevo (1/0), fecha de
 * adquisición, cuenta de inmovilizado, cuenta de amortización acumulada, cuenta de dotación,
 * amortización acumulada anterior, fecha de puesta en marcha, método, coste inicial, valor
 * residual, coeficiente y, si la hay, observaciones.
 */
public class AmortizationImportItem extends BaseAction {

	final int movementLevel;
	final Options options;

	public AmortizationImportItem(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, "Importación de fichas de amortización");
		movementLevel = settings.getMovementLevel();
		options = new Options(this);
	}

	/** El formato del fichero; aceptar pide el fichero y lanza la tarea. */
	static class Options extends ActionFrame {
		/**
		 * The task reads only the first character of each of these fields, so an empty field makes
		 * the task fail when it is built.
		 */
		final ValidatedTextField fieldSeparator = new ValidatedTextField(1);
		final ValidatedTextField textDelimiter = new ValidatedTextField(1);
		final ValidatedTextField decimalComma = new ValidatedTextField(1);
		final ObjectCheckBox convertDos = new ObjectCheckBox("Convertir caracteres de DOS");
		final AmortizationImportItem owner;

		Options(AmortizationImportItem owner) {
			super(owner);
			this.owner = owner;
			storeValue(fieldSeparator, ";");
			storeValue(textDelimiter, "\"");
			storeValue(decimalComma, ",");
			GridFormPanel format = new GridFormPanel();
			format.setBorder(new LabeledBorder("Formato CSV"));
			format.addFieldRow("Separador de campos:", fieldSeparator);
			format.addFieldRow("Separador de texto:", textDelimiter);
			format.addFieldRow("Coma decimal:", decimalComma);
			GridFormPanel hint = new GridFormPanel();
			hint.setBorder(new LabeledBorder());
			hint.addComponentRow(convertDos);
			hint.addVerticalSpace(2);
			hint.addLabelCell("Pulse");
			hint.addIcon(IconRegistry.acceptIcon);
			hint.addLabel("y seleccione el fichero de importación.");
			getContentPane().add(format, BorderLayout.NORTH);
			getContentPane().add(hint, BorderLayout.CENTER);
		}

		@Override
		public void execute() throws IOException {
			FileChooser chooser = new FileChooser();
			chooser.setTitle(getTitle());
			if (chooser.openFile(getMainComponent())) {
				// The window closes only when a file was chosen. A cancelled chooser leaves it
				// open.
				dismiss();
				new Task(owner, chooser.getSelectedFile().getPath());
			}
		}
	}

	/** Da de alta cada ficha del fichero con AMORTIZ_INSERT. */
	static class Task extends ProgressFrame {
		private final AmortizationImportItem owner;
		private final CsvReader reader;

		Task(AmortizationImportItem owner, String path) throws IOException {
			super(owner);
			this.owner = owner;
			Options o = owner.options;
			// Dates in the file must be in dd/MM/yyyy.
			reader = new CsvReader(path, o.convertDos.isSelected(), o.fieldSeparator.getStringValue().charAt(0),
				o.textDelimiter.getStringValue().charAt(0), o.decimalComma.getStringValue().charAt(0), "dd/MM/yyyy");
		}

		@Override
		public void runProcess() throws IOException, SQLException {
			// The try block closes the reader and the statement, even when a line fails.
			try (CsvReader csv = reader; PreparedStatement insert = getConnection()
				.prepareStatement("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
				// This skips the title line.
				reader.nextLine();
				// The loop ends at the end of the file or when the task is stopped. The lines
				// already inserted stay in the database.
				while (isRunning() && reader.hasChar()) {
					Integer type = reader.readInteger();
					Integer code = reader.readInteger();
					String name = reader.readStringMax(40);
					Boolean isNew = reader.readBoolean();
					XDate bought = reader.readDate();
					String assetAccount = account();
					String accumulatedAccount = account();
					String chargeAccount = account();
					BigDecimal accumulated = reader.readDecimalScaled(2);
					XDate started = reader.readDate();
					Integer method = reader.readInteger();
					BigDecimal cost = reader.readDecimalScaled(2);
					BigDecimal residual = reader.readDecimalScaled(2);
					BigDecimal rate = reader.readDecimalScaled(2);
					// Notes are the optional last column. Any column after them is rejected by
					// checkNoMoreColumns.
					String notes = reader.hasColumn() ? reader.readString() : null;
					reader.checkNoMoreColumns();
					// The procedure's order differs from the file's: notes go tenth, before the
					// start date. A missing accumulated amount, residual value or rate becomes
					// zero. The sixteenth value is always zero and the seventeenth null. The last
					// is true when the code was empty, which asks for the next free code. The 18
					// values match the 18 placeholders.
					Object[] values = { type, code, name, isNew, bought, assetAccount, accumulatedAccount, chargeAccount,
						accumulated == null ? BigDecimal.ZERO : accumulated, notes, started, method, cost,
						residual == null ? BigDecimal.ZERO : residual, rate == null ? BigDecimal.ZERO : rate,
						BigDecimal.ZERO, null, code == null };
					for (int i = 0; i < values.length; i++)
						insert.setObject(i + 1, values[i]);
					// The call's result set is closed at once, since only its effect is used.
					insert.executeQuery().close();
					setMessage("Realizado hasta:  " + type + " : " + name);
					reader.nextLine();
				}
			}
		}

		private String account() {
			String account = reader.readString();
			// Each account code is expanded to the movement level. With level 8, "43.5" gives
			// "43000005".
			return account == null ? null : AccountRegistry.adjustAccountLength(owner.movementLevel, account);
		}
	}
}
