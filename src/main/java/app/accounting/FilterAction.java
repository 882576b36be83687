package app.accounting;

import lib.util.DateHelper;
import lib.util.XDate;

/**
 * Tarea que crea el ejercicio pedido en el diálogo: llama al procedimiento del proceso con la
 * empresa, el nivel de movimiento, la fecha de apertura y la fecha máxima.
 */
class FilterAction extends ProcedureTask {

  FilterAction(CompanyFilterDialog dialog) {
    super(dialog.owner, dialog.owner.procedure, dialog.companyCode.getObject(),
        dialog.movementLevel.getObject(), openingOf(dialog), maxOf(dialog));
  }

  /** Sólo con el año, el ejercicio empieza el 1 de enero. */
  private static XDate openingOf(CompanyFilterDialog dialog) {
    // An editable owner uses the dates typed in the dialog. Otherwise both dates derive from the
    // year, the maximum from the opening date.
    return dialog.owner.editable ? dialog.openDate.getDate()
        : CreateExerciseDialog.firstDay(dialog.year.getValue());
  }

  private static XDate maxOf(CompanyFilterDialog dialog) {
    return dialog.owner.editable ? dialog.maxDate.getDate()
        : new DateHelper().maxDate(openingOf(dialog));
  }
}
