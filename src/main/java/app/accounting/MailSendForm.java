/*
 * Builds the selection screen for a mass e-mail and turns it into a mailing. The "Selección" and
 * "Clasificación" tabs collect filters into the record. With those tabs active, execute calls
 * FRM_ENVIOMAIL in "TMP" mode to fill the candidate list, and calculate then shows it in the
 * recipients grid. With the recipients tab active, calculate first asks for an .eml file. Execute
 * then creates the mailing in "NEW" mode and stores its code on the owner window, and a
 * MailSendTask is started with that code. mayClose walks the user back from the recipients tab
 * instead of closing.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JPanel;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

class MailSendForm extends SelectionPanel {

	final EmailSendWindow owner;

	private ValidatedTextField startCode;
	private ValidatedTextField endCode;
	private ValidatedTextField recipientType;
	private ValidatedTextField postalStart;
	private ValidatedTextField postalEnd;
	private ValidatedTextField countryField;
	private ValidatedTextField representativeField;
	private ValidatedTextField representativeLookup;
	private ValidatedTextField routeField;
	private ValidatedTextField routeLookup;
	private ValidatedTextField paymentField;
	private ValidatedTextField paymentLookup;
	private ObjectCheckBox giroCheck;
	private ObjectCheckBox receiptCheck;
	private ObjectCheckBox reissueCheck;
	private ObjectCheckBox promissoryCheck;
	private ObjectCheckBox cashCheck;
	private OptionGroup contactTypeCombo;
	private ObjectCheckBox hideInactiveCheck;
	private DateField createdStartDate;
	private DateField createdEndDate;
	private DateField noInvoiceFrom;
	private DateField noInvoiceTo;
	private DateField withInvoiceFrom;
	private DateField withInvoiceTo;
	private DateField referenceDate;
	private DateField inactiveStartDate;
	private DateField inactiveEndDate;

	/**
	 * Shared with the contact-type listener, which enables or disables the whole pane, so it must
	 * exist before setupOptions runs.
	 */
	private TabbedPane tabs;
	/**
	 * Index of the "Destinatarios" tab. execute, calculate and mayClose compare the selected tab
	 * against it to pick their mode.
	 */
	private int recipientsTabIndex;
	private DataGrid recipientsBrowser;


	MailSendForm(EmailSendWindow parent) {
		super(parent, "PROENVIOMAIL");
		owner = parent;
		
		// The four setup calls run in a fixed order: registerFields reads owner.notify, and
		// buildLayout adds the already created recipientsBrowser and owner.selection as tabs.
		startCode = new IntegerField(parent.session.getYearStartLevel());
		endCode = new IntegerField(parent.session.getYearStartLevel());
		recipientType = new IntegerField(3);
		postalStart = new ValidatedTextField(8, true);
		postalEnd = new ValidatedTextField(8, true);
		countryField = new ValidatedTextField(2, true);
		representativeField = new IntegerField(parent.session.getYearStartLevel());
		representativeLookup = new ValidatedTextField(40);
		routeField = new IntegerField(2);
		routeLookup = new ValidatedTextField(30);
		paymentField = new IntegerField(2);
		paymentLookup = new ValidatedTextField(20);
		giroCheck = new ObjectCheckBox("Giro");
		receiptCheck = new ObjectCheckBox("Recibo");
		reissueCheck = new ObjectCheckBox("Reposici\u00f3n");
		promissoryCheck = new ObjectCheckBox("Pagar\u00e9");
		cashCheck = new ObjectCheckBox("Contado");
		contactTypeCombo = new OptionGroup("Tipo de contacto:");
		hideInactiveCheck = new ObjectCheckBox("Ocultar bajas");
		createdStartDate = new DateField();
		createdEndDate = new DateField();
		noInvoiceFrom = new DateField();
		noInvoiceTo = new DateField();
		withInvoiceFrom = new DateField();
		withInvoiceTo = new DateField();
		referenceDate = new DateField();
		inactiveStartDate = new DateField();
		inactiveEndDate = new DateField();

		tabs = new TabbedPane();

		setResizable(true);
		setCalculateAction(false);
		setEditable(true);
		setupOptions();
		registerFields();
		createRecipientsBrowser();
		buildLayout();
	}

	private void setupOptions() {
		contactTypeCombo.refresh();
		contactTypeCombo.addItem("Clientes", "C");
		contactTypeCombo.addItem("Proveedores", "P");
		contactTypeCombo.addItem("Acreedores", "A");
		contactTypeCombo.addItem("Representantes", "R");
		contactTypeCombo.addItem("Bancos", "B");
		contactTypeCombo.addItem("Operarios", "O");
		contactTypeCombo.addItem("Otros", "X");
		// Only customers ("C") keep the representative and route filters. Suppliers ("P") and
		// creditors ("A") keep payment, invoice and type filters but lose those two. Every other
		// type disables all of them, the tabs and the classification filter. Each branch also
		// points owner.selection at the classification list for that type.
		contactTypeCombo.addChangeListener(event -> {
			if ("C".equals(contactTypeCombo.getObject())) {
				setPaymentEnabled(true);
				setInvoiceFiltersEnabled(true);
				setFieldEnabled(recipientType, true);
				setFieldEnabled(representativeField, true);
				setFieldEnabled(routeField, true);
				tabs.setEnabled(true);
				owner.selection.setFilter("TIPOSCLI");
			} else if ("P".equals(contactTypeCombo.getObject())) {
				setPaymentEnabled(true);
				setInvoiceFiltersEnabled(true);
				setFieldEnabled(recipientType, true);
				setFieldEnabled(representativeField, false);
				setFieldEnabled(routeField, false);
				tabs.setEnabled(true);
				owner.selection.setFilter("TIPOSPRO");
			} else if ("A".equals(contactTypeCombo.getObject())) {
				setPaymentEnabled(true);
				setInvoiceFiltersEnabled(true);
				setFieldEnabled(recipientType, true);
				setFieldEnabled(representativeField, false);
				setFieldEnabled(routeField, false);
				tabs.setEnabled(true);
				owner.selection.setFilter("TIPOSACR");
			} else {
				setPaymentEnabled(false);
				setInvoiceFiltersEnabled(false);
				setFieldEnabled(recipientType, false);
				setFieldEnabled(representativeField, false);
				setFieldEnabled(routeField, false);
				tabs.setEnabled(false);
				owner.selection.setFilter(null);
			}
		});
	}

	/**
	 * Disabling a field clears its value so a hidden filter is never sent with the record.
	 * Representative and route also clear their paired description field.
	 */
	private void setFieldEnabled(ValidatedTextField field, boolean enabled) {
		field.setEnabled(enabled);
		if (!enabled) {
			field.setObject((Object) null);
			if (representativeField == field)
				representativeLookup.setObject((Object) null);
			if (routeField == field)
				routeLookup.setObject((Object) null);
		}
	}

	/**
	 * When disabled, the payment code, its description and all five payment-type boxes are reset,
	 * so none of them filters contacts of types that have no payments.
	 */
	private void setPaymentEnabled(boolean enabled) {
		paymentField.setEnabled(enabled);
		giroCheck.setEnabled(enabled);
		receiptCheck.setEnabled(enabled);
		reissueCheck.setEnabled(enabled);
		promissoryCheck.setEnabled(enabled);
		cashCheck.setEnabled(enabled);
		if (!enabled) {
			paymentField.setObject((Object) null);
			paymentLookup.setObject((Object) null);
			giroCheck.setObject(false);
			receiptCheck.setObject(false);
			reissueCheck.setObject(false);
			promissoryCheck.setObject(false);
			cashCheck.setObject(false);
		}
	}

	private void setInvoiceFiltersEnabled(boolean enabled) {
		noInvoiceFrom.setEnabled(enabled);
		noInvoiceTo.setEnabled(enabled);
		withInvoiceFrom.setEnabled(enabled);
		withInvoiceTo.setEnabled(enabled);
		if (!enabled) {
			noInvoiceFrom.setObject((Object) null);
			noInvoiceTo.setObject((Object) null);
			withInvoiceFrom.setObject((Object) null);
			withInvoiceTo.setObject((Object) null);
		}
	}

	/**
	 * Each key names the record column the widget is stored under. execute sends that record
	 * through getRecord().toMap() in "TMP" mode.
	 */
	private void registerFields() {
		registerField("CONTIP", contactTypeCombo);
		registerField("CODINI", startCode);
		registerField("CODFIN", endCode);
		registerField("TIPOG", recipientType);
		registerField("CPINI", postalStart);
		registerField("CPFIN", postalEnd);
		registerField("CODPAIS", countryField);
		registerField("OCULTAR", hideInactiveCheck);
		registerField("BAJAREF", referenceDate);
		registerField("ALTAINI", createdStartDate);
		registerField("ALTAFIN", createdEndDate);
		registerField("BAJAINI", inactiveStartDate);
		registerField("BAJAFIN", inactiveEndDate);
		registerField("SFACINI", noInvoiceFrom);
		registerField("SFACFIN", noInvoiceTo);
		registerField("CFACINI", withInvoiceFrom);
		registerField("CFACFIN", withInvoiceTo);
		registerField("REPRESENTANTE", representativeField);
		registerField("FORMAPAGO", paymentField);
		registerField("FPAGT1", giroCheck);
		registerField("FPAGT2", receiptCheck);
		registerField("FPAGT3", reissueCheck);
		registerField("FPAGT4", promissoryCheck);
		registerField("FPAGT5", cashCheck);
		registerField("RUTA", routeField);
		{
			// Start and end codes are each bound to the "ContactosPorTipo" lookup with the current
			// contact type as TIPO, so a code is looked up among contacts of the chosen type.
			DataRow lookupData = new DataRow();
			lookupData.setColumn("TIPO", contactTypeCombo);
			lookupData.setColumn("CODIGO", startCode);
			bindNamedField("CODIGO", lookupData, "ContactosPorTipo", true);
		}
		{
			DataRow lookupData = new DataRow();
			lookupData.setColumn("TIPO", contactTypeCombo);
			lookupData.setColumn("CODIGO", endCode);
			bindNamedField("CODIGO", lookupData, "ContactosPorTipo", true);
		}
		// Representative and route lookups are only wired when owner.notify is set, matching
		// buildLayout, which shows those fields only in that case.
		if (owner.notify) {
			ContactsPanel.addContactsWithSearch(this, representativeField, representativeLookup,
					"REPRESENTANTES", "Representante");
			addCodeLookupPair(routeField, routeLookup, "CLIRUTAS", "Ruta");
		}
		addCodeLookupPair(paymentField, paymentLookup, "FORMASPAGO", "Forma de pago");
		// Registered as method references, so the classification values are read when the record
		// is built rather than fixed now.
		registerField("CLASIFICACION_BIT", owner.selection::getSelected);
		registerField("CLASIFICACION", owner.selection::getValues);
		setDefaultValue(hideInactiveCheck, true);
		setDefaultValue(referenceDate, XDate.CURRENT);
	}

	private void createRecipientsBrowser() {
		// The grid is keyed on CODIGO. execute reads CODIGO from each checked row to build the
		// recipient list.
		DataGrid browser = recipientsBrowser = new DataGrid(9, getConnection(), "#ENVIOMAIL", "CODIGO", true);
		browser.addTextColumn("CODIGO", " C\u00f3digo ", owner.session.getYearStartLevel(), "CODIGO");
		browser.addLockedColumn("NOMBRE", "Nombre", 20, "NOMBRE,CODIGO");
		browser.addLockedColumn("EMAIL", "e-mail", 20, "EMAIL,CODIGO");
		browser.initColumns();
	}

	private void buildLayout() {
		GridFormPanel codePanel = new GridFormPanel();
		codePanel.setBorder(new LabeledBorder());
		codePanel.addLabelSpanned("C\u00f3digo de contacto", 2); codePanel.newRow();
		codePanel.addFieldRow("Inicio:", startCode);
		codePanel.addLabeledComponent(" Fin:", endCode);
		if (owner.notify) {
			codePanel.addVerticalSpace(4);
			codePanel.addFieldRow("Tipo:", recipientType);
		}
		GridFormPanel postalPanel = new GridFormPanel();
		postalPanel.setBorder(new LabeledBorder());
		postalPanel.addLabelSpanned("C\u00f3digo postal", 2); postalPanel.newRow();
		postalPanel.addFieldRow("Inicio:", postalStart);
		postalPanel.addLabeledComponent(" Fin:", postalEnd);
		postalPanel.addVerticalSpace(4);
		postalPanel.addFieldRow("Pa\u00eds:", countryField);
		JPanel customPanel = new JPanel(new BorderLayout());
		customPanel.add(codePanel, BorderLayout.WEST);
		customPanel.add(postalPanel, BorderLayout.CENTER);
		GridFormPanel referencePanel = new GridFormPanel();
		referencePanel.setBorder(new LabeledBorder());
		referencePanel.addComponentRow(hideInactiveCheck);
		referencePanel.addLabelRow("Fecha de referencia:");
		referencePanel.addComponentRow(referenceDate);
		GridFormPanel createdPanel = new GridFormPanel();
		createdPanel.setBorder(new LabeledBorder("Fecha de alta"));
		createdPanel.addFieldRow("Inicio:", createdStartDate);
		createdPanel.addFieldRow("Fin:", createdEndDate);
		GridFormPanel inactivePanel = new GridFormPanel();
		inactivePanel.setBorder(new LabeledBorder("Fecha de baja"));
		inactivePanel.addFieldRow("Inicio:", inactiveStartDate);
		inactivePanel.addFieldRow("Fin:", inactiveEndDate);
		LinearPanel datesPanel = new LinearPanel(false);
		datesPanel.add(createdPanel);
		datesPanel.add(inactivePanel);
		datesPanel.add(referencePanel, 1);
		GridFormPanel filterPanel = new GridFormPanel();
		filterPanel.setBorder(new LabeledBorder());
		if (owner.notify) {
			filterPanel.addFieldWithExtra("Representante:", representativeField, representativeLookup);
			filterPanel.addFieldWithExtra("Ruta:", routeField, routeLookup);
		}
		filterPanel.addFieldWithText("Sin facturas desde:", noInvoiceFrom, "  hasta:");
		filterPanel.addComponent(noInvoiceTo);
		filterPanel.addFieldWithText("Con facturas desde:", withInvoiceFrom, "  hasta:");
		filterPanel.addComponent(withInvoiceTo);
		filterPanel.addFieldWithExtra("Forma de pago:", paymentField, paymentLookup);
		filterPanel.addVerticalSpace(4);
		filterPanel.addFieldRow("Tipos:", giroCheck);
		filterPanel.addComponent(receiptCheck);
		filterPanel.addComponent(reissueCheck);
		filterPanel.addComponent(promissoryCheck);
		filterPanel.addComponent(cashCheck);
		JPanel jp = new JPanel(new BorderLayout());
		jp.add(customPanel, BorderLayout.NORTH);
		jp.add(datesPanel, BorderLayout.CENTER);
		JPanel jp1 = new JPanel(new BorderLayout());
		jp1.add(contactTypeCombo, BorderLayout.WEST);
		jp1.add(jp, BorderLayout.CENTER);
		JPanel selPanel = new JPanel(new BorderLayout());
		selPanel.add(jp1, BorderLayout.NORTH);
		selPanel.add(filterPanel, BorderLayout.CENTER);
		tabs.addTab("Selecci\u00f3n", selPanel);
		tabs.addTab("Clasificaci\u00f3n", owner.selection);
		// Read before addTab, so the index equals the position the recipients tab takes; with two
		// tabs already added it is 2.
		recipientsTabIndex = tabs.getTabCount();
		tabs.addTab("Destinatarios", recipientsBrowser);
		// Starts disabled; it only becomes reachable through resetRecipients after a "TMP" run.
		tabs.setEnabledAt(recipientsTabIndex, false);
		getContentPane().add(fixContentBorder(), BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
	}

	@Override
	public void resetRecord()
			throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// Besides the record fields, the classification selection is cleared and the grid
		// reloaded, so no list from an earlier run stays visible.
		super.resetRecord();
		owner.selection.reset();
		recipientsBrowser.reload();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute() throws FileNotFoundException {
		// The selected tab decides the mode: on the recipients tab a mailing is created, otherwise
		// the candidate list is rebuilt from the filters.
		boolean selectedRecipients = (tabs.getSelectedIndex() == recipientsTabIndex);
		try {
			try (PreparedStatement pst = getConnection().prepareStatement("CALL FRM_ENVIOMAIL (?,?)")) {
				if (selectedRecipients) {
					// Insertar destinatarios marcados.
					XArray dirs = new XArray();
					// If no rows are checked, an empty DESTINOS list is sent. chooseAttachment's
					// prompt describes that case as sending to everyone matching the selection.
					for (DataRow row : recipientsBrowser.getCheckedRows())
						dirs.add(row.getValueByName("CODIGO"));
					// The stream is passed as FILEBLOB and closed by try-with-resources after the
					// call, so the file content must be consumed by executeQuery.
					try (InputStream is = new FileInputStream(owner.attachment)) {
						XMap out = new XMap();
						out.put("DESTINOS", dirs);
						out.put("FILENAME", owner.attachment.getName());
						// The length is narrowed to int, so FILESIZE holds the byte count as an
						// int.
						out.put("FILESIZE", (int) owner.attachment.length());
						out.put("FILEBLOB", is);
						pst.setObject(1, "NEW");
						pst.setObject(2, out);
						ResultSet rs = pst.executeQuery();
						rs.next();
						// The returned mailing code is kept on the owner so calculate can hand it
						// to MailSendTask after this call finishes.
						owner.selectedCode = (Integer) rs.getObject("CODIGO");
					}
				} else {
					// Insertar contactos en tabla temporal.
					XMap out = getRecord().toMap();
					// The classification choice is added under TIPTOTOS/TIPTIPOS in addition to
					// the CLASIFICACION fields already in the record.
					out.put("TIPTOTOS", owner.selection.getSelected());
					out.put("TIPTIPOS", owner.selection.getValues());
					pst.setObject(1, "TMP");
					pst.setObject(2, out);
					pst.executeUpdate();
				}
			}
		} catch (Throwable thr) {
			// Every failure, checked or not, leaves this method as the original exception even
			// though only FileNotFoundException is declared.
			throw rethrow(thr);
		}
	}

	@Override
	public void calculate() throws IOException, SQLException {
		boolean selectedRecipients = (tabs.getSelectedIndex() == recipientsTabIndex);
		// On the recipients tab nothing runs unless a file was chosen and the send confirmed.
		if (selectedRecipients && !chooseAttachment())
			return;
		super.calculate();
		if (selectedRecipients) {
			// The task takes the code stored by execute, so that step must run before this
			// one.
			new MailSendTask(owner, owner.selectedCode, owner.attachment);
		} else {
			// After a "TMP" run the user is moved to the recipients grid to check addresses before
			// sending.
			resetRecipients();
		}
	}

	private boolean chooseAttachment() throws SQLException {
		// With an empty grid there is no one to send to, so the run stops before the file chooser
		// appears.
		if (!recipientsBrowser.hasRows())
			return false;
		// Obtener adjunto.
		FileChooser chooser = new FileChooser();
		chooser.setTitle(getTitle());
		chooser.setExtension("eml");
		if (!chooser.openFile(getOwner()))
			return false;
		File f = chooser.getSelectedFile();
		if (!f.exists())
			throw new SQLException("No se ha encontrado el fichero '" + f + "'.");
		// The file is stored on the owner before confirmation, so execute and MailSendTask read
		// this same file.
		owner.attachment = f;
		// The prompt wording depends on whether any grid row is checked.
		String dest = (recipientsBrowser.hasChecked() ? "seleccionados" : "que cumplan la selecci\u00f3n");
		String msg = "Se dispone a enviar un correo electr\u00f3nico a los destinatarios " + dest + ".\n\n\u00bfDesea continuar?";
		return Dialogs.confirm(getOwner(), owner.getOwnerWindow(), msg, "S\u00ed", "No", Dialogs.DEFAULT_OPTION);
	}

	private void resetRecipients() {
		recipientsBrowser.reloadDefault();
		recipientsBrowser.focusFirstCell();
		tabs.setSelectedIndex(recipientsTabIndex);
		// Disabling the pane keeps the user on the recipients tab; mayClose re-enables it.
		tabs.setEnabled(false);
	}

	@Override
	public boolean mayClose() {
		// Closing from the recipients tab is refused. Instead the grid is reloaded and the user
		// returns to tab 0, and only a second close request from there returns true.
		boolean selectedMailing = (tabs.getSelectedIndex() != recipientsTabIndex);
		if (!selectedMailing) {
			recipientsBrowser.reload();
			tabs.setEnabled(true);
			tabs.setSelectedIndex(0);
		}
		return selectedMailing;
	}

	// Relanza cualquier excepci\u00f3n sin alterarla ni declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
