/*
 * Edits letterheads keyed by code: a name plus two multi-line texts, a highlighted name and the
 * remaining data, shown under the code and name row. Everything is bound and laid out in the
 * constructor.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class LetterheadForm extends FormTab  {
	private ValidatedTextField code;
	private ValidatedTextField name;
	private MultiLineField highlightedNameImage;
	private MultiLineField restDataImage;
	final LetterheadFrame frame;
	
	LetterheadForm(LetterheadFrame frame) {
		super(frame, "MEMBRETES", "Membretes");
		this.frame = frame;
		code = new IntegerField(2);
		name = new ValidatedTextField(40);
		highlightedNameImage = new MultiLineField(3, 3);
		restDataImage = new MultiLineField(5, 5);
		enableNew(false);
		DataRow record = getRecord();
		record.setColumn("CODIGO", code);
		record.setColumn("NOMBRE", name);
		// MEMBRETN holds the highlighted name and MEMBRETR the rest of the data; neither is marked
		// required, unlike the logo form's name.
		record.setColumn("MEMBRETN", highlightedNameImage);
		record.setColumn("MEMBRETR", restDataImage);
		setPrimaryKey("CODIGO");
		addSearchColumn("CODIGO");
		addSearchColumn("NOMBRE");
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithText("Código:", code, "  Nombre:");
		panel.addComponent(name);
		
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.setBorder(new LabeledBorder());
		p.add(new JLabel("Nombre resaltado:"), BorderLayout.NORTH);
		p.add(highlightedNameImage, BorderLayout.CENTER);
		
		JPanel p2 = new JPanel();
		p2.setLayout(new BorderLayout());
		p2.setBorder(new LabeledBorder());
		p2.add(new JLabel("Resto de datos:"), BorderLayout.NORTH);
		p2.add(restDataImage, BorderLayout.CENTER);
		// Both labelled text panels go into one SplitPane, which fills the area under the code
		// row.
		SplitPane pDatos = new SplitPane(true, p, p2);
		
		JPanel container = new JPanel(new BorderLayout());
		container.add(panel, BorderLayout.NORTH);
		container.add(pDatos, BorderLayout.CENTER);
		getContentContainer().add(container);
	}
}
