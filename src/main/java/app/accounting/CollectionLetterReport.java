package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Prints out collection letters.
 */
public class CollectionLetterReport extends ReportJob
{
  CompanySettings reportData;
  FilterPanel pageSetup;

  /**
   * Prepares a new collection letter report.
   * @param parent the parent window of the report form
   * @param reportData the company settings record
   */
  public CollectionLetterReport (ApplicationWindow parent, CompanySettings reportData)
  {
    super (parent, "Impresión de cartas de cobros");
    this.reportData = reportData;

    // Set the form defaults
    pageSetup = new FilterPanel (parent);
    // Item 8 is preselected and the filter limits the choice to the client type table; the
    // selection and its values are sent as the last two query parameters.
    pageSetup.selectItem (8);
    pageSetup.setFilter ("TIPOSCLI");
    resetMargins();

    // Create the report form
    @SuppressWarnings ("unused")
    CollectionLetterPanel dlgCriteria = new CollectionLetterPanel (this);
  }

  /**
   * Copies the given values into the report form record and restores the form.
   * @param dR the query parameters
   */
  @Override
  public void executeWith (DataRow dR)
  {
    FormDialog dlgParent = getWindow();
    dlgParent.getRecord().copyFrom (dR);
    dlgParent.restore();
  }

  /**
   * Returns the task used to create the report.
   * @param criteria the report criteria and output options
   * @return the report task
   */
  @Override
  public ReportTask createTask (DataRow criteria)
  {
    return (new AmortizationListing (this, criteria));
  }

  /**
   * Returns the cursor used to obtain the report lines.
   * @param header the header cursor
   * @param c the database channel
   * @param criteria the report criteria and output options
   * @return the data cursor
   * @throws java.io.IOException if a data error occurs
   * @throws java.sql.SQLException if a database access error occurs
   */
  @Override
  public ReportRowWriter createDataReader (XlsxWriter writer, Connection c, DataRow criteria)
    throws IOException, SQLException
  {
    return (new ClientLetterReader (this, writer, c, criteria));
  }

  /**
   * Runs the collection letter query with the given criteria.
   * @param c the database channel
   * @param filters the report criteria
   * @return the executed query
   * @throws java.sql.SQLException if a database error occurs
   */
  SQLQuery runLetterQuery (Connection c, DataRow filters)
    throws SQLException
  {
    // There are eighteen placeholders, matching the eighteen set calls below. Adding a parameter
    // means changing both, in the same order.
    SQLQuery query = new SQLQuery (c, "CALL INF_COBROS_CARTAS (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    // Provide the parameters for the query
    int i = 1;
    query.set (i++, filters.getValueByName ("CLIENTE"));
    query.set (i++, filters.getValueByName ("FVENINI"));
    query.set (i++, filters.getValueByName ("FVENFIN"));
    query.set (i++, filters.getValueByName ("FDOCINI"));
    query.set (i++, filters.getValueByName ("FDOCFIN"));
    query.set (i++, filters.getValueByName ("PENDIENTE"));
    query.set (i++, filters.getValueByName ("IMPAGADO"));
    query.set (i++, filters.getValueByName ("REMESADO"));
    query.set (i++, filters.getValueByName ("FORMAPAGO"));
    query.set (i++, filters.getValueByName ("FPAGT1"));
    query.set (i++, filters.getValueByName ("FPAGT2"));
    query.set (i++, filters.getValueByName ("FPAGT3"));
    query.set (i++, filters.getValueByName ("FPAGT4"));
    query.set (i++, filters.getValueByName ("FPAGT5"));
    query.set (i++, filters.getValueByName ("GESTIPO"));
    query.set (i++, filters.getValueByName ("GESCODIGO"));
    // The classification values come from the page setup panel and not from the criteria record,
    // so they reflect that panel's current state.
    query.set (i++, pageSetup.getSelected());
    query.set (i++, pageSetup.getValues());
    // Run the query and return the results
    query.run();
    return (query);
  }
}
