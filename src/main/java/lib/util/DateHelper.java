package lib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fechas por defecto de un ejercicio nuevo a partir de su fecha de apertura.
 */
public class DateHelper {

	/**
	 * Fecha máxima por defecto: 16 meses después de la apertura menos un día (del 1 de enero al 30
	 * de abril del año siguiente), como al cargar una empresa.
	 */
	public XDate maxDate(XDate opening) {
		// Adding 16 months and then subtracting a day turns an opening of 1 January into 30 April
		// of the following year.
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(opening);
		c.add(Calendar.MONTH, 16);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return new XDate(c);
	}
}
