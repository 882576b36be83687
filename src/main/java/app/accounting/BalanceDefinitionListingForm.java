package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
* Lista la definición de balances.
*/
public class BalanceDefinitionListingForm extends ReportJob {
	
//[public members]------------------------------------------------------------------------------

	/** Constructor. */
	public BalanceDefinitionListingForm(ApplicationWindow bg) {
		// The parameter window registers itself with this job when it is constructed.
		super(bg, "Listado de definición de balances");
		new BalanceWindow(this);
	}
	
//[forced overrides]----------------------------------------------------------------------------
	
	/** Crea una página del informe. */
	@Override
	public PageSource createPage(Rectangle rect, Connection con, DataRow optional) 
	throws SQLException {
		// The parameter row is passed on unchanged to the page builder.
		return new BalanceDetailPage(this, rect, con, optional);
	}

}
