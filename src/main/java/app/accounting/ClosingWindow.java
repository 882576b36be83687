package app.accounting;

/**
 * Ventana de cierre del ejercicio.
 */
public class ClosingWindow
    extends BaseAction
{
    /**
     * Fields that YearCloseForm reads from this action.
     */
    CompanySettings exercise;
    String description;

    /**
     * Lanzar cierre de ejercicio.
     * @param owner Ventana del escritorio principal.
     * @param exercise Parámetros del ejercicio.
     * @param description Descripción del cierre del ejercicio.
     */
    public ClosingWindow(
        ApplicationWindow owner,
        CompanySettings exercise,
        String description)
    {
        super(owner, "Cierre del ejercicio");
        this.exercise = exercise;
        this.description = description;
        // The close form is created and shown from the constructor.
        new YearCloseForm(this);
    }
}
