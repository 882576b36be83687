package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
* Panel de propiedades.
*/
class RatioPanel extends FormTab {

	/** Código del ratio. */
	private ValidatedTextField codeField = new IntegerField(3);

	/** Nombre del ratio. */
	private ValidatedTextField nameField = new ValidatedTextField(40);

	/** Color de los textos. */
	private ColorField colorField = new ColorField();

	/** Fórmula. */
	private MultiLineField formulaField = new MultiLineField(2, 2);

	/** Observaciones. */
	private MultiLineField observationsField = new MultiLineField(5, 2);
	
	/** Referencia no exclusiva al formulario. */
	final RatiosForm owner;

	/**
	* Constructor.
	*/
	RatioPanel(RatiosForm owner) {

		// The layout is built later, in buildLayout, because the epigraph panel does not exist yet
		// when this constructor runs.
		super(owner, "RATIOS", "Ratios");
		this.owner = owner;

		// Empty optional fields are saved as NULL: DataForm sends every column, nulls included.

		// Configura el campo de fórmula: 

		formulaField.setListening(false);
		// The formula may be left empty, and it does not notify listeners on change.
		formulaField.setOptional(true);

		// Configura las columnas:

		DataRow row = getRecord();
		row.setValueByName("CODIGO", codeField);
		row.setValueByName("NOMBRE", nameField);
		row.setValueByName("COLOR", colorField);
		row.setValueByName("FORMULA", formulaField);
		row.setValueByName("OBSERV", observationsField);
		setPrimaryKey("CODIGO");
		// The code and the name are both required, through two separate calls.
		requireColumn("CODIGO", "Código");
		requireColumn("NOMBRE", "Nombre");
		addSameTable("NOMBRE");
		addSameTable("FORMULA");

	}
	
	/**
	* Organiza los componentes.
	*/
	final void buildLayout() {

		// Título:

		FormPanel form = new FormPanel();
		// The header holds the code, the name and the colour. Formula and observations go in a
		// tab.
		form.setBorder(new LabeledBorder());
		form.addRow("Cód:", codeField);
		form.addSpacer();
		form.addRow("Nombre:", nameField);
		form.addSpacer();
		form.addRow("Color:", colorField);
		
		// Navegación con el teclado:

		SwingStyle.installKeyNavigation(nameField, new JComponent[] {formulaField});
				
		// Cuaderno de pestañas:

		JPanel formulaPanel = new JPanel(new BorderLayout());
		formulaPanel.add (new JLabel(" Fórmula:"), BorderLayout.NORTH);
		formulaPanel.add(formulaField, BorderLayout.CENTER);
		JPanel observationsPanel = new JPanel(new BorderLayout());
		observationsPanel.add (new JLabel(" Observaciones:"), BorderLayout.NORTH);
		observationsPanel.add (observationsField, BorderLayout.CENTER);
		TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.addTab("Datos", 
			new SplitPane(true, formulaPanel, observationsPanel));
		// assignKey must run only once, since it builds a new panel around the grid and the form
		// each time.
		tabbedPane.addTab("Epígrafes de balances", owner.epigraphPanel.buildPanel());
    
		// Distribución de los componentes:

		getContentContainer().add(form, BorderLayout.NORTH);
		getContentContainer().add(tabbedPane, BorderLayout.CENTER);

	}

}
