package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.util.XDate;

/**
 * Domiciliación de pagos a disco (menú DomPagosDisco): los cheques y pagarés domiciliados de una
 * domiciliación (DOMPAGOS y sus documentos en TALONARIO) en un fichero SEPA de transferencias
 * (pain.001.001.03) para el banco de la domiciliación, un lote por fecha de vencimiento.
 */
public class DirectDebitExportForm extends BaseAction {

    final CompanySettings settings;

    public DirectDebitExportForm(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Domiciliación de pagos a disco");
        this.settings = settings;
    }

    /** Pide el fichero y lo escribe en segundo plano; sin código de domiciliación no hace nada. */
    @Override
    public void run(DataRow context) throws IOException, SQLException {
        // A null context and a row without CODIGO both end here, before any file is asked for.
        Integer code = context == null ? null : context.getInteger("CODIGO");
        if (code == null)
            return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle(getTitle());
        chooser.setSelectedName("Domiciliacion_" + code + ".xml");
        chooser.setExtension("xml");
        if (chooser.saveFile(getContext())) {
            File file = chooser.getSelectedFile();
            // code and file are effectively final, so the background process captures them; the
            // frame itself is not kept.
            new ProgressFrame(this) {
                @Override
                public void runProcess() throws IOException, SQLException {
                    setMessage("Domiciliación " + code + "...");
                    writeDebits(getConnection(), code, settings.getName(), file);
                }
            };
        }
    }

    /**
     * Escribe el fichero; devuelve el número de documentos. El banco necesita IBAN y BIC, y cada
     * proveedor o acreedor su IBAN (CTAIBAN).
     */
    static int writeDebits(Connection con, Integer code, String company, File file) throws IOException, SQLException {
        String iban, bic;
        XDate date;
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT FECHA,B.IBAN,B.BIC FROM DOMPAGOS,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO")) {
            ps.setObject(1, code);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new SQLException("No se ha encontrado la domiciliación: " + code);
            iban = rs.getString("B.IBAN");
            bic = rs.getString("B.BIC");
            date = (XDate) rs.getObject("FECHA");
        }
        // Trimmed, four characters would hold only the country code and check digits, so such an
        // IBAN counts as missing.
        if (iban == null || iban.trim().length() <= 4)
            throw new SQLException("No se ha definido el IBAN del banco.");
        // Only a null BIC is refused here.
        if (bic == null)
            throw new SQLException("No se ha definido el BIC del banco.");
        List<PaymentOrderDiskDialog.Lot> lots = new ArrayList<>();
        // There is one lot per due date, in the order the dates first appear. Each lot's name is
        // "Domiciliacion 12 " followed by the date's getYMD() text.
        for (Map.Entry<XDate, List<String[]>> lot : loadDocuments(con, code, date).entrySet())
            lots.add(new PaymentOrderDiskDialog.Lot("Domiciliacion " + code + " " + lot.getKey().getYMD(), lot.getKey(), lot.getValue()));
        // The message id is "DOMPAGO" plus the code, for example "DOMPAGO12"; the document count
        // comes back from writeTransfers.
        return PaymentOrderDiskDialog.writeTransfers(file, "DOMPAGO" + code, company, iban, bic, lots);
    }

    /**
     * Documentos de la domiciliación por vencimiento (sin él, la fecha dada): tipo-serie-número, importe, nombre, IBAN y BIC
     * del proveedor o acreedor.
     */
    private static Map<XDate, List<String[]>> loadDocuments(Connection con, Integer code, XDate date) throws SQLException {
        // LinkedHashMap keeps the due dates in the order the documents are read.
        Map<XDate, List<String[]>> map = new LinkedHashMap<>();
        // The code is bound to the INDEX DOMPAGO=? clause; the WHERE only joins TALONARIO to
        // CONTACTOS.
        try (PreparedStatement docs = con.prepareStatement(
                "SELECT TIPO,SERIE,NUMERO,FECHAVEN,IMPORTE,CONTIP,CONCOD,C.NOMBREF FROM TALONARIO,CONTACTOS C"
                + " WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO"
                + " ORDER BY DOMPAGO,CONTIP,CONCOD,TIPO,BANCO,SERIE,NUMERO INDEX DOMPAGO=?");
             PreparedStatement suppliers = con.prepareStatement("SELECT CTAIBAN,CTABIC FROM PROVEEDORES WHERE CODIGO=?");
             PreparedStatement creditors = con.prepareStatement("SELECT CTAIBAN,CTABIC FROM ACREEDORES WHERE CODIGO=?")) {
            docs.setObject(1, code);
            ResultSet rs = docs.executeQuery();
            while (rs.next()) {
                Object type = rs.getObject("CONTIP"), contact = rs.getObject("CONCOD");
                String name = rs.getString("C.NOMBREF");
                // Contact type "A" reads ACREEDORES; any other type reads PROVEEDORES.
                PreparedStatement account = "A".equals(type) ? creditors : suppliers;
                account.setObject(1, contact);
                // Running the reused statement again closes its previous result set.
                ResultSet a = account.executeQuery();
                String iban = null, bic = null;
                if (a.next()) {
                    iban = a.getString("CTAIBAN");
                    bic = a.getString("CTABIC");
                }
                // A contact with no account row, or with a null CTAIBAN, stops the whole export.
                // Without a name, the message falls back to type:code.
                if (iban == null)
                    throw new SQLException("No se ha definido el IBAN de " + (name != null ? name.trim() : type + ":" + contact) + ".");
                // TIPO is not trimmed but SERIE is: type "P", series "A  " and number 15 give
                // "P-A-15".
                String id = rs.getString("TIPO") + "-" + rs.getString("SERIE").trim() + "-" + rs.getObject("NUMERO");
                // Sin vencimiento, el documento se paga en la fecha de la domiciliación.
                XDate due = rs.getObject("FECHAVEN") != null ? (XDate) rs.getObject("FECHAVEN") : date;
                // setScale(2) does not round, so 12.5 becomes "12.50", while an amount that needs
                // rounding throws ArithmeticException. Each entry holds the id, the amount, the
                // name or "", the trimmed IBAN, and the trimmed BIC or null.
                map.computeIfAbsent(due, k -> new ArrayList<>()).add(new String[] {id,
                        rs.getBigDecimal("IMPORTE").setScale(2).toString(), name == null ? "" : name.trim(),
                        iban.trim(), bic == null ? null : bic.trim()});
            }
        }
        return map;
    }
}
