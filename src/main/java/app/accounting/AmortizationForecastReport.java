/*
 * Report job that asks for a forecast date and builds its pages with an AmortizationForecastView.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class AmortizationForecastReport extends ReportJob
{
  CompanySettings params;

  public AmortizationForecastReport(ApplicationWindow parent,CompanySettings params)
  {
    super(parent,"Listado de previsión de amortización");
    // Must be set before the dialog below is created, because ForecastDateDialog reads params for
    // its default date.
    this.params=params;
    new ForecastDateDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageBounds,Connection dbc,DataRow scope)
    throws SQLException
  { return new AmortizationForecastView(this,pageBounds,dbc,scope); }

}
