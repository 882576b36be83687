/*
 * Parameter window for the 303 return. The user picks a year and either a quarter or a month,
 * which fill the start and end dates and the PERIODO value, or edits the dates by hand. Choosing a
 * quarter clears the month and the reverse, and dates that differ from the last generated ones
 * clear both. On validation, dates are regenerated from whichever period is selected, and a period
 * is required when the destination is "File". The refund type and the monthly-refund checkbox are
 * bound to parameters that the file writer reads.
 */
package app.accounting;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.SimpleValueHolder;
import lib.util.ObjectUtil;
import lib.util.XDate;

class RefundPeriodPanel extends ReportWindow {
	private IntegerField year;
	private ObjectComboBox quarters;
	private ObjectComboBox months;
	private DateField startDate;
	private DateField endDate;

	/**
	 * Holds "1T".."4T" or "01".."12" for PERIODO; only the two change handlers set it.
	 */
	private SimpleValueHolder period;
	private OptionGroup refundType;
	/**
	 * The last generated dates, compared against the fields in onDatesChanged to detect edits made
	 * by hand.
	 */
	private XDate startDateValue;
	private XDate endDateValue;
	private ObjectCheckBox monthlyRefund;

	final VatReturn303Report owner;

	RefundPeriodPanel(VatReturn303Report owner) {
		super(owner);
		this.owner = owner;
		year = new IntegerField(4);
		quarters = new ObjectComboBox();
		months = new ObjectComboBox();
		startDate = new DateField();
		endDate = new DateField();
		period = new SimpleValueHolder();
		refundType = new OptionGroup(false);
		monthlyRefund = new ObjectCheckBox("Devolución mensual (Art. 30 RIVA)");

		initFields();
		bindFields();
		buildLayout();
	}

	private void initFields() {
		// The blank entry maps to null, meaning no quarter is selected; the month list uses the
		// same convention.
		quarters.add("", null);
		quarters.addValueItem("Primer trimestre", "1T");
		quarters.addValueItem("Segundo trimestre", "2T");
		quarters.addValueItem("Tercer trimestre", "3T");
		quarters.addValueItem("Cuarto trimestre", "4T");

		months.add("", null);
		months.addValueItem("Enero", "01");
		months.addValueItem("Febrero", "02");
		months.addValueItem("Marzo", "03");
		months.addValueItem("Abril", "04");
		months.addValueItem("Mayo", "05");
		months.addValueItem("Junio", "06");
		months.addValueItem("Julio", "07");
		months.addValueItem("Agosto", "08");
		months.addValueItem("Septiembre", "09");
		months.addValueItem("Octubre", "10");
		months.addValueItem("Noviembre", "11");
		months.addValueItem("Diciembre", "12");

		refundType.refresh();
		refundType.addItem("Devolución", "D");
		refundType.addItem("Compensación", "C");
		// Defaults to "C", which Model303Writer writes as the result code for a negative result.
		setDefaultValue(refundType, "C");

		quarters.addActionListener(this::onQuarterChanged);
		months.addActionListener(this::onMonthChanged);
	}

	private void bindFields() {
		DataRow row = getParameters();
		row.setColumn("ANYO", year);
		row.setColumn("PERIODO", period);
		row.setColumn("FECHAINI", startDate);
		row.setColumn("FECHAFIN", endDate);
		row.setColumn("TIPO_DEVOLUCION", refundType);
		row.setColumn("DEVOLUCION_MENSUAL", monthlyRefund);

		// The initial year is the value that context.daysFromStart returns for the current date.
		storeValue(year, Integer.valueOf(owner.context.daysFromStart(new XDate())));
		// Rerunning the handler recomputes the dates from the current year field, so a year
		// changed after picking a period still takes effect.
		addValidator(() -> {
			if (quarters.getObject() != null) {
				onQuarterChanged((ActionEvent)null);
			} else if (months.getObject() != null) {
				onMonthChanged((ActionEvent)null);
			}
			else if ("File".equals(owner.getDestination())) {
				throw new RequiredFieldException("Trimestre o mes");
			}
		});
		// These validators always return true; they only clear the period selections.
		startDate.addValidator((Boolean x) -> onDatesChanged(x.booleanValue()));
		endDate.addValidator((Boolean x) -> onDatesChanged(x.booleanValue()));
		requireField(startDate, "Fecha inicio");
		requireField(endDate, "Fecha fin");
	}

	private boolean onDatesChanged(boolean x) {
		XDate start = startDate.getDate();
		XDate end = endDate.getDate();
		// Si se editan las fechas a mano, el periodo elegido deja de valer
		if (!ObjectUtil.equal(start, startDateValue) || !ObjectUtil.equal(end, endDateValue)) {
			quarters.setObject(null);
			months.setObject(null);
		}
		return true;
	}

	private void buildLayout() {
		owner.setFileDestination("TXT", "txt");

		GridFormPanel form = new GridFormPanel();
		form.addFieldRow("Ejercicio:", year);
		form.addFieldRow("Periodo trimestral:", quarters);
		form.addFieldRow("Periodo mensual:", months);
		form.addVerticalSpace(4);
		form.addFieldRow("", monthlyRefund);
		form.addVerticalSpace(4);
		form.addFieldRow("Fecha inicio:", startDate);
		form.addLabeledComponent(" Fin:", endDate);
		form.addVerticalSpace(4);
		form.addFieldRow("Tipo de devolución:", refundType);
		form.addVerticalSpace(4);
		form.addFieldRow("Destino:", owner.reconnect());

		getContentPane().add(form);
	}

	/**
	 * For "2T": start on April 1, add 3 months to reach July 1, then subtract 1 day to get June
	 * 30.
	 */
	private void onQuarterChanged(ActionEvent ev) {
		String quarter = (String)quarters.getObject();
		if (quarter == null) return;

		months.setObject(null);

		int year = this.year.getValue();
		GregorianCalendar cal = new GregorianCalendar();
		switch (quarter) {
		case "1T": cal.set(year, Calendar.JANUARY, 1); break;
		case "2T": cal.set(year, Calendar.APRIL, 1); break;
		case "3T": cal.set(year, Calendar.JULY, 1); break;
		case "4T": cal.set(year, Calendar.OCTOBER, 1); break;
		default: throw new AssertionError();
		}
		startDateValue = new XDate(cal);
		startDate.setObject(startDateValue);
		cal.add(Calendar.MONTH, 3);
		cal.add(Calendar.DATE, -1);
		endDateValue = new XDate(cal);
		endDate.setObject(endDateValue);
		period.setValue(quarter);
		// Choosing a quarter always unchecks the monthly refund; choosing a month leaves it as it
		// is.
		monthlyRefund.setSelected(false);
	}

	private void onMonthChanged(ActionEvent ev) {
		String month = (String)months.getObject();
		if (month == null) return;
		quarters.setObject(null);

		int year = this.year.getValue();
		GregorianCalendar cal = new GregorianCalendar();
		// Month "02" becomes Calendar index 1, so the start is Feb 1; adding 1 month and
		// subtracting 1 day gives the last day of February, 28 or 29 depending on the year.
		cal.set(year, Integer.parseInt(month) - 1, 1);
		startDateValue = new XDate(cal);
		startDate.setObject(startDateValue);
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DATE, -1);
		endDateValue = new XDate(cal);
		endDate.setObject(endDateValue);
		period.setValue(month);
	}
}
