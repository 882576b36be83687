package app.accounting;

/**
 * Resizable window for the letterhead table.
 */
public class LetterheadFrame extends FormFrame {

	public LetterheadFrame(MainWindow2 parent) {
		super(parent);
		setResizable(true);
		new LetterheadForm(this);
	}
	
	public static QueryDialog buildTable(MainWindow2 parent) {
		return new QueryDialog(parent, "Membretes", "MEMBRETES", 2, 40);
	}
}
