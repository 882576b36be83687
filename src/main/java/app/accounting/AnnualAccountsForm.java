/*
 * Holds every input of the annual accounts notes form as package-visible fields. Most are created
 * during field initialization by inherited factory calls that take a string key. Among single
 * fields, a key ending in 0 marks the prior-year twin of the field whose key lacks that 0. The
 * constructor stores the item and then runs initValues, addPages and buildAndLoad. initValues
 * fills and locks the company fields, creates the holder fields, registers non-summed fields and
 * creates companyPanel. addPages then builds the section pages; each one reads these fields,
 * assigns panels and registers sum groups back on this form.
 */
package app.accounting;

import java.math.BigDecimal;

import javax.swing.JComponent;

import lib.util.ValueHolder;

class AnnualAccountsForm extends MemoriaPanel
{
	/**
	 * The first six fields are built with only a width and no key, unlike the keyed fields after
	 * them. initValues disables them and fills them from memoryItem.company.
	 */
	ValidatedTextField personalIdField=new ValidatedTextField(15), addressField=new ValidatedTextField(40), cityField=new ValidatedTextField(40),
		postalCodeField=new ValidatedTextField(40), faxField=new ValidatedTextField(40), provinceField=new ValidatedTextField(8), phoneField=crearCampoTexto("Telefono",9),
		emailField=crearEmail("e-mail"), firstAdminField=crearCampoTexto("PrimerAdministrador",40), activityField=crearCampoTexto("Actividad",80),
		cnaeCodeField=crearCampoTexto("CodigoCnae",4);
	/**
	 * Both dates are disabled and filled in initValues from company.getDate, with the indexes 0
	 * and 12 respectively.
	 */
	DateField yearStartSelector=new DateField(), yearEndSelector=new DateField();
	/**
	 * Employee counts for the current year and, under the 0-suffixed keys, the prior year. All
	 * twelve are created by crearDecimalConfig with the same arguments after the key, and all
	 * twelve appear in the registerNoSum list of initValues.
	 */
	DecimalField employeesFixed=crearDecimalConfig("EmpFijos",5,2,false), employeesNonFixed=crearDecimalConfig("EmpNoFij",5,2,false),
		employeesMenFixed=crearDecimalConfig("EmpHFijos",5,2,false), employeesMenNonFixed=crearDecimalConfig("EmpHNoFij",5,2,false),
		employeesWomenFixed=crearDecimalConfig("EmpMFijos",5,2,false), employeesWomenNonFixed=crearDecimalConfig("EmpMNoFij",5,2,false),
		priorEmployeesFixed=crearDecimalConfig("EmpFijos0",5,2,false), priorEmployeesNonFixed=crearDecimalConfig("EmpNoFij0",5,2,false),
		priorEmployeesMenFixed=crearDecimalConfig("EmpHFijos0",5,2,false), priorEmployeesMenNonFixed=crearDecimalConfig("EmpHNoFij0",5,2,false),
		priorEmployeesWomenFixed=crearDecimalConfig("EmpMFijos0",5,2,false), priorEmployeesWomenNonFixed=crearDecimalConfig("EmpMNoFij0",5,2,false);
	/**
	 * The company type selector is also passed to registerNoSum in initValues.
	 */
	SelectorPanel selectorField=crearFormaJuridica();
	// Registro mercantil
	NoteField mercantileRegistryText=crearCampoNota("RegistroMercantil","Texto del registro mercantil","");
	/**
	 * The registry office is chosen from a province combo box, unlike the text and number fields
	 * around it.
	 */
	ObjectComboBox registryOfficeField=crearComboProvincia("RegistroOficina");
	/**
	 * Volume and folio come from crearCampoEntero, while the sheet is a text field of width 6; all
	 * three are registered through registerNoSum.
	 */
	ValidatedTextField registryVolume=crearCampoEntero("RegistroTomo",9), registryFolio=crearCampoEntero("RegistroFolio",9), registryPage=crearCampoTexto("RegistroHoja",6);
	// Titulares
	ValidatedTextField[] holderNames=new ValidatedTextField[3], holderCountryCodes=new ValidatedTextField[3];
	/**
	 * The holder arrays, including the two text arrays declared just above, have three slots that
	 * stay null until the loop in initValues fills them. That loop's bound of 3 must match these
	 * lengths; a larger bound would throw ArrayIndexOutOfBoundsException, and a smaller one would
	 * leave slots null.
	 */
	ObjectComboBox[] holderNifTypes=new ObjectComboBox[3];
	ValidatedTextField[] holderNifs=new ValidatedTextField[3];
	ValidatedTextField[] holderBirthDates=new ValidatedTextField[3], holderNationalities=new ValidatedTextField[3], holderResidenceCountries=new ValidatedTextField[3];
	/**
	 * Direct and indirect stakes use the same decimal configuration as the employee counts rather
	 * than plain crearDecimal.
	 */
	ValidatedTextField[] holderDirectStakes=new ValidatedTextField[3], holderIndirectStakes=new ValidatedTextField[3];
	// Presentador
	ValidatedTextField presenterName=crearCampoTexto("PresenNombre",50), presenterAddress=crearCampoTexto("PresenDomicilio",50), presenterDni=crearCampoNif("PresenDni"),
		presenterCity=crearCampoTexto("PresenCiudad",30), presenterPostalCode=crearCampoTexto("PresenCPostal",8), presenterPhone=crearCampoTexto("PresenTelefono",9),
		presenterFax=crearCampoTexto("PresenFax",9), presenterEmail=crearCampoTexto("PresenEmail",50);
	/**
	 * In this class only companyPanel is assigned, in initValues, so these panels stay null here
	 * until something else sets them.
	 */
	NoteField companyPanel, accountsPanel, ledgerPanel, equityPanel, profitPanel, capitalPanel,
 	  assetsPanel, liabilitiesPanel, taxPanel, employeesPanel, notesPanel;
	// Aplicación del resultado
	DecimalField profitLossBalance=crearDecimal("SaldoPerdidasGanancias"), retainedEarnings=crearDecimal("Remanente"), voluntaryReserves=crearDecimal("ReservasVoluntarias"),
		otherReserves=crearDecimal("OtrasReservas"), totalDistributable=crearDecimal("TotalBasesReparto"),
		priorProfitLossBalance=crearDecimal("SaldoPerdidasGanancias0"), priorRetainedEarnings=crearDecimal("Remanente0"), priorVoluntaryReserves=crearDecimal("ReservasVoluntarias0"),
		priorOtherReserves=crearDecimal("OtrasReservas0"), priorTotalDistributable=crearDecimal("TotalBasesReparto0");
	/**
	 * Result allocations for the current year, with totalAllocation closing the block; the
	 * prior-year allocations below use the same keys plus 0.
	 */
	DecimalField legalReserveAllocation=crearDecimal("AReservaLegal"), specialReservesAllocation=crearDecimal("AReservasEspeciales"),
		voluntaryReservesAllocation=crearDecimal("AReservasVoluntarias"), dividendsAllocation=crearDecimal("ADividendos"),
		otherRetainedAllocation=crearDecimal("ARemanenteOtros"), lossCompensationAllocation=crearDecimal("ACompensacionPerdidas"),
		totalAllocation=crearDecimal("TotalAplicacion");
	DecimalField priorLegalReserveAllocation=crearDecimal("AReservaLegal0"), priorSpecialReservesAllocation=crearDecimal("AReservasEspeciales0"),
		priorVoluntaryReservesAllocation=crearDecimal("AReservasVoluntarias0"), priorDividendsAllocation=crearDecimal("ADividendos0"),
		priorOtherRetainedAllocation=crearDecimal("ARemanenteOtros0"), priorLossCompensationAllocation=crearDecimal("ACompensacionPerdidas0"),
		priorTotalAllocation=crearDecimal("TotalAplicacion0");

	// Inmovilizado intangible
	NoteField intangibleSectionPanel, intangibleNotesPanel, intangibleTablePanel, intangibleSummaryPanel,
		intangibleDetailPanel, intangibleTotalPanel, intangibleHeaderPanel, intangibleFooterPanel;
	/**
	 * Intangible fixed-asset movement. Each current-year field is paired with the prior-year field
	 * under the same key plus 0, in the order initial, additions, corrections, disposals, final.
	 */
	DecimalField intangibleInitialBalance=crearDecimal("InmovIntInicio"), priorIntangibleInitialBalance=crearDecimal("InmovIntInicio0"),
		intangibleAdditions=crearDecimal("InmovIntEntradas"), priorIntangibleAdditions=crearDecimal("InmovIntEntradas0"),
		intangibleCorrections=crearDecimal("InmovIntCorrec"), priorIntangibleCorrections=crearDecimal("InmovIntCorrec0"),
		intangibleDisposals=crearDecimal("InmovIntSalidas"), priorIntangibleDisposals=crearDecimal("InmovIntSalidas0"),
		intangibleFinalBalance=crearDecimal("InmovIntFinal"), priorIntangibleFinalBalance=crearDecimal("InmovIntFinal0");
	// Amortizacion acumulada intangible
	DecimalField accumulatedIntangibleInitial=crearDecimal("AmorInmovIntInicio"), priorAccumulatedIntangibleInitial=crearDecimal("AmorInmovIntInicio0"),
		accumulatedIntangibleCharges=crearDecimal("AmorInmovIntDotaciones"), priorAccumulatedIntangibleCharges=crearDecimal("AmorInmovIntDotaciones0"),
		accumulatedIntangibleRevaluation=crearDecimal("AmorInmovIntActualiz"), priorAccumulatedIntangibleRevaluation=crearDecimal("AmorInmovIntActualiz0"),
		accumulatedIntangibleTransfers=crearDecimal("AmorInmovIntAdqTras"), priorAccumulatedIntangibleTransfers=crearDecimal("AmorInmovIntAdqTras0"),
		accumulatedIntangibleDisposals=crearDecimal("AmorInmovIntDismi"), priorAccumulatedIntangibleDisposals=crearDecimal("AmorInmovIntDismi0"),
		accumulatedIntangibleFinal=crearDecimal("AmorInmovIntFinal"), priorAccumulatedIntangibleFinal=crearDecimal("AmorInmovIntFinal0");
	// Deterioro intangible
	DecimalField intangibleImpairmentInitial=crearDecimal("InmovIntDeterInicio"), priorIntangibleImpairmentInitial=crearDecimal("InmovIntDeterInicio0"),
		intangibleImpairmentCorrections=crearDecimal("InmovIntDeterCorrec"), priorIntangibleImpairmentCorrections=crearDecimal("InmovIntDeterCorrec0"),
		intangibleImpairmentReversals=crearDecimal("InmovIntDeterRever"), priorIntangibleImpairmentReversals=crearDecimal("InmovIntDeterRever0"),
		intangibleImpairmentDisposals=crearDecimal("InmovIntDeterDismi"), priorIntangibleImpairmentDisposals=crearDecimal("InmovIntDeterDismi0"),
		intangibleImpairmentFinal=crearDecimal("InmovIntDeterFinal"), priorIntangibleImpairmentFinal=crearDecimal("InmovIntDeterFinal0");

	// Inmovilizado material
	NoteField materialSectionPanel, materialNotesPanel, materialTablePanel, materialSummaryPanel,
		materialDetailPanel, materialTotalPanel, materialHeaderPanel, materialFooterPanel;
	/**
	 * Tangible fixed-asset movement, laid out like the intangible block under the InmovMat key
	 * prefix, followed by its accumulated depreciation and impairment blocks.
	 */
	DecimalField materialInitialBalance=crearDecimal("InmovMatInicio"), priorMaterialInitialBalance=crearDecimal("InmovMatInicio0"),
		materialAdditions=crearDecimal("InmovMatEntradas"), priorMaterialAdditions=crearDecimal("InmovMatEntradas0"),
		materialCorrections=crearDecimal("InmovMatCorrec"), priorMaterialCorrections=crearDecimal("InmovMatCorrec0"),
		materialDisposals=crearDecimal("InmovMatSalidas"), priorMaterialDisposals=crearDecimal("InmovMatSalidas0"),
		materialFinalBalance=crearDecimal("InmovMatFinal"), priorMaterialFinalBalance=crearDecimal("InmovMatFinal0");
	// Amortizacion acumulada material
	DecimalField accumulatedMaterialInitial=crearDecimal("AmorInmovMatInicio"), priorAccumulatedMaterialInitial=crearDecimal("AmorInmovMatInicio0"),
		accumulatedMaterialCharges=crearDecimal("AmorInmovMatDotaciones"), priorAccumulatedMaterialCharges=crearDecimal("AmorInmovMatDotaciones0"),
		accumulatedMaterialRevaluation=crearDecimal("AmorInmovMatActualiz"), priorAccumulatedMaterialRevaluation=crearDecimal("AmorInmovMatActualiz0"),
		accumulatedMaterialTransfers=crearDecimal("AmorInmovMatAdqTras"), priorAccumulatedMaterialTransfers=crearDecimal("AmorInmovMatAdqTras0"),
		accumulatedMaterialDisposals=crearDecimal("AmorInmovMatDismi"), priorAccumulatedMaterialDisposals=crearDecimal("AmorInmovMatDismi0"),
		accumulatedMaterialFinal=crearDecimal("AmorInmovMatFinal"), priorAccumulatedMaterialFinal=crearDecimal("AmorInmovMatFinal0");
	// Deterioro material
	DecimalField materialImpairmentInitial=crearDecimal("InmovMatDeterInicio"), priorMaterialImpairmentInitial=crearDecimal("InmovMatDeterInicio0"),
		materialImpairmentCorrections=crearDecimal("InmovMatDeterCorrec"), priorMaterialImpairmentCorrections=crearDecimal("InmovMatDeterCorrec0"),
		materialImpairmentReversals=crearDecimal("InmovMatDeterRever"), priorMaterialImpairmentReversals=crearDecimal("InmovMatDeterRever0"),
		materialImpairmentDisposals=crearDecimal("InmovMatDeterDismi"), priorMaterialImpairmentDisposals=crearDecimal("InmovMatDeterDismi0"),
		materialImpairmentFinal=crearDecimal("InmovMatDeterFinal"), priorMaterialImpairmentFinal=crearDecimal("InmovMatDeterFinal0");

	// Inversiones inmobiliarias
	NoteField investmentSectionPanel, investmentNotesPanel, investmentTablePanel, investmentTotalPanel;
	/**
	 * Real-estate investment movement, laid out like the fixed-asset blocks under the InvInmob key
	 * prefix, with its own depreciation and impairment blocks.
	 */
	DecimalField realEstateInitial=crearDecimal("InvInmobInicio"), priorRealEstateInitial=crearDecimal("InvInmobInicio0"),
		realEstateAdditions=crearDecimal("InvInmobEntradas"), priorRealEstateAdditions=crearDecimal("InvInmobEntradas0"),
		realEstateCorrections=crearDecimal("InvInmobCorrec"), priorRealEstateCorrections=crearDecimal("InvInmobCorrec0"),
		realEstateDisposals=crearDecimal("InvInmobSalidas"), priorRealEstateDisposals=crearDecimal("InvInmobSalidas0"),
		realEstateFinal=crearDecimal("InvInmobFinal"), priorRealEstateFinal=crearDecimal("InvInmobFinal0");
	// Amortizacion acumulada inversiones inmobiliarias
	DecimalField accumulatedRealEstateInitial=crearDecimal("AmorInvInmobInicio"), priorAccumulatedRealEstateInitial=crearDecimal("AmorInvInmobInicio0"),
		accumulatedRealEstateCharges=crearDecimal("AmorInvInmobDotaciones"), priorAccumulatedRealEstateCharges=crearDecimal("AmorInvInmobDotaciones0"),
		accumulatedRealEstateRevaluation=crearDecimal("AmorInvInmobActualiz"), priorAccumulatedRealEstateRevaluation=crearDecimal("AmorInvInmobActualiz0"),
		accumulatedRealEstateTransfers=crearDecimal("AmorInvInmobAdqTras"), priorAccumulatedRealEstateTransfers=crearDecimal("AmorInvInmobAdqTras0"),
		accumulatedRealEstateDisposals=crearDecimal("AmorInvInmobDismi"), priorAccumulatedRealEstateDisposals=crearDecimal("AmorInvInmobDismi0"),
		accumulatedRealEstateFinal=crearDecimal("AmorInvInmobFinal"), priorAccumulatedRealEstateFinal=crearDecimal("AmorInvInmobFinal0");
	// Deterioro inversiones inmobiliarias
	DecimalField realEstateImpairmentInitial=crearDecimal("InvInmobDeterInicio"), priorRealEstateImpairmentInitial=crearDecimal("InvInmobDeterInicio0"),
		realEstateImpairmentCorrections=crearDecimal("InvInmobDeterCorrec"), priorRealEstateImpairmentCorrections=crearDecimal("InvInmobDeterCorrec0"),
		realEstateImpairmentReversals=crearDecimal("InvInmobDeterRever"), priorRealEstateImpairmentReversals=crearDecimal("InvInmobDeterRever0"),
		realEstateImpairmentDisposals=crearDecimal("InvInmobDeterDismi"), priorRealEstateImpairmentDisposals=crearDecimal("InvInmobDeterDismi0"),
		realEstateImpairmentFinal=crearDecimal("InvInmobDeterFinal"), priorRealEstateImpairmentFinal=crearDecimal("InvInmobDeterFinal0");

	// Activos financieros a largo plazo
	NoteField financialAssetsLPPanel, fairValueAssetsPanel, groupCompaniesPanel;
	/**
	 * Long-term debt securities, six current/prior pairs. FinancialAssetsSection shows them as one
	 * grid block and passes each year's six fields to addSumatorio, with the final balance first.
	 */
	DecimalField longTermSecuritiesInitial=crearDecimal("DeudaLPInicio"), priorLongTermSecuritiesInitial=crearDecimal("DeudaLPInicio0"),
		longTermSecuritiesAdditions=crearDecimal("DeudaLPAltas"), priorLongTermSecuritiesAdditions=crearDecimal("DeudaLPAltas0"),
		longTermSecuritiesTransfers=crearDecimal("DeudaLPTraspSum"), priorLongTermSecuritiesTransfers=crearDecimal("DeudaLPTraspSum0"),
		longTermSecuritiesDisposals=crearDecimal("DeudaLPSalidas"), priorLongTermSecuritiesDisposals=crearDecimal("DeudaLPSalidas0"),
		longTermSecuritiesOtherChanges=crearDecimal("DeudaLPTraspRes"), priorLongTermSecuritiesOtherChanges=crearDecimal("DeudaLPTraspRes0"),
		longTermSecuritiesFinal=crearDecimal("DeudaLPFinal"), priorLongTermSecuritiesFinal=crearDecimal("DeudaLPFinal0");
	/**
	 * Long-term credits use the same six-pair layout and the same grouping as the securities
	 * block.
	 */
	DecimalField longTermCreditsInitial=crearDecimal("CreditosLPInicio"), priorLongTermCreditsInitial=crearDecimal("CreditosLPInicio0"),
		longTermCreditsAdditions=crearDecimal("CreditosLPAltas"), priorLongTermCreditsAdditions=crearDecimal("CreditosLPAltas0"),
		longTermCreditsTransfers=crearDecimal("CreditosLPTraspSum"), priorLongTermCreditsTransfers=crearDecimal("CreditosLPTraspSum0"),
		longTermCreditsDisposals=crearDecimal("CreditosLPSalidas"), priorLongTermCreditsDisposals=crearDecimal("CreditosLPSalidas0"),
		longTermCreditsOtherChanges=crearDecimal("CreditosLPTraspRes"), priorLongTermCreditsOtherChanges=crearDecimal("CreditosLPTraspRes0"),
		longTermCreditsFinal=crearDecimal("CreditosLPFinal"), priorLongTermCreditsFinal=crearDecimal("CreditosLPFinal0");
	/**
	 * Other long-term financial investments, laid out and grouped like the two blocks above.
	 */
	DecimalField otherLongTermInvestmentsInitial=crearDecimal("OtrasInvFinanLPInicio"), priorOtherLongTermInvestmentsInitial=crearDecimal("OtrasInvFinanLPInicio0"),
		otherLongTermInvestmentsAdditions=crearDecimal("OtrasInvFinanLPAltas"), priorOtherLongTermInvestmentsAdditions=crearDecimal("OtrasInvFinanLPAltas0"),
		otherLongTermInvestmentsTransfers=crearDecimal("OtrasInvFinanLPTraspSum"), priorOtherLongTermInvestmentsTransfers=crearDecimal("OtrasInvFinanLPTraspSum0"),
		otherLongTermInvestmentsDisposals=crearDecimal("OtrasInvFinanLPSalidas"), priorOtherLongTermInvestmentsDisposals=crearDecimal("OtrasInvFinanLPSalidas0"),
		otherLongTermInvestmentsOtherChanges=crearDecimal("OtrasInvFinanLPTraspRes"), priorOtherLongTermInvestmentsOtherChanges=crearDecimal("OtrasInvFinanLPTraspRes0"),
		otherLongTermInvestmentsFinal=crearDecimal("OtrasInvFinanLPFinal"), priorOtherLongTermInvestmentsFinal=crearDecimal("OtrasInvFinanLPFinal0");
	/**
	 * Totals across the three long-term categories. FinancialAssetsSection groups each total with
	 * the matching row of the three category blocks, for each year; for example,
	 * totalLongTermFinancialAdditions is grouped with the three Additions fields.
	 */
	DecimalField totalLongTermFinancialInitial=crearDecimal("TotalActFinanLPInicio"), priorTotalLongTermFinancialInitial=crearDecimal("TotalActFinanLPInicio0"),
		totalLongTermFinancialAdditions=crearDecimal("TotalActFinanLPAltas"), priorTotalLongTermFinancialAdditions=crearDecimal("TotalActFinanLPAltas0"),
		totalLongTermFinancialTransfers=crearDecimal("TotalActFinanLPTraspSum"), priorTotalLongTermFinancialTransfers=crearDecimal("TotalActFinanLPTraspSum0"),
		totalLongTermFinancialDisposals=crearDecimal("TotalActFinanLPSalidas"), priorTotalLongTermFinancialDisposals=crearDecimal("TotalActFinanLPSalidas0"),
		totalLongTermFinancialOtherChanges=crearDecimal("TotalActFinanLPTraspRes"), priorTotalLongTermFinancialOtherChanges=crearDecimal("TotalActFinanLPTraspRes0"),
		totalLongTermFinancialFinal=crearDecimal("TotalActFinanLPFinal"), priorTotalLongTermFinancialFinal=crearDecimal("TotalActFinanLPFinal0");

	// Deudas
	NoteField debtSectionPanel, debtNotesPanel, debtTablePanel;
	/**
	 * Each debt category is an array of seven fields created by crearDecimales under one key.
	 * initValues binds a default to index 1 for every category except totalDebts, and also to
	 * index 2 for the first two categories. Every other slot is left without a bound default.
	 */
	DecimalField[] creditEntitiesDebts=crearDecimales("DeudasEntidadesCredito",7), leasingCreditors=crearDecimales("AcreedoresArrenFinan",7), otherDebts=crearDecimales("OtrasDeudas",7),
		groupCompanyDebts=crearDecimales("DeudasEmpresasGrupo",7), shortTermDebts=crearDecimales("DeudasCortoPlazo",7), suppliers=crearDecimales("Proveedores",7),
		otherCreditors=crearDecimales("OtrosAcreedores",7), totalDebts=crearDecimales("TotalDeudas",7);
	NoteField debtSummaryPanel, debtDetailPanel, debtHeaderPanel, debtFooterPanel;

	// Fondos propios
	DecimalField equityCapital=crearDecimal("MfpCapital"), priorEquityCapital=crearDecimal("MfpCapital0"), sharePremium=crearDecimal("MfpPrimaEmision"),
		priorSharePremium=crearDecimal("MfpPrimaEmision0"), equityReserves=crearDecimal("MfpReservas"), priorEquityReserves=crearDecimal("MfpReservas0"),
		equityTotal=crearDecimal("MfpPatrimonio"), priorEquityTotal=crearDecimal("MfpPatrimonio0"), retainedResultsPrevious=crearDecimal("MfpResultAnt"),
		priorRetainedResultsPrevious=crearDecimal("MfpResultAnt0"), otherContributions=crearDecimal("MfpOtrasAport"), priorOtherContributions=crearDecimal("MfpOtrasAport0"),
		yearResult=crearDecimal("MfpResultado"), priorYearResult=crearDecimal("MfpResultado0"), interimDividend=crearDecimal("MfpDividendoCta"),
		priorInterimDividend=crearDecimal("MfpDividendoCta0"), equityGrandTotal=crearDecimal("MfpTotal"), priorEquityGrandTotal=crearDecimal("MfpTotal0");
	NoteField equityPanelA, equityPanelB, equityPanelC;

	// Impuesto sobre beneficios
	DecimalField taxResultBeforeTaxes=crearDecimal("IBResultAntesImpuestos"), permanentDifferences=crearDecimal("IBDiferenciasPerm"), temporaryDifferences=crearDecimal("IBDiferenciasTemp"),
		otherTaxAdjustments=crearDecimal("IBOtrosAjustes"), taxBaseResult=crearDecimal("IBBaseImponibleResult"), priorLossCompensation=crearDecimal("IBCompensacionPerAnt"),
		taxBaseTotal=crearDecimal("IBBaseImponibleTotal");
	/**
	 * The tax rate uses the same decimal configuration as the employee counts, unlike the plain
	 * crearDecimal amounts around it. initValues starts it at 25.
	 */
	DecimalField taxRatePercentage=crearDecimalConfig("IBPorcentaje",5,2,false);
	/**
	 * These tax computation fields, like the base fields above, have no 0-suffixed prior-year
	 * twins, unlike most amounts in this class.
	 */
	DecimalField grossTaxQuota=crearDecimal("IBCuotaIntegra"), taxDeductions=crearDecimal("IBDeducBonif"), netTaxQuota=crearDecimal("IBCuotaLiquida"),
		taxWithholdings=crearDecimal("IBRetenciones"), taxResultQuota=crearDecimal("IBCuotaResultado");
	/**
	 * Tax authority balances: debit items, then credit items, then a total, each paired with its
	 * 0-suffixed prior-year field.
	 */
	DecimalField vatDebitBalance=crearDecimal("HPDeudoraIva"), priorVatDebitBalance=crearDecimal("HPDeudoraIva0"),
		subsidyDebitBalance=crearDecimal("HPDeudoraSubven"), priorSubsidyDebitBalance=crearDecimal("HPDeudoraSubven0"),
		refundDebitBalance=crearDecimal("HPDeudoraDevol"), priorRefundDebitBalance=crearDecimal("HPDeudoraDevol0"),
		vatCreditBalance=crearDecimal("HPAcreedoraIva"), priorVatCreditBalance=crearDecimal("HPAcreedoraIva0"),
		withholdingCreditBalance=crearDecimal("HPAcreedoraReten"), priorWithholdingCreditBalance=crearDecimal("HPAcreedoraReten0"),
		corporateTaxCreditBalance=crearDecimal("HPAcreedoraImpSoc"), priorCorporateTaxCreditBalance=crearDecimal("HPAcreedoraImpSoc0"),
		subsidyCreditBalance=crearDecimal("HPAcreedoraSubven"), priorSubsidyCreditBalance=crearDecimal("HPAcreedoraSubven0"),
		taxBalanceTotal=crearDecimal("HPTotal"), priorTaxBalanceTotal=crearDecimal("HPTotal0");
	NoteField taxPanelA, taxPanelB, taxPanelC;

	// Ingresos y gastos
	DecimalField salesMerchandise=crearDecimal("VentasMercaderias"), priorSalesMerchandise=crearDecimal("VentasMercaderias0"),
		serviceProvision=crearDecimal("PrestacionServicios"), priorServiceProvision=crearDecimal("PrestacionServicios0"),
		netTurnoverTotal=crearDecimal("CifraNegociosTotal"), priorNetTurnoverTotal=crearDecimal("CifraNegociosTotal0"),
		merchandisePurchases=crearDecimal("ComprasMercaderias"), priorMerchandisePurchases=crearDecimal("ComprasMercaderias0"),
		otherSupplyPurchases=crearDecimal("ComprasOtrosAprov"), priorOtherSupplyPurchases=crearDecimal("ComprasOtrosAprov0"),
		stockVariation=crearDecimal("VariacionExistencias"), priorStockVariation=crearDecimal("VariacionExistencias0"),
		workForOtherCompanies=crearDecimal("TrabajosOtrasEmpr"), priorWorkForOtherCompanies=crearDecimal("TrabajosOtrasEmpr0"),
		supplyTotal=crearDecimal("AprovisionTotal"), priorSupplyTotal=crearDecimal("AprovisionTotal0"),
		socialSecurityExpense=crearDecimal("SeguridadSocial"), priorSocialSecurityExpense=crearDecimal("SeguridadSocial0");
	NoteField incomeSectionPanelA, incomeSectionPanelB, incomeSectionPanelC,
		incomeSectionPanelD, incomeSectionPanelE, incomeSectionPanelF, incomeSectionPanelG, incomeSectionPanelH;

	// Plantilla media
	DecimalField averageEmployeesTotal=crearDecimal("EmpleoMedioTot"), priorAverageEmployeesTotal=crearDecimal("EmpleoMedioTot0");

	/**
	 * Assigned right after super(item) and before initValues. initValues reads memoryItem.company,
	 * so moving this assignment later would cause a NullPointerException. addPages follows
	 * initValues because the pages read the fields it creates, and buildAndLoad runs last, after
	 * every page exists.
	 */
	final PymesMemoryItem memoryItem;

	// Constructor
	AnnualAccountsForm(final PymesMemoryItem item)
	{ super(item); memoryItem=item; initValues(); addPages(); buildAndLoad(); }
	// Metodo que sirve para inicializar los valores
	private void initValues()
	{
		// Company-derived controls are disabled before being filled, because disabled Swing
		// components take no user input.
		JComponent[] fijos={ personalIdField, addressField, cityField, postalCodeField, faxField, provinceField, yearStartSelector, yearEndSelector };
		for(JComponent c:fijos) c.setEnabled(false);
		// All values come from memoryItem.company, so the item must carry a company before the
		// form is built.
		personalIdField.setObject(memoryItem.company.getTaxId()); addressField.setObject(memoryItem.company.getAddress()); cityField.setObject(memoryItem.company.getCity());
		postalCodeField.setObject(memoryItem.company.getPostalCode()); faxField.setObject(memoryItem.company.getPhones()); provinceField.setObject(memoryItem.company.getProvince());
		yearStartSelector.setObject(memoryItem.company.getDate(0)); yearEndSelector.setObject(memoryItem.company.getDate(12));
		// Creates one set of nine holder fields for each index from 0 to 2, appending the index to
		// each key after an underscore. For i=1, the name field gets the key Titular25Nombre_1.
		for(int i=0; i<3; i++)
		{
			// The value of the assignment is passed on, so the array slot and the registered
			// object are the same instance.
			registerNoSum(holderNames[i]=crearCampoTexto("Titular25Nombre_"+i,45));
			registerNoSum(holderCountryCodes[i]=crearCampoTexto("Titular25NifPais_"+i,2));
			registerNoSum(holderNifTypes[i]=crearComboTipo("Titular25NifTipo_"+i));
			registerNoSum(holderNifs[i]=crearCampoNif("Titular25Nif_"+i));
			registerNoSum(holderBirthDates[i]=crearCampoFecha("Titular25FNacimiento_"+i));
			registerNoSum(holderNationalities[i]=crearCampoTexto("Titular25Nacionalidad_"+i,2));
			registerNoSum(holderResidenceCountries[i]=crearCampoTexto("Titular25PaisResidencia_"+i,2));
			registerNoSum(holderDirectStakes[i]=crearDecimalConfig("Titular25ParticipDirec_"+i,5,2,false));
			registerNoSum(holderIndirectStakes[i]=crearDecimalConfig("Titular25ParticipIndir_"+i,5,2,false));
			// Nationality and residence-country fields, both of width 2, are switched to upper
			// case.
			holderNationalities[i].setUpperCase(true); holderResidenceCountries[i].setUpperCase(true);
		}
		// The array type requires every listed field to be a ValueHolder. Each one goes through
		// registerNoSum, as the holder fields do. The company fields, the two dates, the tax rate
		// and the crearDecimal amounts are not in this list.
		for(final ValueHolder s:new ValueHolder[]{ selectorField, activityField, cnaeCodeField, mercantileRegistryText, phoneField, emailField,
				employeesFixed, priorEmployeesFixed, employeesNonFixed, priorEmployeesNonFixed, employeesMenFixed, priorEmployeesMenFixed,
				employeesMenNonFixed, priorEmployeesMenNonFixed, employeesWomenFixed, priorEmployeesWomenFixed, employeesWomenNonFixed, priorEmployeesWomenNonFixed,
				firstAdminField, registryOfficeField, registryVolume, registryFolio, registryPage,
				presenterName, presenterDni, presenterAddress, presenterCity, presenterPostalCode, presenterPhone, presenterFax, presenterEmail })
			registerNoSum(s);
		// Creacion de paneles simples
		companyPanel=new ActivityNoteField(this);
		// These defaults are read lazily through a supplier from the accounting value under the
		// given key. Only the listed indexes get such defaults.
		bindDefault(creditEntitiesDebts[1], () -> getAccountingValue("DeudasEntidadesCredito1"));
		// Index 2 follows the same pattern with keys ending in 2, so each of the first two
		// categories draws two defaults.
		bindDefault(creditEntitiesDebts[2], () -> getAccountingValue("DeudasEntidadesCredito2"));
		bindDefault(leasingCreditors[1], () -> getAccountingValue("AcreedoresArrenFinan1"));
		bindDefault(leasingCreditors[2], () -> getAccountingValue("AcreedoresArrenFinan2"));
		// The other debt categories take their default from a key ending in _0, but bind it to
		// index 1.
		bindDefault(otherDebts[1], () -> getAccountingValue("OtrasDeudas_0"));
		// Like otherDebts, these four categories get one default each, at index 1, and no default
		// at index 2.
		bindDefault(groupCompanyDebts[1], () -> getAccountingValue("DeudasEmpresasGrupo_0"));
		bindDefault(shortTermDebts[1], () -> getAccountingValue("DeudasCortoPlazo_0"));
		bindDefault(suppliers[1], () -> getAccountingValue("Proveedores_0"));
		bindDefault(otherCreditors[1], () -> getAccountingValue("OtrosAcreedores_0"));
		// Tipo impositivo por defecto
		taxRatePercentage.setDecimal(BigDecimal.valueOf(25));
	}

	// Añade todas las paginas
	private void addPages()
	{
		// Each section constructor takes this form and reads its fields, so this method has to run
		// after initValues has created the holder fields and companyPanel.
		addPage(new ParametersSection(this));
		addPage(new ActivitySection(this));
		addPage(new PresentationBasisSection(this));
		addPage(new AppropriationSection(this));
		addPage(new NormasRegistroValoracion(this));
		addPage(new FixedAssetsSection(this));
		// FinancialAssetsSection assigns financialAssetsLPPanel, fairValueAssetsPanel and
		// groupCompaniesPanel and registers the long-term sum groups. Those panels are null until
		// this call.
		addPage(new FinancialAssetsSection(this));
		addPage(new LiabilitiesSection(this));
		addPage(new EquityFundsSection(this));
		addPage(new TaxSection(this));
		addPage(new IncomeExpenseSection(this));
		addPage(new SubsidiesSection(this));
		addPage(new RelatedPartiesSection(this));
		// OtherInformationSection is the last page added; buildAndLoad runs only after it has been
		// constructed.
		addPage(new OtherInformationSection(this));
	}
}
