package app.accounting;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.DateHelper;
import lib.util.XDate;

/**
 * Proceso de creación de un ejercicio de una empresa (procedimiento CREAR_EJERCICIO). Con la
 * contabilidad activa se piden el nivel de movimiento y las fechas; si no, sólo el año.
 */
public class CreateExerciseDialog extends BaseAction {

  final boolean editable;
  final String procedure;

  public CreateExerciseDialog(ApplicationWindow owner, boolean editable, String procedure) {
    super(owner, "Crear ejercicio");
    this.editable = editable;
    this.procedure = procedure;
    new CompanyFilterDialog(this);
  }

  /** Primer día del año dado. */
  static XDate firstDay(int year) {
    return new XDate(year, 1, 1);
  }

  /**
   * Apertura por defecto el 1 de enero del año en curso y fecha máxima 16 meses después menos un
   * día; cambiar la apertura vuelve a calcular la fecha máxima.
   */
  static void configureDates(FormDialog frame, DateField openDate, DateField maxDate,
      DateHelper helper) {
    XDate opening = firstDay(new GregorianCalendar().get(Calendar.YEAR));
    frame.storeValue(openDate, opening);
    frame.storeValue(maxDate, helper.maxDate(opening));
    // A one-element array, so the validator lambda can update the last opening date it saw.
    XDate[] last = {opening};
    openDate.addValidator(showMessage -> {
      XDate date = openDate.getDate();
      // The maximum date is recalculated only when the opening changes, so a hand-edited maximum
      // survives later validations. A null opening leaves it unchanged.
      if (date != null && !date.equals(last[0])) {
        last[0] = date;
        maxDate.setObject(helper.maxDate(date));
      }
      // Never rejects; the range checks are in checkMaxDate.
      return true;
    });
    frame.requireField(openDate, "Fecha de apertura");
    frame.requireField(maxDate, "Fecha máxima");
    frame.handleTransfer(maxDate, () -> checkMaxDate(openDate.getDate(), maxDate.getDate()));
  }

  /** La fecha máxima no puede ser anterior a la apertura ni pasar del año siguiente. */
  static void checkMaxDate(XDate opening, XDate max) throws SQLException {
    // Missing dates pass here; requireField reports them.
    if (opening == null || max == null) {
      return;
    }
    // A maximum equal to the opening is accepted.
    if (max.compareTo(opening) < 0) {
      throw new SQLException("La fecha máxima debe ser posterior a la fecha de apertura.");
    }
    // An opening in year N allows a maximum up to the last day of year N+1.
    if (yearOf(max) > yearOf(opening) + 1) {
      throw new SQLException("La fecha máxima no debe superar el ejercicio siguiente.");
    }
  }

  /** El nivel de movimiento es obligatorio y está entre 6 y 10. */
  static void configureLevel(FormDialog frame, IntegerField level) {
    frame.requireField(level, "Nivel de movimiento");
    frame.handleTransfer(level, () -> checkLevel(level.getValue()));
  }

  static void checkLevel(Integer level) throws SQLException {
    // A null level passes; requireField reports it.
    if (level != null && (level < 6 || level > 10)) {
      throw new SQLException("El nivel de movimiento debe estar entre 6 y 10.");
    }
  }

  /**
   * Una apertura que no es el día 1 de un mes se rechaza; si no es el 1 de enero se pide
   * confirmación. Sin fecha (sólo año) no hay nada que comprobar.
   */
  static boolean checkOpeningDate(FormDialog frame, XDate opening) {
    if (opening == null) {
      return true;
    }
    GregorianCalendar c = new GregorianCalendar();
    c.setTime(opening);
    if (c.get(Calendar.DAY_OF_MONTH) != 1) {
      Dialogs.showMessage(frame, frame.getTitle(),
          "La fecha de apertura debe ser el primer día de un mes.", "Aceptar", Dialogs.ERROR);
      return false;
    }
    // A January opening is accepted without asking. Any other month depends on the user's answer.
    return c.get(Calendar.MONTH) == Calendar.JANUARY
        || Dialogs.confirm(frame, frame.getTitle(),
            "La fecha de apertura no es el 1 de enero.\n\n¿Desea continuar?", "Sí", "No",
            Dialogs.QUESTION);
  }

  static int yearOf(XDate date) {
    GregorianCalendar c = new GregorianCalendar();
    c.setTime(date);
    return c.get(Calendar.YEAR);
  }
}
