/*
 * Builds page 1 of the form, holding only the form's company panel, which must already exist.
 */
package app.accounting;

// Seccion 1. Actividad de la empresa
class ActivitySection extends ScrollFormPanel
{
	final AnnualAccountsForm form;
	ActivitySection(final AnnualAccountsForm accounts)
	{
		super(accounts,"1. Actividad de la empresa"); form=accounts;
		addRow(accounts.companyPanel);
	}
}
