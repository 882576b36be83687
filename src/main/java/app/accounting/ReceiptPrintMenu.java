package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Impresión de recibos (menú Recibos) con un formato de FORRECIBOS: todos los recibos, los de un
 * documento o factura, o los de un cliente desde un recibo dado.
 */
public class ReceiptPrintMenu extends ReportJob {

    final CompanySettings context;
    /** Códigos de los recibos impresos en la última ejecución, en orden. */
    final List<Object> printed = new ArrayList<>();

    public ReceiptPrintMenu(ApplicationWindow owner, CompanySettings context) {
        super(owner, "Impresión de recibos");
        this.context = context;
        resetMargins();
        new Panel(this);
    }

    void addPrinted(Object code) {
        printed.add(code);
    }

    /**
     * There is no default page source; the pages come from ReceiptPrintJob.createPages.
     */
    @Override
    public PageSource createDefaultPage(Rectangle rect, Connection con, DataRow av) {
        return null;
    }

    @Override
    public ReportTask createTask(DataRow av) throws SQLException {
        // Cleared on each run, so printed holds only the codes from this run.
        printed.clear();
        // Throws SQLException when FORMATO matches no FORRECIBOS row, so no task is created.
        DataRow format = loadFormat(getOwner().getConnection(), av.getValueByName("FORMATO"));
        Dimension pageSize = new Dimension(PageUnits.toPixels(format.getIntByName("PAGANCHURA")),
                PageUnits.toPixels(format.getIntByName("PAGALTURA")));
        // Insets takes top, left, bottom, right, which is why the margins are read as SUP, IZQ,
        // INF, DER.
        Insets margins = new Insets(PageUnits.toPixels(format.getIntByName("PAGMARSUP")),
                PageUnits.toPixels(format.getIntByName("PAGMARIZQ")),
                PageUnits.toPixels(format.getIntByName("PAGMARINF")),
                PageUnits.toPixels(format.getIntByName("PAGMARDER")));
        return new ReceiptPrintJob(this, av, pageSize, margins, format);
    }

    /**
     * La fila del formato con todas sus columnas, más el membrete (M.MEMBRETN, M.MEMBRETR), el
     * logotipo (L.IMAGEN) y la imagen de la firma (F.IMAGEN).
     */
    static DataRow loadFormat(Connection con, Object code) throws SQLException {
        DataRow format = new DataRow();
        try (PreparedStatement st = con.prepareStatement("SELECT * FROM FORRECIBOS WHERE CODIGO=?")) {
            st.setObject(1, code);
            ResultSet rs = st.executeQuery();
            // Only the first matching row is read.
            if (!rs.next())
                throw new SQLException("No se ha definido el formato de recibos.");
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                format.addColumn(md.getColumnName(i));
            // Every column is added before the first value: setting one fixes the row's columns.
            format.addColumn("M.MEMBRETN");
            format.addColumn("M.MEMBRETR");
            format.addColumn("L.IMAGEN");
            format.addColumn("F.IMAGEN");
            // Positions 1 to n are the table columns because they were added first; the four extra
            // columns come after them.
            for (int i = 1; i <= md.getColumnCount(); i++)
                format.setValue(i, rs.getObject(i));
        }
        // A null MEMBRETE, or one with no MEMBRETES row, leaves both letterhead columns null.
        Object letterhead = format.getValueByName("MEMBRETE");
        if (letterhead != null)
            try (PreparedStatement st = con.prepareStatement("SELECT MEMBRETN,MEMBRETR FROM MEMBRETES WHERE CODIGO=?")) {
                st.setObject(1, letterhead);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    format.setValueByName("M.MEMBRETN", rs.getObject(1));
                    format.setValueByName("M.MEMBRETR", rs.getObject(2));
                }
            }
        // Each image is null when its code is null or has no LOGOTIPOS row.
        format.setValueByName("L.IMAGEN", loadImage(con, format.getValueByName("LOGOTIPO")));
        format.setValueByName("F.IMAGEN", loadImage(con, format.getValueByName("LOGOFIRMA")));
        return format;
    }

    /**
     * Returns the LOGOTIPOS image for code, or null when code is null or has no row.
     */
    private static Object loadImage(Connection con, Object code) throws SQLException {
        if (code == null)
            return null;
        try (PreparedStatement st = con.prepareStatement("SELECT IMAGEN FROM LOGOTIPOS WHERE CODIGO=?")) {
            st.setObject(1, code);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Ventana de la impresión: formato, copias y recibos que se imprimen. */
    static class Panel extends ReportWindow {

        Panel(ReceiptPrintMenu job) {
            super(job);
            ValidatedTextField format = new IntegerField(4), formatName = new ValidatedTextField(40),
                    copies = new IntegerField(2), document = new ValidatedTextField(20),
                    year = new IntegerField(4), series = new ValidatedTextField(2), number = new IntegerField(8),
                    client = new IntegerField(job.context.getYearStartLevel()), receipt = new IntegerField(8);
            DateField dueDate = new DateField();
            DataRow av = getRecord();
            av.setColumn("FORMATO", format);
            av.setColumn("COPIAS", copies);
            av.setColumn("DOCUMENTO", document);
            av.setColumn("ANYO", year);
            av.setColumn("SERIE", series);
            av.setColumn("NUMERO", number);
            // CLIENTE, FECHAVEN and CODIGO work together: ReceiptPrintPage ignores FECHAVEN and
            // CODIGO unless a client is given, and ignores FECHAVEN unless a receipt code is
            // given.
            av.setColumn("CLIENTE", client);
            av.setColumn("FECHAVEN", dueDate);
            av.setColumn("CODIGO", receipt);
            // The format code is required and is looked up in FORRECIBOS, with its name shown
            // beside it.
            addCodeLookupPair(format, formatName, "FORRECIBOS", "Formato");
            requireField(format, "Formato");
            setDefaultValue(copies, 1);
            // The printer is the default destination.
            job.setDestination("Impresora");

            GridFormPanel panel = new GridFormPanel();
            panel.addFieldWithExtra("Formato:", format, formatName);
            panel.addFieldRow("Copias:", copies);
            panel.addFieldRow("Documento:", document);
            panel.addFieldRow("Factura (año):", year);
            panel.addFieldRow("Serie:", series);
            panel.addFieldRow("Número:", number);
            panel.addFieldRow("Cliente:", client);
            panel.addFieldRow("Desde vencimiento:", dueDate);
            panel.addFieldRow("Desde recibo:", receipt);
            panel.addFieldRow("Destino:", job.reconnect());
            getContentPane().add(panel);
        }
    }
}
