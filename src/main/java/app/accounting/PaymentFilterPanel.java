/*
 * Builds the filter dialog for the payment listing as two tabs. The first tab holds the subject,
 * due date, status, payment form, ordering, management, amount and three date-range filters, plus
 * the owner's own panel; the second shows the owner's subject classification lookup. Listeners on
 * the three option groups keep dependent fields in step: the subject type enables the subject code
 * and the tabs and sets the lookup filter, the order option relabels the totalize box, and the
 * management type enables or clears the management code. bindFields maps every control to the
 * names that PaymentReportPages and PaymentReportRows read from their parameters.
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
import javax.swing.event.ChangeEvent;

class PaymentFilterPanel extends ReportWindow {

	private OptionGroup subjectType = new OptionGroup(false);
	private ValidatedTextField subjectCode, subjectName;
	private DateField dueFrom, dueTo;
	private ObjectCheckBox pendingCheck, issuedCheck, paidCheck;
	private OptionGroup orderGroup;
	private ObjectCheckBox totalizeCheck;
	private ValidatedTextField paymentFormCode, paymentFormName;
	private ObjectCheckBox giroCheck, receiptCheck, reissueCheck, promissoryCheck, cashCheck;
	private OptionGroup managementType;
	private ValidatedTextField managementCode, managementName;
	private DateField docFrom, docTo, payFrom, payTo, vatFrom, vatTo;
	private DecimalField amountFrom, amountTo;
	private ObjectCheckBox includeObservations, includeSelection;
	private TabbedPane tabs;

	final PaymentListing owner;

	PaymentFilterPanel(PaymentListing x) {
		super(x);
		owner = x;
		subjectCode = new IntegerField(owner.context.getYearStartLevel());
		subjectName = new ValidatedTextField(40);
		dueFrom = new DateField();
		dueTo = new DateField();
		pendingCheck = new ObjectCheckBox("Pendiente");
		issuedCheck = new ObjectCheckBox("Emitido");
		paidCheck = new ObjectCheckBox("Pagado");
		orderGroup = new OptionGroup(false);
		totalizeCheck = new ObjectCheckBox("Totalizar por sujeto");
		paymentFormCode = new IntegerField(2);
		paymentFormName = new ValidatedTextField(30);
		giroCheck = new ObjectCheckBox("Giro");
		receiptCheck = new ObjectCheckBox("Recibo");
		reissueCheck = new ObjectCheckBox("Reposición");
		promissoryCheck = new ObjectCheckBox("Pagaré");
		cashCheck = new ObjectCheckBox("Contado");
		managementType = new OptionGroup(false);
		managementCode = new IntegerField(owner.context.getYearStartLevel());
		managementName = new ValidatedTextField(40);
		docFrom = new DateField();
		docTo = new DateField();
		payFrom = new DateField();
		payTo = new DateField();
		vatFrom = new DateField();
		vatTo = new DateField();
		amountFrom = new DecimalField(9, 2);
		amountTo = new DecimalField(9, 2);
		includeObservations = new ObjectCheckBox("Incluir observaciones");
		includeSelection = new ObjectCheckBox("Incluir selección en listado");
		tabs = new TabbedPane();
		setResizable(true);
		setupOptions();
		buildLayout();
		bindFields();
	}

	private void setupOptions() {
		// The tabs, including the classification tab, stay disabled until a subject type is
		// chosen.
		tabs.setEnabled(false);

		subjectType.addItem("Proveedor", "P");
		subjectType.addItem("Acreedor", "A");
		subjectType.addChangeListener((ChangeEvent event) -> {
			// A null object means no subject type is selected, so the subject code and name are
			// cleared and disabled and the lookup filter is removed. Otherwise the lookup is
			// filtered by the classification matching "P" or "A". Any other value raises
			// AssertionError, so a new item added to subjectType needs its own branch here.
			if (subjectType.getObject() == null) {
				subjectCode.setObject(null);
				subjectName.setObject(null);
				subjectCode.setEnabled(false);
				owner.lookup.setFilter(null);
				tabs.setEnabled(false);
			}
			else {
				subjectCode.setEnabled(true);
				tabs.setEnabled(true);
				if ("P".equals(subjectType.getObject())) {
					owner.lookup.setFilter("TIPOSPRO");
				}
				else if ("A".equals(subjectType.getObject())) {
					owner.lookup.setFilter("TIPOSACR");
				}
				else {
					throw new AssertionError();
				}
			}
		});
		subjectCode.setEnabled(false);

		orderGroup.refresh();
		orderGroup.addItem("Sujeto", "C");
		orderGroup.addItem("Fecha", "F");
		orderGroup.addChangeListener((ChangeEvent e) -> {
			// Index 0 is "Sujeto" ("C"), so the label matches the grouping PaymentReportPages
			// applies when TOTALIZAR is set: by subject for "C", by due date for "F".
			if (orderGroup.getSelectedIndex() == 0) {
				totalizeCheck.setText("Totalizar por sujeto");
			}
			else {
				totalizeCheck.setText("Totalizar por fecha");
			}
		});

		managementType.addItem("Caja", "#");
		managementType.addItem("Banco", "B");
		managementType.addChangeListener((ChangeEvent event) -> {
			// Both the "Caja" option at index 0 and no selection at all clear and disable the
			// management code; only "Banco" enables it.
			if (managementType.getSelectedIndex() == 0 || managementType.getObject() == null) {
				managementCode.setObject(null);
				managementName.setObject(null);
				managementCode.setEnabled(false);
			}
			else {
				managementCode.setEnabled(true);
			}
		});
		managementCode.setEnabled(false);
	}

	private void buildLayout() {
		GridFormPanel f1 = new GridFormPanel();
		f1.setBorder(new LabeledBorder());
		f1.addFieldRow("Tipo de sujeto:", subjectType);
		f1.addFieldWithExtra("Sujeto pasivo:", subjectCode, subjectName);
		f1.addFieldWithText("Vencimiento inicio:", dueFrom, " Fin:");
		f1.addComponent(dueTo);
		f1.addFieldRow("Situación:", pendingCheck);
		f1.addComponent(issuedCheck);
		f1.addComponent(paidCheck);
		f1.addVerticalSpace(4);
		f1.addFieldWithExtra("Forma de pago:", paymentFormCode, paymentFormName);
		f1.addFieldWithExtra("Tipos:", giroCheck, receiptCheck);
		f1.addComponent(reissueCheck);
		f1.addComponent(promissoryCheck);
		f1.addComponent(cashCheck);
		f1.addVerticalSpace(4);
		f1.addFieldWithExtra("Ordenación por:", orderGroup, totalizeCheck);
		f1.addVerticalSpace(4);
		f1.addFieldRow("Tipo de gestión:", managementType);
		f1.addFieldWithExtra("Gestión:", managementCode, managementName);
		f1.addVerticalSpace(4);
		f1.addFieldWithText("Importe inicio:", amountFrom, " Fin:");
		f1.addComponent(amountTo);
		f1.addVerticalSpace(4);
		f1.addFieldRow("", includeObservations);
		f1.addFieldRow("", includeSelection);

		GridFormPanel f2 = new GridFormPanel();
		f2.setBorder(new LabeledBorder("Fecha de documento"));
		f2.addFieldRow("Inicio:", docFrom);
		f2.addFieldRow("Fin:", docTo);

		GridFormPanel f3 = new GridFormPanel();
		f3.setBorder(new LabeledBorder("Fecha de pago"));
		f3.addFieldRow("Inicio:", payFrom);
		f3.addFieldRow("Fin:", payTo);

		GridFormPanel f4 = new GridFormPanel();
		f4.setBorder(new LabeledBorder("Fecha registro de IVA"));
		f4.addFieldRow("Inicio:", vatFrom);
		f4.addFieldRow("Fin:", vatTo);

		// The three date-range boxes are added side by side with equal weight 1.
		LinearPanel panel2 = new LinearPanel(false);
		panel2.add(f2, 1);
		panel2.add(f3, 1);
		panel2.add(f4, 1);

		JPanel panel = new JPanel(new java.awt.BorderLayout());
		panel.add(f1, BorderLayout.NORTH);
		panel.add(panel2, BorderLayout.CENTER);
		panel.add(owner.createPanel(true), BorderLayout.SOUTH);
		tabs.addTab("Selección", panel);
		// The second tab shows owner.lookup itself: the same object whose filter the subject-type
		// listener sets and which resetRecord resets.
		tabs.addTab("Clasificación de sujetos", owner.lookup);
		getContentPane().add(tabs);
	}

	private void bindFields() {
		DataRow row = getRecord();
		// Each name is the key under which the control's value is read back by the report code:
		// PaymentReportPages reads TOTALIZAR, ORDENACION, OBSERV and SELECCION, and its
		// buildSummary reads the remaining names to describe the selection.
		row.setValueByName("CONTIP", subjectType);
		row.setValueByName("CONCOD", subjectCode);
		row.setValueByName("FVENINI", dueFrom);
		row.setValueByName("FVENFIN", dueTo);

		row.setValueByName("PENDIENTE", pendingCheck);
		row.setValueByName("EMITIDO", issuedCheck);
		row.setValueByName("PAGADO", paidCheck);
		row.setValueByName("FORMAPAGO", paymentFormCode);

		row.setValueByName("FPAGT1", giroCheck);
		row.setValueByName("FPAGT2", receiptCheck);
		row.setValueByName("FPAGT3", reissueCheck);
		row.setValueByName("FPAGT4", promissoryCheck);
		row.setValueByName("FPAGT5", cashCheck);

		row.setValueByName("ORDENACION", orderGroup);
		row.setValueByName("GESTIPO", managementType);
		row.setValueByName("GESCODIGO", managementCode);

		row.setValueByName("FDOCINI", docFrom);
		row.setValueByName("FDOCFIN", docTo);
		row.setValueByName("FPAGINI", payFrom);
		row.setValueByName("FPAGFIN", payTo);
		row.setValueByName("FIVAINI", vatFrom);
		row.setValueByName("FIVAFIN", vatTo);
		row.setValueByName("IMPORTEINI", amountFrom);
		row.setValueByName("IMPORTEFIN", amountTo);

		// The name fields are bound as well, so the selection summary can print each code next to
		// its name through addRangeEntry.
		row.setValueByName("CONNOM", subjectName);
		row.setValueByName("FORMAPAGO_NOM", paymentFormName);
		row.setValueByName("GESNOMBRE", managementName);

		row.setValueByName("TOTALIZAR", totalizeCheck);
		row.setValueByName("OBSERV", includeObservations);
		row.setValueByName("SELECCION", includeSelection);

		// A separate row binds the subject type and code as the two-part key TIPO,CODIGO against
		// CONTACTOS, with NOMBREF mapped to the subject name field; showWarning checks the code
		// against ContactosPorTipo.
		DataRow row2 = new DataRow();
		row2.setValueByName("TIPO", subjectType);
		row2.setValueByName("CODIGO", subjectCode);
		row2.setValueByName("NOMBREF", subjectName);
		addRelationPair("TIPO,CODIGO", row2, "CONTACTOS", "Sujeto pasivo");
		showWarning("CODIGO", row2, "ContactosPorTipo");

		addCodeLookupPair(paymentFormCode, paymentFormName, "FORMASPAGO", "Forma de Pago");

		// The management pair uses the same CONTACTOS relation and the same warning, keyed by
		// managementType instead of subjectType.
		DataRow row3 = new DataRow();
		row3.setValueByName("TIPO", managementType);
		row3.setValueByName("CODIGO", managementCode);
		row3.setValueByName("NOMBREF", managementName);
		addRelationPair("TIPO,CODIGO", row3, "CONTACTOS", "Gestión");
		showWarning("CODIGO", row3, "ContactosPorTipo");

		// Totalize starts checked, so by default the printed listing groups rows and prints
		// subtotals in the chosen order.
		setDefaultValue(totalizeCheck, Boolean.TRUE);
	}

	@Override
	public void resetRecord() throws SQLException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// The superclass reset runs first, then owner.lookup is reset, because the lookup's state
		// is not bound to any record field.
		super.resetRecord();
		owner.lookup.reset();
	}

}
