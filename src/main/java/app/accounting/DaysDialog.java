/*
 * Stores settings.getMovementLevel() in days, then builds a RemittanceConfigDialog on this frame.
 */
package app.accounting;

public class DaysDialog extends FormFrame {
	final int days;

	public DaysDialog(ApplicationWindow bg, CompanySettings settings) {
		super(bg);
		days=settings.getMovementLevel();
      new RemittanceConfigDialog(this);
	}
}
