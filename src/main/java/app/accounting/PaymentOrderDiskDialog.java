package app.accounting;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Orden de pago a disco: las transferencias de una orden de pago (ORDENESPAGO y sus pagos en
 * PAGOSORDEN) en un fichero SEPA de transferencias (pain.001.001.03) para el banco de la orden.
 */
public class PaymentOrderDiskDialog extends BaseAction {

    final CompanySettings settings;

    public PaymentOrderDiskDialog(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Orden de pago a disco");
        this.settings = settings;
    }

    /** Pide el fichero y lo escribe en segundo plano; sin código de orden no hace nada. */
    @Override
    public void run(DataRow context) throws IOException, SQLException {
        // With no context or no CODIGO, nothing is asked for or written.
        Integer order = context == null ? null : context.getInteger("CODIGO");
        if (order == null)
            return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle(getTitle());
        // Suggested file name, e.g. OrdenPago_15.xml for order 15.
        chooser.setSelectedName("OrdenPago_" + order + ".xml");
        chooser.setExtension("xml");
        if (chooser.saveFile(getContext())) {
            File file = chooser.getSelectedFile();
            // The write runs inside the ProgressFrame. order and file are captured from here.
            new ProgressFrame(this) {
                @Override
                public void runProcess() throws IOException, SQLException {
                    setMessage("Orden de pago " + order + "...");
                    // The company name serves as both the initiating party and the debtor.
                    writeOrder(getConnection(), order, settings.getName(), file);
                }
            };
        }
    }

    /**
     * Escribe el fichero de la orden; devuelve el número de transferencias. El banco de la orden
     * necesita IBAN y BIC, y cada proveedor o acreedor su IBAN (CTAIBAN).
     */
    static int writeOrder(Connection con, Integer order, String company, File file) throws IOException, SQLException {
        XDate date;
        String iban, bic;
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT FECHA,FCARGO,B.IBAN,B.BIC FROM ORDENESPAGO,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO")) {
            ps.setObject(1, order);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new SQLException("No se ha encontrado la orden de pago: " + order);
            // The transfers are executed on the charge date, or on the order date without one.
            date = (XDate) (rs.getObject("FCARGO") != null ? rs.getObject("FCARGO") : rs.getObject("FECHA"));
            iban = rs.getString("B.IBAN");
            bic = rs.getString("B.BIC");
        }
        // An IBAN starts with a country code and check digits, so four or fewer characters after
        // trimming cannot be an account.
        if (iban == null || iban.trim().length() <= 4)
            throw new SQLException("No se ha definido el IBAN del banco.");
        if (bic == null)
            throw new SQLException("No se ha definido el BIC del banco.");
        // One lot covers the whole order. The message id is ORDEN plus the code, e.g. ORDEN15.
        return writeTransfers(file, "ORDEN" + order, company, iban, bic,
                List.of(new Lot("Orden de pago " + order, date, loadTransfers(con, order))));
    }

    /** Un lote (PmtInf) del fichero: su identificador, su fecha de ejecución y sus transferencias. */
    record Lot(String id, XDate date, List<String[]> transfers) {
        /**
         * Each t[1] must be a plain decimal string, as loadTransfers writes it.
         */
        BigDecimal sum() {
            BigDecimal sum = BigDecimal.ZERO;
            for (String[] t : transfers)
                sum = sum.add(new BigDecimal(t[1]));
            return sum;
        }
    }

    /**
     * Escribe un fichero SEPA de transferencias (pain.001.001.03) desde la cuenta dada, un PmtInf por
     * lote; cada transferencia es código, importe, nombre, IBAN, BIC y, si lo hay, el concepto.
     * Devuelve el número de transferencias.
     */
    static int writeTransfers(File file, String msgId, String company, String iban, String bic, List<Lot> lots)
            throws IOException {
        // The group header needs the count and sum of every lot before any lot is written.
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (Lot lot : lots) {
            count += lot.transfers().size();
            total = total.add(lot.sum());
        }
        // Seconds are always 00.
        String now = new XDate().getYMD() + "T" + new XTime().getHM() + ":00";
        try (SepaXmlWriter writer = SepaXmlWriter.createPain001Writer(file)) {
            writer.openTag("CstmrCdtTrfInitn");
            writer.openTag("GrpHdr");
            writer.writeElement("MsgId", msgId);
            writer.writeElement("CreDtTm", now);
            writer.writeElement("NbOfTxs", Integer.toString(count));
            // Sum of all lots. Lots of 100.00 and 50.50 give 150.50.
            writer.writeElement("CtrlSum", total.toString());
            writer.openTag("InitgPty");
            writer.writeElement("Nm", company);
            writer.closeTag("InitgPty");
            writer.closeTag("GrpHdr");
            for (Lot lot : lots) {
                writer.openTag("PmtInf");
                writer.writeElement("PmtInfId", lot.id());
                writer.writeElement("PmtMtd", "TRF");
                writer.writeElement("NbOfTxs", Integer.toString(lot.transfers().size()));
                writer.writeElement("CtrlSum", lot.sum().toString());
                writer.openTag("PmtTpInf");
                writer.openTag("SvcLvl");
                writer.writeElement("Cd", "SEPA");
                writer.closeTag("SvcLvl");
                writer.closeTag("PmtTpInf");
                // Each lot carries its own execution date.
                writer.writeElement("ReqdExctnDt", lot.date().getYMD());
                writer.openTag("Dbtr");
                writer.writeElement("Nm", company);
                writer.closeTag("Dbtr");
                writer.openTag("DbtrAcct");
                writer.openTag("Id");
                writer.writeElement("IBAN", iban.trim());
                writer.closeTag("Id");
                writer.closeTag("DbtrAcct");
                writer.openTag("DbtrAgt");
                writer.openTag("FinInstnId");
                writer.writeElement("BIC", bic.trim());
                writer.closeTag("FinInstnId");
                writer.closeTag("DbtrAgt");
                // SLEV is the charge-bearer code used by SEPA transfers.
                writer.writeElement("ChrgBr", "SLEV");
                for (String[] t : lot.transfers()) {
                    writer.openTag("CdtTrfTxInf");
                    writer.openTag("PmtId");
                    writer.writeElement("EndToEndId", t[0]);
                    writer.closeTag("PmtId");
                    writer.openTag("Amt");
                    // Amounts are always in euros, because loadTransfers first converts them with
                    // CAMBIO.
                    writer.writeElement("InstdAmt Ccy=\"EUR\"", t[1]);
                    writer.closeTag("Amt");
                    // The schema fixes element order, so CdtrAgt must stay between Amt and Cdtr.
                    // It is left out when the creditor has no BIC.
                    if (t[4] != null) {
                        writer.openTag("CdtrAgt");
                        writer.openTag("FinInstnId");
                        writer.writeElement("BIC", t[4]);
                        writer.closeTag("FinInstnId");
                        writer.closeTag("CdtrAgt");
                    }
                    writer.openTag("Cdtr");
                    writer.writeElement("Nm", t[2]);
                    writer.closeTag("Cdtr");
                    writer.openTag("CdtrAcct");
                    writer.openTag("Id");
                    writer.writeElement("IBAN", t[3]);
                    writer.closeTag("Id");
                    writer.closeTag("CdtrAcct");
                    // Arrays of five elements, without a concept, are also accepted.
                    if (t.length > 5 && t[5] != null) {
                        writer.openTag("RmtInf");
                        writer.writeElement("Ustrd", t[5]);
                        writer.closeTag("RmtInf");
                    }
                    writer.closeTag("CdtTrfTxInf");
                }
                writer.closeTag("PmtInf");
            }
            writer.closeTag("CstmrCdtTrfInitn");
        }
        return count;
    }

    /** Cada pago de la orden: código, importe en euros, nombre, IBAN, BIC y documento. */
    private static List<String[]> loadTransfers(Connection con, Integer order) throws SQLException {
        List<String[]> list = new ArrayList<>();
        // Ordered by contact, due date and payment within the order.
        try (PreparedStatement orders = con.prepareStatement(
                "SELECT PAGO,CONTIP,CONCOD FROM PAGOSORDEN ORDER BY ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO INDEX ORDEN=?");
             PreparedStatement payments = con.prepareStatement(
                "SELECT DOCUMENTO,IMPORTE,CAMBIO FROM PAGOS WHERE CODIGO=?");
             PreparedStatement contacts = con.prepareStatement(
                "SELECT NOMBREF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
             PreparedStatement suppliers = con.prepareStatement(
                "SELECT CTAIBAN,CTABIC FROM PROVEEDORES WHERE CODIGO=?");
             PreparedStatement creditors = con.prepareStatement(
                "SELECT CTAIBAN,CTABIC FROM ACREEDORES WHERE CODIGO=?")) {
            orders.setObject(1, order);
            ResultSet rs = orders.executeQuery();
            while (rs.next()) {
                Object payment = rs.getObject("PAGO"), type = rs.getObject("CONTIP"), code = rs.getObject("CONCOD");
                payments.setObject(1, payment);
                ResultSet p = payments.executeQuery();
                if (!p.next())
                    throw new SQLException("No se ha encontrado el pago: " + payment);
                // Without CAMBIO the rate is 1. An amount of 100.00 at 1.08345 gives 108.345,
                // rounded half up to 108.35.
                BigDecimal rate = p.getBigDecimal("CAMBIO");
                BigDecimal amount = p.getBigDecimal("IMPORTE").multiply(rate == null ? BigDecimal.ONE : rate)
                        .setScale(2, RoundingMode.HALF_UP);
                String document = p.getString("DOCUMENTO");
                contacts.setObject(1, type);
                contacts.setObject(2, code);
                ResultSet c = contacts.executeQuery();
                // A missing contact leaves name null, which is written as an empty string.
                String name = c.next() ? c.getString("NOMBREF") : null;
                // CONTIP "A" reads the account from ACREEDORES. Any other type reads it from
                // PROVEEDORES.
                PreparedStatement account = "A".equals(type) ? creditors : suppliers;
                account.setObject(1, code);
                ResultSet a = account.executeQuery();
                String iban = null, bic = null;
                if (a.next()) {
                    iban = a.getString("CTAIBAN");
                    bic = a.getString("CTABIC");
                }
                // The IBAN is required. The message names the contact, or gives its type and code
                // when it has no name.
                if (iban == null)
                    throw new SQLException("No se ha definido el IBAN de " + (name != null ? name.trim() : type + ":" + code) + ".");
                // Layout read by writeTransfers: code, amount, name, IBAN, BIC or null, and
                // document or null.
                list.add(new String[] {payment.toString(), amount.toString(), name == null ? "" : name.trim(),
                        iban.trim(), bic == null ? null : bic.trim(), document == null ? null : document.trim()});
            }
        }
        return list;
    }
}
