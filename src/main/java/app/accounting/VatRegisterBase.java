/*
 * Backs a Swing form that edits one VAT register record, either the output side (key IVAREP) or
 * the input side (IVASOP); the constructor fixes the side and its table names. bindFields binds
 * record columns to fields, lookups and defaults, and hooks recalcTotals to every amount cell;
 * buildLayout then assembles the tabs, with subclasses filling the title, subject relations and
 * rectification panel. recalcTotals recomputes each amount only when its base or rate differs from
 * the previousValues snapshot, then sums the totals and, when accounting is on, feeds the
 * breakdown panel. insert and update pass entry, payment and breakdown flags as extra data, and
 * save shows the warnings read back from the result.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.SimpleValueHolder;
import lib.util.FieldValue;
import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;
import lib.util.ObjectUtil;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Subclasses supply the title, the subject relations and tabs, and the rectification panel through
 * the three abstract hooks, and may override saveFacturae and onAnnul, which do nothing here.
 * subjectType, seriesDua, seriesSelfInvoice, duaRegisterDate, tariffs and the forwarder fields are
 * never assigned in this class, so subclasses set them when needed. seriesDua, seriesSelfInvoice,
 * forwarderYear and duaRegisterDate are tested for null before use.
 */
public abstract class VatRegisterBase extends CurrencyPanel
{

	private OptionDialog menuDialog;
	private UpdateConfirmDialog updateConfirmDialog;
	private FinalizeVatDialog finalizeDialog;
	private LinkDialog linkDialog;
	/**
	 * The constructor picks these from the key: side REP uses COBROS, COBRO, COBROSIVA and
	 * IVASREP, and side SOP uses PAGOS, PAGO, PAGOSIVA and IVASSOP.
	 */
	String registerTable;
	String vatSide;
	String paymentsName;
	String paymentName;
	String paymentsVatTable;
	/**
	 * Plural name of the linked payments, given by the caller; used in the payments checkbox, the
	 * update dialog and the link and unlink menu texts.
	 */
	String paymentsLabel;
	/**
	 * Warnings read from the ERRORFECHA and DUPLICADO result columns. Each insert, update and
	 * delete clears them first, so save shows only the current operation's warnings.
	 */
	private String dateError;
	private String duplicateWarning;
	/**
	 * True for an input register when the VAT settings do not require equivalence surcharge. The
	 * surcharge columns then hold non-deductible VAT: their default rate is the series VAT rate,
	 * their bases count towards the total base, and the labels change.
	 */
	private boolean nonDeductible;
	protected ValueHolder subjectType;
	protected ValueHolder subjectAccount = new SimpleValueHolder();
	protected ValidatedTextField seriesName = new ValidatedTextField( 30 );
	protected ValueHolder operationType = new SimpleValueHolder();
	protected ValueHolder registerType = new SimpleValueHolder();
	protected ValueHolder reverseCharge = new SimpleValueHolder();
	protected ValueHolder exempt = new SimpleValueHolder();
	protected ValueHolder defaultCounterpart = new SimpleValueHolder();
	protected ValueHolder seriesDua;
	protected ValueHolder seriesSelfInvoice;
	/**
	 * One holder per VAT slot, filled through the series lookup. The entries stay null until
	 * bindFields creates them, and amountSupplier reads them lazily by position.
	 */
	protected ValueHolder[] seriesVatRates = new ValueHolder[ 4 ];
	protected IntegerField subjectCode;
	protected ValidatedTextField subjectName;
	protected ValidatedTextField counterpartAccount;
	protected ValidatedTextField counterpartName;
	protected ValidatedTextField documentNumber;
	private ValueHolder counterpartImputation;
	protected DateField registerDate;
	protected DateField documentDate;
	protected DateField operationDate;
	protected CurrencyAmountField vatBase1;
	protected CurrencyAmountField vatRate1;
	protected CurrencyAmountField vatAmount1;
	protected CurrencyAmountField surchargeBase1;
	protected CurrencyAmountField surchargeRate1;
	protected CurrencyAmountField surchargeAmount1;
	protected CurrencyAmountField vatBase2;
	protected CurrencyAmountField vatRate2;
	protected CurrencyAmountField vatAmount2;
	protected CurrencyAmountField surchargeBase2;
	protected CurrencyAmountField surchargeRate2;
	protected CurrencyAmountField surchargeAmount2;
	protected CurrencyAmountField vatBase3;
	protected CurrencyAmountField vatRate3;
	protected CurrencyAmountField vatAmount3;
	protected CurrencyAmountField surchargeBase3;
	protected CurrencyAmountField surchargeRate3;
	protected CurrencyAmountField surchargeAmount3;
	protected CurrencyAmountField vatBase4;
	protected CurrencyAmountField vatRate4;
	protected CurrencyAmountField vatAmount4;
	protected CurrencyAmountField surchargeBase4;
	protected CurrencyAmountField surchargeRate4;
	protected CurrencyAmountField surchargeAmount4;
	protected CurrencyAmountField exemptBase;
	protected CurrencyAmountField earlyPaymentDiscount;
	protected CurrencyAmountField financialCosts;
	protected CurrencyAmountField withholdingBase;
	protected CurrencyAmountField withholdingRate;
	protected CurrencyAmountField withholdingAmount;
	protected CurrencyAmountField totalBase;
	protected CurrencyAmountField totalVat;
	protected CurrencyAmountField totalSurcharge;
	protected CurrencyAmountField invoiceTotal;
	protected CurrencyAmountField totalToPay;
	private IntegerField entryNumber;
	protected IntegerField paymentMethod;
	protected ValidatedTextField paymentMethodName;
	protected IntegerField paymentDay1;
	protected IntegerField paymentDay2;
	protected MultiLineField rectification;
	protected MultiLineField notes;
	private boolean defaultRegisterEntry;
	private boolean defaultRegisterPayments;
	private ObjectCheckBox registerEntryCheck;
	private ObjectCheckBox registerPaymentsCheck;
	private ValidatedTextField deferredYear;
	private ValidatedTextField deferredSeries;
	private ValidatedTextField deferredNumber;
	protected ValidatedTextField duaNumber;
	protected DateField duaDate;
	protected DateField duaRegisterDate;
	protected DecimalField tariffs;
	protected ValidatedTextField forwarderYear;
	protected ValidatedTextField forwarderSeries;
	protected ValidatedTextField forwarderNumber;
	protected ValueHolder vatApplicable;
	protected ValueHolder surchargeApplicable;
	protected ObjectCheckBox siiSentCheck;
	/**
	 * Last seen value of each tracked amount column. computeAmount and sumFields compare against
	 * it and update it, so an amount is recomputed only when its base or rate changes, and a
	 * hand-typed amount survives otherwise.
	 */
	protected DataRow previousValues;
	private VatBreakdownPanel breakdownPanel;
	/**
	 * loadSelectQuery fills these from the HAYCYP and DESGLOSE columns. afterLoad reads
	 * hasPayments as a Boolean and breakdownLines as an XArray of XArray lines.
	 */
	private ValueHolder hasPayments;
	private ValueHolder breakdownLines;
	/**
	 * Owning document, which holds the shared year, series and number fields, the tab pane and the
	 * rectification tab index.
	 */
	final TaxDocumentBase owner;

	/**
	 * Called at the end of bindFields, after the relations and the primary key are set.
	 */
	protected abstract void buildTitle();
	
	/**
	 * Called from buildLayout after the fixed tabs and before the rectification tab, so any tabs
	 * it adds sit between them.
	 */
	protected abstract void addSubjectRelationsAndTabs();
	
	/**
	 * Its result becomes the Rectificativa tab, which updateEnabledFields enables or disables by
	 * the index recorded in owner.rectificationTab.
	 */
	protected abstract JComponent buildRectificativePanel();
	
	/**
	 * Creates every common field and, from key, chooses the side's table names. columnByName
	 * becomes the payments label. nonDeductible is decided here through isInputVat, which compares
	 * getTableName with IVASOP, so the superclass must already report the table name at this
	 * point.
	 */
	protected VatRegisterBase(TaxDocumentBase ctx, String key, String panelId, String columnByName)
	{
		super(ctx, key, panelId, 10, true);
		owner = ctx;
		// The subject code width is the year start level and the name width is 40 minus that
		// level, so code and name together always take 40; the counterpart name width uses the
		// movement level in the same way.
		subjectCode = new IntegerField( owner.context.getYearStartLevel() );
		this.subjectName = new ValidatedTextField( 40 - owner.context.getYearStartLevel() );
		counterpartAccount = new AccountField( owner.context );
		counterpartName = new ValidatedTextField( 40 - owner.context.getMovementLevel() );
		counterpartImputation = new SimpleValueHolder();
		registerDate = new DateField();
		documentDate = new DateField();
		operationDate = new DateField();
		// Each of the four VAT slots gets base fields built with the flag true, rate fields from
		// newHiddenAmount, and amount fields built with the flag false.
		vatBase1 = newCheckAmount( true );
		vatRate1 = newHiddenAmount();
		vatAmount1 = newCheckAmount( false );
		surchargeBase1 = newCheckAmount( true );
		surchargeRate1 = newHiddenAmount();
		surchargeAmount1 = newCheckAmount( false );
		vatBase2 = newCheckAmount( true );
		vatRate2 = newHiddenAmount();
		vatAmount2 = newCheckAmount( false );
		surchargeBase2 = newCheckAmount( true );
		surchargeRate2 = newHiddenAmount();
		surchargeAmount2 = newCheckAmount( false );
		vatBase3 = newCheckAmount( true );
		vatRate3 = newHiddenAmount();
		vatAmount3 = newCheckAmount( false );
		surchargeBase3 = newCheckAmount( true );
		surchargeRate3 = newHiddenAmount();
		surchargeAmount3 = newCheckAmount( false );
		vatBase4 = newCheckAmount( true );
		vatRate4 = newHiddenAmount();
		vatAmount4 = newCheckAmount( false );
		surchargeBase4 = newCheckAmount( true );
		surchargeRate4 = newHiddenAmount();
		surchargeAmount4 = newCheckAmount( false );
		exemptBase = new CurrencyAmountField( this, 9, 2, true );
		earlyPaymentDiscount = new CurrencyAmountField( this, 9, 2, true );
		financialCosts = new CurrencyAmountField( this, 9, 2, true );
		withholdingBase = new CurrencyAmountField( this, 10, 2, true );
		withholdingRate = new CurrencyAmountField( this, 4, 2 );
		withholdingAmount = new CurrencyAmountField( this, 10, 2 );
		totalBase = new CurrencyAmountField( this, 10, 2 );
		totalVat = new CurrencyAmountField( this, 10, 2 );
		totalSurcharge = new CurrencyAmountField( this, 10, 2 );
		invoiceTotal = new CurrencyAmountField( this, 10, 2 );
		totalToPay = new CurrencyAmountField( this, 10, 2 );
		entryNumber = new IntegerField( 6 );
		paymentMethod = new IntegerField( 2 );
		paymentMethodName = new ValidatedTextField( 22 );
		paymentDay1 = new IntegerField( 2 );
		paymentDay2 = new IntegerField( 2 );
		rectification = new MultiLineField();
		notes = new MultiLineField();
		registerEntryCheck = new ObjectCheckBox( "Registrar asiento" );
		deferredYear = new IntegerField( 4 );
		deferredSeries = new ValidatedTextField( 2 );
		deferredNumber = new IntegerField( 6 );
		duaNumber = new ValidatedTextField( 25 );
		duaDate = new DateField();
		vatApplicable = new VatApplicableHolder( this );
		surchargeApplicable = new SurchargeApplicableHolder( this );
		siiSentCheck = new ObjectCheckBox( "Enviado (SII)" );
		previousValues = new DataRow();
		hasPayments = new SimpleValueHolder( Boolean.valueOf( false ));
		breakdownLines = new SimpleValueHolder( new XArray());
		setProcedureName( "FRM_IVA" );
		this.nonDeductible = this.isInputVat() && !ctx.context.getVatSettings().isRequiresEquivalence();
		this.paymentsLabel = columnByName;
		registerPaymentsCheck = new ObjectCheckBox( "Registrar " + columnByName );
		updateConfirmDialog = new UpdateConfirmDialog( this, columnByName );
		// Any key other than IVAREP or IVASOP stops construction with an AssertionError.
		if( key.equals( "IVAREP" ))
		{
			this.vatSide = "REP";
			this.paymentsName = "COBROS";
			this.paymentName = "COBRO";
			this.paymentsVatTable = "COBROSIVA";
			this.registerTable = "IVASREP";
			this.documentNumber = new ValidatedTextField( 15 );
		}
		else
		{
			if( !key.equals( "IVASOP" ))
			{
				throw new AssertionError();
			}
			this.vatSide = "SOP";
			this.paymentsName = "PAGOS";
			this.paymentName = "PAGO";
			this.paymentsVatTable = "PAGOSIVA";
			this.registerTable = "IVASSOP";
			this.documentNumber = new ValidatedTextField( 20 );
		}
		// The menu button opens the menu of beforeSave (Facturae, entry, breakdown, annul...) on
		// both registers.
		this.enableRefresh( true );
	}
	
	/**
	 * Wires the form: tracked columns, record columns, series and payment lookups, defaults,
	 * recalculation triggers and payment-day checks. It must run before buildLayout, which uses
	 * the breakdown panel created here, and before any recalculation, because it creates the
	 * seriesVatRates holders.
	 */
	public void bindFields()
	{
		// Tracked columns go in first, so previousValues has them before any recalculation can be
		// triggered.
		this.registerTrackedColumns();
		this.fillRecord( this.getRecord() );
		// Series lookup row: it maps the series record's columns to holders and fields of this
		// form, including one new holder per IVAPOR slot.
		DataRow pk = new DataRow();
		pk.setColumn( "CODIGO", owner.seriesField );
		pk.setColumn( "NOMBRE", seriesName );
		pk.setColumn( "TIPOFAC", owner.invoiceType );
		pk.setColumn( "EXENTO", exempt );
		pk.setColumn( "CONTRAP", new FieldValue( counterpartAccount ));
		pk.setColumn( "TIPOPER", operationType );
		pk.setColumn( "TIPOREG", this.registerType );
		pk.setColumn( "ISP", reverseCharge );
		if( this.seriesDua != null )
		{
			pk.setColumn( "DUA", this.seriesDua );
		}
		if( seriesSelfInvoice != null )
		{
			pk.setColumn( "DOCAUTO", seriesSelfInvoice );
		}
		// The loop replaces the four array entries with new holders. amountSupplier reads them by
		// position, so entry index-1 belongs to column IVAPOR plus index.
		for( int index = 1; index <= this.seriesVatRates.length; index++ )
		{
			final String col = "IVAPOR" + index;
			final ValueHolder[] rates = this.seriesVatRates;
			final ValueHolder rate = new SimpleValueHolder();
			rates[ index - 1 ] = rate;
			pk.setColumn( col, rate );
		}
		this.addSimpleRelation( "CODIGO", pk, this.registerTable, "SERIE", "Serie" );
		// A second row with only CODIGO and CONTRAP goes to showMessage on the same table;
		// defaultCounterpart is then used as the default of the counterpart account.
		pk = new DataRow();
		pk.setColumn( "CODIGO", owner.seriesField );
		pk.setColumn( "CONTRAP", defaultCounterpart );
		this.showMessage( "CODIGO", pk, this.registerTable );
		this.setPrimaryKey( "ANYO,SERIE,NUMERO" );
		this.buildTitle();
		// The series and subject lookups are read again before the fields that depend on them.
		QueryUtil.bindAction( owner.seriesField, () -> { this.refreshRelations(); this.updateEnabledFields(); } );
		// Changing the subject reloads the relations, then refreshVatFields enables or clears the
		// slots and recalculates the totals.
		QueryUtil.bindAction( this.subjectCode, () -> { this.refreshRelations(); this.refreshVatFields(); } );
		this.bindCurrencyFields( this.subjectCode, this.registerDate );
		this.setFieldDefault( (ValueHolder)this.counterpartAccount, (Object)this.defaultCounterpart );
		// With accounting on, the counterpart account is registered together with its name and
		// imputation holder; without accounting it is disabled.
		if( CompanySettings.isEnabled() )
		{
			AccountRegistry.registerImputedAccount( this, this.counterpartAccount, this.counterpartName, this.counterpartImputation, "Contrapartida" );
		}
		else
		{
			this.setEnabledFor( this.counterpartAccount, false );
		}
		this.addKeyLookupPair( this.paymentMethod, this.paymentMethodName, "FORMASPAGO", "Forma de pago" );
		// selectRow holds the four key columns plus the values that loadSelectQuery fills. The
		// forwarder columns are added only when a subclass created the forwarder fields.
		pk = new DataRow();
		pk.setColumn( "ANYO", owner.yearField );
		pk.setColumn( "SERIE", owner.seriesField );
		pk.setColumn( "NUMERO", owner.numberField );
		pk.setColumn( "CONTIP", subjectType );
		pk.setColumn( "HAYCYP", hasPayments );
		pk.setColumn( "DESGLOSE", breakdownLines );
		if( forwarderYear != null )
		{
			pk.setColumn( "TRDUANYO", forwarderYear );
			pk.setColumn( "TRDUSERIE", forwarderSeries );
			pk.setColumn( "TRDUNUMERO", forwarderNumber );
		}
		// These keys must keep the same count and order as the four placeholders of IVA_SELECT.
		this.selectKeys = "ANYO,SERIE,NUMERO,CONTIP";
		this.selectRow = pk;
		this.setFieldValue( owner.yearField, Integer.valueOf( owner.context.daysFromStart( new XDate())));
		this.setCaption( owner.yearField, "Año" );
		this.setCaption( owner.seriesField, "Serie" );
		this.setCaption( this.registerDate, "Fecha de registro" );
		owner.context.bindDefaultYearCheck( this, owner.yearField, this.registerDate );
		this.setCaption( this.paymentMethod, "Forma de pago" );
		this.setFieldDefault( this.earlyPaymentDiscount, DecimalConstants.ZERO );
		this.setFieldDefault( this.exemptBase, DecimalConstants.ZERO );
		this.setFieldDefault( this.financialCosts, DecimalConstants.ZERO );
		// Per slot, bases and amounts default to zero. The VAT rate comes from amountSupplier
		// (series rate, else settings rate). The surcharge rate is the same supplier when
		// nonDeductible is set, and otherwise the equivalence rate of that VAT type.
		for( int index = 1; index <= 4; index++ )
		{
			TaxRate vt = owner.context.getVatSettings().getVatType( index );
			final ValueHolder seriesRate = this.amountSupplier( index );
			this.setFieldDefault( this.getRecord(), "IVABIM" + index, DecimalConstants.ZERO );
			this.setFieldDefault( this.getRecord(), "IVAPOR" + index, seriesRate );
			this.setFieldDefault( this.getRecord(), "IVAIMP" + index, DecimalConstants.ZERO );
			Object surchargeRate = this.nonDeductible ? seriesRate : vt.getEquivalence();
			this.setFieldDefault( this.getRecord(), "RECBIM" + index, DecimalConstants.ZERO );
			this.setFieldDefault( this.getRecord(), "RECPOR" + index, surchargeRate );
			this.setFieldDefault( this.getRecord(), "RECIMP" + index, DecimalConstants.ZERO );
		}
		this.setFieldDefault( this.withholdingBase, DecimalConstants.ZERO );
		this.setFieldDefault( this.withholdingRate, DecimalConstants.ZERO );
		this.setFieldDefault( this.withholdingAmount, DecimalConstants.ZERO );
		this.setFieldDefault( this.totalBase, DecimalConstants.ZERO );
		this.setFieldDefault( this.totalVat, DecimalConstants.ZERO );
		this.setFieldDefault( this.totalSurcharge, DecimalConstants.ZERO );
		this.setFieldDefault( this.invoiceTotal, DecimalConstants.ZERO );
		this.setFieldDefault( this.totalToPay, DecimalConstants.ZERO );
		// Entry registration defaults on only with accounting enabled and the side's setting on.
		// Payment registration follows only the side's collected or paid setting.
		boolean accounting = CompanySettings.isEnabled();
		VatSettings settings = owner.context.getVatSettings();
		if( this.vatSide.equals( "REP" ))
		{
			this.defaultRegisterEntry = accounting && settings.isRegAsIncomeR();
			this.defaultRegisterPayments = owner.context.getVatSettings().isRegCollected();
		}
		else
		{
			if( !this.vatSide.equals( "SOP" ))
			{
				throw new AssertionError();
			}
			this.defaultRegisterEntry = accounting && settings.isRegAsIncomeS();
			this.defaultRegisterPayments = owner.context.getVatSettings().isRegPaid();
		}
		this.setFieldValue( this.registerEntryCheck, Boolean.valueOf( this.defaultRegisterEntry ));
		this.setFieldValue( this.registerPaymentsCheck, Boolean.valueOf( this.defaultRegisterPayments ));
		// Every base, rate and amount cell of the four slots, the DUA cells on the input side, and
		// the withholding, exempt and financial cost fields rerun recalcTotals when they change.
		ThrowingRunnable cmd = this::recalcTotals;
		DataRow row = this.getRecord();
		for( int index = 1; index <= 4; index++ )
		{
			QueryUtil.bindAction( row.getCellByName( "IVABIM" + index ), cmd );
			QueryUtil.bindAction( row.getCellByName( "IVAPOR" + index ), cmd );
			QueryUtil.bindAction( row.getCellByName( "IVAIMP" + index ), cmd );
			QueryUtil.bindAction( row.getCellByName( "RECBIM" + index ), cmd );
			QueryUtil.bindAction( row.getCellByName( "RECPOR" + index ), cmd );
			QueryUtil.bindAction( row.getCellByName( "RECIMP" + index ), cmd );
			if( this.isInputVat())
			{
				QueryUtil.bindAction( row.getCellByName( "DUABIM" + index ), cmd );
				QueryUtil.bindAction( row.getCellByName( "DUAPOR" + index ), cmd );
				QueryUtil.bindAction( row.getCellByName( "DUAIMP" + index ), cmd );
			}
		}
		QueryUtil.bindAction( this.withholdingBase, cmd );
		QueryUtil.bindAction( this.withholdingRate, cmd );
		QueryUtil.bindAction( this.withholdingAmount, cmd );
		QueryUtil.bindAction( this.exemptBase, cmd );
		QueryUtil.bindAction( this.financialCosts, cmd );
		// A first payment day outside 1 to 31 is rejected with an SQLException passed through
		// sneakyThrow; an empty day is allowed.
		QueryUtil.bindAction( this.paymentDay1, () -> {
			try
			{
				final Integer v = this.paymentDay1.getValue();
				if(( v != null ) && (( v.intValue() < 1 ) || ( v.intValue() > 31 )))
				{
					throw new SQLException( "El día debe estar comprendido entre 1 y 31." );
				}
			}
			catch( Throwable thrown )
			{
				throw sneakyThrow( thrown );
			}
		});
		// The second payment day follows the same range rule as the first.
		QueryUtil.bindAction( this.paymentDay2, () -> {
			try
			{
				final Integer v = this.paymentDay2.getValue();
				if(( v != null ) && (( v.intValue() < 1 ) || ( v.intValue() > 31 )))
				{
					throw new SQLException( "El día debe estar comprendido entre 1 y 31." );
				}
			}
			catch( Throwable thrown )
			{
				throw sneakyThrow( thrown );
			}
		});
		// Keeps the two fixed payment days ordered and without duplicates
		this.handleResult( () -> {
			final Integer v1 = this.paymentDay1.getValue();
			final Integer v2 = this.paymentDay2.getValue();
			// Examples: 5 with no second day stays as is; no first day and 10 becomes 10 with
			// none; 10 and 10 becomes 10 with none; 15 and 5 becomes 5 and 15.
			if( v2 == null )
			{
				return;
			}
			if( v1 == null )
			{
				this.paymentDay1.setObject( v2 );
				this.paymentDay2.setObject( null );
			}
			else if( v1.equals( v2 ))
			{
				this.paymentDay2.setObject( null );
			}
			else if( v1.intValue() > v2.intValue() )
			{
				this.paymentDay1.setValue( v2 );
				this.paymentDay2.setValue( v1 );
			}
		});
		// The breakdown panel exists only with accounting enabled; buildLayout, resetRecord,
		// afterLoad and recalcTotals use it only under the same check.
		if( CompanySettings.isEnabled() )
		{
			this.breakdownPanel = new VatBreakdownPanel( this.getContext(), owner.context, this.counterpartAccount, this.counterpartImputation );
		}
		// Totals, entry number and deferred reference are shown but not edited by the user;
		// recalcTotals and loading fill them.
		this.setEnabledFor( this.totalBase, false );
		this.setEnabledFor( this.totalVat, false );
		this.setEnabledFor( this.totalSurcharge, false );
		this.setEnabledFor( this.invoiceTotal, false );
		this.setEnabledFor( this.totalToPay, false );
		this.setEnabledFor( this.registerEntryCheck, true );
		this.setEnabledFor( this.registerPaymentsCheck, true );
		this.setEnabledFor( this.entryNumber, false );
		this.setEnabledFor( this.deferredYear, false );
		this.setEnabledFor( this.deferredSeries, false );
		this.setEnabledFor( this.deferredNumber, false );
		// The DUA fields start disabled until updateEnabledFields sees operation type X.
		this.setButtonsEnabled( false );
	}

	/**
	 * Comma-separated key column names, bound in order to the IVA_SELECT parameters; set in
	 * bindFields.
	 */
	private String selectKeys;
	/**
	 * Row whose non-key columns receive the values read by loadSelectQuery.
	 */
	private DataRow selectRow;

	// Reads the columns of selectRow that are not keys through CALL IVA_SELECT with the key values
	private void loadSelectQuery() throws SQLException
	{
		String[] keys = selectKeys.split( "," );
		try( PreparedStatement ps = this.getConnection().prepareStatement( "CALL IVA_SELECT (?,?,?,?)" ))
		{
			for( int i = 0; i < keys.length; i++ )
			{
				ps.setObject( i + 1, this.selectRow.getValueByName( keys[ i ] ));
			}
			try( ResultSet rs = ps.executeQuery())
			{
				// When no row comes back, selectRow keeps the values it already held.
				if( rs.next())
				{
					for( int i = 1; i <= this.selectRow.columnCount(); i++ )
					{
						String name = this.selectRow.getColumnName( i );
						// Key columns are skipped, so the values that selected the row are not
						// overwritten.
						if( !java.util.Arrays.asList( keys ).contains( name ))
						{
							this.selectRow.setValueByName( name, rs.getObject( name ));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a holder that computes its value on each read instead of keeping a snapshot, so a
	 * later series change is seen. Example: with series IVAPOR2 empty, slot 2 reads the percent of
	 * VAT type 2 from the settings.
	 */
	private ValueHolder amountSupplier(final int pos)
	{
		return () -> {
			Object value = seriesVatRates[pos - 1].getObject();
			if( value == null )
			{
				value = owner.context.getVatSettings().getVatType( pos ).getPercent();
			}
			return value;
		};
	}

	/**
	 * Runs after every series change. It enables the rectification tab and text only for
	 * rectifying documents, and the DUA fields only when operationType holds X.
	 */
	protected void updateEnabledFields()
	{
		final boolean rectifying = owner.isRectifying();
		owner.tabs.setEnabledAt( owner.rectificationTab, rectifying );
		this.setEnabledFor( this.rectification, rectifying );
		this.setButtonsEnabled( "X".equals( this.operationType.getObject()));
	}
	
	/**
	 * Protected so subclasses can extend it; here it covers the DUA number and date.
	 */
	protected void setButtonsEnabled( boolean enabled )
	{
		setEnabledFor( this.duaNumber, enabled );
		setEnabledFor( this.duaDate, enabled );
	}
	
	/**
	 * Reads the two applicable flags, treating empty as false, and enables or disables the three
	 * cells of each slot. It clears disabled slots, restores cleared rates on a new record, and
	 * ends with recalcTotals so the totals match.
	 */
	private void refreshVatFields()
	{	
		Boolean vatValue = (Boolean) this.vatApplicable.getObject();
		Boolean surchargeValue = (Boolean) this.surchargeApplicable.getObject();
		boolean vat = vatValue == null ? false : vatValue.booleanValue();
		boolean rec = surchargeValue == null ? false : surchargeValue.booleanValue();
		DataRow row = this.getRecord();
		for( int i = 1; i <= 4; i++ )
		{
			setEnabledFor((JComponent)row.getCellByName( "IVABIM" + i ), vat );
			setEnabledFor((JComponent)row.getCellByName( "IVAPOR" + i ), vat );
			setEnabledFor((JComponent)row.getCellByName( "IVAIMP" + i ), vat );
			if( !vat )
			{
				// The rates are cleared only while inserting, so a stored record keeps its rates,
				// while its bases and amounts are still cleared to their empty value, zero.
				if( this.isNewRecord())
				{
					this.getRecord().setValueByName( "IVAPOR" + i, (Object) null );
				}
				this.getRecord().setValueByName( "IVABIM" + i, DecimalConstants.ZERO );
				this.getRecord().setValueByName( "IVAIMP" + i, DecimalConstants.ZERO );
			}
			else if( this.isNewRecord() && row.getValueByName( "IVAPOR" + i ) == null )
			{
				// A subject set after the rates were cleared gives them back their default.
				this.loadField( row, "IVAPOR" + i );
			}
			setEnabledFor((JComponent)row.getCellByName( "RECBIM" + i ), rec );
			setEnabledFor((JComponent)row.getCellByName( "RECPOR" + i ), rec );
			setEnabledFor((JComponent)row.getCellByName( "RECIMP" + i ), rec );
			// Surcharge cells follow the same rule as the VAT cells above.
			if( !rec )
			{
				if( this.isNewRecord())
				{
					this.getRecord().setValueByName( "RECPOR" + i, (Object) null );
				}
				this.getRecord().setValueByName( "RECBIM" + i, DecimalConstants.ZERO );
				this.getRecord().setValueByName( "RECIMP" + i, DecimalConstants.ZERO );
			}
			else if( this.isNewRecord() && row.getValueByName( "RECPOR" + i ) == null )
			{
				this.loadField( row, "RECPOR" + i );
			}
		}
		this.recalcTotals();
	}

	/**
	 * Needs bindFields to have run. It builds the Datos tab from the subject, options, payment,
	 * document, exempt, discount, VAT table and totals panels, then adds the other tabs in a fixed
	 * order.
	 */
	public void buildLayout()
	{
		GridFormPanel header = this.buildHeaderPanel();
		GridFormPanel subjectPanel = new GridFormPanel();
		subjectPanel.setBorder( new LabeledBorder());
		// A subject type field is shown only when the subclass's subjectType is a component;
		// otherwise the subject is labelled as a customer.
		if( this.subjectType instanceof JComponent )
		{
			subjectPanel.addLabeledField( "Tipo de sujeto:", (JComponent)this.subjectType );
			subjectPanel.addLabeledPair( "Sujeto pasivo:", this.subjectCode, this.subjectName );
		}
		else
		{
			subjectPanel.addLabeledPair( "Cliente:", this.subjectCode, this.subjectName );
		}
		if( CompanySettings.isEnabled() )
		{
			subjectPanel.addLabeledPair( "Contrapartida:", this.counterpartAccount, this.counterpartName );
			SwingStyle.installKeyNavigation( this.counterpartAccount, this.documentNumber, this.vatBase1, this.exemptBase );
		}
		GridFormPanel optionsPanel = new GridFormPanel();
		optionsPanel.setBorder( new LabeledBorder());
		// The entry number and entry check appear only with accounting; the payments check is
		// always shown.
		if( CompanySettings.isEnabled() )
		{
			optionsPanel.addLabeledField( "Asiento:", this.entryNumber );
			optionsPanel.addSpanningField( this.registerEntryCheck, 2 );
			optionsPanel.nextRow();
		}
		optionsPanel.addSpanningField( this.registerPaymentsCheck, 2 );
		GridFormPanel paymentPanel = new GridFormPanel();
		paymentPanel.setBorder( new LabeledBorder() );
		paymentPanel.addSpanningLabel( "Forma de pago:", 2 );
		paymentPanel.nextRow();
		paymentPanel.addCellField( this.paymentMethod );
		paymentPanel.addCellField( this.paymentMethodName );
		paymentPanel.nextRow();
		paymentPanel.addAlignedLabel( "Días fijos de pago:", 2, GridFormPanel.alignRight );
		paymentPanel.addInline( this.paymentDay1 );
		paymentPanel.addInline( this.paymentDay2 );
		GridFormPanel documentPanel = new GridFormPanel( GridFormPanel.southWest );
		documentPanel.setBorder(new LabeledBorder());
		this.addDocumentFields( documentPanel );
		SwingStyle.installKeyNavigation( this.documentDate, this.vatBase1, this.exemptBase );
		GridFormPanel exemptPanel = new GridFormPanel();
		exemptPanel.setBorder( new LabeledBorder() );
		exemptPanel.addLabel( "Base exenta:" );
		exemptPanel.addComponent( this.exemptBase );
		exemptPanel.addLabel( "Gastos finan:" );
		exemptPanel.addComponent( this.financialCosts );
		GridFormPanel discountPanel = new GridFormPanel();
		discountPanel.setBorder( new LabeledBorder());
		discountPanel.addLabel( "Dto. p. pago:" );
		discountPanel.addComponent( this.earlyPaymentDiscount );
		// The third total column is labelled as non-deductible VAT or as surcharge, following
		// nonDeductible.
		String surchargeTotalLabel = this.nonDeductible ? "Total no deducible:" : "Total recargo:";
		GridFormPanel totalsPanel = new GridFormPanel();
		totalsPanel.setBorder( new LabeledBorder());
		totalsPanel.addCellLabel( " " );
		totalsPanel.addCellLabel( "Total base:" );
		totalsPanel.addCellLabel( "  " );
		totalsPanel.addCellLabel( "Total IVA:" );
		totalsPanel.addCellLabel( "  " );
		totalsPanel.addCellLabel( surchargeTotalLabel );
		totalsPanel.addCellLabel( " " );
		totalsPanel.nextRow();
		totalsPanel.skipCell();
		totalsPanel.addCellField( this.totalBase );
		totalsPanel.skipCell();
		totalsPanel.addCellField( this.totalVat );
		totalsPanel.skipCell();
		totalsPanel.addCellField( this.totalSurcharge );
		totalsPanel.skipCell();
		totalsPanel.nextRow();
		totalsPanel.skipCell();
		totalsPanel.addCellLabel( "Base retención:" );
		totalsPanel.skipCell();
		totalsPanel.addCellLabel( "%:" );
		totalsPanel.skipCell();
		totalsPanel.addCellLabel( "Importe retención:" );
		totalsPanel.skipCell();
		totalsPanel.nextRow();
		totalsPanel.skipCell();
		totalsPanel.addCellField( this.withholdingBase );
		totalsPanel.skipCell();
		totalsPanel.addCellField( this.withholdingRate );
		totalsPanel.skipCell();
		totalsPanel.addCellField( this.withholdingAmount );
		GridFormPanel invoiceTotalsPanel = new GridFormPanel();
		invoiceTotalsPanel.setBorder( new LabeledBorder());
		final JLabel lbl1 = new JLabel( "Total factura:" );
		lbl1.setFont( SwingStyle.boldFont );
		invoiceTotalsPanel.addCellLabel( " " );
		invoiceTotalsPanel.addCellField( lbl1 );
		invoiceTotalsPanel.addLabel( " " );
		invoiceTotalsPanel.skipCell();
		invoiceTotalsPanel.addComponent( this.invoiceTotal );
		final JLabel lbl2 = new JLabel( "Total a pagar:" );
		lbl2.setFont( SwingStyle.boldFont );
		invoiceTotalsPanel.skipCell();
		invoiceTotalsPanel.addComponent( lbl2 );
		invoiceTotalsPanel.skipCell();
		invoiceTotalsPanel.addComponent( this.totalToPay );
		LinearPanel leftColumn = new LinearPanel( false );
		leftColumn.add( subjectPanel, 1 );
		leftColumn.add(new LinkedPanel(documentPanel, paymentPanel, true));
		LinearPanel rightColumn = new LinearPanel( false );
		rightColumn.add( optionsPanel );
		rightColumn.add( this.createCurrencyPanel(), 1 );
		rightColumn.add(new LinkedPanel(paymentPanel, documentPanel, true));
		JPanel totalsRow = new JPanel( new BorderLayout() );
		totalsRow.add( totalsPanel, "Center" );
		totalsRow.add( invoiceTotalsPanel, "East" );
		JComponent vatTable = this.buildVatTable();
		JPanel vatColumn = new JPanel( new BorderLayout() );
		JPanel exemptColumn = new JPanel( new BorderLayout() );
		vatColumn.add(new LinkedPanel(vatTable, exemptPanel, false), "North" );
		vatColumn.add( totalsRow, "Center" );
		exemptColumn.add(new LinkedPanel(exemptPanel, vatTable, false), "North" );
		exemptColumn.add( discountPanel, "Center" );
		JPanel amountsPanel = new JPanel( new BorderLayout() );
		amountsPanel.add( exemptColumn, "Center" );
		amountsPanel.add( vatColumn, "East" );
		LinearPanel dataTab = new LinearPanel( true );
		dataTab.add( leftColumn );
		dataTab.add( rightColumn );
		dataTab.add( amountsPanel, 1 );
		owner.tabs.addTab( "Datos", dataTab );
		owner.tabs.addTab( "Otros", this.buildOtherTab() );
		// The Desgl. bases tab exists only with accounting, the same condition under which
		// bindFields creates breakdownPanel.
		if( CompanySettings.isEnabled() )
		{
			owner.tabs.addTab( "Desgl. bases", this.breakdownPanel.buildPanel() );
		}
		this.addSubjectRelationsAndTabs();
		// The rectification tab index is recorded before the tab is added, so updateEnabledFields
		// can enable it by index.
		owner.rectificationTab = owner.tabs.getTabCount();
		owner.tabs.addTab( "Rectificativa", this.buildRectificativePanel());
		owner.tabs.addTab( "Descripción", this.notes );
		owner.tabs.addTab( "Documentos", owner.typeField.createDocumentsPanel() );
		this.getContentContainer().add( header, "North" );
		this.getContentContainer().add( owner.tabs, "Center" );
	}

	/**
	 * Protected so subclasses can rebuild the header. Year, series with its name, number and
	 * register date sit in one row, and key navigation goes from the register date to the subject
	 * code.
	 */
	protected GridFormPanel buildHeaderPanel()
	{
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder( new LabeledBorder());
		panel.addInlineLabeledField( "Año:", owner.yearField );
		panel.addInlineLabeledField( " Serie:", owner.seriesField );
		panel.addInline( this.seriesName );
		panel.addInlineLabeledField( " Nº:", owner.numberField );
		panel.addInlineLabeledField(" Fecha:", this.registerDate );
		SwingStyle.installKeyNavigation( this.registerDate, new JComponent[]{ this.subjectCode });
		return panel;
	}
	
	/**
	 * Subclasses override this to add side-specific document fields; the base version shows the
	 * document number and date.
	 */
	protected void addDocumentFields( GridFormPanel fp )
	{
		fp.addLabeledField( "Documento:", this.documentNumber );
		fp.addLabeledField( "  Fecha:", this.documentDate );
	}

	/**
	 * Four rows, one per VAT slot, each with VAT base, rate and amount, then surcharge base, rate
	 * and amount. Key navigation walks each base column down and goes from slot 4 to the
	 * withholding base.
	 */
	private JComponent buildVatTable()
	{
		String surchargeTitle = this.nonDeductible ? "IVA no deducible" : "Recargo de equivalencia";
		GridFormPanel fp = new GridFormPanel();
		fp.startGrid();
		fp.addAlignedLabel( "", 2, 2 );
		fp.addSpannedLabel( "I V A", 3, 2, 2 );
		fp.addSpannedLabel( surchargeTitle, 3, 2, 2 );
		fp.nextRow();
		fp.addAlignedLabel( " Tipo ", 2, 2 );
		fp.addAlignedLabel( "B. imponible", 2, 2 );
		fp.addAlignedLabel( "%", 2, 2 );
		fp.addAlignedLabel( "Importe", 2, 2 );
		fp.addAlignedLabel( "B. imponible", 2, 2 );
		fp.addAlignedLabel( "%", 2, 2 );
		fp.addAlignedLabel( "Importe", 2, 2 );
		fp.nextRow();
		fp.addAlignedLabel( "1", 2, 2 );
		fp.addAlignedField( this.vatBase1, 1, 1 );
		fp.addAlignedField( this.vatRate1, 1, 1 );
		fp.addAlignedField( this.vatAmount1, 2, 1 );
		fp.addAlignedField( this.surchargeBase1, 1, 1 );
		fp.addAlignedField( this.surchargeRate1, 1, 1 );
		fp.addAlignedField( this.surchargeAmount1, 2, 1 );
		fp.nextRow();
		fp.addAlignedLabel( "2", 2, 2 );
		fp.addAlignedField( this.vatBase2, 1, 1 );
		fp.addAlignedField( this.vatRate2, 1, 1 );
		fp.addAlignedField( this.vatAmount2, 2, 1 );
		fp.addAlignedField( this.surchargeBase2, 1, 1 );
		fp.addAlignedField( this.surchargeRate2, 1, 1 );
		fp.addAlignedField( this.surchargeAmount2, 2, 1 );
		fp.nextRow();
		fp.addAlignedLabel( "3", 2, 2 );
		fp.addAlignedField( this.vatBase3, 1, 1 );
		fp.addAlignedField( this.vatRate3, 1, 1 );
		fp.addAlignedField( this.vatAmount3, 2, 1 );
		fp.addAlignedField( this.surchargeBase3, 1, 1 );
		fp.addAlignedField( this.surchargeRate3, 1, 1 );
		fp.addAlignedField( this.surchargeAmount3, 2, 1 );
		fp.nextRow();
		fp.addAlignedLabel( "4", 2, 2 );
		fp.addAlignedField( this.vatBase4, 1, 2 );
		fp.addAlignedField( this.vatRate4, 1, 2 );
		fp.addAlignedField( this.vatAmount4, 2, 2 );
		fp.addAlignedField( this.surchargeBase4, 1, 2 );
		fp.addAlignedField( this.surchargeRate4, 1, 2 );
		fp.addAlignedField( this.surchargeAmount4, 2, 2 );
		SwingStyle.installKeyNavigation( this.vatBase1, new JComponent[]{ this.vatBase2 });
		SwingStyle.installKeyNavigation( this.vatBase2, new JComponent[]{ this.vatBase3 });
		SwingStyle.installKeyNavigation( this.vatBase3, new JComponent[]{ this.vatBase4 });
		SwingStyle.installKeyNavigation( this.vatBase4, this.withholdingBase, owner.yearField );
		SwingStyle.installKeyNavigation( this.surchargeBase1, new JComponent[]{ this.surchargeBase2 });
		SwingStyle.installKeyNavigation( this.surchargeBase2, new JComponent[]{ this.surchargeBase3 });
		SwingStyle.installKeyNavigation( this.surchargeBase3, new JComponent[]{ this.surchargeBase4 });
		SwingStyle.installKeyNavigation( this.surchargeBase4, this.withholdingBase, owner.yearField );
		return fp;
	}
	
	/**
	 * The operation panel sits on the left and the DUA panel, titled by side, fills the rest.
	 */
	private JComponent buildOtherTab()
	{
		JPanel duaContent = new JPanel( new BorderLayout());
		duaContent.add( this.buildDuaPanel(), "North" );
		JPanel duaBox = new JPanel( new BorderLayout());
		duaBox.setBorder(new LabeledBorder(this.getDuaLabel()));
		duaBox.add( duaContent, "West" );
		JPanel tab = new JPanel( new BorderLayout());
		tab.add( this.buildOperationPanel(), "West" );
		tab.add( duaBox, "Center" );
		return tab;
	}
	
	/**
	 * Output registers show export DUA and input registers show import DUA.
	 */
	private String getDuaLabel()
	{
		return this.vatSide.equals( "REP" ) ? "DUA exportación" : "DUA importación";
	}
	
	protected GridFormPanel buildOperationPanel()
	{
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder( new LabeledBorder());
		panel.addLabeledField( "Fecha operación:", this.operationDate );
		panel.addLabeledPair( "IVA diferido:", this.deferredYear, this.deferredSeries );
		panel.addInline( this.deferredNumber );
		panel.addVerticalGap( 8 );
		return panel;
	}
	
	/**
	 * The register date, forwarder reference and tariffs appear only when a subclass set
	 * duaRegisterDate. That subclass must then also set forwarderYear, forwarderSeries,
	 * forwarderNumber and tariffs.
	 */
	protected JComponent buildDuaPanel()
	{
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder( new LabeledBorder() );
		panel.addLabeledField( "Número DUA:", this.duaNumber );
		panel.addLabeledField( "Fecha DUA:", this.duaDate );
		if( this.duaRegisterDate != null )
		{
			panel.addLabeledField( "Fecha registro:", this.duaRegisterDate );
			panel.addLabeledPair( "Transitario:", this.forwarderYear, this.forwarderSeries );
			panel.addInline( this.forwarderNumber );
			panel.addLabeledField( "Aranceles:", this.tariffs );
			panel.addLabel( owner.context.getCurrencySymbol());
		}
		return panel;
	}
	
	/**
	 * All slot bases and amounts share one shape; only the flag passed to CurrencyAmountField
	 * differs.
	 */
	private CurrencyAmountField newCheckAmount( boolean enabled )
	{
		return new CurrencyAmountField( this, 9, 2, enabled );
	}
	
	private CurrencyAmountField newHiddenAmount()
	{
		CurrencyAmountField field = new CurrencyAmountField( this, 2, -1 );
		return field;
	}
	
	/**
	 * Clears the last warnings, then builds the params from the form checks unless extra data is
	 * already set, so params set beforehand are kept.
	 */
	@Override
	public void insert() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException
	{
		this.duplicateWarning = null;
		this.dateError = null;
		if( this.getExtraData() == null )
		{
			this.setInsertParams();
		}
		super.insert();
	}

	/**
	 * The receiver relies on this order: entry flag, payments flag, input-side flag, then the
	 * breakdown lines for the entry flag, or null without accounting.
	 */
	protected void setInsertParams()
	{
		XArray params = new XArray();
		Boolean saveEntry = this.registerEntryCheck.isSelected();
		params.add( saveEntry );
		params.add( Boolean.valueOf( this.registerPaymentsCheck.isSelected()));
		params.add( Boolean.valueOf( this.isInputVat()));
		params.add( this.breakdownPanel == null ? null : this.breakdownPanel.getLines( saveEntry.booleanValue()));
		this.setExtraData( params );
	}
	
	/**
	 * Sends the same four params as insert, but both flags come from the update dialog that
	 * confirmSave showed.
	 */
	@Override
	public void update() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException
	{
		this.duplicateWarning = null;
		this.dateError = null;
		XArray params = new XArray();
		Boolean saveEntry = this.updateConfirmDialog.entryCheck.isSelected();
		params.add( saveEntry );
		params.add( Boolean.valueOf( this.updateConfirmDialog.paymentsCheck.isSelected()));
		params.add( Boolean.valueOf( this.isInputVat()));
		params.add( this.breakdownPanel == null ? null : this.breakdownPanel.getLines( saveEntry.booleanValue()));
		this.setExtraData( params );
		super.update();
	}
	
	@Override
	public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException
	{
		this.duplicateWarning = null;
		this.dateError = null;
		super.deleteRecord();
	}
	
	/**
	 * The result must carry the ERRORFECHA and DUPLICADO columns; their values are held so save
	 * can show them after the write.
	 */
	@Override
	protected void readResult(ResultSet rs, String qualifier) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		super.readResult( rs, qualifier );
		this.dateError = rs.getString( "ERRORFECHA" );
		this.duplicateWarning = rs.getString( "DUPLICADO" );
	}
	
	/**
	 * Clearing previousValues makes the next recalcTotals treat every tracked column as changed
	 * and recompute all amounts.
	 */
	@Override
	public void prepareRecord() throws SQLException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		this.previousValues.clearValues();
		super.prepareRecord();
	}
	
	/**
	 * Warnings come only after super.save returns: the date error first, then the duplicate, each
	 * bringing the window to the front.
	 */
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		super.save();
		if( this.dateError != null )
		{
			this.getWindow().toFront();
			Dialogs.showMessage( this.getWindow(), "Atención", this.dateError, "Aceptar", Dialogs.WARNING );
		}
		if( this.duplicateWarning != null )
		{
			this.getWindow().toFront();
			Dialogs.showMessage( this.getWindow(), "Atención", this.duplicateWarning, "Aceptar", Dialogs.WARNING );
		}
	}
	
	/**
	 * Returns the form to its new-record state: checks re-enabled, slots refreshed and the
	 * breakdown cleared. For an output rectifying document with a series, the rectification text
	 * defaults from the VAT settings.
	 */
	@Override
	public void resetRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		super.resetRecord();
		this.registerPaymentsCheck.setEnabled( true );
		this.refreshVatFields();
		if( CompanySettings.isEnabled() )
		{
			this.registerEntryCheck.setEnabled( true );
			// Assumes breakdownPanel exists whenever accounting is on, since both are decided by
			// the same check in bindFields.
			this.breakdownPanel.reset();
			this.setEnabledFor( this.counterpartAccount, true );
		}
		if(( owner.seriesField.getObject() != null ) && !this.isInputVat() && owner.isRectifying())
		{
			this.rectification.setObject(owner.context.getVatSettings().getRectifMr());
		}
	}
	
	/**
	 * Order matters: the extra values first, then the snapshot, the VAT fields, the currency
	 * state, and finally the checks and the breakdown.
	 */
	@Override
	public void afterLoad()
	{
		super.afterLoad();
		try
		{
			// afterLoad cannot declare SQLException, so it is rethrown unchecked.
			this.loadSelectQuery();
		}
		catch( SQLException thrown )
		{
			throw sneakyThrow( thrown );
		}
		// Snapshot of the loaded amounts: the recalcTotals inside refreshVatFields then finds
		// bases and rates unchanged and keeps the stored amounts instead of recomputing them.
		this.previousValues.copyFrom( this.getRecord());
		this.refreshVatFields();
		this.refreshEnabledState();
		// Linked payments lock the payments check on; without linked payments the user can choose.
		final boolean paymentsLinked = (Boolean) this.hasPayments.getObject();
		this.registerPaymentsCheck.setSelected( paymentsLinked );
		this.registerPaymentsCheck.setEnabled( !paymentsLinked );
		if( !CompanySettings.isEnabled() )
		{
			return;
		}
		// An existing entry number locks the entry check on; without one the check starts off and
		// stays editable.
		this.registerEntryCheck.setSelected( this.entryNumber.getObject() != null );
		this.registerEntryCheck.setEnabled( this.entryNumber.getObject() == null );
		final XArray storedLines = (XArray)this.breakdownLines.getObject();
		final ArrayList<DataRow> lines = new ArrayList<>( storedLines.size());
		// Each stored line is an XArray holding account, name, imputation, imputation name and
		// amount, in that order.
		for( final XArray stored : (Iterable<XArray>) storedLines )
		{
			DataRow desgloseRow = this.breakdownPanel.getRow();
			int i = 0;
			desgloseRow.setValueByName( "CUENTA", stored.get( i++ ));
			desgloseRow.setValueByName( "NOMBRE", stored.get( i++ ));
			desgloseRow.setValueByName( "IMPUTACION", stored.get( i++ ));
			desgloseRow.setValueByName( "I.NOMBRE", stored.get( i++ ));
			desgloseRow.setValueByName( "IMPORTE", stored.get( i++ ));
			lines.add(desgloseRow);
		}
		// A single line without imputation is just the counterpart: it goes back into the
		// counterpart fields and the breakdown is cleared. Otherwise the lines go to the
		// breakdown, and the counterpart field is editable only when there are none.
		if(( lines.size() == 1 ) && lines.get( 0 ).isNullByName( "IMPUTACION" ))
		{
			DataRow line = lines.get( 0 );
			this.counterpartAccount.setObject( line.getValueByName( "CUENTA" ));
			this.counterpartName.setObject( line.getValueByName( "NOMBRE" ));
			this.setEnabledFor( this.counterpartAccount, true );
			this.breakdownPanel.reset();
		}
		else
		{
			this.counterpartAccount.setObject(null);
			this.counterpartName.setObject(null);
			this.setEnabledFor( this.counterpartAccount, lines.isEmpty());
			this.breakdownPanel.loadLines( lines );
		}
		this.refreshState();
	}

	/**
	 * Columns compared by computeAmount and sumFields. Protected, so subclasses that add amount
	 * columns can extend the list.
	 */
	protected void registerTrackedColumns()
	{
		for( int index = 1; index <= 4; index++ )
		{
			this.previousValues.addColumn( "IVABIM" + index );
			this.previousValues.addColumn( "IVAPOR" + index );
			this.previousValues.addColumn( "IVAIMP" + index );
			this.previousValues.addColumn( "RECBIM" + index );
			this.previousValues.addColumn( "RECPOR" + index );
			this.previousValues.addColumn( "RECIMP" + index );
		}
		this.previousValues.addColumn( "BASERET" );
		this.previousValues.addColumn( "PORRET" );
		this.previousValues.addColumn( "IMPRET" );
		this.previousValues.addColumn( "BASEEX" );
		this.previousValues.addColumn( "GASTOSF" );
	}
	
	/**
	 * Binds each stored column to its field. bindFields, recalcTotals and refreshVatFields look
	 * these column names up, so a renamed column must change there too. CAMBIO goes to the
	 * superclass's rateField.
	 */
	protected void fillRecord( DataRow record )
	{
		record.setColumn( "ANYO", owner.yearField );
		record.setColumn( "SERIE", owner.seriesField );
		record.setColumn( "NUMERO", owner.numberField );
		record.setColumn( "CONTIP", this.subjectType );
		record.setColumn( "CONCOD", this.subjectCode );
		record.setColumn( "FECHAREG", this.registerDate );
		record.setColumn( "FECHADOC", this.documentDate );
		record.setColumn( "FECHAOPE", this.operationDate );
		record.setColumn( "DOCUMENTO", this.documentNumber );
		record.setColumn( "CAMBIO", this.rateField );
		record.setColumn( "IVABIM1", this.vatBase1 );
		record.setColumn( "IVAPOR1", this.vatRate1 );
		record.setColumn( "IVAIMP1", this.vatAmount1 );
		record.setColumn( "RECBIM1", this.surchargeBase1 );
		record.setColumn( "RECPOR1", this.surchargeRate1 );
		record.setColumn( "RECIMP1", this.surchargeAmount1 );
		record.setColumn( "IVABIM2", this.vatBase2 );
		record.setColumn( "IVAPOR2", this.vatRate2 );
		record.setColumn( "IVAIMP2", this.vatAmount2 );
		record.setColumn( "RECBIM2", this.surchargeBase2 );
		record.setColumn( "RECPOR2", this.surchargeRate2 );
		record.setColumn( "RECIMP2", this.surchargeAmount2 );
		record.setColumn( "IVABIM3", this.vatBase3 );
		record.setColumn( "IVAPOR3", this.vatRate3 );
		record.setColumn( "IVAIMP3", this.vatAmount3 );
		record.setColumn( "RECBIM3", this.surchargeBase3 );
		record.setColumn( "RECPOR3", this.surchargeRate3 );
		record.setColumn( "RECIMP3", this.surchargeAmount3 );
		record.setColumn( "IVABIM4", this.vatBase4 );
		record.setColumn( "IVAPOR4", this.vatRate4 );
		record.setColumn( "IVAIMP4", this.vatAmount4 );
		record.setColumn( "RECBIM4", this.surchargeBase4 );
		record.setColumn( "RECPOR4", this.surchargeRate4 );
		record.setColumn( "RECIMP4", this.surchargeAmount4 );
		record.setColumn( "BASEEX", this.exemptBase );
		record.setColumn( "PRONPAGO", this.earlyPaymentDiscount );
		record.setColumn( "GASTOSF", this.financialCosts );
		record.setColumn( "BASERET", this.withholdingBase );
		record.setColumn( "PORRET", this.withholdingRate );
		record.setColumn( "IMPRET", this.withholdingAmount );
		record.setColumn( "ASIENTO", this.entryNumber );
		record.setColumn( "FORMAPAGO", this.paymentMethod );
		record.setColumn( "DFPAGO1", this.paymentDay1 );
		record.setColumn( "DFPAGO2", this.paymentDay2 );
		record.setColumn( "RECTIFM", this.rectification );
		record.setColumn( "DIFANYO", this.deferredYear );
		record.setColumn( "DIFSERIE", this.deferredSeries );
		record.setColumn( "DIFNUMERO", this.deferredNumber );
		record.setColumn( "DUANUMERO", this.duaNumber );
		record.setColumn( "DUAFECHA", this.duaDate );
		record.setColumn( "SIIENVIO", this.siiSentCheck );
		record.setColumn( "OBSERV", this.notes );
	}
	
	/**
	 * Example: 150.00 at 21 gives 3150.00 / 100 = 31.50, and 10.05 at 21 gives 2.1105, rounded
	 * half up to 2.11. If either argument is null the result is zero.
	 */
	private BigDecimal percentOf( BigDecimal importe, BigDecimal couple )
	{
		BigDecimal result = DecimalConstants.ZERO;
		if(( importe != null ) && ( couple != null ))
		{
			result = importe.multiply(couple).divide( BigDecimal.valueOf( 100L), 2, RoundingMode.HALF_UP );
		}
		return result;
	}

	// Recomputes the amount column only when base or rate changed since last time
	private void computeAmount( String fld1, String fld2, String key)
	{
		DataRow row = this.getRecord();
		String[] sources = { fld1, fld2 };
		// The amount stays as it is, hand-typed values included, while neither base nor rate has
		// changed.
		if( row.sameValuesFor( this.previousValues, sources ))
		{
			return;
		}
		// Example: IVABIM1 100.00 and IVAPOR1 21 write IVAIMP1 21.00, and all three values go into
		// previousValues.
		BigDecimal amount = this.percentOf( row.getDecimal( fld1 ), row.getDecimal( fld2 ));
		row.setValueByName( key, amount );
		for( String source : sources )
		{
			this.previousValues.setValueByName( source, row.getValueByName( source ));
		}
		this.previousValues.setValueByName( key, amount );
	}

	/**
	 * Null cells are skipped, so empty counts as zero. Each summed value is also stored in
	 * previousValues, which the surcharge-base copy in recalcTotals compares against.
	 */
	private void sumFields( DecimalField target, String fields )
	{
		DataRow row = this.getRecord();
		BigDecimal total = BigDecimal.valueOf( 0L);
		StringTokenizer st = new StringTokenizer( fields, "," );
		while( st.hasMoreTokens())
		{
			final String fld = st.nextToken().trim();
			final BigDecimal value = row.getDecimal( fld );
			this.previousValues.setValueByName( fld, value );
			if( value != null )
			{
				total = total.add( value );
			}
		}
		target.setDecimal( total );
	}
	
	/**
	 * Sequence: copy changed VAT bases to the surcharge bases, recompute amounts, sum the totals,
	 * derive the invoice and payable totals, then the breakdown base.
	 */
	private void recalcTotals()
	{
		DataRow row = this.getRecord();
		Boolean surchargeValue = (Boolean) this.surchargeApplicable.getObject();
		// With surcharge applicable, nonDeductible off and a subject type other than A, a VAT base
		// that differs from its last seen value is copied to the surcharge base of the same slot.
		// subjectType must hold a value here.
		if(( surchargeValue == null ? false : surchargeValue.booleanValue()) && !this.nonDeductible && !this.subjectType.getObject().equals( "A" ))
		{
			for( int i = 1; i <= 4; i++ )
			{
				if( !ObjectUtil.equal( row.getValueByName( "IVABIM" + i ), this.previousValues.getValueByName( "IVABIM" + i )))
				{
					row.setValueByName( "RECBIM" + i, row.getValueByName( "IVABIM" + i ));
				}
			}
		}
		for( int i = 1; i <= 4; i++ )
		{
			this.computeAmount( "IVABIM" + i, "IVAPOR" + i, "IVAIMP" + i );
			this.computeAmount( "RECBIM" + i, "RECPOR" + i, "RECIMP" + i );
			if( this.isInputVat())
			{
				this.computeAmount( "DUABIM" + i, "DUAPOR" + i, "DUAIMP" + i );
			}
		}
		this.computeAmount( "BASERET", "PORRET", "IMPRET" );
		// The total base is the four VAT bases, the exempt base and the financial costs, plus the
		// surcharge bases when nonDeductible is set.
		String lst = "IVABIM1,IVABIM2,IVABIM3,IVABIM4,BASEEX,GASTOSF";
		if( this.nonDeductible )
		{
			lst = lst + ",RECBIM1,RECBIM2,RECBIM3,RECBIM4";
		}
		this.sumFields( this.totalBase, lst );
		this.sumFields( this.totalVat, "IVAIMP1,IVAIMP2,IVAIMP3,IVAIMP4" );
		this.sumFields( this.totalSurcharge, "RECIMP1,RECIMP2,RECIMP3,RECIMP4" );
		// Example: base 100 plus exempt 50 gives 150; with VAT 21 and no surcharge the invoice
		// total is 171, and a withholding of 15 leaves 156 to pay. totalToPay keeps its old value
		// when either operand is empty.
		this.invoiceTotal.setDecimal( this.totalBase.getDecimal().add( this.totalVat.getDecimal()).add( this.totalSurcharge.getDecimal()));
		BigDecimal total = this.invoiceTotal.getDecimal();
		BigDecimal ret = this.withholdingAmount.getDecimal();
		if(( total != null ) && ( ret != null ))
		{
			this.totalToPay.setDecimal( total.subtract( ret ));
		}
		if( CompanySettings.isEnabled() )
		{
			// Breakdown base in the accounting currency: exempt base, early payment discount and
			// the four VAT bases. nonDeductible adds the surcharge bases and, except on import
			// invoices, their amounts.
			BigDecimal baseTotal = converted( this.exemptBase ).add( converted( this.earlyPaymentDiscount )).add( converted( this.vatBase1 )).add( converted( this.vatBase2 )).add( converted( this.vatBase3 )).add( converted( this.vatBase4 ));
			if( this.nonDeductible )
			{
				BigDecimal r1 = converted( this.surchargeBase1 );
				BigDecimal r2 = converted( this.surchargeBase2 );
				BigDecimal r3 = converted( this.surchargeBase3 );
				BigDecimal r4 = converted( this.surchargeBase4 );
				baseTotal = baseTotal.add( r1 ).add( r2 ).add( r3 ).add( r4 );
				if( !this.isImportInvoice())
				{
					// With an exchange rate of one the entered surcharge amounts are added.
					// Otherwise they are recomputed from the converted bases and the rates, for
					// example a base of 100.00 at 10 gives 10.00.
					if( row.getDecimal( "CAMBIO" ).compareTo( DecimalConstants.ONE) == 0 )
					{
						baseTotal = baseTotal.add( converted( this.surchargeAmount1 )).add( converted( this.surchargeAmount2 )).add( converted( this.surchargeAmount3 )).add( converted( this.surchargeAmount4 ));
					}
					else
					{
						baseTotal = baseTotal.add( this.percentOf( r1, this.surchargeRate1.getDecimal())).add( this.percentOf( r2, this.surchargeRate2.getDecimal())).add( this.percentOf( r3, this.surchargeRate3.getDecimal()))
								.add( this.percentOf( r4, this.surchargeRate4.getDecimal()));
					}
				}
			}
			this.breakdownPanel.setBaseTotal( baseTotal );
		}
	}
	
	// Amount of the field in the accounting currency; an empty field counts as zero
	private static BigDecimal converted( CurrencyAmountField field )
	{
		BigDecimal value = field.getConvertedAmount();
		return value == null ? DecimalConstants.ZERO : value;
	}

	/**
	 * Output and input are decided by table name; a table that is neither makes both false.
	 */
	private boolean isOutputVat()
	{
		return this.getTableName().equals( "IVAREP" );
	}
	
	private boolean isInputVat()
	{
		return this.getTableName().equals( "IVASOP" );
	}
	
	/**
	 * An import invoice is the input side with operation type I; it keeps the non-deductible
	 * surcharge amounts out of the breakdown base.
	 */
	private boolean isImportInvoice()
	{
		return this.isInputVat() && "I".equals( this.operationType.getObject());
	}
	
	/**
	 * Shows the register menu and runs the chosen action. The set of options is fixed on the first
	 * call, while enabled states and the preselection are refreshed on every call.
	 */
	@Override
	public void beforeSave() throws IOException, SQLException
	{
		String facturaeOption = ( this.isInputVat() ? "Recibir" : "Guardar" ) + " factura electrónica (Facturae)";
		String entryOption = "Consultar asiento";
		String accountOption = "Apuntes de la cuenta del sujeto pasivo";
		String clearBreakdownOption = "Limpiar el desglose de bases";
		String splitOption = "Desglosar importe con IVA incluido";
		String proRataOption = "Prorratear IVA deducible";
		String finalizeOption = "Finalizar IVA diferido";
		String linkOption = "Vincular " + this.paymentsLabel;
		String unlinkOption = "Desvincular " + this.paymentsLabel;
		String annulOption = "Anular/recuperar el registro de IVA";
		// The pro rata option exists only for input VAT without equivalence and with a nonzero pro
		// rata percent.
		final boolean proRata = this.isInputVat() && !owner.context.getVatSettings().isRequiresEquivalence() && owner.context.getVatSettings().getProRata().signum() != 0;
		// Built once; the labels rebuilt on each call must equal the ones added, because the
		// choice is matched by string equality.
		if( this.menuDialog == null )
		{
			this.menuDialog = new OptionDialog( this.getContext(), "Registro de IVA - Menú" );
			this.menuDialog.addLabelOption( facturaeOption );
			if( CompanySettings.isEnabled() )
			{
				this.menuDialog.addLabelOption( entryOption );
				this.menuDialog.addLabelOption( accountOption );
				this.menuDialog.addLabelOption( clearBreakdownOption );
			}
			this.menuDialog.addLabelOption(splitOption);
			if(proRata)
			{
				this.menuDialog.addLabelOption(proRataOption);
			}
			this.menuDialog.addLabelOption(finalizeOption);
			this.menuDialog.addLabelOption(linkOption);
			this.menuDialog.addLabelOption(unlinkOption);
			if(!this.isInputVat())
			{
				this.menuDialog.addLabelOption(annulOption);
			}
		}
		final Object entry = this.entryNumber.getObject();
		final Object account = this.subjectAccount.getObject();
		int focusedRow = 0;
		final DataRow row = this.getRecord();
		// Finds the first VAT base cell holding focus. Its slot is the target of the split and pro
		// rata actions, and zero disables both.
		for( int index = 1; ( index <= 4 ) && ( focusedRow == 0 ); index++ )
		{
			if(((Component)row.getCellByName( "IVABIM" + index )).isFocusOwner())
			{
				focusedRow = index;
				this.menuDialog.setSelectedOption( splitOption );
				break;
			}
		}
		if( CompanySettings.isEnabled() )
		{
			this.menuDialog.setOptionEnabled( entryOption, entry != null );
			this.menuDialog.setOptionEnabled( accountOption, account != null );
		}
		this.menuDialog.setOptionEnabled( splitOption, focusedRow != 0);
		this.menuDialog.setOptionEnabled( finalizeOption, "D".equals( owner.invoiceType.getObject()));
		if(proRata)
		{
			this.menuDialog.setOptionEnabled( proRataOption, focusedRow != 0 );
		}
		// Link, unlink, finalize and annul need a stored record with no unsaved changes.
		final boolean editable = !this.isNewRecord() && !this.isModified();
		this.menuDialog.setOptionEnabled( finalizeOption, row.isNullByName( "DIFANYO" ) && editable );
		this.menuDialog.setOptionEnabled( linkOption, editable );
		this.menuDialog.setOptionEnabled( unlinkOption, editable );
		if(!this.isInputVat())
		{
			this.menuDialog.setOptionEnabled(annulOption, editable);
		}
		// A choice that matches no label falls through every branch and does nothing.
		Object choice = this.menuDialog.select();
		if( facturaeOption.equals( choice ))
		{
			this.saveFacturae();
		}
		else if( entryOption.equals( choice ))
		{
			// Opens the entry form keyed by this register's entry number.
			final DataRow key = new DataRow();
			key.addColumn( "CODIGO" );
			key.setValueByName( "CODIGO", entry );
			this.getContext().openForm( "ASIENTOS", key );
		}
		else if( accountOption.equals( choice ))
		{
			final DataRow key = new DataRow();
			key.addColumn( "CODIGO" );
			key.setValueByName( "CODIGO", account );
			this.getContext().openForm( "ApuntesCuentas", key );
		}
		else if( clearBreakdownOption.equals( choice ))
		{
			// Clearing the breakdown hands the amount back to the single counterpart field, which
			// is re-enabled and focused.
			this.breakdownPanel.reset();
			this.setEnabledFor( this.counterpartAccount, true );
			SwingStyle.requestFocusLater( this.counterpartAccount );
		}
		else if( splitOption.equals( choice ))
		{
			this.splitVatIncluded( focusedRow );
		}
		else if( proRataOption.equals( choice ))
		{
			this.applyProRata( focusedRow );
		}
		else if( finalizeOption.equals( choice ))
		{
			if( this.finalizeDialog == null )
			{
				this.finalizeDialog = new FinalizeVatDialog( this );
			}
			this.finalizeDialog.showCentered();
		}
		else if( linkOption.equals( choice ))
		{
			this.linkPayments();
		}
		else if( unlinkOption.equals( choice ))
		{
			this.unlinkPayments();
		}
		else if( annulOption.equals( choice ))
		{
			this.onAnnul();
		}
	}

	// Splits an amount entered with VAT (and surcharge) included into base and amounts
	private void splitVatIncluded( int pos )
	{
		final DataRow row = this.getRecord();
		// Surcharge is included when the slot 1 surcharge rate field is enabled, which
		// refreshVatFields sets for all slots together, and nonDeductible is off.
		boolean withSurcharge = this.surchargeRate1.isEnabled() && !this.nonDeductible;
		final BigDecimal gross = row.getDecimal( "IVABIM" + pos );
		BigDecimal vatRate = row.getDecimal( "IVAPOR" + pos );
		final BigDecimal surchargeRate = row.getDecimal( "RECPOR" + pos );
		BigDecimal totalRate = vatRate;
		BigDecimal base = DecimalConstants.ZERO;
		BigDecimal vatAmount = DecimalConstants.ZERO;
		BigDecimal surchargeAmount = DecimalConstants.ZERO;
		// If gross or VAT rate is null, or the surcharge applies and its rate is null, base and
		// amounts stay zero and are still written back.
		if(( gross != null ) && ( vatRate != null ) && (( surchargeRate != null ) || !withSurcharge ))
		{
			if( withSurcharge )
			{
				totalRate = vatRate.add( surchargeRate );
			}
			// Example without surcharge: gross 121.00 at 21 gives base 12100 / 121 = 100.00 and
			// VAT 21.00. With surcharge 5.2, gross 126.20 gives base 100.00, VAT 21.00 and
			// surcharge 126.20 - 100.00 - 21.00 = 5.20. The parts always add back to the gross.
			base = gross.multiply(DecimalConstants.HUNDRED).divide(totalRate.add(DecimalConstants.HUNDRED), 2, RoundingMode.HALF_UP );
			if(withSurcharge)
			{
				vatAmount = base.multiply(vatRate).divide( DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP );
				surchargeAmount = gross.subtract( base ).subtract( vatAmount );
			}
			else
			{
				vatAmount = gross.subtract( base );
			}
		}
		row.setValueByName( "IVABIM" + pos, base );
		row.setValueByName( "IVAIMP" + pos, vatAmount );
		// The computed values also go into previousValues, so in recalcTotals computeAmount sees
		// base and rate unchanged and keeps these amounts, and the base is not copied again.
		this.previousValues.setValueByName( "IVABIM" + pos, base );
		this.previousValues.setValueByName( "IVAIMP" + pos, vatAmount );
		if( withSurcharge )
		{
			row.setValueByName( "RECBIM" + pos, base );
			row.setValueByName( "RECIMP" + pos, surchargeAmount );
			this.previousValues.setValueByName( "RECBIM" + pos, base );
			this.previousValues.setValueByName( "RECIMP" + pos, surchargeAmount );
		}
		this.recalcTotals();
	}
	
	/**
	 * Splits the slot's base into a deductible part, left as the VAT base, and the rest, moved to
	 * the surcharge base. Example: base 200.00 with pro rata 80 gives 160.00 and 40.00. An empty
	 * or zero base only recalculates.
	 */
	private void applyProRata( final int pos )
	{
		DataRow row = this.getRecord();
		BigDecimal base = row.getDecimal( "IVABIM" + pos );
		if(( base != null ) && ( base.signum() != 0 ))
		{
			BigDecimal deductible = base.multiply(owner.context.getVatSettings().getProRata()).divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
			row.setValueByName("IVABIM" + pos, deductible);
			row.setValueByName("RECBIM" + pos, base.subtract(deductible));
		}
		this.recalcTotals();
	}

	/**
	 * Reloads afterwards, so hasPayments and the checks reflect what the dialog changed.
	 */
	private void linkPayments() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		if( this.linkDialog == null )
		{
			this.linkDialog = new LinkDialog( this );
		}
		this.linkDialog.showCentered();
		this.reloadAll();
	}
	
	/**
	 * After confirmation, deletes this register's link rows from the side's payment VAT table,
	 * which is one of two names fixed in the constructor. Finding no rows fails with an
	 * SQLException; on success the form reloads.
	 */
	private void unlinkPayments() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
		if( !Dialogs.confirm( this.getWindow(), "Atención", "¿Desea desvincular los " + this.paymentsLabel + " de este registro de IVA?", "Sí", "No", Dialogs.WARNING))
		{
			return;
		}
		this.executeQuery(() -> {
			try
			{
				try (
					final PreparedStatement statement = this.getConnection().prepareStatement( "DELETE FROM " + this.paymentsVatTable + " WHERE ANYO=? AND SERIE=? AND NUMERO=?" ))
				{
					int i = 1;
					statement.setObject( i++, owner.yearField.getObject());
					statement.setObject( i++, owner.seriesField.getObject());
					statement.setObject( i++, owner.numberField.getObject());
					if( statement.executeUpdate() == 0 )
					{
						throw new SQLException( "No se han encontrado " + this.paymentsLabel + "." );
					}
				}
			}
			catch( Throwable thrown )
			{
				throw sneakyThrow( thrown );
			}
		});
		this.reloadAll();
	}

	/**
	 * Sets an amount's base-currency value to the percentage of its base's base-currency value,
	 * rounded as in percentOf.
	 */
	private void recomputeBaseAmount( String campoBase, String campoPct, String fieldIva )
	{
		final DataRow row = this.getRecord();
		final BigDecimal base = ((CurrencyAmountField)row.getCellByName( campoBase )).getBaseValue();
		final BigDecimal rate = row.getDecimal( campoPct );
		((CurrencyAmountField)row.getCellByName( fieldIva )).setBaseValue( this.percentOf( base, rate ));
	}
	
	private BigDecimal baseAmount( String column )
	{
		return ((CurrencyAmountField)this.getRecord().getCellByName( column )).getBaseValue();
	}
	
	/**
	 * While amounts are shown in another currency, rebuilds every base-currency amount and total
	 * from the base-currency bases, with the same sums as recalcTotals. Example: bases 100, VAT
	 * 21, no surcharge and withholding 15 give a total of 121 and 106 to pay.
	 */
	@Override
	public void refreshEnabledState()
	{
		super.refreshEnabledState();
		if( this.showInCurrency.isSelected())
		{
			for( int index = 1; index <= 4; index++ )
			{
				this.recomputeBaseAmount( "IVABIM" + index, "IVAPOR" + index, "IVAIMP" + index );
				this.recomputeBaseAmount( "RECBIM" + index, "RECPOR" + index, "RECIMP" + index );
			}
			this.recomputeBaseAmount( "BASERET", "PORRET", "IMPRET" );
			BigDecimal base = this.baseAmount( "BASEEX" ).add( this.baseAmount( "GASTOSF" ));
			BigDecimal importiIva = DecimalConstants.ZERO;
			BigDecimal importiRecargo = DecimalConstants.ZERO;
			for( int index = 1; index <= 4; index++ )
			{
				base = base.add( this.baseAmount( "IVABIM" + index ));
				importiIva = importiIva.add( this.baseAmount( "IVAIMP" + index ));
				importiRecargo = importiRecargo.add( this.baseAmount( "RECIMP" + index ));
				if( this.nonDeductible )
				{
					base = base.add( this.baseAmount( "RECBIM" + index ));
				}
			}
			this.totalBase.setBaseValue( base );
			this.totalVat.setBaseValue( importiIva );
			this.totalSurcharge.setBaseValue( importiRecargo );
			BigDecimal baseRet = this.baseAmount( "IMPRET" );
			BigDecimal baseIva = base.add( importiIva ).add( importiRecargo );
			this.invoiceTotal.setBaseValue( baseIva );
			this.totalToPay.setBaseValue( baseIva.subtract( baseRet ));
		}
	}

	/**
	 * Each flag is the form check or, failing that, the default together with an amount that newly
	 * appeared, since || binds looser than &&. Example: entry check off, default on, saved base
	 * total zero and current total 100 gives true.
	 */
	@Override
	public boolean confirmSave() throws IOException, SQLException
	{
		final boolean registerEntry = this.registerEntryCheck.isSelected() || this.defaultRegisterEntry && this.entryAmountAdded();
		final boolean registerPayments = this.registerPaymentsCheck.isSelected() || this.defaultRegisterPayments && this.paymentAmountAdded();
		this.updateConfirmDialog.entryCheck.setSelected( registerEntry );
		this.updateConfirmDialog.paymentsCheck.setSelected( registerPayments );
		// The confirm dialog is shown only on updates. Inserts take their flags from the form
		// checkboxes in setInsertParams.
		if( !this.isNewRecord() && ( registerEntry || registerPayments ))
		{
			this.updateConfirmDialog.showCentered();
			return this.updateConfirmDialog.isAccepted();
		}
		return super.confirmSave();
	}
	
	// True when the saved record had no base total and the current one has
	private boolean entryAmountAdded() throws SQLException
	{
		boolean surcharge = (Boolean) this.surchargeApplicable.getObject();
		boolean reverse = (Boolean) this.reverseCharge.getObject();
		String operation = (String) this.operationType.getObject();
		if( VatEntry.computeBaseTotal( this.isOutputVat(), surcharge, this.getSavedData(), reverse, operation ).signum() != 0 )
		{
			return false;
		}
		return VatEntry.computeBaseTotal( this.isOutputVat(), surcharge, this.getRecord(), reverse, operation ).signum() != 0;
	}
	
	// True when the saved record had no net total and the current one has
	private boolean paymentAmountAdded() throws SQLException
	{
		// Same rule as entryAmountAdded, applied to the net total that the payments would carry.
		boolean surcharge = (Boolean) this.surchargeApplicable.getObject();
		boolean reverse = (Boolean) this.reverseCharge.getObject();
		String operation = (String) this.operationType.getObject();
		if( VatEntry.computeNetTotal( this.isOutputVat(), surcharge, this.getSavedData(), reverse, operation ).signum() != 0 )
		{
			return false;
		}
		return VatEntry.computeNetTotal( this.isOutputVat(), surcharge, this.getRecord(), reverse, operation ).signum() != 0;
	}
	
	@Override
	public JComponent firstEnabledField()
	{
		// Focus starts at the series field, since the series drives most defaults.
		return owner.seriesField;
	}

	/**
	 * Does nothing here; subclasses override it to handle the electronic invoice option.
	 */
	protected void saveFacturae() throws IOException, SQLException
	{
	}

	/**
	 * Does nothing here; subclasses override it to annul or recover the register, which the menu
	 * offers only on the output side.
	 */
	protected void onAnnul() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{
	}

	// Rethrows a checked exception from a lambda that cannot declare it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		// T is inferred as RuntimeException at each call site, so checked exceptions leave lambdas
		// undeclared; the return type lets callers write throw so the flow ends there.
		throw (T) thrown;
	}
}
