/*
 * Asks for a new amortization factor and writes it either to the amortizations checked in the
 * owner's table or, after the user confirms, to every amortization that a selection query returns.
 * accept only goes ahead when rows are checked or the user agrees to change them all. execute then
 * tests the same checked state to pick the keyed multi-update or the query-driven update. The
 * field is cleared each time the dialog is shown.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import lib.util.XArray;

import lombok.SneakyThrows;

/**
 * Cuadro de dialogo que solicita el nuevo factor de amortizacion.
 *
 * <p>El factor se puede aplicar a todas las amortizaciones o solo a las 
 * seleccionadas.</p>
 */
class AmortFactorDialog extends DataEntryDialog {

    private DecimalField factorField;

    final ChangeAmortizationFactorWindow owner;

    /**
     * @param aa ventana que abre este dialogo
     * @param frame ventana principal.
     */
    AmortFactorDialog (final ChangeAmortizationFactorWindow aa, ApplicationWindow frame) {
        super (frame, "Cambio del factor de amortizaciones");

        owner = aa;

        factorField = new DecimalField (3,1,false);

        GridFormPanel detailPanel = new GridFormPanel();
        detailPanel.setBorder (new LabeledBorder());
        detailPanel.addFieldRow ("Factor de amortizaciones:", factorField);

        getContentPane().add (detailPanel);
    }

    @Override
    public void showCentered() {
        // Blanked before showing, so the factor typed on an earlier opening is not offered again.
        factorField.setObject (null);
        super.showCentered();
    }

    @Override
    public void accept()
        throws EOFException, FileNotFoundException, InterruptedIOException,
               UnsupportedEncodingException, SocketException, SQLException
    {
        // The confirmation is asked only when nothing is checked, because the or stops at the
        // first true test.
        if (owner.factorPanelTable.hasChecked() ||
            Dialogs.confirm (this, "Cambio del factor de amortizaciones",
                "No ha seleccionado ninguna amortización.\n"
                + "¿Desea cambiar el factor en todas?",
                "Sí", "No", Dialogs.QUESTION)) {
            super.accept();
            // Reloaded after super.accept so the table shows the factors as they now stand.
            owner.factorPanelTable.reloadDefault();
        }
    }

    /**
     * Ejecuta la acción configurada.
     */
    @Override
    public void execute() {
        if (owner.factorPanelTable.hasChecked())
            applyToSelected();
        else
            applyToAll();
    }

    @SneakyThrows
    private void applyToSelected() {
        BigDecimal factor = factorField.getDecimal();
        ArrayList checked = owner.factorPanelTable.getCheckedRows();

        // With a factor of 1.5 the text becomes CALL MULTI_UPDATE
        // ('AMORTIZ','FACTOR=1.5','TIPO,CODIGO',?), and the single parameter carries the keys.
        StringBuilder sql = new StringBuilder();
        sql.append ("CALL MULTI_UPDATE ('AMORTIZ',");
        sql.append ("'FACTOR=" + factor + "',");
        sql.append ("'TIPO,CODIGO',?)");

        try (PreparedStatement ps = getConnection().prepareStatement (sql.toString())) {
            // Each entry is a two-element array holding TIPO and then CODIGO, the same order as
            // the key list in the call.
            XArray xa = new XArray (checked.size());
            for (Iterator i = checked.iterator(); i.hasNext(); ) {
                DataRow row = (DataRow) i.next();
                XArray sub = new XArray (2);
                xa.add (sub);
                sub.add (row.getValueByName ("TIPO"));
                sub.add (row.getValueByName ("CODIGO"));
            }
            ps.setObject (1, xa);
            ps.executeUpdate();
        } // try
    }

    @SneakyThrows
    private void applyToAll() {
        try (PreparedStatement ps = getConnection().prepareStatement (
            "CALL QUERYX (?,?,?)")) {
            int index = 1;
            ps.setObject (index++, "UPDATE AMORTIZ SET FACTOR=? WHERE TIPO=? AND CODIGO=?");
            ps.setObject (index++, Arrays.asList (1, factorField.getObject()));
            // Only rows with METODO=1 and no FECHAFIN are updated, in TIPO,CODIGO order.
            ps.setObject (index++,
                "SELECT TIPO,CODIGO FROM AMORTIZ,AMORTIZ_SELECT (TIPO,CODIGO) A "
                + "WHERE A.METODO=1 AND A.FECHAFIN=NULL "
                + "ORDER BY TIPO,CODIGO");

            // Each returned row is echoed to the output stream by its first column.
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                outStream().println ("Actualizando: " + rs.getObject(1));
            }
        } // try
    }

} // class AmortFactorDialog
