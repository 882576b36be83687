/*
 * Builds the form for SII submission, the notification e-mail account, the 347 e-mail text and the
 * bank on the Modelo 303 tab, all on the PARIVA row keyed by CODIGO. Field initializers and the
 * constructor create the widgets and wire two listeners that tie automatic SII to the production
 * environment. bindFields binds every widget and sets starting values, and buildLayout spreads
 * them over three tabs. Before each save, beforeSave copies the mail settings into a separate row
 * and runs the MailTest process with it.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class SiiMailPanel extends GridTab {
	private ObjectCheckBox siiAuto=new ObjectCheckBox("SII automático");
	private OptionGroup siiProduction=new OptionGroup(false);
	/**
	 * Waiting days for SII, given a default of 0 in the constructor.
	 */
	private IntegerField siiDays=new IntegerField(2,false);
	private ValidatedTextField mailFrom=new AddressField(this,"e-mail remitente");
	private ValidatedTextField mailTo=new AddressField(this,"e-mail destino");
	private ValidatedTextField mailSmtp=new ValidatedTextField(40);
	private ValidatedTextField mailPort=new IntegerField(5);
	private ValidatedTextField mailUser=new ValidatedTextField(40);
	private SecureField mailPass=new SecureField(40);
	private OptionGroup mailSecurity=new OptionGroup(false);
	private ObjectCheckBox mailTrust=new ObjectCheckBox("Verificar certificado");
	private ValidatedTextField mail347Subject=new ValidatedTextField(40);
	private MultiLineField mail347Text=new MultiLineField(2,2);
	private ValidatedTextField bankCode;
	private ValidatedTextField bankName;

	final SiiConfigDialog dialog;

	SiiMailPanel(SiiConfigDialog sb) {
		super(sb,"PARIVA", "Configuración de IVA");
		this.dialog=sb;

		// bankCode is built from the settings' getYearStartLevel(), so SiiConfigDialog must assign
		// config before creating this panel.
		bankCode=new IntegerField(sb.config.getYearStartLevel());
		bankName=new ValidatedTextField(40);

		setCloseOnSave(true);
		setRestartNeeded(true);
		siiProduction.refresh();
		siiProduction.addItem("Producción", Boolean.valueOf(true));
		siiProduction.addItem("Pruebas", Boolean.valueOf(false));

		// Checking automatic SII forces Producción, and choosing Pruebas clears the checkbox, so
		// automatic SII can stay on only with production selected; for example, picking Pruebas
		// while it is checked unchecks it.
		siiAuto.addActionListener(e -> {
			if (siiAuto.isSelected()) {
				siiProduction.setObject(Boolean.valueOf(true));
			}
		});
		siiProduction.addActionListener(e -> {
			if (!((Boolean) this.siiProduction.getObject()).booleanValue()) {
				siiAuto.setSelected(false);
			}
		});
		setFieldDefault(siiDays,Integer.valueOf(0));
		// In MAILSECUR, Ninguna maps to null, TLS to T and SSL to S.
		mailSecurity.add("Ninguna",null);
		mailSecurity.addItem("TLS","T");
		mailSecurity.addItem("SSL","S");
		bindFields();
      buildLayout();
	}

	private void bindFields() {
		DataRow av=getRecord();
		av.addColumn("CODIGO");
		av.setColumn("SIIAUTO",siiAuto);
		av.setColumn("SIIPROD",siiProduction);
		av.setColumn("SIIDIAS",siiDays);
		av.setColumn("MAILFROM",mailFrom);
		av.setColumn("MAILTO",mailTo);
		av.setColumn("MAILSMTP",mailSmtp);
		av.setColumn("MAILPORT",mailPort);
		av.setColumn("MAILSECUR",mailSecurity);
		av.setColumn("MAILTRUST",mailTrust);
		av.setColumn("MAILUSER",mailUser);
		av.setColumn("MAILPASS",mailPass);
		av.setColumn("MAIL347SUBJ",mail347Subject);
		av.setColumn("MAIL347TEXT",mail347Text);
		av.setColumn("BANCO",bankCode);
		setPrimaryKey("CODIGO");
		// Links the bank code to its name through a contacts search on BANCOS.
		ContactsPanel.addContactsWithSearch(this,bankCode,bankName,"BANCOS","banco");
		// The starting values, TLS and certificate verification, are set on the widgets after they
		// are bound.
		setFieldValue(mailSecurity,"T");
		setFieldValue(mailTrust,Boolean.TRUE);
	}

	private void buildLayout() {
		GridFormPanel fv=new GridFormPanel();
		fv.setBorder(new EmptyBorder(4,4,4,4));
		JLabel siiTitle;
		JLabel mailTitle;
		JLabel mail347Title;
		siiTitle=new JLabel("Suministro inmediato de información (SII):");
		mailTitle=new JLabel("Cuenta de e-mail para enviar y recibir notificaciones:");
		mail347Title=new JLabel("Datos del e-mail para informar sobre la liquidación 347:");
		Font fb=siiTitle.getFont().deriveFont(Font.BOLD);
		siiTitle.setFont(fb);
		mailTitle.setFont(fb);
		mail347Title.setFont(fb);
		fv.addSpanned(siiTitle,2);
		fv.addVerticalSpace(4);
		fv.addFieldRow("",siiAuto);
		fv.addVerticalSpace(4);
		fv.addFieldRow("Entorno SII:",siiProduction);
		fv.addVerticalSpace(6);
		fv.addFieldWithText("Días de espera SII:",siiDays,"(excepto en la selección manual de registros)");
		fv.addVerticalSpace(8);
		fv.addSpanned(mailTitle,2);
		fv.addVerticalSpace(8);
		fv.addFieldRow("e-mail remitente:",mailFrom);
		fv.addFieldRow("e-mail destino:",mailTo);
		fv.addVerticalSpace(8);
		fv.addFieldRow("Servidor SMTP:",mailSmtp);
		fv.addFieldRow("Puerto:",mailPort);
		// The note sits right under the port row because a blank port means the default.
		fv.addLabel("(en blanco equivale al predeterminado)");
		fv.addFieldWithText("Seguridad:",mailSecurity," ");
		fv.addComponent(mailTrust);
		fv.addVerticalSpace(8);
		fv.addFieldRow("Usuario:",mailUser);
		fv.addFieldRow("Clave:",mailPass);
		GridFormPanel mail347Form=new GridFormPanel();
		mail347Form.addSpanned(mail347Title,2);
		mail347Form.addVerticalSpace(8);
		mail347Form.addFieldRow(" Asunto:",mail347Subject);
		mail347Form.addVerticalSpace(4);
		mail347Form.addLabelSpanned(" Texto del mensaje:",2);
		JPanel mail347Panel=new JPanel(new BorderLayout());
		mail347Panel.setBorder(new EmptyBorder(4,4,4,4));
		mail347Panel.add(mail347Form,BorderLayout.NORTH);
		mail347Panel.add(mail347Text,BorderLayout.CENTER);

		GridFormPanel model303Form=new GridFormPanel();
		model303Form.setBorder(new EmptyBorder(4,4,4,4));
		model303Form.addFieldWithExtra("Banco:",bankCode,bankName);

		TabbedPane tabs=new TabbedPane();
		tabs.addTab("Datos",fv);
		tabs.addTab("e-mail 347",mail347Panel);
		tabs.addTab("Modelo 303",model303Form);
		getContentContainer().add(tabs);
	}

	@Override
	public void beforeSave() {
		// A fresh DataRow, separate from the panel's record, holds only the eight mail columns, so
		// MailTest gets the mail settings as typed and none of the SII, 347 or bank fields.
		DataRow av=new DataRow();
		av.setColumn("MAILFROM",mailFrom);
		av.setColumn("MAILSMTP",mailSmtp);
		av.setColumn("MAILPORT",mailPort);
		av.setColumn("MAILSECUR",mailSecurity);
		av.setColumn("MAILTRUST",mailTrust);
		av.setColumn("MAILUSER",mailUser);
		av.setColumn("MAILPASS",mailPass);
		av.setColumn("MAILTO",mailTo);

		getContext().runProcess("MailTest",av);
	}
}
