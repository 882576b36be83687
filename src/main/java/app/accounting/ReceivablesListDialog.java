/*
 * Collects the options of the pending-collections listing in a resizable two-tab dialog and binds
 * each control to a named column of the dialog record, which the report pages read back by those
 * names. Construction creates the controls, fills the option groups and their listeners, lays out
 * the form and then binds the fields, so bindFields relies on every control already existing. On
 * accept the page orientation is set from the phone option before the base accept runs.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.event.ChangeEvent;

/**
 * Dialog for the pending-collections listing: filters by client,
 * agent, due-date range and payment-form type, ordering/totalisation
 * options, management-type and client-classification filters.
 */
class ReceivablesListDialog extends ReportWindow
{
	private ValidatedTextField clientCode, clientName;
	private ValidatedTextField agentCode, agentName;
	private DateField startDate, endDate;
	private OptionGroup orderChoice;
	private ObjectCheckBox totalizeOption, splitPagesOption;
	private ValidatedTextField paymentFormCode, paymentFormName;
	private ObjectCheckBox giroOption, receiptOption, replacementOption, promissoryOption, cashOption;
	private OptionGroup situationChoice, receivedChoice;
	private OptionGroup managementTypeChoice;
	private ValidatedTextField managementCode, managementName;
	private ObjectCheckBox phoneOption, notesOption, selectionOption;
	final PendingCollectionsReport owner;

	ReceivablesListDialog(PendingCollectionsReport owner)
	{
		super(owner);
		this.owner = owner;
		// Client, agent and management codes take their digit count from the year-start level of
		// the company settings.
		clientCode = new IntegerField(owner.settings.getYearStartLevel());
		clientName = new ValidatedTextField(40);
		agentCode = new IntegerField(owner.settings.getYearStartLevel());
		agentName = new ValidatedTextField(40);
		startDate = new DateField();
		endDate = new DateField();
		orderChoice = new OptionGroup(false);
		totalizeOption = new ObjectCheckBox("Totalizar por cliente");
		splitPagesOption = new ObjectCheckBox("Separar páginas");
		paymentFormCode = new IntegerField(2);
		paymentFormName = new ValidatedTextField(30);
		giroOption = new ObjectCheckBox("Giro");
		receiptOption = new ObjectCheckBox("Recibo");
		replacementOption = new ObjectCheckBox("Reposición");
		promissoryOption = new ObjectCheckBox("Pagaré");
		cashOption = new ObjectCheckBox("Contado");
		situationChoice = new OptionGroup(false);
		receivedChoice = new OptionGroup(false);
		managementTypeChoice = new OptionGroup(false);
		managementCode = new IntegerField(owner.settings.getYearStartLevel());
		managementName = new ValidatedTextField(40);
		phoneOption = new ObjectCheckBox("Incluir teléfono");
		notesOption = new ObjectCheckBox("Incluir observaciones");
		selectionOption = new ObjectCheckBox("Incluir selección en listado");
		setResizable(true);
		setupOptions();
		buildLayout();
		bindFields();
	}

	private void setupOptions()
	{
		// The order codes C, F and G must stay in step with ReceivablesGroupedPage, whose grouping
		// and summary raise AssertionError for any other code.
		orderChoice.refresh();
		orderChoice.addItem("Cliente", "C");
		orderChoice.addItem("Fecha", "F");
		orderChoice.addItem("Tipo de gestión", "G");

		// Relabels the totalise checkbox to match the chosen order, since totals are taken per
		// group of that order.
		orderChoice.addChangeListener((ChangeEvent e) ->
		{
			Object obj = orderChoice.getObject();
			if("C".equals(obj))
				totalizeOption.setText("Totalizar por cliente");
			else
				if("F".equals(obj))
					totalizeOption.setText("Totalizar por fecha");
				else
					if("G".equals(obj))
						totalizeOption.setText("Totalizar por tipo de gestión");
					else
						throw new AssertionError();
		});

		situationChoice.addItem("Pendiente", "P");
		situationChoice.addItem("Impagado", "I");

		// Received stores Boolean values; the page casts the record value to a nullable Boolean,
		// with null meaning no filter on received.
		receivedChoice.addItem("Sí", true);
		receivedChoice.addItem("No", false);

		managementTypeChoice.addItem("Caja", "#");
		managementTypeChoice.addItem("Banco", "B");
		managementTypeChoice.addItem("Cobrador", "R");
		managementTypeChoice.addItem("Reembolso", "A");

		managementTypeChoice.addChangeListener((ChangeEvent e) ->
		{
			// When the selected index is 0 or no value is chosen, the code and name are cleared
			// and the code disabled; any other choice enables the code.
			if(managementTypeChoice.getSelectedIndex()==0 || managementTypeChoice.getObject()==null)
			{
				managementCode.setObject(null);
				managementName.setObject(null);
				managementCode.setEnabled(false);
			}
			else
				managementCode.setEnabled(true);
		});

		// Disabled from the start to match the listener's state before any type is picked.
		managementCode.setEnabled(false);
	}

	private void buildLayout()
	{
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addFieldWithExtra("Cliente:", clientCode, clientName);
		form.addFieldWithExtra("Representante:", agentCode, agentName);
		form.addVerticalSpace(4);
		form.addFieldWithText("Vencimiento inicio:", startDate, " Fin:");
		form.addComponent(endDate);
		form.addFieldRow("Situación:", situationChoice);
		form.addFieldRow("Recibido:", receivedChoice);
		form.addLabel(" (recibido cheque o pagaré)");
		form.addVerticalSpace(4);
		form.addFieldWithExtra("Forma de pago:", paymentFormCode, paymentFormName);
		form.addFieldRow("Tipos:", giroOption);
		form.addComponent(receiptOption);
		form.addComponent(replacementOption);
		form.addComponent(promissoryOption);
		form.addComponent(cashOption);
		form.addVerticalSpace(4);
		form.addFieldRow("Ordenación por:", orderChoice);
		form.addFieldRow("", totalizeOption);
		form.addFieldRow("", splitPagesOption);
		form.addVerticalSpace(4);
		form.addFieldRow("Tipo de gestión:", managementTypeChoice);
		form.addFieldWithExtra("Gestión:", managementCode, managementName);
		form.addFieldRow("", phoneOption);
		form.addFieldRow("", notesOption);
		form.addFieldRow("", selectionOption);
		// The destination selector is supplied by the owning report.
		form.addFieldRow("Destino:", owner.ensureDestinations(true));

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Selección", form);
		// The second tab shows the report's client classification filter, which the page also
		// describes in its selection summary.
		tabs.addTab("Clasificación de clientes", owner.clientTypeFilter);
		getContentPane().add(tabs);
	}

	private void bindFields()
	{
		// Column names set here are the keys the report pages read, such as TOTALIZAR, SEPARAR,
		// TELEFONO and OBSERV; renaming one side without the other breaks those lookups.
		DataRow dv = getRecord();
		dv.setColumn("CLIENTE", clientCode);
		dv.setColumn("REPRESENTANTE", agentCode);
		dv.setColumn("FECHAINI", startDate);
		dv.setColumn("FECHAFIN", endDate);
		dv.setColumn("FORMAPAGO", paymentFormCode);
		dv.setColumn("FPAGT1", giroOption);
		dv.setColumn("FPAGT2", receiptOption);
		dv.setColumn("FPAGT3", replacementOption);
		dv.setColumn("FPAGT4", promissoryOption);
		dv.setColumn("FPAGT5", cashOption);
		dv.setColumn("SITUACION", situationChoice);
		dv.setColumn("RECIBIDO", receivedChoice);
		dv.setColumn("ORDENACION", orderChoice);
		dv.setColumn("GESTIPO", managementTypeChoice);
		dv.setColumn("GESCODIGO", managementCode);
		dv.setColumn("CLIENTE_NOM", clientName);
		dv.setColumn("REPRESENTANTE_NOM", agentName);
		dv.setColumn("FORMAPAGO_NOM", paymentFormName);
		dv.setColumn("GESNOMBRE", managementName);
		dv.setColumn("TOTALIZAR", totalizeOption);
		dv.setColumn("SEPARAR", splitPagesOption);
		dv.setColumn("TELEFONO", phoneOption);
		dv.setColumn("OBSERV", notesOption);
		dv.setColumn("SELECCION", selectionOption);
		// Attaches searches that pair each code field with its name field, whose values the name
		// columns bound above carry into the summary.
		ContactsPanel.addContactsWithSearch(this, clientCode, clientName, "CLIENTES", "Cliente");
		ContactsPanel.addContactsWithSearch(this, agentCode, agentName, "REPRESENTANTES", "Representante");
		addCodeLookupPair(paymentFormCode, paymentFormName, "FORMASPAGO", "Forma de pago");

		// A separate record binds type, code and name so the management lookup keys on the pair
		// TIPO,CODIGO of CONTACTOS.
		DataRow dv2 = new DataRow();
		dv2.setColumn("TIPO", managementTypeChoice);
		dv2.setColumn("CODIGO", managementCode);
		dv2.setColumn("NOMBREF", managementName);
		addRelationPair("TIPO,CODIGO", dv2, "CONTACTOS", "Gestión");

		showWarning("CODIGO", dv2, "ContactosPorTipo");
		// Defaults: received set to No and totalising ticked.
		setDefaultValue(receivedChoice, false);
		setDefaultValue(totalizeOption, true);
	}

	@Override
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException
	{
		// Landscape is chosen when the phone column is left out, and it is set before the base
		// accept runs.
		owner.setLandscape(!phoneOption.isSelected());
		super.accept();
	}

	@Override
	public void resetRecord() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		// Base reset first, then the client classification filter is reset as well.
		super.resetRecord();
		// Refreshes the classification filter after the base resetRecord, so it loads with the live
		// connection.
		owner.clientTypeFilter.reset();
	}
}
