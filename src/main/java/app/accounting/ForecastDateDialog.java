/*
 * Dialog with a single date field, bound to the record as FECHA, that AmortizationForecastView
 * reads when it runs the forecast; the field starts at the company default date.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

class ForecastDateDialog extends ReportWindow
{
  final AmortizationForecastReport report;

  private DateField dateField=new DateField();

  ForecastDateDialog(AmortizationForecastReport owner)
  { super(owner);
    report=owner;
    // The binding is made before the layout; the record holds the field itself under FECHA.
    getRecord().setValueByName("FECHA",dateField);

// Preparar campos y controles en "contentPane" -----------------------------------------------------------

    setDefaultValue(dateField,owner.params.getDefaultDate());
    GridFormPanel dateControls=new GridFormPanel();
    dateControls.setBorder(new EmptyBorder(5,5,5,5));
    dateControls.addFieldRow("Fecha de previsión de amortización:",dateField);
    getContentPane().add(dateControls);
  }

}
