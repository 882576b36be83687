package app.accounting;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.XDate;

/**
 * Contact form: the CONTACTOS row (key TIPO,CODIGO) with names, tax id, address and notes, for the
 * contact type of one entity table. Subclasses create {@link #code}, link their own table in
 * configureQuery and lay the tabs out in setupFields.
 */
public abstract class BaseContactForm extends FormTab {
	final ContactsPanel contactsWindow;
	/** Entity table: CLIENTES, PROVEEDORES, ACREEDORES, BANCOS, REPRESENTANTES or CONTACTOS. */
	protected final String entity;
	protected ValueHolder type;
	protected ValidatedTextField code;
	protected ValidatedTextField account;
	protected ValidatedTextField name = new ValidatedTextField(40);
	protected ValidatedTextField tradeName = new ValidatedTextField(40);
	protected ObjectComboBox docType = ContactsPanel.createDocumentTypeCombo();
	protected TaxIdField taxId = new TaxIdField();
	protected ValidatedTextField taxCountry = new ValidatedTextField(2);
	protected ValidatedTextField taxCountryName = new ValidatedTextField(30);
	protected ValidatedTextField address = new ValidatedTextField(40);
	protected ValidatedTextField address2 = new ValidatedTextField(40);
	protected ValidatedTextField postalCode = new ValidatedTextField(8);
	protected ValidatedTextField city = new ValidatedTextField(40);
	protected ValidatedTextField province = new ValidatedTextField(20);
	protected ValidatedTextField country = new ValidatedTextField(2);
	protected ValidatedTextField phone1 = new ValidatedTextField(20);
	protected ValidatedTextField phone2 = new ValidatedTextField(20);
	protected ValidatedTextField fax = new ValidatedTextField(20);
	protected ValidatedTextField email = new ValidatedTextField(40);
	protected ValidatedTextField web = new ValidatedTextField(40);
	protected ValidatedTextField contact = new ValidatedTextField(40);
	/**
	 * Declared as a text field but holds a DateField; its default is the current date.
	 */
	protected ValidatedTextField createdDate = new DateField();
	protected MultiLineField notes = new MultiLineField();
	protected TabbedPane tabs = new TabbedPane();
	/** Last field of the address panel; key navigation goes from it to the next tab. */
	protected JComponent mainPanel = web;

	protected BaseContactForm(ContactsPanel window, String entity, String title) {
		super(window, "CONTACTOS", title);
		this.contactsWindow = window;
		this.entity = entity;
		// TIPO is fixed by the entity table, so each subclass only edits CODIGO.
		this.type = ContactsPanel.contactTypeFor(entity);
		// FRM_PERSONAL (ContactRecord) keeps the account of clients, suppliers, creditors and banks
		// in the plan.
		setProcedureName("FRM_PERSONAL");
	}

	/**
	 * Account of a client, supplier, creditor or bank: a new contact proposes the PARCONT group
	 * followed by its code, padded with zeros to the movement level (4000 and 25 give 4000000025).
	 */
	protected void bindAccount(CompanySettings settings, String group) {
		int level = settings.getMovementLevel();
		account = new NumericField(level);
		// Remembers the last proposed account, so that a new code can replace a proposal but never
		// an account typed by the user.
		String[] proposed = {null};
		handleTransfer(code, () -> {
			Object c = code.getObject(), a = account.getObject();
			// Only new records get a proposal, and only when both code and group exist.
			if (isNewRecord() && c != null && group != null && (a == null || a.toString().equals(proposed[0]))) {
				StringBuilder sb = new StringBuilder(c.toString());
				// Zeros go between the group and the code; if group plus code already exceed the
				// level, nothing is added and the account ends up longer than the level.
				while (group.length() + sb.length() < level)
					sb.insert(0, '0');
				account.setObject(proposed[0] = group + sb);
			}
		});
	}

	/** Binds the CONTACTOS columns; subclasses add their own table after calling this. */
	protected void configureQuery() {
		DataRow r = getRecord();
		r.setColumn("TIPO", type);
		r.setColumn("CODIGO", code);
		r.setColumn("NOMBREF", name);
		r.setColumn("NOMBREC", tradeName);
		r.setColumn("TIPONIF", docType);
		r.setColumn("DNICIF", taxId);
		r.setColumn("CODPAIS", taxCountry);
		r.setColumn("DOMICILIO", address);
		r.setColumn("DOMICILIO2", address2);
		r.setColumn("CPOSTAL", postalCode);
		r.setColumn("POBLACION", city);
		r.setColumn("PROVINCIA", province);
		r.setColumn("PAIS", country);
		r.setColumn("TELEFONO1", phone1);
		r.setColumn("TELEFONO2", phone2);
		r.setColumn("FAX", fax);
		r.setColumn("EMAIL", email);
		r.setColumn("WEB", web);
		r.setColumn("CONTACTO", contact);
		r.setColumn("FALTA", createdDate);
		r.setColumn("OBSERV", notes);
		// CUENTA is bound only if bindAccount ran before configureQuery; the address panel checks
		// the same thing.
		if (account != null)
			r.setColumn("CUENTA", account);
		setPrimaryKey("TIPO,CODIGO");
		requireField(name, "Nombre fiscal");
		// New contacts start with document type 1.
		setFieldDefault(docType, 1);
		setFieldDefault(createdDate, XDate.CURRENT);
		// Checks the tax id against the document type and its country.
		ContactsPanel.addTaxIdValidation(this, docType, taxId, taxCountry, taxCountryName);
	}

	protected abstract void setupFields();

	/** Code and names above the tabs. */
	protected JComponent buildHeaderPanel() {
		GridFormPanel header = new GridFormPanel();
		header.setBorder(new LabeledBorder());
		header.addFieldRow("Código:", code);
		header.addFieldRow("Nombre fiscal:", name);
		header.addFieldRow("''  Comercial:", tradeName);
		// Key navigation runs from the code to the fiscal name.
		SwingStyle.installKeyNavigation(code, name);
		return header;
	}

	/** "General" tab: tax id, address and ways of contact. */
	protected JComponent buildAddressPanel() {
		GridFormPanel id = new GridFormPanel();
		id.setBorder(new LabeledBorder());
		id.addFieldRow("Documento:", docType);
		id.addLabeledComponent(" Número:", taxId);
		id.addFieldWithExtra("País del documento:", taxCountry, taxCountryName);
		GridFormPanel place = new GridFormPanel();
		place.setBorder(new LabeledBorder());
		place.addFieldRow("Domicilio:", address);
		place.addFieldRow("", address2);
		place.addFieldRow("C. postal:", postalCode);
		place.addLabeledComponent(" Población:", city);
		place.addFieldRow("Provincia:", province);
		place.addLabeledComponent(" País:", country);
		GridFormPanel ways = new GridFormPanel();
		ways.setBorder(new LabeledBorder());
		ways.addFieldRow("Teléfonos:", phone1);
		ways.addComponent(phone2);
		ways.addFieldRow("Fax:", fax);
		ways.addLabeledComponent(" Fecha alta:", createdDate);
		ways.addFieldRow("Persona de contacto:", contact);
		ways.addFieldRow("E-mail:", email);
		ways.addFieldRow("Web:", web);
		if (account != null)
			ways.addFieldRow("Cuenta:", account);
		LinearPanel panel = new LinearPanel(true);
		panel.add(id);
		panel.add(place);
		panel.add(ways, 1);
		return panel;
	}

	/** "Documentos" tab: files attached to the contact. */
	protected JComponent createMainPanel() {
		FormFrame window = getWindow();
		// getWindow returns the window captured above, that of this contact form.
		return new DocumentForm(window, this) {
			@Override
			public FormFrame getWindow() {
				return window;
			}
		}.createDocumentsPanel();
	}
}
