/*
 * Calls the INF_IVA_349 procedure with the dialog's options and writes its rows into 502-byte
 * records, placing the summary row in the first slot. Rows whose TOTAL is null only update the
 * progress message. While writing, it notes whether any written row has a SIGNO of zero or less,
 * and after the statement is closed runProcess shows a warning if so.
 */
package app.accounting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class Iva349ExportTask extends ProgressFrame {

    final Iva349Dialog parent;
    private File outputFile;
    /**
     * Set by writeLines and read by runProcess once writing ends; nothing clears it, so it stays
     * true for the rest of the task.
     */
    private boolean hasNegativeAmounts;

    Iva349ExportTask(Iva349Dialog parent, File outputFile) {
        super(parent);
        this.parent = parent;
        this.outputFile = outputFile;
    }

    @Override
    public void runProcess() throws IOException, SQLException {
        // Values are bound by position and must follow the procedure's parameter order.
        try (PreparedStatement stm = getConnection().prepareStatement("CALL INF_IVA_349 (?,?,?,?,?,?,?,?,?,?,?)")) {
            int i = 1;
            stm.setObject(i++, parent.session.getName());
            stm.setObject(i++, parent.session.getTaxId());
            stm.setObject(i++, parent.year.getObject());
            stm.setObject(i++, parent.period.getObject());
            stm.setObject(i++, parent.bimonthly.getObject());
            stm.setObject(i++, parent.supportType.getObject());
            stm.setObject(i++, parent.declarationType.getObject());
            stm.setObject(i++, parent.sequence.getObject());
            stm.setObject(i++, parent.previousSequence.getObject());
            stm.setObject(i++, parent.contact.getObject());
            stm.setObject(i++, parent.phone.getObject());
            ResultSet rs = stm.executeQuery();
            parent.session.getVatSettings().setRepresentative(parent.contact.getStringValue());
            parent.session.getVatSettings().setRepPhone(parent.phone.getValue());
            writeFile(rs);
        }
        // The warning appears only after the file has been fully written and the statement closed.
        if (hasNegativeAmounts) {
            Dialogs.showMessage(parent.getPanel(), "Liquidación de IVA - Modelo 349",
                    "Algunos registros tienen importe negativo. "
                    + "Estos registros aparecerán como erróneos en la aplicación “Informativas” de la "
                    + "Agencia Tributaria y se deberán corregir manualmente.", "Aceptar", Dialogs.WARNING);
        }
    }

    private void writeFile(ResultSet rs) throws IOException, SQLException {
        try (RandomAccessFile rf = new RandomAccessFile(outputFile, "rw")) {
            writeLines(rs, rf);
        }
    }

    private void writeLines(ResultSet rs, RandomAccessFile rf) throws IOException, SQLException {
        int count = 1;
        boolean isSummaryFound = false;
        int recordLength = 502;
        // Truncation to one record removes leftovers from an earlier file; detail rows start at
        // offset 502 and the summary later overwrites offset 0.
        rf.setLength(recordLength);
        rf.seek(recordLength);  // reserve first record for summary page
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(recordLength);
        try (OutputStreamWriter ow = new OutputStreamWriter(bufferStream, "windows-1252")) {
            while (rs.next()) {
                assert !isSummaryFound;
                Boolean isSummary = (Boolean) rs.getObject("TOTAL");
                if (isSummary == null) {
                    setMessage(rs.getString("LINEA"));
                } else {
                    setMessage("Escribiendo:  " + count++);
                    // SIGNO is checked on detail and summary rows but not message rows; null means
                    // no sign given. Example: SIGNO 0 or -1 sets the flag, 1 or null leaves it.
                    Integer rectificationType = (Integer) rs.getObject("SIGNO");
                    if (!hasNegativeAmounts && rectificationType != null && rectificationType <= 0) {
                        hasNegativeAmounts = true;
                    }
                    if (isSummary) {
                        isSummaryFound = true;
                        rf.seek(0);
                    }
                    ow.write(rs.getString("LINEA"));
                    ow.write("\r\n");
                    ow.flush();
                    byte[] bytes = bufferStream.toByteArray();
                    // LINEA plus CRLF must encode to exactly 502 windows-1252 bytes to fill one
                    // record.
                    assert bytes.length == recordLength;
                    rf.write(bytes);
                    bufferStream.reset();
                }
            }
            assert isSummaryFound;
        }
    }
}
