package app.accounting;
import java.sql.SQLException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

import lib.util.XDate;

/**
 * Filter dialog used to configure a contact listing report.
 */
class ContactSelectionForm extends ReportWindow
{
  // User input fields
  private ValidatedTextField startCode, endCode, typeGroupFilter;
  private ValidatedTextField postalStart, postalEnd, countryCode;
  private ValidatedTextField representativeCode, representativeList;
  private ValidatedTextField routeCode, routeList;
  private ValidatedTextField paymentFormCode, paymentFormList;
  private ObjectCheckBox giroOption, receiptOption;
  private ObjectCheckBox replacementOption, deferredOption, cashOption;
  private OptionGroup contactTypeCombo, orderCombo;
  private ObjectCheckBox hideInactive, includeNotes;
  private DateField registerStart, registerEnd;
  private DateField noInvoiceFrom, noInvoiceTo;
  private DateField withInvoiceFrom, withInvoiceTo;
  private DateField referenceDate;
  private DateField deactivationStart, deactivationEnd;

  final ContactListing parent;
  private TabbedPane tabbedPane;

//------------
// Form setup
//------------

  /**
   * Prepares a new contact listing dialog for the given parent report.
   * @param parent the parent contact listing report
   */
  ContactSelectionForm (ContactListing parent)
  {
    // The parent is passed up before any widget exists, so the inherited setup cannot rely on the
    // fields declared here.
    super (parent);
    this.parent = parent;

    // Prepare field widgets
    startCode = new IntegerField (parent.settings.getYearStartLevel());
    // Start and end codes share the width configured for the year start level, so both ends of the
    // range accept the same number of digits.
    endCode = new IntegerField (parent.settings.getYearStartLevel());
    typeGroupFilter = new IntegerField (3);
    postalStart = new ValidatedTextField (8, true);
    postalEnd = new ValidatedTextField (8, true);
    countryCode = new ValidatedTextField (2, true);
    representativeCode = new IntegerField (parent.settings.getYearStartLevel());
    representativeList = new ValidatedTextField (40);
    routeCode = new IntegerField (2);
    routeList = new ValidatedTextField (30);
    paymentFormCode = new IntegerField (2);
    paymentFormList = new ValidatedTextField (20);
    giroOption = new ObjectCheckBox ("Giro");
    receiptOption = new ObjectCheckBox ("Recibo");
    replacementOption = new ObjectCheckBox ("Reposición");
    deferredOption = new ObjectCheckBox ("Pagaré");
    cashOption = new ObjectCheckBox ("Contado");
    contactTypeCombo = new OptionGroup ("Tipo de contacto:");
    orderCombo = new OptionGroup ("Ordenación:");
    hideInactive = new ObjectCheckBox ("Ocultar bajas");
    includeNotes = new ObjectCheckBox ("Incluir observaciones");
    registerStart = new DateField();
    registerEnd = new DateField();
    noInvoiceFrom = new DateField();
    noInvoiceTo = new DateField();
    withInvoiceFrom = new DateField();
    withInvoiceTo = new DateField();
    referenceDate = new DateField();
    deactivationStart = new DateField();
    deactivationEnd = new DateField();
    tabbedPane = new TabbedPane();

    // The order is fixed: the option groups and listener are set up first, then the fields are
    // bound to the record, and only then are the panels laid out.
    setResizable (true);
    setupOptions();
    bindFields();
    buildLayout();
  }

  /**
   * Fills in the option groups and adds event processing for the
   * contact type selector.
   */
  private void setupOptions()
  {
    // Setup the contact type selection
    contactTypeCombo.refresh();
    contactTypeCombo.addItem ("Clientes", "C");
    contactTypeCombo.addItem ("Proveedores", "P");
    contactTypeCombo.addItem ("Acreedores", "A");
    contactTypeCombo.addItem ("Representantes", "R");
    contactTypeCombo.addItem ("Bancos", "B");
    contactTypeCombo.addItem ("Operarios", "O");
    contactTypeCombo.addItem ("Otros", "X");
    contactTypeCombo.addChangeListener ((ChangeEvent event) ->
    {
      // Only clients keep representative and route enabled; suppliers and creditors keep payment,
      // invoice dates and the type group; every other type disables all of these and clears them.
      if ("C".equals (contactTypeCombo.getObject()))
      {
        setPaymentEnabled (true);
        setInvoiceFiltersEnabled (true);
        setFieldEnabled (typeGroupFilter, true);
        setFieldEnabled (representativeCode, true);
        setFieldEnabled (routeCode, true);
        tabbedPane.setEnabled (true);
        parent.contactTypes.setFilter ("TIPOSCLI");
      }
      else if ("P".equals (contactTypeCombo.getObject()))
      {
        setPaymentEnabled (true);
        setInvoiceFiltersEnabled (true);
        setFieldEnabled (typeGroupFilter, true);
        setFieldEnabled (representativeCode, false);
        setFieldEnabled (routeCode, false);
        tabbedPane.setEnabled (true);
        parent.contactTypes.setFilter ("TIPOSPRO");
      }
      else if ("A".equals (contactTypeCombo.getObject()))
      {
        setPaymentEnabled (true);
        setInvoiceFiltersEnabled (true);
        setFieldEnabled (typeGroupFilter, true);
        setFieldEnabled (representativeCode, false);
        setFieldEnabled (routeCode, false);
        tabbedPane.setEnabled (true);
        parent.contactTypes.setFilter ("TIPOSACR");
      }
      else
      {
        setPaymentEnabled (false);
        setInvoiceFiltersEnabled (false);
        setFieldEnabled (typeGroupFilter, false);
        setFieldEnabled (representativeCode, false);
        setFieldEnabled (routeCode, false);
        tabbedPane.setEnabled (false);
        // A null filter leaves the classification tab with no type table, which matches the tab
        // pane being disabled for these contact types.
        parent.contactTypes.setFilter (null);
      }
    });

    // Set up the output order group
    orderCombo.refresh();
    // The order values are column lists, and the name orders end in CODIGO so contacts with the
    // same name still come out in a stable order.
    orderCombo.addItem ("Código", "CODIGO");
    orderCombo.addItem ("Nombre fiscal", "NOMBREF,CODIGO");
    orderCombo.addItem ("Nombre comercial", "NOMBREC,CODIGO");
  }

  /**
   * Enables/disables the given field; when disabled, the field and its
   * description field are cleared.
   * @param field the field to enable or disable
   * @param state <i>true</i> to enable the field, <i>false</i> to disable it
   */
  private void setFieldEnabled (ValidatedTextField field, boolean state)
  {
    // Disabling a field also clears it, so a value typed under one contact type is never sent as a
    // filter once another type is chosen.
    field.setEnabled (state);
    if (!state)
    {
      field.setObject ((Object) null);
      // The description fields are matched by identity and cleared together with their code, so no
      // stale name stays next to an empty code.
      if (representativeCode == field) representativeList.setObject ((Object) null);
      if (routeCode == field) routeList.setObject ((Object) null);
    }
  }

  /**
   * Enables/disables the controls associated to the payment terms on this form.
   * @param state <i>true</i> to enable payment related fields, <i>false</i>
   *   to disable them
   */
  private void setPaymentEnabled (boolean state)
  {
    paymentFormCode.setEnabled (state);
    giroOption.setEnabled (state);
    receiptOption.setEnabled (state);
    replacementOption.setEnabled (state);
    deferredOption.setEnabled (state);
    cashOption.setEnabled (state);
    // When disabled, the payment type boxes are set to false instead of null, so the record always
    // holds a boolean for each payment type.
    if (!state)
    {
      // Erase the current selections
      paymentFormCode.setObject ((Object) null);
      paymentFormList.setObject ((Object) null);
      giroOption.setObject (false);
      receiptOption.setObject (false);
      replacementOption.setObject (false);
      deferredOption.setObject (false);
      cashOption.setObject (false);
    }
  }

  /**
   * Enables/disables the invoice date range controls on this form.
   * @param state <i>true</i> to enable the invoice date fields, <i>false</i>
   *   to disable them
   */
  private void setInvoiceFiltersEnabled (boolean state)
  {
    noInvoiceFrom.setEnabled (state);
    noInvoiceTo.setEnabled (state);
    withInvoiceFrom.setEnabled (state);
    withInvoiceTo.setEnabled (state);
    if (!state)
    {
      // Erase the current selections
      noInvoiceFrom.setObject ((Object) null);
      noInvoiceTo.setObject ((Object) null);
      withInvoiceFrom.setObject ((Object) null);
      withInvoiceTo.setObject ((Object) null);
    }
  }

  /**
   * Adds the field objects to the process data record.
   */
  private void bindFields()
  {
    // Establish the relationships between the record fields and the controls
    DataRow dR = getRecord();
    // Each record column is bound to its control, so the record reads its values from the widgets
    // when the report runs.
    dR.setValueByName ("CONTIP", contactTypeCombo);
    dR.setValueByName ("CODINI", startCode);
    dR.setValueByName ("CODFIN", endCode);
    dR.setValueByName ("TIPOG", typeGroupFilter);
    dR.setValueByName ("CPINI", postalStart);
    dR.setValueByName ("CPFIN", postalEnd);
    dR.setValueByName ("CODPAIS", countryCode);
    dR.setValueByName ("ORDEN", orderCombo);
    dR.setValueByName ("OCULTAR", hideInactive);
    dR.setValueByName ("BAJAREF", referenceDate);
    dR.setValueByName ("ALTAINI", registerStart);
    dR.setValueByName ("ALTAFIN", registerEnd);
    dR.setValueByName ("BAJAINI", deactivationStart);
    dR.setValueByName ("BAJAFIN", deactivationEnd);
    dR.setValueByName ("SFACINI", noInvoiceFrom);
    dR.setValueByName ("SFACFIN", noInvoiceTo);
    dR.setValueByName ("CFACINI", withInvoiceFrom);
    dR.setValueByName ("CFACFIN", withInvoiceTo);
    dR.setValueByName ("REPRESENTANTE", representativeCode);
    dR.setValueByName ("FORMAPAGO", paymentFormCode);
    dR.setValueByName ("FPAGT1", giroOption);
    dR.setValueByName ("FPAGT2", receiptOption);
    dR.setValueByName ("FPAGT3", replacementOption);
    dR.setValueByName ("FPAGT4", deferredOption);
    dR.setValueByName ("FPAGT5", cashOption);
    dR.setValueByName ("OBSERV", includeNotes);
    dR.setValueByName ("RUTA", routeCode);

    // Add search lookup buttons
    DataRow conditions = new DataRow();
    // Each lookup gets its own conditions row, so the start and end searches each fill their own
    // code but share the contact type filter.
    conditions.setValueByName ("TIPO", contactTypeCombo);
    conditions.setValueByName ("CODIGO", startCode);
    bindNamedField ("CODIGO", conditions, "ContactosPorTipo", true);
    conditions = new DataRow();
    conditions.setValueByName ("TIPO", contactTypeCombo);
    conditions.setValueByName ("CODIGO", endCode);
    bindNamedField ("CODIGO", conditions, "ContactosPorTipo", true);

    // Add the representative and route search buttons
    if (parent.withDetails)
    {
      ContactsPanel.addContactsWithSearch (this, representativeCode, representativeList,
        "REPRESENTANTES", "Representante");
      addCodeLookupPair (routeCode, routeList, "CLIRUTAS", "Ruta");
    }
    // Add the payment form selector
    addCodeLookupPair (paymentFormCode, paymentFormList, "FORMASPAGO", "Forma de pago");

    // By default inactive contacts are hidden, and their status is judged against today's date.
    setDefaultValue (hideInactive, true);
    setDefaultValue (referenceDate, XDate.CURRENT);
  }

  /**
   * Establishes the arrangement of input fields on this form.
   */
  private void buildLayout()
  {
    GridFormPanel fP = new GridFormPanel();
    fP.setBorder (new LabeledBorder ());
    fP.addLabelSpanned ("Código de contacto", 2);
    fP.newRow();
    fP.addFieldRow ("   Inicio:", startCode);
    fP.addFieldRow ("Fin:", endCode);
    if (parent.withDetails) fP.addFieldRow ("Tipo:", typeGroupFilter);
    GridFormPanel fQ = new GridFormPanel();
    fQ.setBorder (new LabeledBorder ());
    fQ.addLabelSpanned ("Código postal", 2);
    fQ.newRow();
    fQ.addFieldRow ("   Inicio:", postalStart);
    fQ.addFieldRow ("Fin:", postalEnd);
    fQ.addFieldRow ("País:", countryCode);
    // Left column
    GridFormPanel fL = new GridFormPanel();
    fL.setBorder (new LabeledBorder ());
    fL.addComponentRow (hideInactive);
    fL.addLabelRow ("Fecha de referencia:");
    fL.addComponentRow (referenceDate);
    GridFormPanel fT = new GridFormPanel();
    fT.setBorder (new LabeledBorder ("Fecha de alta"));
    fT.addFieldRow ("Inicio:", registerStart);
    fT.addFieldRow ("Fin:", registerEnd);
    GridFormPanel fP2 = new GridFormPanel();
    fP2.setBorder (new LabeledBorder ("Fecha de baja"));
    fP2.addFieldRow ("Inicio:", deactivationStart);
    fP2.addFieldRow ("Fin:", deactivationEnd);
    // Link the elements of the detail panel
    GridBagLayout gBag = new GridBagLayout();
    GridBagConstraints gCon = new GridBagConstraints();
    // Panels that leave gridwidth at 1 sit side by side, and REMAINDER closes the row; the last
    // panel of each row gets weightx 1 so it takes up the extra width.
    gCon.fill = GridBagConstraints.BOTH;
    gCon.weightx = 0.0;
    gCon.weighty = 1.0;
    gCon.gridwidth = 1;
    gCon.gridheight = 1;
    JPanel leftPanel = new JPanel (gBag);
    gBag.setConstraints (fP, gCon);
    leftPanel.add (fP);
    gBag.setConstraints (fQ, gCon);
    leftPanel.add (fQ);
    gCon.weightx = 1.0;
    gCon.gridwidth = GridBagConstraints.REMAINDER;
    gBag.setConstraints (orderCombo, gCon);
    leftPanel.add (orderCombo);
    gCon.weightx = 0.0;
    gCon.gridwidth = 1;
    gBag.setConstraints (fL, gCon);
    leftPanel.add (fL);
    gBag.setConstraints (fT, gCon);
    leftPanel.add (fT);
    gCon.weightx = 1.0;
    gCon.gridwidth = GridBagConstraints.REMAINDER;
    gBag.setConstraints (fP2, gCon);
    leftPanel.add (fP2);
    GridFormPanel fR = new GridFormPanel();
    fR.setBorder (new LabeledBorder ());
    if (parent.withDetails)
    {
      fR.addFieldWithExtra ("Representante:", representativeCode, representativeList);
      fR.addFieldWithExtra ("Ruta:", routeCode, routeList);
    }
    fR.addFieldWithText ("Sin facturas desde:", noInvoiceFrom, "  hasta:");
    fR.addComponent (noInvoiceTo);
    fR.addFieldWithText ("Con facturas desde:", withInvoiceFrom, "  hasta:");
    fR.addComponent (withInvoiceTo);
    fR.addFieldWithExtra ("Forma de pago:", paymentFormCode, paymentFormList);
    fR.addVerticalSpace (4);
    fR.addFieldRow ("Tipos:", giroOption);
    fR.addComponent (receiptOption);
    fR.addComponent (replacementOption);
    fR.addComponent (deferredOption);
    fR.addComponent (cashOption);
    fR.addVerticalSpace (4);
    fR.addFieldRow ("", includeNotes);
    fR.addVerticalSpace (4);
    // The destination panel belongs to the parent report and is placed in the same scrolling
    // criteria column as the other options.
    fR.addFieldRow ("Destino:", parent.ensureDestinations (true));
    // Make a container for the contact type selector and the criteria panels
    JPanel masterPanel = new JPanel (new BorderLayout());
    masterPanel.add (contactTypeCombo, BorderLayout.WEST);
    masterPanel.add (leftPanel, BorderLayout.CENTER);
    // Make a container for the criteria panels and put in the tab
    JPanel mainPanel = new JPanel (new BorderLayout());
    mainPanel.add (masterPanel, BorderLayout.NORTH);
    mainPanel.add (fR, BorderLayout.CENTER);
    tabbedPane.addTab ("Selección", mainPanel);
    // The classification tab shows the parent's shared contact type panel, which the type selector
    // filters and which resetRecord resets.
    tabbedPane.addTab ("Clasificación", parent.contactTypes);
    getContentPane().add (tabbedPane);
  }

  /**
   * Runs the inherited setup and then resets the contact type classification.
   */
  @Override
  public void resetRecord()
    throws SQLException, EOFException, FileNotFoundException,
    InterruptedIOException, UnsupportedEncodingException, SocketException
  {
    // The classification is reset after the inherited resetRecord, so any selection restored there
    // does not survive into the new run.
    super.resetRecord();
    // Reset the contact type selector
    parent.contactTypes.reset();
  }
}
