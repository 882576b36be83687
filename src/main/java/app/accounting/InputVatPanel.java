/*
 * Builds the form for input VAT settings on a row of the PARIVA table keyed by CODIGO, hosted by
 * an InputVatDialog whose CompanySettings configure the account fields. The constructor creates
 * every widget, then bindFields ties each widget to a column and to its lookup or account
 * registration, and buildLayout places them. Both methods follow the same
 * CompanySettings.isEnabled() check, so the accounting widgets are bound and shown together or not
 * at all. After a record loads, afterLoad counts IVASOP rows to decide whether the surcharge
 * option can be changed.
 */
package app.accounting;
import java.sql.SQLException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Panel de configuración para IVA soportado.
 */
class InputVatPanel extends GridTab {
	/**
	 * Each account code field below has a matching name field, and bindFields links the two
	 * through AccountRegistry when accounting is enabled.
	 */
	private ValidatedTextField discountAccount;
	private ValidatedTextField discountAccountName;
	private ValidatedTextField financeAccount;
	private ValidatedTextField financeAccountName;
	private ValidatedTextField withholdingAccount;
	private ValidatedTextField withholdingAccountName;
	private ValidatedTextField ivaReccAccount;
	private ValidatedTextField ivaReccAccountName;
	private ValidatedTextField importIvaAccount;
	private ValidatedTextField importIvaAccountName;
	private ValidatedTextField duaAccount;
	private ValidatedTextField duaAccountName;
	private ValidatedTextField intraIvaAccount;
	private ValidatedTextField intraIvaAccountName;
	private ValidatedTextField nationalSubjectAccount;
	private ValidatedTextField nationalSubjectAccountName;
	private ValidatedTextField intraSubjectAccount;
	private ValidatedTextField intraSubjectAccountName;
	private ValidatedTextField importSubjectAccount;
	private ValidatedTextField importSubjectAccountName;
	/**
	 * Journal code and its name, paired through addKeyLookupPair with table TDIARIOS.
	 */
	private ValidatedTextField diary;
	private ValidatedTextField diaryName;
	/**
	 * Invoice and credit concepts are both paired against the same CONCONT table, so they pick
	 * from one list of concepts.
	 */
	private ValidatedTextField invoiceConcept;
	private ValidatedTextField invoiceConceptName;
	private ValidatedTextField creditConcept;
	private ValidatedTextField creditConceptName;
	/**
	 * Deductible VAT proration, shown with a % suffix and bound to PRORRATA in both modes.
	 */
	private DecimalField prorrata;
	private ObjectCheckBox registerEntries;
	private ObjectCheckBox registerPayments;
	private ObjectCheckBox warnNumbering;
	/**
	 * Enabled or disabled by afterLoad from the IVASOP row count.
	 */
	private ObjectCheckBox surchargeEquivalence;
	/**
	 * Stored in AVIDUPS: TRUE selects the check on subject, document, date and invoice total,
	 * FALSE the looser check on subject and total only.
	 */
	private OptionGroup duplicateCheck;

	/**
	 * Owning frame; its config field supplies the settings for the account fields.
	 */
	final InputVatDialog dialog;

	InputVatPanel(InputVatDialog sb) {
		super(sb,"PARIVA", "Configuración de IVA soportado");
		this.dialog=sb;

		// AccountField reads sb.config here, so InputVatDialog must assign config before
		// constructing this panel or the fields would get null.
		discountAccount=new AccountField(sb.config);
		discountAccountName=new ValidatedTextField(40);
		financeAccount=new AccountField(sb.config);
		financeAccountName=new ValidatedTextField(40);
		withholdingAccount=new AccountField(sb.config);
		withholdingAccountName=new ValidatedTextField(40);
		ivaReccAccount=new AccountField(sb.config);
		ivaReccAccountName=new ValidatedTextField(40);
		importIvaAccount=new AccountField(sb.config);
		importIvaAccountName=new ValidatedTextField(40);
		duaAccount=new AccountField(sb.config);
		duaAccountName=new ValidatedTextField(40);
		intraIvaAccount=new AccountField(sb.config);
		intraIvaAccountName=new ValidatedTextField(40);
		nationalSubjectAccount=new AccountField(sb.config);
		nationalSubjectAccountName=new ValidatedTextField(40);
		importSubjectAccount=new AccountField(sb.config);
		importSubjectAccountName=new ValidatedTextField(40);
		intraSubjectAccount=new AccountField(sb.config);
		intraSubjectAccountName=new ValidatedTextField(40);
		diary=new IntegerField(2);
		diaryName=new ValidatedTextField(30);
		invoiceConcept=new IntegerField(3);
		invoiceConceptName=new ValidatedTextField(15);
		creditConcept=new IntegerField(3);
		creditConceptName=new ValidatedTextField(15);
		prorrata=new DecimalField(4,2,false);
		registerEntries=new ObjectCheckBox("Registrar asientos");
		registerPayments=new ObjectCheckBox("Registrar pagos");
		warnNumbering=new ObjectCheckBox("Avisar si la numeración es incorrecta");
		surchargeEquivalence=new ObjectCheckBox("Empresa sujeta a recargo de equivalencia");
		duplicateCheck=new OptionGroup(false);
		setCloseOnSave(true);
		// The first entry, TRUE, is the stricter four-part duplicate check; FALSE is the two-part
		// one.
		duplicateCheck.addItem("Sujeto, documento, fecha y total factura",Boolean.TRUE);
		duplicateCheck.addItem("Sujeto y total factura",Boolean.FALSE);
		// bindFields passes these widget objects to the record, so it must run after every widget
		// above exists; buildLayout then places the same objects.
		bindFields();
      buildLayout();
	}

	/**
	 * Same split as the output panel: the accounting columns are bound only when
	 * CompanySettings.isEnabled(). This has to match the layout in buildLayout.
	 */
	private void bindFields() {
		// CODIGO is added as a plain column with no widget and becomes the primary key below.
		DataRow av=getRecord();
		av.addColumn("CODIGO");
		// The column names here mostly end in S (DIARIOS, RETFISS, DPPAGOS, CONPOSS, REGASIS),
		// while OutputVatPanel binds the R-suffixed counterparts in the same PARIVA table.
		if(CompanySettings.isEnabled()) {
			av.setColumn("DIARIOS",diary);
			av.setColumn("RETFISS",withholdingAccount);
			av.setColumn("DPPAGOS",discountAccount);
			av.setColumn("GASFINS",financeAccount);
			av.setColumn("IVARECC",ivaReccAccount);
			av.setColumn("IVAIMPORT",importIvaAccount);
			av.setColumn("TRDUDAT",duaAccount);
			av.setColumn("INTRASOP",intraIvaAccount);
			av.setColumn("ISPSNACION",nationalSubjectAccount);
			av.setColumn("ISPSIMPORT",importSubjectAccount);
			av.setColumn("ISPSINTRA",intraSubjectAccount);
			av.setColumn("CONPOSS",invoiceConcept);
			av.setColumn("CONNEGS",creditConcept);
			av.setColumn("REGASIS",registerEntries);
		}
		// These five columns are bound in both modes, so a company without accounting still edits
		// payments, surcharge, proration, numbering warnings and duplicate checking.
		av.setColumn("REGPAG",registerPayments);
		av.setColumn("REQUIV",surchargeEquivalence);
		av.setColumn("PRORRATA",prorrata);
		av.setColumn("AVINUMS",warnNumbering);
		av.setColumn("AVIDUPS",duplicateCheck);
		setPrimaryKey("CODIGO");
		setCaption(prorrata,"Prorrata de IVA deducible");
		if(CompanySettings.isEnabled()) {
			// Each caption string is used both for the registry entry and for setCaption, so the
			// two always read the same.
			String s1="Cuenta de descuento pronto pago";
			AccountRegistry.registerBasicAccount(this,discountAccount,discountAccountName,s1);
			setCaption(discountAccount,s1);
			String s2="Cuenta de gastos financieros";
			AccountRegistry.registerBasicAccount(this,financeAccount,financeAccountName,s2);
			setCaption(financeAccount,s2);
			String s3="Cuenta de retención fiscal";
			AccountRegistry.registerBasicAccount(this,withholdingAccount,withholdingAccountName,s3);
			setCaption(withholdingAccount,s3);
			String s4="Cuenta de IVA con RECC";
			AccountRegistry.registerBasicAccount(this,ivaReccAccount,ivaReccAccountName,s4);
			setCaption(ivaReccAccount,s4);
			String s5="Cuenta de IVA de importación";
			AccountRegistry.registerBasicAccount(this,importIvaAccount,importIvaAccountName,s5);
			setCaption(importIvaAccount,s5);
			String s6="Pago DUA directo a Hacienda";
			AccountRegistry.registerBasicAccount(this,duaAccount,duaAccountName,s6);
			setCaption(duaAccount,s6);
			String s7="Cuenta de IVA intracomunitario";
			AccountRegistry.registerBasicAccount(this,intraIvaAccount,intraIvaAccountName,s7);
			setCaption(intraIvaAccount,s7);
			String s628="Inversión de sujeto pasivo nacional";
			AccountRegistry.registerBasicAccount(this,nationalSubjectAccount,nationalSubjectAccountName,s628);
			setCaption(nationalSubjectAccount,s628);
			String s629="Inversión de sujeto pasivo importación";
			AccountRegistry.registerBasicAccount(this,importSubjectAccount,importSubjectAccountName,s629);
			setCaption(importSubjectAccount,s629);
			String s630="Inversión de sujeto pasivo intracomunitario";
			AccountRegistry.registerBasicAccount(this,intraSubjectAccount,intraSubjectAccountName,s630);
			setCaption(intraSubjectAccount,s630);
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
    * The layout follows the same CompanySettings.isEnabled() split as bindFields. Only the way the
    * payments checkbox is added changes between the two branches.
    */
   private void buildLayout() {
      // Rows appear in the order added; the vertical spaces split the account block, the
      // reverse-charge trio and the concepts.
      GridFormPanel fv=new GridFormPanel();
		if(CompanySettings.isEnabled()) {
			fv.addFieldWithExtra("Diario:",diary,diaryName);
			fv.addFieldWithExtra("Cuenta de retención fiscal:",withholdingAccount,withholdingAccountName);
			fv.addFieldWithExtra("Cuenta de descuento pronto pago:",discountAccount,discountAccountName);
			fv.addFieldWithExtra("Cuenta de gastos financieros:",financeAccount,financeAccountName);
			fv.addFieldWithExtra("Cuenta de IVA con r.e. criterio caja:",ivaReccAccount,ivaReccAccountName);
			fv.addFieldWithExtra("Cuenta de IVA de importación:",importIvaAccount,importIvaAccountName);
			fv.addFieldWithExtra("Pago DUA directo a Hacienda:",duaAccount,duaAccountName);
			fv.addFieldWithExtra("Cuenta de IVA intracomunitario:",intraIvaAccount,intraIvaAccountName);
			fv.addVerticalSpace(8);
			fv.addFieldWithExtra("Inversión de sujeto pasivo nacional:",nationalSubjectAccount,nationalSubjectAccountName);
			// The '' labels act as ditto marks for the national reverse-charge label above, so
			// these rows read as its import and intra-community variants.
			fv.addFieldWithExtra("''  importación:",importSubjectAccount,importSubjectAccountName);
			fv.addFieldWithExtra("''  intracomunitario:",intraSubjectAccount,intraSubjectAccountName);
			fv.addVerticalSpace(8);
			fv.addFieldWithExtra("Concepto de facturas:",invoiceConcept,invoiceConceptName);
			fv.addFieldWithExtra("Concepto de abonos:",creditConcept,creditConceptName);
		}
		// Proration is placed between the two isEnabled blocks, so it follows the concepts when
		// accounting is on and is the first row when it is off.
		fv.addFieldWithText("Prorrata de IVA deducible:",prorrata,"%");
		if(CompanySettings.isEnabled()) {
			fv.addFieldRow("",registerEntries);
			fv.addLabeledComponent("",registerPayments);
		} else
			fv.addFieldRow("",registerPayments);
		// Surcharge, numbering warning and duplicate check rows are shown in both modes, matching
		// their unconditional bindings.
		fv.addFieldRow("",surchargeEquivalence);
		fv.addFieldRow("",warnNumbering);
		fv.addFieldRow("Comprobar duplicados mediante:",duplicateCheck);
      getContentContainer().add(fv);
   }

	@Override
	public void afterLoad() throws SQLException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The lambda cannot declare checked exceptions, so any Throwable is passed through
		// sneakyThrow and rethrown from the lambda as is.
		executeQuery(() -> {
			try (PreparedStatement stmt=getConnection().prepareStatement("SELECT COUNT FROM IVASOP")) {
				ResultSet q=stmt.executeQuery();
				// The count is read from the first row of the result.
				q.next();
				// The option stays editable only while IVASOP is empty: a count of 0 enables the
				// checkbox, a count of 3 disables it.
				surchargeEquivalence.setEnabled(q.getInt("COUNT")==0);
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		});
	}

	/** Rethrows a checked exception from a lambda that cannot declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so no check happens and the original throwable is
		// thrown unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
}
