package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import java.awt.BorderLayout;

import lib.util.XArray;

/**
 * Importación de contactos (menú Personal) desde un fichero CSV por IMPORTAR_PERSONAL. Cada línea
 * es un contacto: tipo (C, P, A, B, R, O, X, o L para clientes de operarios), código, los 16 datos
 * comunes (nombre fiscal, nombre comercial, domicilio, código postal, población, provincia, país,
 * código de país, NIF, teléfono 1, teléfono 2, fax, e-mail, web, contacto, observaciones) y los
 * propios de su tipo, en el orden en que los lee ContactImporter.
 */
public class PayrollImportDialog extends BaseAction {

    public PayrollImportDialog(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Importación de contactos");
        new Panel(this);
    }

    /** Contactos enviados en cada llamada al procedimiento. */
    private static final int BLOCK = 32;

    /** Lee el fichero entero y lo envía por bloques; devuelve el número de contactos. */
    static int importFile(Connection con, CsvReader reader, ProgressFrame progress) throws IOException, SQLException {
        int count = 0;
        XArray block = new XArray();
        try (PreparedStatement call = con.prepareStatement("CALL IMPORTAR_PERSONAL (?)")) {
            // Reading stops when the user cancels the progress window or the file ends; a null
            // progress lets the import run without a window.
            while ((progress == null || progress.isRunning()) && reader.hasChar()) {
                XArray record = readRecord(reader);
                // The reader moves to the next line even when the record was null, so empty lines
                // are skipped and never counted.
                reader.nextLine();
                if (record == null)
                    continue;
                block.add(record);
                count++;
                // A full block goes out at once; the message shows type and code of the last
                // contact sent, e.g. "C:1024".
                if (block.size() >= BLOCK) {
                    send(call, block);
                    if (progress != null)
                        progress.setMessage("Realizado hasta:  " + record.get(0) + ":" + record.get(1));
                }
            }
            // Whatever is left over also goes out, including after a cancel, so every record that
            // was read is sent.
            if (!block.isEmpty())
                send(call, block);
        }
        return count;
    }

    private static void send(PreparedStatement call, XArray block) throws SQLException {
        // The procedure's one argument is the list of records.
        call.setObject(1, new XArray(block));
        call.executeUpdate();
        // The block is emptied only after the call returns, so a failing call leaves it as it was.
        block.clear();
    }

    /** Un contacto con los valores del tipo que espera ContactImporter; null en una línea vacía. */
    static XArray readRecord(CsvReader in) throws IOException {
        // A line with no column is an empty line; importFile skips the null.
        if (!in.hasColumn())
            return null;
        String type = in.readString();
        if (type == null)
            return null;
        // Upper-casing lets a lower-case "c" in the file select the same branch as "C".
        type = type.toUpperCase();
        XArray r = new XArray();
        r.add(type);
        r.add(in.readInteger());
        // Missing trailing common columns become null, so a short line still yields type, code and
        // 16 values.
        for (int i = 0; i < 16; i++)
            r.add(in.hasColumn() ? in.readString() : null);
        switch (type) {
        case "C":
            r.add(in.readString());
            r.add(in.readBoolean());
            r.add(in.readBoolean());
            addIntegers(in, r, 4);
            r.add(in.readString());
            r.add(in.readString());
            r.add(in.readString());
            r.add(in.readDate());
            // Only the optional tail may be absent; the fields before it must all be present.
            addTypesAndSegment(in, r);
            break;
        case "P":
        case "A":
            r.add(in.readString());
            r.add(in.readBoolean());
            r.add(in.readBoolean());
            addIntegers(in, r, 5);
            addTypesAndSegment(in, r);
            break;
        case "B":
            r.add(in.readString());
            r.add(in.readString());
            r.add(in.readString());
            r.add(in.readDecimal());
            r.add(in.readInteger());
            break;
        case "O":
            r.add(in.readString());
            addIntegers(in, r, 2);
            r.add(in.readString());
            break;
        case "L":
            r.add(in.readInteger());
            addTypesAndSegment(in, r);
            break;
        default:
            // R and X have no data of their own; any other type is refused by the procedure.
            break;
        }
        // After the fields of its type the line must have no more columns.
        in.checkNoMoreColumns();
        return r;
    }

    private static void addIntegers(CsvReader in, XArray r, int n) {
        for (int i = 0; i < n; i++)
            r.add(in.readInteger());
    }

    /** La lista de tipos y el seguimiento (fecha, segmento, operario, observaciones) son opcionales. */
    private static void addTypesAndSegment(CsvReader in, XArray r) {
        // Either the whole tail is absent, or there is only the list of types, or the list and
        // then all four follow-up values.
        if (!in.hasColumn())
            return;
        r.add(in.readString());
        if (!in.hasColumn())
            return;
        r.add(in.readDate());
        r.add(in.readInteger());
        r.add(in.readInteger());
        r.add(in.readString());
    }

    /** Formato del fichero; Aceptar pide el fichero e importa en segundo plano. */
    static class Panel extends ActionFrame {
        final ValidatedTextField fieldSeparator = new ValidatedTextField(1), textDelimiter = new ValidatedTextField(1),
                decimalComma = new ValidatedTextField(1), dateFormat = new ValidatedTextField(12);
        final ObjectCheckBox convertDos = new ObjectCheckBox("Convertir caracteres de DOS");

        Panel(BaseAction action) {
            super(action);
            storeValue(fieldSeparator, ";");
            storeValue(textDelimiter, "\"");
            storeValue(decimalComma, ",");
            storeValue(dateFormat, "dd/MM/yyyy");
            GridFormPanel format = new GridFormPanel();
            format.setBorder(new LabeledBorder("Formato CSV"));
            format.addFieldRow("Separador de campos:", fieldSeparator);
            format.addFieldRow("Separador de texto:", textDelimiter);
            format.addFieldRow("Coma decimal:", decimalComma);
            format.addFieldRow("Formato de fecha:", dateFormat);
            format.addComponentRow(convertDos);
            GridFormPanel hint = new GridFormPanel();
            hint.setBorder(new LabeledBorder());
            hint.addLabelCell("Pulse");
            hint.addIcon(IconRegistry.acceptIcon);
            hint.addLabel("y seleccione el fichero de importación.");
            getContentPane().add(format, BorderLayout.NORTH);
            getContentPane().add(hint, BorderLayout.CENTER);
        }

        private File file;

        /** The file is asked for before the process runs, on the window's thread. */
        @Override
        public void accept() throws IOException, SQLException {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(getTitle());
            // Cancelling the file chooser returns without starting the process.
            if (!chooser.openFile(getOwner()))
                return;
            file = chooser.getSelectedFile();
            super.accept();
        }

        @Override
        public void execute() throws IOException {
            // Each of the three separator fields must hold at least one character, or charAt(0)
            // throws.
            CsvReader reader = new CsvReader(file, convertDos.isSelected(), fieldSeparator.getStringValue().charAt(0),
                    textDelimiter.getStringValue().charAt(0), decimalComma.getStringValue().charAt(0),
                    dateFormat.getStringValue());
            new ProgressFrame(action) {
                @Override
                public void runProcess() throws IOException, SQLException {
                    // The reader is created on the window's thread but closed here when the
                    // background process ends, even on error.
                    try (CsvReader csv = reader) {
                        int n = importFile(getConnection(), csv, this);
                        System.out.println("Contactos importados: " + n);
                    }
                }
            };
        }
    }
}
