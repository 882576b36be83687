package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Criterios de la impresión de cartas de cobros: los de INF_COBROS_CARTAS (cliente, vencimiento,
 * documento, situación, forma de pago y sus tipos, gestión), el formato de carta
 * (FORCOBROSCARTA) y la fecha de las cartas; la clasificación de clientes va en su pestaña.
 */
class CollectionLetterPanel extends ReportWindow {

	final CollectionLetterReport owner2;

	CollectionLetterPanel(CollectionLetterReport owner) {
		super(owner);
		this.owner2 = owner;
		// The client and management codes use the year start level as their digit count.
		int digits = owner.reportData.getYearStartLevel();
		IntegerField client = new IntegerField(digits);
		ValidatedTextField clientName = new ValidatedTextField(40);
		DateField dueFrom = new DateField(), dueTo = new DateField();
		DateField docFrom = new DateField(), docTo = new DateField();
		ObjectCheckBox pending = new ObjectCheckBox("Pendiente");
		ObjectCheckBox unpaid = new ObjectCheckBox("Impagado");
		ObjectCheckBox remitted = new ObjectCheckBox("Remesado");
		IntegerField paymentForm = new IntegerField(2);
		ValidatedTextField paymentFormName = new ValidatedTextField(30);
		ObjectCheckBox[] kinds = { new ObjectCheckBox("Giro"), new ObjectCheckBox("Recibo"),
			new ObjectCheckBox("Reposición"), new ObjectCheckBox("Pagaré"), new ObjectCheckBox("Contado") };
		OptionGroup managementType = new OptionGroup(false);
		IntegerField managementCode = new IntegerField(digits);
		ValidatedTextField managementName = new ValidatedTextField(40);
		IntegerField format = new IntegerField(3);
		ValidatedTextField formatName = new ValidatedTextField(30);
		DateField date = new DateField();
		setResizable(true);

		// Caja is index 0 and carries no code; the other three types take a contact code.
		managementType.addItem("Caja", "#");
		managementType.addItem("Banco", "B");
		managementType.addItem("Cobrador", "R");
		managementType.addItem("Reembolso", "A");
		// Sólo los tipos con código (banco, cobrador, reembolso) admiten la gestión.
		managementType.addChangeListener(event -> {
			// Choosing Caja or clearing the type empties the code and its name and disables the
			// code.
			boolean coded = managementType.getSelectedIndex() > 0 && managementType.getObject() != null;
			if (!coded) {
				managementCode.setObject(null);
				managementName.setObject(null);
			}
			managementCode.setEnabled(coded);
		});
		// Disabled from the start, to match the empty type.
		managementCode.setEnabled(false);

		DataRow record = getRecord();
		record.setColumn("CLIENTE", client);
		record.setColumn("FVENINI", dueFrom);
		record.setColumn("FVENFIN", dueTo);
		record.setColumn("FDOCINI", docFrom);
		record.setColumn("FDOCFIN", docTo);
		record.setColumn("PENDIENTE", pending);
		record.setColumn("IMPAGADO", unpaid);
		record.setColumn("REMESADO", remitted);
		record.setColumn("FORMAPAGO", paymentForm);
		// Columns FPAGT1 to FPAGT5 follow the order of kinds: Giro, Recibo, Reposición, Pagaré,
		// Contado.
		for (int i = 0; i < kinds.length; i++)
			record.setColumn("FPAGT" + (i + 1), kinds[i]);
		record.setColumn("GESTIPO", managementType);
		record.setColumn("GESCODIGO", managementCode);
		record.setColumn("FORMATO", format);
		record.setColumn("FECHA", date);
		ContactsPanel.addContactsWithSearch(this, client, clientName, "CLIENTES", "Cliente");
		addCodeLookupPair(paymentForm, paymentFormName, "FORMASPAGO", "Forma de pago");
		// TIPO and CODIGO select the CONTACTOS row whose NOMBREF fills the management name.
		DataRow management = new DataRow();
		management.setColumn("TIPO", managementType);
		management.setColumn("CODIGO", managementCode);
		management.setColumn("NOMBREF", managementName);
		showOptionMessage("TIPO,CODIGO", management, "CONTACTOS", "Gestión");
		showWarning("CODIGO", management, "ContactosPorTipo");
		addCodeLookupPair(format, formatName, "FORCOBROSCARTA", "Formato");
		// The format and the date of the letters are both required.
		requireField(format, "Formato");
		requireField(date, "Fecha de las cartas");
		setDefaultValue(date, XDate.CURRENT);
		// Pending and unpaid start checked and remitted starts unchecked; every payment kind
		// starts checked.
		setDefaultValue(pending, true);
		setDefaultValue(unpaid, true);
		for (ObjectCheckBox kind : kinds)
			setDefaultValue(kind, true);

		GridFormPanel p = new GridFormPanel();
		p.setBorder(new LabeledBorder());
		p.addFieldWithExtra("Cliente:", client, clientName);
		p.addVerticalSpace(4);
		p.addFieldWithText("Vencimiento inicio:", dueFrom, " Fin:");
		p.addComponent(dueTo);
		p.addFieldWithText("Documento inicio:", docFrom, " Fin:");
		p.addComponent(docTo);
		p.addFieldRow("Situación:", pending);
		p.addComponent(unpaid);
		p.addComponent(remitted);
		p.addVerticalSpace(4);
		p.addFieldWithExtra("Forma de pago:", paymentForm, paymentFormName);
		p.addFieldRow("Tipos:", kinds[0]);
		for (int i = 1; i < kinds.length; i++)
			p.addComponent(kinds[i]);
		p.addFieldRow("Tipo de gestión:", managementType);
		p.addFieldWithExtra("Gestión:", managementCode, managementName);
		p.addVerticalSpace(4);
		p.addFieldWithExtra("Formato:", format, formatName);
		p.addFieldRow("Fecha de las cartas:", date);
		JPanel selection = new JPanel(new BorderLayout());
		selection.add(p, BorderLayout.NORTH);
		// The owner's panel goes beneath the criteria.
		selection.add(owner.createPanel(true), BorderLayout.SOUTH);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Selección", selection);
		// The owner's page setup serves as the client classification tab.
		tabs.addTab("Clasificación de clientes", owner.pageSetup);
		getContentPane().add(tabs);
	}
}
