/*
 * Builds section 6 of the accounts form: a text area, then a grid of long-term financial asset
 * movements, then two more text areas, added to the page in that order. The grid shows four blocks
 * of six rows, and each row pairs a current-year field with its prior-year field from the form.
 * Alongside, it registers sum groups on the form through addSumatorio. For each year there is one
 * group per category, made of the final balance and its five movement fields, plus six groups that
 * tie each total row to the same row of the three categories. The text areas are stored back into
 * the form's panel fields.
 */
package app.accounting;

// Seccion 6. Activos financieros
class FinancialAssetsSection extends ScrollFormPanel
{
	final AnnualAccountsForm form;
	/**
	 * The form's long-term fields already exist here, because field initializers run before the
	 * form's constructor calls addPages.
	 */
	FinancialAssetsSection(final AnnualAccountsForm accounts)
	{
		super(accounts,"6. Activos financieros"); form=accounts;
		// The result of addTextArea is stored in the form, so financialAssetsLPPanel stays null
		// until this page is built.
		accounts.financialAssetsLPPanel=addTextArea("ActivosFinanLargoPlazo","6.1. Activos financieros a largo plazo","A continuaci\u00f3n, se muestra el movimiento de los activos financieros a largo plazo.");
		// The grid is filled completely first and added to the page only at the end, after the 6.1
		// text area.
		GridFormPanel p5=createGrid();
		addAmountSection(p5,"Valores representativos de deuda a largo plazo");
		// Each row passes the current-year field before the prior-year one, and every block keeps
		// this order.
		addRangeSection(p5,"SALDO INICIAL:",accounts.longTermSecuritiesInitial,accounts.priorLongTermSecuritiesInitial);
		addRangeSection(p5,"(+) Altas:",accounts.longTermSecuritiesAdditions,accounts.priorLongTermSecuritiesAdditions);
		addRangeSection(p5,"(+) Traspasos y otras variaciones:",accounts.longTermSecuritiesTransfers,accounts.priorLongTermSecuritiesTransfers);
		addRangeSection(p5,"(-) Salidas y reducciones:",accounts.longTermSecuritiesDisposals,accounts.priorLongTermSecuritiesDisposals);
		addRangeSection(p5,"(-) Traspasos y otras variaciones:",accounts.longTermSecuritiesOtherChanges,accounts.priorLongTermSecuritiesOtherChanges);
		addRangeSection(p5,"SALDO FINAL:",accounts.longTermSecuritiesFinal,accounts.priorLongTermSecuritiesFinal);
		// A spacer row separates each category block from the next; none follows the total block.
		addSpacerRow(p5,3);
		// Groups the current-year final balance, listed first, with the five movement fields in
		// the same order as the rows above.
		accounts.addSumatorio(new DecimalField[]{ accounts.longTermSecuritiesFinal, accounts.longTermSecuritiesInitial, accounts.longTermSecuritiesAdditions, accounts.longTermSecuritiesTransfers, accounts.longTermSecuritiesDisposals, accounts.longTermSecuritiesOtherChanges });
		// The same group for the prior year, built from the prior fields in the same order.
		accounts.addSumatorio(new DecimalField[]{ accounts.priorLongTermSecuritiesFinal, accounts.priorLongTermSecuritiesInitial, accounts.priorLongTermSecuritiesAdditions, accounts.priorLongTermSecuritiesTransfers, accounts.priorLongTermSecuritiesDisposals, accounts.priorLongTermSecuritiesOtherChanges });
		// Credits repeat the securities block: the same six labels, a spacer and two sum groups.
		addAmountSection(p5,"Cr\u00e9ditos a largo plazo");
		addRangeSection(p5,"SALDO INICIAL:",accounts.longTermCreditsInitial,accounts.priorLongTermCreditsInitial);
		addRangeSection(p5,"(+) Altas:",accounts.longTermCreditsAdditions,accounts.priorLongTermCreditsAdditions);
		addRangeSection(p5,"(+) Traspasos y otras variaciones:",accounts.longTermCreditsTransfers,accounts.priorLongTermCreditsTransfers);
		addRangeSection(p5,"(-) Salidas y reducciones:",accounts.longTermCreditsDisposals,accounts.priorLongTermCreditsDisposals);
		addRangeSection(p5,"(-) Traspasos y otras variaciones:",accounts.longTermCreditsOtherChanges,accounts.priorLongTermCreditsOtherChanges);
		addRangeSection(p5,"SALDO FINAL:",accounts.longTermCreditsFinal,accounts.priorLongTermCreditsFinal);
		addSpacerRow(p5,3);
		accounts.addSumatorio(new DecimalField[]{ accounts.longTermCreditsFinal, accounts.longTermCreditsInitial, accounts.longTermCreditsAdditions, accounts.longTermCreditsTransfers, accounts.longTermCreditsDisposals, accounts.longTermCreditsOtherChanges });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorLongTermCreditsFinal, accounts.priorLongTermCreditsInitial, accounts.priorLongTermCreditsAdditions, accounts.priorLongTermCreditsTransfers, accounts.priorLongTermCreditsDisposals, accounts.priorLongTermCreditsOtherChanges });
		// Other investments repeat the same pattern once more.
		addAmountSection(p5,"Otras inversiones financieras a largo plazo");
		addRangeSection(p5,"SALDO INICIAL:",accounts.otherLongTermInvestmentsInitial,accounts.priorOtherLongTermInvestmentsInitial);
		addRangeSection(p5,"(+) Altas:",accounts.otherLongTermInvestmentsAdditions,accounts.priorOtherLongTermInvestmentsAdditions);
		addRangeSection(p5,"(+) Traspasos y otras variaciones:",accounts.otherLongTermInvestmentsTransfers,accounts.priorOtherLongTermInvestmentsTransfers);
		addRangeSection(p5,"(-) Salidas y reducciones:",accounts.otherLongTermInvestmentsDisposals,accounts.priorOtherLongTermInvestmentsDisposals);
		addRangeSection(p5,"(-) Traspasos y otras variaciones:",accounts.otherLongTermInvestmentsOtherChanges,accounts.priorOtherLongTermInvestmentsOtherChanges);
		addRangeSection(p5,"SALDO FINAL:",accounts.otherLongTermInvestmentsFinal,accounts.priorOtherLongTermInvestmentsFinal);
		addSpacerRow(p5,3);
		accounts.addSumatorio(new DecimalField[]{ accounts.otherLongTermInvestmentsFinal, accounts.otherLongTermInvestmentsInitial, accounts.otherLongTermInvestmentsAdditions, accounts.otherLongTermInvestmentsTransfers, accounts.otherLongTermInvestmentsDisposals, accounts.otherLongTermInvestmentsOtherChanges });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorOtherLongTermInvestmentsFinal, accounts.priorOtherLongTermInvestmentsInitial, accounts.priorOtherLongTermInvestmentsAdditions, accounts.priorOtherLongTermInvestmentsTransfers, accounts.priorOtherLongTermInvestmentsDisposals, accounts.priorOtherLongTermInvestmentsOtherChanges });
		// The total block shows the same six labels but gets no final-plus-movements group.
		// Instead, each of its rows is grouped with the three categories below.
		addAmountSection(p5,"Total activos financieros a largo plazo");
		addRangeSection(p5,"SALDO INICIAL:",accounts.totalLongTermFinancialInitial,accounts.priorTotalLongTermFinancialInitial);
		addRangeSection(p5,"(+) Altas:",accounts.totalLongTermFinancialAdditions,accounts.priorTotalLongTermFinancialAdditions);
		addRangeSection(p5,"(+) Traspasos y otras variaciones:",accounts.totalLongTermFinancialTransfers,accounts.priorTotalLongTermFinancialTransfers);
		addRangeSection(p5,"(-) Salidas y reducciones:",accounts.totalLongTermFinancialDisposals,accounts.priorTotalLongTermFinancialDisposals);
		addRangeSection(p5,"(-) Traspasos y otras variaciones:",accounts.totalLongTermFinancialOtherChanges,accounts.priorTotalLongTermFinancialOtherChanges);
		addRangeSection(p5,"SALDO FINAL:",accounts.totalLongTermFinancialFinal,accounts.priorTotalLongTermFinancialFinal);
		// Six current-year groups, one per row. Each puts the total field first, then the
		// securities, credits and other-investment fields of that row; for example,
		// totalLongTermFinancialInitial is grouped with the three initial balances.
		accounts.addSumatorio(new DecimalField[]{ accounts.totalLongTermFinancialInitial, accounts.longTermSecuritiesInitial, accounts.longTermCreditsInitial, accounts.otherLongTermInvestmentsInitial });
		accounts.addSumatorio(new DecimalField[]{ accounts.totalLongTermFinancialAdditions, accounts.longTermSecuritiesAdditions, accounts.longTermCreditsAdditions, accounts.otherLongTermInvestmentsAdditions });
		accounts.addSumatorio(new DecimalField[]{ accounts.totalLongTermFinancialTransfers, accounts.longTermSecuritiesTransfers, accounts.longTermCreditsTransfers, accounts.otherLongTermInvestmentsTransfers });
		accounts.addSumatorio(new DecimalField[]{ accounts.totalLongTermFinancialDisposals, accounts.longTermSecuritiesDisposals, accounts.longTermCreditsDisposals, accounts.otherLongTermInvestmentsDisposals });
		accounts.addSumatorio(new DecimalField[]{ accounts.totalLongTermFinancialOtherChanges, accounts.longTermSecuritiesOtherChanges, accounts.longTermCreditsOtherChanges, accounts.otherLongTermInvestmentsOtherChanges });
		accounts.addSumatorio(new DecimalField[]{ accounts.totalLongTermFinancialFinal, accounts.longTermSecuritiesFinal, accounts.longTermCreditsFinal, accounts.otherLongTermInvestmentsFinal });
		// The prior-year groups repeat the six above with the 0-suffixed prior fields, in the same
		// row order.
		accounts.addSumatorio(new DecimalField[]{ accounts.priorTotalLongTermFinancialInitial, accounts.priorLongTermSecuritiesInitial, accounts.priorLongTermCreditsInitial, accounts.priorOtherLongTermInvestmentsInitial });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorTotalLongTermFinancialAdditions, accounts.priorLongTermSecuritiesAdditions, accounts.priorLongTermCreditsAdditions, accounts.priorOtherLongTermInvestmentsAdditions });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorTotalLongTermFinancialTransfers, accounts.priorLongTermSecuritiesTransfers, accounts.priorLongTermCreditsTransfers, accounts.priorOtherLongTermInvestmentsTransfers });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorTotalLongTermFinancialDisposals, accounts.priorLongTermSecuritiesDisposals, accounts.priorLongTermCreditsDisposals, accounts.priorOtherLongTermInvestmentsDisposals });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorTotalLongTermFinancialOtherChanges, accounts.priorLongTermSecuritiesOtherChanges, accounts.priorLongTermCreditsOtherChanges, accounts.priorOtherLongTermInvestmentsOtherChanges });
		accounts.addSumatorio(new DecimalField[]{ accounts.priorTotalLongTermFinancialFinal, accounts.priorLongTermSecuritiesFinal, accounts.priorLongTermCreditsFinal, accounts.priorOtherLongTermInvestmentsFinal });
		// Adds the finished grid, so it sits between the 6.1 text and the 6.2 text added next.
		addRow(p5);
		// Texts 6.2 and 6.3 follow the grid and, like 6.1, are written back to the form.
		// fairValueAssetsPanel and groupCompaniesPanel are therefore set only once this
		// constructor reaches these lines.
		accounts.fairValueAssetsPanel=addTextArea("ActivosFinanValorRazonable","6.2. Activos financieros valorados a valor razonable","No existen activos financieros valorados a valor razonable.");
		accounts.groupCompaniesPanel=addTextArea("EmpresasGrupoAsociadas","6.3. Empresas del grupo, multigrupo y asociadas","La empresa no pertenece a un grupo de sociedades en los t\u00e9rminos previstos en el art\u00edculo 42 del C\u00f3digo de Comercio.");
	}
}
