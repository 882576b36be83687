package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * PageSource implementation that obtains the report lines
 * from the SQLQuery built with the contact report criteria.
 */
class ContactPageSource extends PageSource
{
  private SQLQuery query;
  private TableLayout table;
  private ArrayList columnKeys;
  private LinkedList pendingNotes;

  final ContactListing parent;

  /**
   * Creates a new page source for the contact listing.
   * @param parent the parent contact listing report
   * @param size the page size
   * @param c the database channel
   * @param dR the report criteria and output options
   * @throws java.sql.SQLException if a database access error occurs
   */
  ContactPageSource (ContactListing parent, Rectangle size, Connection c, DataRow dR)
    throws SQLException
  {
    super (size);
    this.parent = parent;
    buildColumns (dR);
    query = parent.contactQuery (c, dR);
  }

  /**
   * Prepares the table layout for the column specification of the report.
   * @param dR the report parameter values
   */
  private void buildColumns (DataRow dR)
  {
    // Each block after the first holds a primary field and, through fillRow, the secondary field
    // that may replace it.
    table = new TableLayout (getSize(), FontStyle.M);
    table.addText ("CODIGO", "Código", new IntegerFormatter (parent.settings.getYearStartLevel()));
    table.addNewColumnBlock();
    table.addTextOfWidth ("NOMBREF", "Nombre fiscal / comercial", -2);
    table.addNewColumnBlock();
    table.addTextOfWidth ("DOMICILIO", "Domicilio", -2);
    table.addNewColumnBlock();
    table.addTextOfWidth ("POBLACION", "Población", -1);
    table.addNewColumnBlock();
    table.addText ("TELEFONO1", "Tel / Fax", new AlphanumericFormatter (12));
    columnKeys = table.getColumnNames();
    table.fitWidth();
    if (dR.getBooleanByName ("OBSERV"))
    {
      // Add the note column in a separate block aligned with the name column
      table.addSpacer (table.getBounds ("NOMBREF").x);
      table.addColumn ("OBSERV", FontStyle.X);
      table.fitWidth();
      pendingNotes = new LinkedList();
    }
    // The group layout uses the key list taken before OBSERV was added, so the notes column is
    // never filled by the per-column loop.
    table.layoutGroupDefault (columnKeys);
  }

  /**
   * Fills in the current line and advances to the next row on the query.
   * @param table the current table layout
   */
  private void fillRow (TableLayout table)
  {
    for (String colField : (ArrayList<String>) columnKeys)
    {
      table.setValue (colField, query.get (colField));
    }
    Object alias = query.get ("NOMBREC");
    if (alias != null)
    {
      table.setValue ("NOMBREF", alias);
    }
    alias = query.get ("DOMICILIO2");
    if (alias != null)
    {
      table.setValue ("DOMICILIO", alias);
    }
    alias = query.get ("CPOSTAL");
    if (alias != null)
    {
      table.setValue ("POBLACION", alias);
    }
    alias = query.get ("FAX");
    if (alias != null)
    {
      table.setValue ("TELEFONO1", alias);
    }
    table.updateLayout();
    if (pendingNotes != null)
    {
      // Collect the note lines of this contact
      pendingNotes = table.getColumnValues ("OBSERV", query.getString ("OBSERV"));
    }
    query.next();

    // Add a bottom line at the end of the report
    if ((pendingNotes == null || pendingNotes.isEmpty()) && !query.hasNext())
    {
      table.addUnderline ("CODIGO","TELEFONO1");
    }
  }

  /**
   * The notes are spread over as many pages as needed. A page with no height left returns at once
   * and keeps the remaining lines for the next page.
   */
  private void fillNotes (TableLayout table, boolean address)
  {
    // Exit if no pending notes remain or there is no room left
    if (pendingNotes == null || pendingNotes.isEmpty()
      || table.getAvailableHeight() == 0) return;
    if (address) table.addUnderline ("NOMBREF","TELEFONO1");
    // Set the pending notes in the table field
    while (!pendingNotes.isEmpty() && table.getAvailableHeight() > 0)
    {
      table.setValue ("OBSERV", pendingNotes.removeFirst());
      table.updateLayout();
    }
  }

  /**
   * Returns an inset box with the report page contents.
   * @param pageNumber the page number to get
   * @return the page inset box, or <i>null</i> if there are no more pages
   */
  @Override
  public InsetBox pageAt (int pageNumber)
  {
    InsetBox page = newPage();
    TableLayout pageTable = new TableLayout (table);
    int fullHeight = pageTable.getAvailableHeight();

    // Write in the table and the remaining pending note lines
    page.addChild (pageTable);
    fillNotes (pageTable, false);

    // Fill in the page rows as many as they fit
    while (pageTable.getAvailableHeight() > 1)
    {
      // Exit if there are not more lines
      if (!query.hasNext()) break;
      // Add a line between the record data block
      if (pageTable.getAvailableHeight() < fullHeight)
        pageTable.addUnderline ("CODIGO","TELEFONO1");
      // Add the current record line
      fillRow (pageTable);
      // Add the remaining contact note lines
      fillNotes (pageTable, true);
    }

    // Exit if no data has been written
    if (pageTable.getAvailableHeight() >= fullHeight) return (null);

    return (page);
  }
}
