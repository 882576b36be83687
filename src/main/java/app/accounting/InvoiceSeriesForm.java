/*
 * Maintains invoice series for one of two IVA registers, chosen by the owner dialog's code:
 * IVASREP gives the issued-invoice variant and any other code gives the received one. That code
 * decides which option items, checkboxes and text fields the constructor creates, which columns
 * bindFields maps, which rules addRules installs and which panels buildLayout shows, so all of
 * these branches must stay in step. Saving an existing series compares its type columns with the
 * saved data and asks for confirmation when the register already holds rows with that series.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectUtil;

public class InvoiceSeriesForm extends FormTab {
	private ValidatedTextField counterpart;
	private ValidatedTextField code;
	private ValidatedTextField name;
	private ValidatedTextField counterpartLookup;
	private OptionGroup invoiceType;
	private OptionGroup recordType;
	private OptionGroup operationType;
	private OptionGroup property;
	private ObjectCheckBox usedGoodsRegime;
	private ObjectCheckBox reverseCharge;
	/**
	 * nonTaxableLocation and spainWarehouse, like taxTypes, taxTypesDetail, siiDescription,
	 * legalText and ivaRegime369, are created only for IVASREP and stay null otherwise.
	 */
	private ObjectCheckBox nonTaxableLocation;
	private ObjectCheckBox spainWarehouse;
	/**
	 * agriculturalRegime and autoInvoice are created only in the received branch and stay null for
	 * IVASREP.
	 */
	private ObjectCheckBox agriculturalRegime;
	private ObjectCheckBox autoInvoice;
	private ObjectCheckBox customsDua;
	private ObjectCheckBox exempt;
	private ObjectCheckBox services;
	private ObjectCheckBox siiIncluded;
	private OptionGroup ivaRegime369;
	private ValidatedTextField taxTypes;
	private ValidatedTextField taxTypesDetail;
	private MultiLineField siiDescription;
	private MultiLineField legalText;
    /**
     * Owning dialog; its code picks the variant, its title labels the confirmation prompt, its
     * source feeds the counterpart field, and it holds the shared SII dialog.
     */
    final IvaRegistryDialog owner;
	private DecimalField ivaRate1;
	private DecimalField ivaRate2;
	private DecimalField ivaRate3;
	private DecimalField ivaRate4;
	
	protected InvoiceSeriesForm(IvaRegistryDialog owner) {
		super(owner, owner.code, owner.title);
		this.owner = owner;
		code = new ValidatedTextField(2);
		name = new ValidatedTextField(30);
		counterpart = new AccountField(this.owner.source);
		counterpartLookup = new ValidatedTextField(40);
		invoiceType = new OptionGroup("Tipo de factura");
		recordType = new OptionGroup("Tipo de registro");
		operationType = new OptionGroup("Tipo de operación");
		property = new OptionGroup(false);
		usedGoodsRegime = new ObjectCheckBox("Régimen especial de bienes usados");
		customsDua = new ObjectCheckBox("Importación con DUA");
		exempt = new ObjectCheckBox("Exento");
		services = new ObjectCheckBox("Prestación de servicios");
		siiIncluded = new ObjectCheckBox("Incluir en el suministro inmediato de información (SII)");
		ivaRate1 = new DecimalField(2, -1, false);
		ivaRate2 = new DecimalField(2, -1, false);
		ivaRate3 = new DecimalField(2, -1, false);
		ivaRate4 = new DecimalField(2, -1, false);
		enableSearch(true);
		invoiceType.refresh();
		// Normal, corrective and deferred invoice types exist in both variants; Tickets is added
		// only for issued series.
		invoiceType.addItem("Normal", "N");
		invoiceType.addItem("Rectificativa", "R");
		invoiceType.addItem("Diferida", "D");
		recordType.refresh();
		operationType.refresh();
		
		// Exact match on IVASREP; every other code falls into the received branch, and the assert
		// below is checked only when assertions are enabled.
		if(owner.code.equals("IVASREP")) {
			invoiceType.addItem("Tickets", "T");
			recordType.addItem("Facturas expedidas", "V");
			recordType.addItem("Bienes de inversión", "B");
			recordType.addItem("Determinadas op. intracomunitarias", "I");
			operationType.addItem("Nacional", "N");
			operationType.addItem("Exportación", "X");
			operationType.addItem("Entrega intracomunitaria", "I");
			reverseCharge = new ObjectCheckBox("Operaciones no sujetas o con inversión del sujeto pasivo");
			nonTaxableLocation = new ObjectCheckBox("Operaciones no sujetas por reglas de localización");
			taxTypes = new ValidatedTextField(2);
			taxTypesDetail = new ValidatedTextField(30);
			legalText = new MultiLineField();
			siiDescription = new MultiLineField();
			ivaRegime369 = new OptionGroup(false);
			ivaRegime369.addItem("Unión", "U");
			ivaRegime369.addItem("Exterior", "X");
			ivaRegime369.addItem("Importación", "I");
			spainWarehouse = new ObjectCheckBox("Almacén en España (modelo 369 - régimen unión)");
			
		} else {
			assert owner.code.equals("IVASSOP");
			recordType.addItem("Facturas recibidas", "C");
			recordType.addItem("Bienes de inversión", "B");
			recordType.addItem("Determinadas op. intracomunitarias", "I");
			operationType.addItem("Nacional", "N");
			operationType.addItem("Importación", "X");
			operationType.addItem("Adquisición intracomunitaria", "I");
			reverseCharge = new ObjectCheckBox("Inversión del sujeto pasivo");
			agriculturalRegime = new ObjectCheckBox("Régimen especial de agricultura, ganadería y pesca");
			autoInvoice = new ObjectCheckBox("Calcular documento automáticamente (autofactura)");
		}
		
		property.addItem("Alquiler" , "A");
		property.addItem("Transmisión" , "T");
	}
	
	/**
	 * Binds columns first, then installs key, search and validation rules; subclasses can change
	 * either step through the protected bindFields and addRules.
	 */
	final void bindRecord() {
		DataRow record = getRecord();
		bindFields(record);
		addRules();
	}
	
	protected void bindFields(DataRow record) {
		record.setColumn("CODIGO", code);
		record.setColumn("NOMBRE", name);
		// CONTRAP is mapped only when company settings are enabled, the same test that guards its
		// account rule in addRules and its row in the header.
		if(CompanySettings.isEnabled()) {
			record.setColumn("CONTRAP", counterpart);
		}
		record.setColumn("TIPOFAC", invoiceType);
		record.setColumn("TIPOREG", recordType);
		record.setColumn("TIPOPER", operationType);
		record.setColumn("INMUEBLE", property);
		record.setColumn("EXENTO", exempt);
		record.setColumn("ISP", reverseCharge);
		record.setColumn("SERVICIOS", services);
		record.setColumn("SIIOK", siiIncluded);
		// Each branch binds the fields its variant created in the constructor, plus REBU or DUA,
		// whose checkboxes exist in both variants but are bound in only one.
		if(owner.code.equals("IVASREP")) {
			record.setColumn("NSRLOC", nonTaxableLocation);
			record.setColumn("REBU", usedGoodsRegime);
			record.setColumn("TAXTYPE", taxTypes);
			record.setColumn("TXTLEGAL", legalText);
			record.setColumn("SIIDESCRIP", siiDescription);
			record.setColumn("IVA369", ivaRegime369);
			record.setColumn("ALMESPANYA", spainWarehouse);			
		} else {
			record.setColumn("DUA", customsDua);
			record.setColumn("AGYP", agriculturalRegime);
			record.setColumn("DOCAUTO", autoInvoice);
		}
		record.setColumn("IVAPOR1", ivaRate1);
		record.setColumn("IVAPOR2", ivaRate2);
		record.setColumn("IVAPOR3", ivaRate3);
		record.setColumn("IVAPOR4", ivaRate4);
	}
	
	protected void addRules() {
		setPrimaryKey("CODIGO");
		addSearchColumn("CODIGO,NOMBRE");
		requireField(name, "Nombre");
		if(CompanySettings.isEnabled()) {
			AccountRegistry.registerBasicAccount(this, counterpart, counterpartLookup, "Contrapartida");
		}
		
		if(owner.code.equals("IVASREP")) {
			addIssuedRules();
		} else {
			addReceivedRules();
		}
		
		handleTransfer(operationType, () -> {		
			if("I".equals(recordType.getObject()) && !"I".equals(operationType.getObject())) {
				throw new SQLException("En las determinadas operaciones intracomunitarias el tipo de operación también debe ser intracomunitario.");
			}
		});
	}

	private void addIssuedRules() {
		handleTransfer(recordType, () -> {
			// A deferred invoice type D passes only with record type V and operation type N; for
			// example D with record B, or D with V and operation X, throws.
			if("D".equals(invoiceType.getObject())) {				
				if(!"V".equals(recordType.getObject()) || !"N".equals(operationType.getObject())) {
					throw new SQLException("Los registros de facturas diferidas sólo pueden ser facturas expedidas nacionales.");
				}
			}
		});
		
		handleResult(() -> {
			// Reverse charge and the used-goods regime are mutually exclusive for issued series.
			if(reverseCharge.isSelected() && usedGoodsRegime.isSelected()) {
				throw new SQLException("Las operaciones no sujetas o de inversión del sujeto pasivo no pueden pertenecer al régimen especial de bienes usados.");
			}
		});
		
		setFieldValue(spainWarehouse, true);
		// Links the Facturae tax-type code to its description field, looked up in TAXTYPES.
		addKeyLookupPair(taxTypes, taxTypesDetail, "TAXTYPES", "Facturae: tipo de impuesto");
	}

	private void addReceivedRules() {
		handleTransfer(recordType, () -> {
			// Same deferred-invoice rule as the issued variant, but the allowed record type is C;
			// for a D invoice, record C with operation N is the only accepted mix.
			if("D".equals(invoiceType.getObject())) {				
				if(!"C".equals(recordType.getObject()) || !"N".equals(operationType.getObject())) {
					throw new SQLException("Los registros de facturas diferidas sólo pueden ser facturas recibidas nacionales.");
				}
			}
		});
		
		handleResult(() -> {
			// Reverse charge cannot be combined with customs DUA import on received series.
			if(reverseCharge.isSelected() && customsDua.isSelected()) {
				throw new SQLException("La inversión del sujeto pasivo no puede ser importación con DUA.");
			}
		});
	}
	
	final void buildLayout() {
		JPanel panel = buildMainPanel();
		JComponent container = panel;
		// Only issued series get tabs, which add the Facturae legal text and SII description
		// editors next to the data panel; received series show the panel directly.
		if(owner.code.equals("IVASREP")) {
			container = wrapInTabs(panel);
		}
		
		getContentContainer().add(buildHeaderPanel(), BorderLayout.NORTH);
		getContentContainer().add(container, BorderLayout.CENTER);
	}

	private JPanel buildMainPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		// The tax panel with property, model 369 regime and tax type goes on top only for issued
		// series.
		if(owner.code.equals("IVASREP")) {
			panel.add(buildTaxPanel(), BorderLayout.NORTH);			
		}
		panel.add(buildFlagsPanel(), BorderLayout.WEST);
		panel.add(buildRatesPanel(), BorderLayout.CENTER);
		
		LinearPanel linear = new LinearPanel(false);
		linear.add(invoiceType);
		linear.add(recordType);
		linear.add(operationType, 1);
		
		JPanel container = new JPanel(new BorderLayout());
		container.add(panel, BorderLayout.NORTH);
		container.add(linear, BorderLayout.CENTER);
		return container;
	}

	private GridFormPanel buildHeaderPanel() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldRow("Serie:", code);
		panel.addLabel(" Nombre:");
		panel.addComponent(name);
		panel.addLabel("");
		panel.addComponent(exempt);
		if(CompanySettings.isEnabled()) {
			// Keyboard navigation from name to counterpart is installed only when the counterpart
			// row is shown.
			SwingStyle.installKeyNavigation(name, new JComponent[] { counterpart });
			panel.addFieldWithExtra("Contrapartida:", counterpart, counterpartLookup);
		}
		// Received series show the property choice here; issued series show it in the tax panel
		// instead, so it appears once in either variant.
		if(owner.code.equals("IVASSOP")) {
			panel.addVerticalSpace(2);
			panel.addFieldRow("Inmuebles:", property);
		}
		return panel;
	}
	
	private GridFormPanel buildTaxPanel() {
		// Used only for IVASREP, since it adds ivaRegime369, spainWarehouse and taxTypes, which
		// are null in the received variant.
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldRow("Inmuebles:", property);
		panel.addFieldRow("Régimen modelo 369:", ivaRegime369);
		panel.addFieldRow("", spainWarehouse);
		panel.addVerticalSpace(4);
		panel.addFieldWithExtra("Tipo de impuesto:", taxTypes, taxTypesDetail);		
		panel.addLabel("(Facturae)");
		return panel;
	}
	
	private TabbedPane wrapInTabs(JComponent panel) {
		TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.addTab("Datos", panel);
		tabbedPane.addTab("Facturae - texto legal", legalText);
		tabbedPane.addTab("SII - descrip. operación", siiDescription);
		return tabbedPane;
	}
	
	private GridFormPanel buildRatesPanel() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder("Tipos IVA especiales"));
		panel.addFieldWithText("1:", ivaRate1, "%");
		panel.addFieldWithText("2:", ivaRate2, "%");
		panel.addFieldWithText("3:", ivaRate3, "%");
		panel.addFieldWithText("4:", ivaRate4, "%");
		return panel;
	}
	
	protected GridFormPanel buildFlagsPanel() {
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		// reverseCharge exists in both variants; the rows that follow switch per variant to the
		// checkboxes created for it.
		panel.addComponentRow(reverseCharge);
		panel.addLabel("    ");
		if(owner.code.equals("IVASREP")) {
			panel.addComponentRow(nonTaxableLocation);
			panel.addComponentRow(usedGoodsRegime);
		}else {
			panel.addComponentRow(customsDua);
		}
		
		panel.addComponentRow(services);
		if(owner.code.equals("IVASSOP")) {
			panel.addComponentRow(agriculturalRegime);
			panel.addComponentRow(autoInvoice);
		}
		panel.addComponentRow(siiIncluded);
		panel.addLabel("    ");
		return panel;
	}
	
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if(!isNewRecord()) {
			DataRow record = getRecord();
			DataRow savedData = getSavedData();
			// A change in the exempt flag, invoice type, record type or operation type against the
			// saved data counts as a type change; edits to name or rates do not trigger the check.
			if(!ObjectUtil.equal(record.getValueByName("EXENTO"), savedData.getValueByName("EXENTO")) || !ObjectUtil.equal(record.getValueByName("TIPOFAC"), savedData.getValueByName("TIPOFAC"))
				|| !ObjectUtil.equal(record.getValueByName("TIPOREG"), savedData.getValueByName("TIPOREG")) || !ObjectUtil.equal(record.getValueByName("TIPOPER"), savedData.getValueByName("TIPOPER")))
			{
				// ask only when IVA records already use this series
				if(seriesInUse()) {
					boolean answer = Dialogs.confirm(getContext(), owner.title, "Existen registros de IVA con la serie " + 
							record.getValueByName("CODIGO") + ".\n\n¿Seguro que quiere modificar el tipo de la serie?", "Sí", "No", Dialogs.DEFAULT_OPTION);
					// Answering No returns before super.save, so nothing is saved.
					if(!answer) return;
				}
			}
		}
		
		super.save();
	}
	
	// true when the IVA register already has records with this series
	private boolean seriesInUse() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// A one-element array lets the lambda set the result, since captured locals must be
		// effectively final.
		final boolean[] hasRows = { false };
		executeQuery(() -> {
			// The table name comes from the owner code: IVASREP gives substring REP and table
			// IVAREP, IVASSOP gives IVASOP; the series code is bound as the only parameter.
			try(PreparedStatement invoices = getConnection().prepareStatement("SELECT SERIE FROM IVA" + owner.code.substring(4) + " ORDER BY SERIE INDEX SERIE=?")) {
				invoices.setObject(1, code.getObject());
				invoices.setFetchSize(1);
				ResultSet result = invoices.executeQuery();
				// next() is true when at least one row matches; the try block closes the statement
				// afterwards.
				hasRows[0] = result.next();
			}
		});
		return hasRows[0];
	}
	
	@Override
	public void beforeSave() {
		// Runs only for an existing record with a complete key; new or partly keyed records open
		// no dialog.
		if(!isNewRecord() && !isKeyIncomplete()) {
			// The SII send dialog is created once and cached on the owner, so later calls reuse it
			// and only refresh the series code and name before showing it.
			if(owner.siiDialog == null) {
				owner.siiDialog = new SiiSendDialog(owner);

			}
			owner.siiDialog.serieInput.setObject(code.getObject());
			owner.siiDialog.serieDesc.setObject(name.getObject());
			owner.siiDialog.show();
		}
	}
}
