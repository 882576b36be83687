package app.accounting;

/**
 * Frame pairing the formula-type epigraphs with their summands.
 */
public class BalanceSumsFrame extends FormFrame {
	EpigrafeSumsPanel sumsPanel;// Epígrafes de tipo fórmula
	EpigrafeSumPanel sumPanel;// Sumando asignado a un epígrafe de grupo y valor dados
	// Valores a visualizar:
	ValidatedTextField balance = new IntegerField(3);
	ValidatedTextField nombre = new ValidatedTextField(40);
	ValidatedTextField epigrafe = new ValidatedTextField(15);
	ValidatedTextField grupo = new ValidatedTextField(1);
	ValidatedTextField value = new ValidatedTextField(15);

	public BalanceSumsFrame(final ApplicationWindow mainWindow) {
		super(mainWindow);
		sumsPanel = new EpigrafeSumsPanel(this);
		sumPanel = new EpigrafeSumPanel(this);
		// Layout runs last because sumsPanel embeds sumPanel's component.
		sumsPanel.buildLayout();
		setResizable(true);
	}
}
