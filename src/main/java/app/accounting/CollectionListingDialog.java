/*
 * Collects the filter and ordering choices for the client collections listing and writes each one
 * into a named column of the dialog record, which CollectionListing.buildQuery and
 * CollectionListingRows later read by name. The constructor creates every widget first, then runs
 * setupOptions, buildLayout and bindFields in that order, since each step uses the widgets already
 * built. The client type FilterPanel belongs to the owning job and is shared: it is shown here as
 * the second tab, queried by buildQuery, and reset by resetRecord whenever the dialog record is
 * reset.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Dialog box for client collections listing.
 */
class CollectionListingDialog extends ReportWindow {

	/**
	 * 'cliente' field.
	 */
	private ValidatedTextField clientField;

	/**
	 * 'cliente' description.
	 */
	private ValidatedTextField clientName;

	/**
	 * 'representante' field.
	 */
	private ValidatedTextField representativeField;

	/**
	 * 'representante' description.
	 */
	private ValidatedTextField representativeName;

	/**
	 * 'fvenini' field.
	 */
	private DateField dueDateFrom;

	/**
	 * 'fvenfin' field.
	 */
	private DateField dueDateTo;

	/**
	 * 'pendiente' field.
	 */
	private ObjectCheckBox pendingCheck;

	/**
	 * 'impagado' field.
	 */
	private ObjectCheckBox unpaidCheck;

	/**
	 * 'remesado' field.
	 */
	private ObjectCheckBox remittedCheck;

	/**
	 * 'pagado' field.
	 */
	private ObjectCheckBox paidCheck;

	/**
	 * 'ordenacion' field.
	 */
	private OptionGroup orderGroup;

	/**
	 * 'totalizar' field.
	 */
	private ObjectCheckBox totalizeCheck;

	/**
	 * 'formapago' field.
	 */
	private ValidatedTextField paymentFormField;

	/**
	 * 'formapago_nom' field.
	 */
	private ValidatedTextField paymentFormName;

	/**
	 * 'fpagt1' field.
	 */
	private ObjectCheckBox draftCheck;

	/**
	 * 'fpagt2' field.
	 */
	private ObjectCheckBox receiptCheck;

	/**
	 * 'fpagt3' field.
	 */
	private ObjectCheckBox replacementCheck;

	/**
	 * 'fpagt4' field.
	 */
	private ObjectCheckBox promissoryCheck;

	/**
	 * 'fpagt5' field.
	 */
	private ObjectCheckBox cashCheck;

	/**
	 * 'gestipo' field.
	 */
	private OptionGroup managementTypeGroup;

	/**
	 * 'gescodigo' field.
	 */
	private ValidatedTextField managementCodeField;

	/**
	 * 'gesnombre' field.
	 */
	private ValidatedTextField managementNameField;

	/**
	 * 'fdocini' field.
	 */
	private DateField docDateFrom;

	/**
	 * 'fdocfin' field.
	 */
	private DateField docDateTo;

	/**
	 * 'fpagini' field.
	 */
	private DateField paymentDateFrom;

	/**
	 * 'fpagfin' field.
	 */
	private DateField paymentDateTo;

	/**
	 * 'fivaini' field.
	 */
	private DateField vatDateFrom;

	/**
	 * 'fivafin' field.
	 */
	private DateField vatDateTo;

	/**
	 * 'importeini' field.
	 */
	private DecimalField amountFrom;

	/**
	 * 'importefin' field.
	 */
	private DecimalField amountTo;

	/**
	 * 'observ' field.
	 */
	private ObjectCheckBox includeObservationsCheck;

	/**
	 * 'seleccion' field.
	 */
	private ObjectCheckBox includeSelectionCheck;

	/**
	 * Owning job; its parameters size several fields, and its clientTypeLookup panel is shown and
	 * reset by this dialog.
	 */
	final CollectionListing listing;

	/**
	 * Create a new dialog box.
	 *
	 * @param owner parent job
	 */
	CollectionListingDialog(CollectionListing owner) {
		super(owner);
		// Must be set before the field creation below, which reads listing.parameters.
		this.listing = owner;
		// The client, representative and management code fields all take their size argument from
		// the same company setting.
		clientField = new IntegerField(listing.parameters.getYearStartLevel());
		clientName = new ValidatedTextField(40);
		representativeField = new IntegerField(listing.parameters.getYearStartLevel());
		representativeName = new ValidatedTextField(40);
		dueDateFrom = new DateField();
		dueDateTo = new DateField();
		// These four flags are ORed together in buildQuery; with none checked, every row except
		// SITUACION '3' is listed. With only Remesado checked, the query adds SITUACION='1' and
		// also an INDEX SITUACION='1' hint.
		pendingCheck = new ObjectCheckBox("Pendiente");
		unpaidCheck = new ObjectCheckBox("Impagado");
		remittedCheck = new ObjectCheckBox("Remesado");
		paidCheck = new ObjectCheckBox("Pagado");
		orderGroup = new OptionGroup(false);
		totalizeCheck = new ObjectCheckBox("Totalizar por cliente");
		// When this code is filled in, buildQuery filters on FORMAPAGO alone and ignores the five
		// type checkboxes below.
		paymentFormField = new IntegerField(2);
		paymentFormName = new ValidatedTextField(30);
		// Giro to Contado are bound to FPAGT1 to FPAGT5, and buildQuery turns each checked box i
		// into F.TIPO=i. For example, checking Recibo and Contado yields (F.TIPO=2 OR F.TIPO=5),
		// so this order fixes the type numbers.
		draftCheck = new ObjectCheckBox("Giro");
		receiptCheck = new ObjectCheckBox("Recibo");
		replacementCheck = new ObjectCheckBox("Reposición");
		promissoryCheck = new ObjectCheckBox("Pagaré");
		cashCheck = new ObjectCheckBox("Contado");
		managementTypeGroup = new OptionGroup(false);
		managementCodeField = new IntegerField(listing.parameters.getYearStartLevel());
		managementNameField = new ValidatedTextField(40);
		docDateFrom = new DateField();
		docDateTo = new DateField();
		paymentDateFrom = new DateField();
		paymentDateTo = new DateField();
		vatDateFrom = new DateField();
		vatDateTo = new DateField();
		// Both bounds are compared in the query with CAMBIO*IMPORTE, the converted amount, not the
		// raw IMPORTE.
		amountFrom = new DecimalField(9, 2);
		amountTo = new DecimalField(9, 2);
		includeObservationsCheck = new ObjectCheckBox("Incluir observaciones");
		includeSelectionCheck = new ObjectCheckBox("Incluir selección en listado");
		setResizable(true);

		// Set up option groups
		setupOptions();

		// Lay out components
		buildLayout();

		// Bind fields to record and lookups
		bindFields();
	}

	/**
	 * Set up ordering and management type option groups.
	 */
	private void setupOptions() {
		orderGroup.refresh();
		// "C" and "F" are the only ORDENACION values buildQuery accepts; any other value makes it
		// throw SQLException.
		orderGroup.addItem("Cliente", "C");
		orderGroup.addItem("Fecha", "F");
		// Keeps the totalize label in step with the ordering. Index 0 is "Cliente", which matches
		// the label given in the constructor.
		orderGroup.addChangeListener(event -> {
			if (orderGroup.getSelectedIndex() == 0) {
				totalizeCheck.setText("Totalizar por cliente");
			} else {
				totalizeCheck.setText("Totalizar por fecha");
			}
		});
		// "#" is the cash entry: buildQuery turns GESTIPO '#' into GESTIPO=NULL, and
		// managementLabel shows a null GESTIPO as Caja.
		managementTypeGroup.addItem("Caja", "#");
		managementTypeGroup.addItem("Banco", "B");
		managementTypeGroup.addItem("Cobrador", "R");
		managementTypeGroup.addItem("Reembolso", "A");
		managementTypeGroup.addChangeListener(event -> {
			// Cash, or no type at all, has no management code. Clearing the code and name here
			// keeps an earlier code from reaching the GESCODIGO filter, which buildQuery adds only
			// when a type is set.
			if (managementTypeGroup.getSelectedIndex() == 0 ||
				managementTypeGroup.getObject() == null) {
				managementCodeField.setObject(null);
				managementNameField.setObject(null);
				managementCodeField.setEnabled(false);
			} else {
				managementCodeField.setEnabled(true);
			}
		});
		// Starts disabled because no management type is chosen when the dialog opens.
		managementCodeField.setEnabled(false);
	}

	/**
	 * Lay out dialog box components.
	 */
	private void buildLayout() {
		GridFormPanel selectionPanel = new GridFormPanel();
		selectionPanel.setBorder(new LabeledBorder());
		selectionPanel.addFieldWithExtra("Cliente:", clientField, clientName);
		selectionPanel.addFieldWithExtra("Representante:", representativeField, representativeName);
		selectionPanel.addVerticalSpace(4);
		selectionPanel.addFieldWithText("Vencimiento inicio:", dueDateFrom, " Fin:");
		selectionPanel.addComponent(dueDateTo);
		selectionPanel.addFieldRow("Situación:", pendingCheck);
		selectionPanel.addComponent(unpaidCheck);
		selectionPanel.addComponent(remittedCheck);
		selectionPanel.addComponent(paidCheck);
		selectionPanel.addVerticalSpace(4);
		selectionPanel.addFieldWithExtra("Forma de pago:", paymentFormField, paymentFormName);
		selectionPanel.addFieldRow("Tipos:", draftCheck);
		selectionPanel.addComponent(receiptCheck);
		selectionPanel.addComponent(replacementCheck);
		selectionPanel.addComponent(promissoryCheck);
		selectionPanel.addComponent(cashCheck);
		selectionPanel.addVerticalSpace(4);
		// The totalize box sits next to the ordering group because its label follows the ordering
		// choice.
		selectionPanel.addFieldWithExtra("Ordenación por:", orderGroup, totalizeCheck);
		selectionPanel.addFieldRow("Tipo de gestión:", managementTypeGroup);
		selectionPanel.addFieldWithExtra("Gestión:", managementCodeField, managementNameField);
		selectionPanel.addVerticalSpace(4);
		selectionPanel.addFieldWithText("Importe inicio:", amountFrom, " Fin:");
		selectionPanel.addComponent(amountTo);
		selectionPanel.addVerticalSpace(4);
		selectionPanel.addFieldRow("", includeObservationsCheck);
		selectionPanel.addFieldRow("", includeSelectionCheck);

		GridFormPanel docDatePanel = new GridFormPanel();
		docDatePanel.setBorder(new LabeledBorder("Fecha de documento"));
		docDatePanel.addFieldRow("Inicio:", docDateFrom);
		docDatePanel.addFieldRow("Fin:", docDateTo);
		GridFormPanel paymentDatePanel = new GridFormPanel();
		paymentDatePanel.setBorder(new LabeledBorder("Fecha de pago"));
		paymentDatePanel.addFieldRow("Inicio:", paymentDateFrom);
		paymentDatePanel.addFieldRow("Fin:", paymentDateTo);
		GridFormPanel vatDatePanel = new GridFormPanel();
		vatDatePanel.setBorder(new LabeledBorder("Fecha registro de IVA"));
		vatDatePanel.addFieldRow("Inicio:", vatDateFrom);
		vatDatePanel.addFieldRow("Fin:", vatDateTo);
		// The document, payment and VAT date ranges are stacked with equal weight and fill the
		// centre of the selection tab below the main form.
		LinearPanel dateColumn = new LinearPanel(false);
		dateColumn.add(docDatePanel, 1);
		dateColumn.add(paymentDatePanel, 1);
		dateColumn.add(vatDatePanel, 1);
		JPanel selectionTab = new JPanel(new BorderLayout());
		selectionTab.add(selectionPanel, BorderLayout.NORTH);
		selectionTab.add(dateColumn, BorderLayout.CENTER);
		selectionTab.add(listing.createPanel(true), BorderLayout.SOUTH);

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Selección", selectionTab);
		// This is the same panel instance buildQuery reads. Its values apply only when no client
		// code is entered.
		tabs.addTab("Clasificación de clientes", listing.clientTypeLookup);
		getContentPane().add(tabs);
	}

	/**
	 * Bind fields to the dialog record and set up lookups.
	 */
	private void bindFields() {
		DataRow record;
		record = getRecord();
		// Each column name must match the name read in buildQuery or CollectionListingRows. Those
		// readers fetch values by name only, so a mismatch here simply leaves that filter or
		// option unused.
		record.setColumn("CLIENTE", clientField);
		record.setColumn("REPRESENTANTE", representativeField);
		record.setColumn("FVENINI", dueDateFrom);
		record.setColumn("FVENFIN", dueDateTo);
		record.setColumn("PENDIENTE", pendingCheck);
		record.setColumn("IMPAGADO", unpaidCheck);
		record.setColumn("REMESADO", remittedCheck);
		record.setColumn("PAGADO", paidCheck);
		record.setColumn("FORMAPAGO", paymentFormField);
		record.setColumn("FPAGT1", draftCheck);
		record.setColumn("FPAGT2", receiptCheck);
		record.setColumn("FPAGT3", replacementCheck);
		record.setColumn("FPAGT4", promissoryCheck);
		record.setColumn("FPAGT5", cashCheck);
		// The option groups supply the item values given in setupOptions ("C"/"F",
		// "#"/"B"/"R"/"A"), not their captions.
		record.setColumn("ORDENACION", orderGroup);
		record.setColumn("GESTIPO", managementTypeGroup);
		record.setColumn("GESCODIGO", managementCodeField);
		record.setColumn("FDOCINI", docDateFrom);
		record.setColumn("FDOCFIN", docDateTo);
		record.setColumn("FPAGINI", paymentDateFrom);
		record.setColumn("FPAGFIN", paymentDateTo);
		record.setColumn("FIVAINI", vatDateFrom);
		record.setColumn("FIVAFIN", vatDateTo);
		record.setColumn("IMPORTEINI", amountFrom);
		record.setColumn("IMPORTEFIN", amountTo);
		// The description columns hold looked-up names for display. buildQuery does not read them.
		record.setColumn("CLIENTE_NOM", clientName);
		record.setColumn("REPRESENTANTE_NOM", representativeName);
		record.setColumn("FORMAPAGO_NOM", paymentFormName);
		record.setColumn("GESNOMBRE", managementNameField);
		record.setColumn("TOTALIZAR", totalizeCheck);
		// OBSERV is read twice: by buildQuery to select the OBSERV column, and by
		// CollectionListingRows to add the matching header and cell. Both read the same record, so
		// they stay in step.
		record.setColumn("OBSERV", includeObservationsCheck);
		record.setColumn("SELECCION", includeSelectionCheck);
		// Each code field is paired with its name field and a search over the given contacts
		// table.
		ContactsPanel.addContactsWithSearch(this, clientField, clientName, "CLIENTES", "Cliente");
		ContactsPanel.addContactsWithSearch(this, representativeField, representativeName, "REPRESENTANTES", "Representante");

		addCodeLookupPair(paymentFormField, paymentFormName, "FORMASPAGO", "Forma de pago");
		// A separate record maps the management type, code and name to the CONTACTS lookup as
		// TIPO, CODIGO and NOMBREF. This mirrors the query's join GESTIPO=TG.TIPO AND
		// GESCODIGO=TG.CODIGO, so the name shown matches the contact the listing will join.
		record = new DataRow();
		record.setColumn("TIPO", managementTypeGroup);
		record.setColumn("CODIGO", managementCodeField);
		record.setColumn("NOMBREF", managementNameField);
		showOptionMessage("TIPO,CODIGO", record, "CONTACTOS", "Gestión");
		showWarning("CODIGO", record, "ContactosPorTipo");

		// Totalizing is on by default. The setting is bound as TOTALIZAR.
		setDefaultValue(totalizeCheck, true);
	}

	/**
	 * Connect dialog box to database.
	 *
	 * @throws RequiredFieldException if a required field is not set
	 * @throws EOFException if the stream contains no data
	 * @throws FileNotFoundException if the file does not exist
	 * @throws InterruptedIOException if the I/O operation is interrupted
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 * @throws SocketException if there is an error in the underlying protocol
	 */
	@Override
	public void resetRecord()
		throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {

		// Connect to database
		super.resetRecord();

		// Reset filter panel
		listing.clientTypeLookup.reset();
	}

}
