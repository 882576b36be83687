/*
 * Sets up the collection-realization action: it keeps the company settings and creates a pager
 * bound to itself, which reads those settings and the title.
 */
package app.accounting;

import java.sql.Connection;

import lib.util.XArray;

@SuppressWarnings("serial")
public class CobroRealizacionDialog extends BaseAction {
	CompanySettings owner;
	CobroRealizacionPager realizacionPager;

	public CobroRealizacionDialog(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, "Realización de cobros");
		owner = settings;
		realizacionPager = new CobroRealizacionPager(this);
	}

	protected void process(XArray keys, Connection conn) {
	}
}
