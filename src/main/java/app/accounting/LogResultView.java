/*
 * Lays out the transaction log report page by page. The query from TransactionLog.buildQuery
 * returns two kinds of rows: header rows with a date, printed across the FECHA to ACCESO columns,
 * and change rows without a date. Each change row prints a column name with its old and new values
 * in a second column group that starts under TABLA. pageAt fills one page at a time from the
 * shared query cursor, and old or new value lines that do not fit are kept in oldValues/newValues
 * and continued at the top of the next page.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class LogResultView extends PageSource {
    private SQLQuery query;
    private TableLayout table;
    /**
     * fillFromQuery uses these names to fill one header row.
     */
    private ArrayList columns; // normal columns.
    /**
     * Lines of the current change still waiting to be printed; they persist between pageAt calls.
     */
    private LinkedList oldValues, newValues; // extended columns.

    final TransactionLog owner;

    LogResultView(TransactionLog p_owner, Rectangle p_bounds, Connection p_source, DataRow p_params) throws SQLException
    {
        super(p_bounds);
        this.owner = p_owner;

        buildColumns();
        // The query is built and run once here, and the pages then consume its rows in order.
        query = p_owner.buildQuery(p_source, p_params);
    } // constructor LogResultView


    private void buildColumns() {
        FontStyle font = FontStyle.HEADER;

        table = new TableLayout(this.getSize(), FontStyle.DEFAULT);
        table.addText("FECHA", font, "Fecha", new DateFormatter());
        table.addNewColumnBlock();
        table.addText("HORA", font, "Hora", new TimeFormatter());
        table.addNewColumnBlock();
        table.addText("TABLA", font, "Tabla");
        table.addNewColumnBlock();
        table.addText("TIPO", font, "Tipo");
        table.addNewColumnBlock();
        table.addText("USUARIO", font, "Usuario");
        table.addNewColumnBlock();
        table.addText("HOST", font, "Host");
        table.addNewColumnBlock();
        table.addText("ACCESO", font, "Acceso", new IntegerFormatter(6));

        columns = table.getColumnNames();
        table.fitWidth();

        // The change columns are added only after the header columns are fitted, so COLUMNA can
        // start at the x of TABLA and take its width.
        Rectangle avail = table.getBounds("TABLA");
        table.addSpacer(avail.x);
        table.addTextOfWidth("COLUMNA", "Columna", avail.width);

        table.addNewColumnBlock();
        table.addTextOfWidth("VALOR", "Valor", -2);
        table.addNewColumnBlock();
        table.addTextOfWidth("NUEVO", "Nuevo valor", -2);

        ArrayList values = table.getColumnNames();
        table.fitWidth();

        table.layoutGroupDefault(columns);
        table.layoutGroupDefault(values);
    } // buildColumns

    private void fillValues(TableLayout p_table, String p_name, LinkedList p_values)
    {
        if (p_values == null) {
            return;
        }

        // Stops when the value's lines run out or when the column has no lines left on this page;
        // whatever remains stays in the list for the next page.
        while(!p_values.isEmpty() && (p_table.getRemainingLines(p_name) > 0)) {
            p_table.setValue(p_name, p_values.removeFirst());
        }
    } // fillValues

    private void fillChanges(TableLayout p_table)
    {
        fillValues(p_table, "VALOR", oldValues);
        fillValues(p_table, "NUEVO", newValues);
    } // fillChanges

    private void addChangeRow(TableLayout p_table)
    {
        p_table.setValue("COLUMNA", query.get("COLUMNA"));
        // Old and new values are kept as lists so that the lines that do not fit on this page can
        // carry over.
        oldValues = p_table.getColumnValues("VALOR", query.getString("VALOR"));
        newValues = p_table.getColumnValues("NUEVO", query.getString("NUEVO"));

        fillChanges(p_table);
        p_table.updateAndUnderline("COLUMNA", "NUEVO");
    } // addChangeRow

    @Override
    public InsetBox pageAt(int p_page)
    {
        // Each page copies the template table and first prints any leftover change lines, then
        // takes query rows until no height is left. Returns null when nothing was placed, that is
        // when the available height still equals its starting value.
        InsetBox result = newPage();
        TableLayout page = new TableLayout(table);
        int previous = page.getAvailableHeight();
        result.addChild(page);

        fillChanges(page);
        while(query.hasNext() && (page.getAvailableHeight() > 0)) {
            if (query.get("FECHA") != null) {
                if (page.getAvailableHeight() < 2) {
                    // A header row needs at least two free lines. The loop breaks before
                    // query.next(), so the same header row is read again on the next page.
                    break;
                }
                page.updateLayout();
                ReportJob.fillFromQuery(query, columns, page);
            } else {
                addChangeRow(page);
            }

            // A change row advances the cursor even if its values only partly fit, because the
            // remaining lines are already held in the lists.
            query.next();
        }

        return (page.getAvailableHeight() < previous) ? result : null;
    } // pageAt

}
