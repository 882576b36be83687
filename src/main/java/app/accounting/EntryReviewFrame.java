package app.accounting;

/**
 * Repaso de apuntes por cuenta: la consulta de apuntes de {@link EntryWindow} con la marca de repaso,
 * que el menú de la rejilla cambia en un apunte o en todos los de la cuenta (APUNTES_REPASAR).
 */
public class EntryReviewFrame extends EntryWindow {

	public EntryReviewFrame(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, settings);
		// listener comes from the EntryWindow constructor, so refresh can only be switched on
		// after super() has run.
		listener.enableRefresh(true);
	}
}
