/*
 * Calls the INF_IVA_347 procedure with the dialog's options and writes its rows as 502-byte
 * records, the summary row going into the first record slot. A row whose TOTAL is null carries
 * only a progress text in LINEA, which is shown and not written. The contact and phone are stored
 * back into the VAT settings before the file is written.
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

class Iva347ExportTask extends ProgressFrame {

    final Iva347Dialog parent;
    private File outputFile;

    Iva347ExportTask(Iva347Dialog parent, File outputFile) {
        super(parent);
        this.parent = parent;
        this.outputFile = outputFile;
    }

    @Override
    public void runProcess() throws IOException, SQLException {
        // Parameters are bound by position, so this order must match the procedure's parameter
        // list.
        try (PreparedStatement stm = getConnection().prepareStatement("CALL INF_IVA_347 (?,?,?,?,?,?,?,?,?,?,?)")) {
            int i = 1;
            stm.setObject(i++, parent.session.getName());
            stm.setObject(i++, parent.session.getTaxId());
            stm.setObject(i++, parent.year.getObject());
            stm.setObject(i++, parent.supportType.getObject());
            stm.setObject(i++, parent.declarationType.getObject());
            stm.setObject(i++, parent.sequence.getObject());
            stm.setObject(i++, parent.previousSequence.getObject());
            stm.setObject(i++, parent.cashCollection.getObject());
            stm.setObject(i++, parent.contact.getObject());
            stm.setObject(i++, parent.phone.getObject());
            stm.setObject(i++, parent.excludeNote.getObject());
            ResultSet rs = stm.executeQuery();
            parent.session.getVatSettings().setRepresentative(parent.contact.getStringValue());
            parent.session.getVatSettings().setRepPhone(parent.phone.getValue());
            writeFile(rs);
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
        // Resizing to one record removes stale bytes of an earlier file; detail records then
        // follow from offset 502 while offset 0 waits for the summary.
        rf.setLength(recordLength);
        rf.seek(recordLength);  // reserve first record for summary page
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(recordLength);
        try (OutputStreamWriter ow = new OutputStreamWriter(bufferStream, "windows-1252")) {
            while (rs.next()) {
                assert !isSummaryFound;
                // TOTAL has three states here: null for a message row, false for a detail record,
                // true for the summary, which must be the last row.
                Boolean isSummary = (Boolean) rs.getObject("TOTAL");
                if (isSummary == null) {
                    setMessage(rs.getString("LINEA"));
                } else {
                    setMessage("Escribiendo:  " + count++);
                    if (isSummary) {
                        isSummaryFound = true;
                        rf.seek(0);
                    }
                    ow.write(rs.getString("LINEA"));
                    ow.write("\r\n");
                    ow.flush();
                    byte[] bytes = bufferStream.toByteArray();
                    // LINEA must encode to exactly 500 windows-1252 bytes so that with the CRLF it
                    // fills one record; reset empties the buffer for the next row.
                    assert bytes.length == recordLength;
                    rf.write(bytes);
                    bufferStream.reset();
                }
            }
            assert isSummaryFound;
        }
    }
}
