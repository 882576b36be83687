package app.accounting;

/**
 *
 *  Configuración del envío de e-mail
**/

class EmailSettingsPanel extends GridTab {

	// ----
	// Atributos:

	private ValidatedTextField senderEmail = new AddressField(this, "e-mail remitente");
	/**
	 * All fields are bound to MAIL* columns of the single PARPERSONAL record.
	 */
	private ValidatedTextField smtpServer = new ValidatedTextField(40);
	private ValidatedTextField smtpPort = new IntegerField(5);
	private ValidatedTextField username = new ValidatedTextField(40);
	private SecureField password = new SecureField(40);
	/**
	 * Null means no security; "T" is TLS and "S" is SSL.
	 */
	private OptionGroup security = new OptionGroup(false);
	private ObjectCheckBox verifyCertificate = new ObjectCheckBox("Verificar certificado");


	final EmailConfigFrame owner;



	EmailSettingsPanel(EmailConfigFrame owner) {
		super(owner, "PARPERSONAL", "Personal - Configuración del envío de e-mail");
		this.owner = owner;
		// Always edits one record rather than a list (ConfigDialog fixes the key to 1).

		// Opciones de enumeración
		security.add("Ninguna", null);
		// TLS is the default set in bindFields.
		security.addItem("TLS", "T");
		security.addItem("SSL", "S");

		// Títulos
		bindFields();

		// Disposición de los elementos
		buildLayout();
	}



	// Parte no visual

	private void bindFields() {
		// Campos del título
		DataRow record = getRecord();
		// CODIGO is the key but has no visible field.
		record.addColumn("CODIGO");
		record.setColumn("MAILFROM", senderEmail);
		record.setColumn("MAILSMTP", smtpServer);
		record.setColumn("MAILPORT", smtpPort);
		record.setColumn("MAILSECUR", security);
		record.setColumn("MAILTRUST", verifyCertificate);
		record.setColumn("MAILUSER", username);
		record.setColumn("MAILPASS", password);

		setPrimaryKey("CODIGO");

		// Valores por defecto
		setFieldValue(security, "T");
		setFieldValue(verifyCertificate, Boolean.valueOf(true));
	}



	// Presentación

	private void buildLayout() {
		GridFormPanel panel = new GridFormPanel();
		panel.addFieldRow("e-mail remitente:", senderEmail);
		panel.addVerticalSpace(8);
		panel.addFieldRow("Servidor SMTP:", smtpServer);
		panel.addFieldRow("Puerto:", smtpPort);
		// An empty port means the default port is used.
		panel.addLabel("(en blanco equivale al predeterminado)");
		panel.addFieldWithText("Seguridad:", security, " ");
		panel.addComponent(verifyCertificate);

		panel.addVerticalSpace(8);
		panel.addFieldRow("Usuario:", username);
		panel.addFieldRow("Clave:", password);

		getContentContainer().add(panel);
	}



	// Prueba del envío: manda un e-mail al propio remitente

	@Override
	public void beforeSave() {
		// Sends the values on screen, not the saved ones, so the test checks what is about to be
		// stored.
		DataRow params = new DataRow();
		params.setColumn("MAILFROM", senderEmail);
		params.setColumn("MAILSMTP", smtpServer);
		params.setColumn("MAILPORT", smtpPort);
		params.setColumn("MAILSECUR", security);
		params.setColumn("MAILTRUST", verifyCertificate);
		params.setColumn("MAILUSER", username);
		params.setColumn("MAILPASS", password);
		// The recipient is the sender address itself.
		params.setColumn("MAILTO", senderEmail);

		// Runs the MailTest process before every save.
		getContext().runProcess("MailTest", params);
	}
}
