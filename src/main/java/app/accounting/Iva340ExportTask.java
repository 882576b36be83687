/*
 * Runs the INF_IVA_340 stored procedure with the options held by a VatSettlementWindow and writes
 * each returned LINEA value to the chosen file as a fixed 502-byte record. runProcess binds the
 * window's values, saves the contact and phone back into the company's VAT settings, then passes
 * the result set to writeFile, which opens the file and lets writeLines place the records. The
 * first record slot stays empty until the row flagged TOTAL arrives and is written there.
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

class Iva340ExportTask extends ProgressFrame {

    final VatSettlementWindow parent;
    private File outputFile;

    Iva340ExportTask(VatSettlementWindow parent, File outputFile) {
        super(parent);
        this.parent = parent;
        this.outputFile = outputFile;
    }

    @Override
    public void runProcess() throws IOException, SQLException {
        // The eleven placeholders are filled by position through the incrementing index, so the
        // setObject calls must stay in the procedure's parameter order.
        try (PreparedStatement stm = getConnection().prepareStatement("CALL INF_IVA_340 (?,?,?,?,?,?,?,?,?,?,?)")) {
            int i = 1;
            stm.setObject(i++, parent.company.getName());
            stm.setObject(i++, parent.company.getTaxId());
            stm.setObject(i++, parent.year.getObject());
            stm.setObject(i++, parent.quarterPeriod.getObject());
            stm.setObject(i++, parent.monthPeriod.getObject());
            stm.setObject(i++, parent.supportType.getObject());
            stm.setObject(i++, parent.declarationType.getObject());
            stm.setObject(i++, parent.sequence.getObject());
            stm.setObject(i++, parent.previousSequence.getObject());
            stm.setObject(i++, parent.contact.getObject());
            stm.setObject(i++, parent.phone.getObject());
            ResultSet rs = stm.executeQuery();
            // Contact and phone reach the VAT settings only after the query has run without
            // throwing.
            parent.company.getVatSettings().setRepresentative(parent.contact.getStringValue());
            parent.company.getVatSettings().setRepPhone(parent.phone.getValue());
            writeFile(rs);
        }
    }

    private void writeFile(ResultSet rs) throws IOException, SQLException {
        try (RandomAccessFile rf = new RandomAccessFile(outputFile, "rw")) {
            writeLines(rs, rf);
        }
    }

    private void writeLines(ResultSet rs, RandomAccessFile rf) throws IOException, SQLException {
        int len = 502;  // record length
        int count = 1;
        boolean isTotalFound = false;
        // Truncating to one record drops any longer content of an existing file, and the seek
        // makes detail rows start at byte 502. Example: three detail rows land at 502, 1004 and
        // 1506, the TOTAL row at 0, giving 2008 bytes.
        rf.setLength(len);
        rf.seek(len);  // reserve first record for total page

        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(len);
        OutputStreamWriter ow = new OutputStreamWriter(bufferStream, "windows-1252");
        while (rs.next()) {
            // Only one TOTAL row is expected and it must come last, since after it the file
            // pointer sits just past the first record.
            assert !isTotalFound;
            setMessage("Escribiendo:  " + count++);
            boolean isTotal = rs.getBoolean("TOTAL");
            if (isTotal) {
                isTotalFound = true;
                rf.seek(0);
            }
            ow.write(rs.getString("LINEA"));
            ow.write("\r\n");
            ow.flush();
            byte[] bytes = bufferStream.toByteArray();
            // LINEA must encode to exactly 500 windows-1252 bytes so that, with the CRLF, it fills
            // one record.
            assert bytes.length == len;
            rf.write(bytes);
            bufferStream.reset();
        }
        assert isTotalFound;
        ow.close();
    }
}
