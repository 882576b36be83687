/*
 * Builds the selection form for the pending-payments report and keeps its widgets consistent with
 * each other. The constructor creates every widget, then adds listeners, lays out the two tabs and
 * binds each widget to a named column of the dialog record; those names are the ones the report's
 * query and pages read. The subject-type group decides which filter the report's shared
 * subjectClassifier uses and whether the classification tab is enabled. The management-type group
 * enables the management code only for banks.
 */
package app.accounting;
import java.sql.SQLException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class PendingPaymentsFilterDialog extends ReportWindow {

    final PendingPaymentsReport report;
    private OptionGroup subjectTypeGroup = new OptionGroup(false);
    private ValidatedTextField subjectField;
    private ValidatedTextField subjectName;
    private DateField dateFrom;
    private DateField dateTo;
    private OptionGroup orderGroup;
    private ObjectCheckBox totalizeCheck;
    private ValidatedTextField paymentFormField;
    private ValidatedTextField paymentFormName;
    private ObjectCheckBox giroCheck;
    private ObjectCheckBox receiptCheck;
    private ObjectCheckBox replacementCheck;
    private ObjectCheckBox promissoryCheck;
    private ObjectCheckBox cashCheck;
    private OptionGroup managementTypeGroup;
    private ValidatedTextField managementCodeField;
    private ValidatedTextField managementNameField;
    private ObjectCheckBox observationsCheck;
    private ObjectCheckBox selectionCheck;
    private TabbedPane tabs;

    PendingPaymentsFilterDialog(PendingPaymentsReport report) {

    	super(report);
    	this.report = report;

    	// Creamos los componentes
        subjectField  = new IntegerField(report.dataSource.getYearStartLevel());
        subjectName = new ValidatedTextField(40);
        dateFrom = new DateField();
        dateTo = new DateField();
        orderGroup = new OptionGroup(false);
        totalizeCheck = new ObjectCheckBox("Totalizar por sujeto");
        paymentFormField = new IntegerField(2);
        paymentFormName = new ValidatedTextField(30);
        giroCheck = new ObjectCheckBox("Giro");
        receiptCheck  = new ObjectCheckBox("Recibo");
        replacementCheck = new ObjectCheckBox("Reposición");
        promissoryCheck = new ObjectCheckBox("Pagaré");
        cashCheck  = new ObjectCheckBox("Contado");
        managementTypeGroup = new OptionGroup(false);
        managementCodeField = new IntegerField(report.dataSource.getYearStartLevel());
        managementNameField = new ValidatedTextField(40);
        observationsCheck = new ObjectCheckBox("Incluir observaciones");
        selectionCheck = new ObjectCheckBox("Incluir selección en listado");
        tabs = new TabbedPane();

        setResizable(true);
        // These steps run after every widget is created, since each one dereferences the fields.
        addListeners();
        buildLayout();
        bindFields();
    }

    private void addListeners() {

    	// The classification tab starts disabled and is only enabled once a subject type is
    	// chosen.
    	tabs.setEnabled(false);
    	subjectTypeGroup.addItem("Proveedor", "P");
        subjectTypeGroup.addItem("Acreedor", "A");
        // Clearing the subject type empties the subject code and name, disables the code field and
        // tab, and removes the classifier filter; choosing P or A picks the TIPOSPRO or TIPOSACR
        // filter. Any other value raises AssertionError, so only the two items added here are
        // valid.
        subjectTypeGroup.addChangeListener((e) -> {
            if (subjectTypeGroup.getObject() == null) {
                subjectField.setObject(null);
                subjectName.setObject(null);
                subjectField.setEnabled(false);
                report.subjectClassifier.setFilter(null);
                tabs.setEnabled(false);
            }
            else {
                subjectField.setEnabled(true);
                tabs.setEnabled(true);
                if ("P".equals(subjectTypeGroup.getObject()))
                    report.subjectClassifier.setFilter("TIPOSPRO");
                else if ("A".equals(subjectTypeGroup.getObject()))
                    report.subjectClassifier.setFilter("TIPOSACR");
                else
                    throw new AssertionError();
            }
        });
        // Matches the state the listener sets when no subject type is selected.
        subjectField.setEnabled(false);

        orderGroup.refresh();
        orderGroup.addItem("Sujeto", "C");
        orderGroup.addItem("Fecha", "F");
        // Index 0 is "Sujeto", the first item added, so the totalize label follows the chosen
        // ordering; the printed page groups subtotals by this same choice.
        orderGroup.addChangeListener((e) -> {
	            if (orderGroup.getSelectedIndex() == 0)
	                totalizeCheck.setText("Totalizar por sujeto");
	            else
	                totalizeCheck.setText("Totalizar por fecha");
        });

        managementTypeGroup.addItem("Caja", "#");
        managementTypeGroup.addItem("Banco", "B");
        // Index 0 is "Caja", so choosing Caja or nothing clears and disables the management code;
        // only Banco lets a specific code be entered.
        managementTypeGroup.addChangeListener((e) -> {
	            if (managementTypeGroup.getSelectedIndex() == 0 ||
	                    managementTypeGroup.getObject() == null) {
	                managementCodeField.setObject(null);
	                managementNameField.setObject(null);
	                managementCodeField.setEnabled(false);
	            }
	            else
	                managementCodeField.setEnabled(true);
        });
        // Matches the disabled state the listener sets when nothing is selected.
        managementCodeField.setEnabled(false);
    }

    private void buildLayout() {

    	GridFormPanel form = new GridFormPanel();
        form.setBorder(new LabeledBorder());
        form.addFieldRow("Tipo de sujeto:", subjectTypeGroup);
        form.addFieldWithExtra("Sujeto pasivo:", subjectField, subjectName);
        form.addFieldWithText("Vencimiento inicio:", dateFrom, " Fin:");
        form.addComponent(dateTo);
        form.addVerticalSpace(4);
        form.addFieldWithExtra("Forma de pago:", paymentFormField, paymentFormName);
        // The five payment-form type boxes are laid out together; the query maps them to F.TIPO 1
        // to 5.
        form.addFieldWithExtra("Tipos:", giroCheck, receiptCheck);
        form.addComponent(replacementCheck);
        form.addComponent(promissoryCheck);
        form.addComponent(cashCheck);
        form.addVerticalSpace(4);
        form.addFieldWithExtra("Ordenación por:", orderGroup, totalizeCheck);
        form.addVerticalSpace(4);
        form.addFieldRow("Tipo de gestión:",managementTypeGroup);
        form.addFieldWithExtra("Gestión:", managementCodeField, managementNameField);
        form.addFieldRow("", observationsCheck);
        form.addFieldRow("", selectionCheck);
        form.addFieldRow("Destino:", report.ensureDestinations(true));

        tabs.addTab("Selección", form);
        // The second tab hosts the report's shared subjectClassifier; its selected values feed the
        // classification join in the query.
        tabs.addTab("Clasificación de sujetos", report.subjectClassifier);
        getContentPane().add(tabs);
    }

    private void bindFields() {

    	// Each column name here is read back by the report when building the query, the printed
    	// page and the spreadsheet rows.
    	DataRow r = getRecord();
    	r.setColumn("CONTIP", subjectTypeGroup);
        r.setColumn("CONCOD", subjectField);
        r.setColumn("FECHAINI", dateFrom);
        r.setColumn("FECHAFIN", dateTo);
        r.setColumn("FORMAPAGO", paymentFormField);
        r.setColumn("FPAGT1", giroCheck);
        r.setColumn("FPAGT2", receiptCheck);
        r.setColumn("FPAGT3", replacementCheck);
        r.setColumn("FPAGT4", promissoryCheck);
        r.setColumn("FPAGT5", cashCheck);
        r.setColumn("ORDENACION", orderGroup);
        r.setColumn("GESTIPO", managementTypeGroup);
        r.setColumn("GESCODIGO", managementCodeField);
        r.setColumn("CONNOM", subjectName);
        r.setColumn("FORMAPAGO_NOM", paymentFormName);
        r.setColumn("GESNOMBRE", managementNameField);
        r.setColumn("TOTALIZAR", totalizeCheck);
        r.setColumn("OBSERV", observationsCheck);
        r.setColumn("SELECCION", selectionCheck);

        // Maps the composite key TIPO,CODIGO of CONTACTOS onto the subject type group and code
        // field, with NOMBREF going to the name field.
        DataRow dc = new DataRow();
        dc.setColumn("TIPO", subjectTypeGroup);
        dc.setColumn("CODIGO", subjectField);
        dc.setColumn("NOMBREF", subjectName);
    	addRelationPair("TIPO,CODIGO", dc, "CONTACTOS", "Sujeto pasivo");
    	showWarning("CODIGO", dc, "ContactosPorTipo");

        addCodeLookupPair(paymentFormField, paymentFormName, "FORMASPAGO", "Forma de pago");

        // The same lookup for the management entry, so the Caja "#" or Banco "B" value serves as
        // its TIPO.
        dc = new DataRow();
        dc.setColumn("TIPO", managementTypeGroup);
        dc.setColumn("CODIGO", managementCodeField);
        dc.setColumn("NOMBREF", managementNameField);
        addRelationPair("TIPO,CODIGO", dc, "CONTACTOS", "Gestión");
        showWarning("CODIGO", dc, "ContactosPorTipo");

        // Totalizing is on by default.
        setDefaultValue(totalizeCheck, Boolean.TRUE);
    }

    @Override
	public void resetRecord() throws SQLException,
    		EOFException, FileNotFoundException, InterruptedIOException,
    		UnsupportedEncodingException, SocketException {

    	super.resetRecord();
    	// The classifier is not bound to the record, so it must be reset separately after the
    	// record.
    	report.subjectClassifier.reset();
    }
}
