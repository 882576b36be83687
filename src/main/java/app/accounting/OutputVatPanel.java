/*
 * Builds the form for output VAT settings on the PARIVA row keyed by CODIGO, the same table
 * InputVatPanel edits but through its own columns. The constructor creates the widgets and makes
 * the dialog resizable; bindFields then binds them and registers lookups and accounts, and
 * buildLayout spreads them over two tabs. Both methods check CompanySettings.isEnabled(), so the
 * accounts, journal, concepts and entry registration appear only when it is true. Withholding
 * percent, collections, numbering errors, tax type and the default rectification reason are bound
 * and shown in both modes.
 */
package app.accounting;

/** Panel de configuración para IVA repercutido.
 */
class OutputVatPanel extends GridTab {
	private ValidatedTextField discountAccount;
	private ValidatedTextField discountAccountName;
	private ValidatedTextField financeAccount;
	private ValidatedTextField financeAccountName;
	private ValidatedTextField withholdingAccount;
	private ValidatedTextField withholdingAccountName;
	private ValidatedTextField intraVatAccount;
	private ValidatedTextField intraVatAccountName;
	private ValidatedTextField reverseNationalAccount;
	private ValidatedTextField reverseNationalAccountName;
	private ValidatedTextField reverseImportAccount;
	private ValidatedTextField reverseImportAccountName;
	private ValidatedTextField reverseIntraAccount;
	private ValidatedTextField reverseIntraAccountName;
	private ValidatedTextField diary;
	private ValidatedTextField diaryName;
	private ValidatedTextField invoiceConcept;
	private ValidatedTextField invoiceConceptName;
	private ValidatedTextField creditConcept;
	private ValidatedTextField creditConceptName;
	/**
	 * Facturae tax type code, paired with table TAXTYPES for its name and used in both modes.
	 */
	private ValidatedTextField taxType;
	private ValidatedTextField taxTypeName;
	/**
	 * Withholding percentage, bound to PORRET and shown with a % suffix.
	 */
	private DecimalField withholdingPercent;
	private ObjectCheckBox registerEntries;
	private ObjectCheckBox registerCollections;
	private ObjectCheckBox noNumberErrors;
	/**
	 * Default reason text for rectifying invoices, bound to RECTIFMR and shown alone on the second
	 * tab.
	 */
	private MultiLineField rectifReason;

	/**
	 * Owning frame; its config field supplies the settings for the account fields.
	 */
	final OutputVatDialog dialog;

	OutputVatPanel(OutputVatDialog sb) {
		super(sb,"PARIVA", "Configuración de IVA repercutido");
		this.dialog=sb;

		// AccountField reads sb.config here, so OutputVatDialog must assign config before
		// constructing this panel.
		discountAccount=new AccountField(sb.config);
		discountAccountName=new ValidatedTextField(40);
		financeAccount=new AccountField(sb.config);
		financeAccountName=new ValidatedTextField(40);
		withholdingAccount=new AccountField(sb.config);
		withholdingAccountName=new ValidatedTextField(40);
		intraVatAccount=new AccountField(sb.config);
		intraVatAccountName=new ValidatedTextField(40);
		reverseNationalAccount=new AccountField(sb.config);
		reverseNationalAccountName=new ValidatedTextField(40);
		reverseImportAccount=new AccountField(sb.config);
		reverseImportAccountName=new ValidatedTextField(40);
		reverseIntraAccount=new AccountField(sb.config);
		reverseIntraAccountName=new ValidatedTextField(40);
		diary=new IntegerField(2);
		diaryName=new ValidatedTextField(30);
		invoiceConcept=new IntegerField(3);
		invoiceConceptName=new ValidatedTextField(15);
		creditConcept=new IntegerField(3);
		creditConceptName=new ValidatedTextField(15);
		taxType=new ValidatedTextField(2);
		taxTypeName=new ValidatedTextField(30);
		withholdingPercent=new DecimalField(4,2);
		registerEntries=new ObjectCheckBox("Registrar asientos");
		registerCollections=new ObjectCheckBox("Registrar cobros");
		noNumberErrors=new ObjectCheckBox("No permitir errores en numeración");
		rectifReason=new MultiLineField();
		sb.setResizable(true);
		setCloseOnSave(true);
		// Binding needs the widgets created above, and the layout places the same bound objects,
		// so this order is required.
		bindFields();
		buildLayout();
	}

	private void bindFields() {
		DataRow av=getRecord();
		av.addColumn("CODIGO");
		// PORRET, REGCOB and ERRNUMR are bound in both modes; the accounting columns below use the
		// R suffix where InputVatPanel uses S, such as DIARIOR against DIARIOS.
		av.setColumn("PORRET",withholdingPercent);
		av.setColumn("REGCOB",registerCollections);
		av.setColumn("ERRNUMR",noNumberErrors);
		// This check has to match the one in buildLayout; otherwise a field could be shown
		// without being bound, or bound without being shown.
		if(CompanySettings.isEnabled()) {
			av.setColumn("DIARIOR",diary);
			av.setColumn("RETFISR",withholdingAccount);
			av.setColumn("INTRAREP",intraVatAccount);
			av.setColumn("ISPRNACION",reverseNationalAccount);
			av.setColumn("ISPRIMPORT",reverseImportAccount);
			av.setColumn("ISPRINTRA",reverseIntraAccount);
			av.setColumn("DPPAGOR",discountAccount);
			av.setColumn("GASFINR",financeAccount);
			av.setColumn("CONPOSR",invoiceConcept);
			av.setColumn("CONNEGR",creditConcept);
			av.setColumn("REGASIR",registerEntries);
		}
		// RECTIFMR and TAXTYPE are also bound in both modes, after the accounting block.
		av.setColumn("RECTIFMR",rectifReason);
		av.setColumn("TAXTYPE",taxType);
		setPrimaryKey("CODIGO");
		setCaption(withholdingPercent,"Porcentaje de retención fiscal");
		// The tax type lookup sits outside the isEnabled check because its field is bound and
		// shown in both modes.
		addKeyLookupPair(taxType,taxTypeName,"TAXTYPES","Facturae: tipo de impuesto");
		if(CompanySettings.isEnabled()) {
			// Each caption string feeds both the registry entry and setCaption, so the two always
			// read the same.
			String s1="Cuenta de descuento pronto pago";
			AccountRegistry.registerBasicAccount(this,discountAccount,discountAccountName,s1);
			setCaption(discountAccount,s1);
			String s2="Cuenta de gastos financieros";
			AccountRegistry.registerBasicAccount(this,financeAccount,financeAccountName,s2);
			setCaption(financeAccount,s2);
			String s3="Cuenta de retención fiscal";
			AccountRegistry.registerBasicAccount(this,withholdingAccount,withholdingAccountName,s3);
			setCaption(withholdingAccount,s3);
			String s4="Cuenta de IVA intracomunitario";
			AccountRegistry.registerBasicAccount(this,intraVatAccount,intraVatAccountName,s4);
			setCaption(intraVatAccount,s4);
			String s627="Inversión de sujeto pasivo nacional";
			AccountRegistry.registerBasicAccount(this,reverseNationalAccount,reverseNationalAccountName,s627);
			setCaption(reverseNationalAccount,s627);
			String s628="Inversión de sujeto pasivo de importación";
			AccountRegistry.registerBasicAccount(this,reverseImportAccount,reverseImportAccountName,s628);
			setCaption(reverseImportAccount,s628);
			String s629="Inversión de sujeto pasivo intracomunitario";
			AccountRegistry.registerBasicAccount(this,reverseIntraAccount,reverseIntraAccountName,s629);
			setCaption(reverseIntraAccount,s629);
			String s8="Diario";
			addKeyLookupPair(diary,diaryName,"TDIARIOS",s8);
			setCaption(diary,s8);
			String s9="Concepto de facturas";
			addKeyLookupPair(invoiceConcept,invoiceConceptName,"CONCONT",s9);
			setCaption(invoiceConcept,s9);
			String s10="Concepto de abonos";
			addKeyLookupPair(creditConcept,creditConceptName,"CONCONT",s10);
			setCaption(creditConcept,s10);
		}
	}

	/**
	 * Shows the accounting fields only when CompanySettings is enabled, matching the columns bound
	 * in bindFields.
	 */
	private void buildLayout() {
		// The journal row appears only when enabled, but the withholding percent always follows
		// it, so with accounting off the form opens at Retención fiscal.
		GridFormPanel fv1=new GridFormPanel();
		if(CompanySettings.isEnabled())
			fv1.addFieldWithExtra("Diario:",diary,diaryName);
		fv1.addFieldWithText("Retención fiscal:",withholdingPercent,"%");
		if(CompanySettings.isEnabled()) {
			fv1.addVerticalSpace(8);
			fv1.addFieldWithExtra("Cuenta de retención fiscal:",withholdingAccount,withholdingAccountName);
			fv1.addFieldWithExtra("Cuenta de descuento pronto pago:",discountAccount,discountAccountName);
			fv1.addFieldWithExtra("Cuenta de gastos financieros:",financeAccount,financeAccountName);
			fv1.addFieldWithExtra("Cuenta de IVA intracomunitario:",intraVatAccount,intraVatAccountName);
			fv1.addVerticalSpace(8);
			fv1.addFieldWithExtra("Inversión de sujeto pasivo nacional:",reverseNationalAccount,reverseNationalAccountName);
			// The '' labels act as ditto marks for the national reverse-charge label above.
			fv1.addFieldWithExtra("''  importación:",reverseImportAccount,reverseImportAccountName);
			fv1.addFieldWithExtra("''  intracomunitario:",reverseIntraAccount,reverseIntraAccountName);
			fv1.addVerticalSpace(8);
			fv1.addFieldWithExtra("Concepto de facturas:",invoiceConcept,invoiceConceptName);
			fv1.addFieldWithExtra("Concepto de abonos:",creditConcept,creditConceptName);
			// The entry registration checkbox closes the accounting block, just before the
			// checkboxes shown in both modes.
			fv1.addFieldRow("",registerEntries);
		}
		fv1.addFieldRow("",registerCollections);
		fv1.addFieldRow("",noNumberErrors);
		fv1.addVerticalSpace(8);
		fv1.addFieldWithExtra("Tipo de impuesto (Facturae):",taxType,taxTypeName);

		// The first tab holds every row built above; the second holds only the multi-line
		// rectification reason, with no label.
		TabbedPane tab1=new TabbedPane();
		tab1.addTab("Datos",fv1);
		tab1.addTab("Rectificativas - Motivo por defecto",rectifReason);
		getContentContainer().add(tab1);
	}
}
