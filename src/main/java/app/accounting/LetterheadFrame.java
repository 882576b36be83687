/*
 * Resizable frame hosting the letterhead form, plus a static factory for the MEMBRETES lookup
 * dialog.
 */
package app.accounting;

public class LetterheadFrame extends FormFrame {

	public LetterheadFrame(ApplicationWindow parent) {
		super(parent);
		setResizable(true);
		new LetterheadForm(this);
	}
	
	public static QueryDialog buildTable(ApplicationWindow parent) {
		return new QueryDialog(parent, "Membretes", "MEMBRETES", 2, 40);
	}
}
