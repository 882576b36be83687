/*
 * Builds the account statement either as pages through LedgerPageReport or as spreadsheet rows
 * through AccountStatementRows. Both take their data from buildQuery, which assembles and runs a
 * stored-procedure call from the report parameters. When no catalog of company settings was passed
 * in, one is created from the connection on first use.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

public class AccountStatementSpec extends ReportBuilder {
    CompanySettings catalog;

    public AccountStatementSpec() {
	this(null);
    }

    AccountStatementSpec(CompanySettings catalog) {
	this.catalog = catalog;
    }

    /**
     * The catalog must exist before LedgerPageReport is built, because its column setup reads the
     * movement level from it.
     */
    @Override
    public PageSource buildResult(Rectangle bounds, XMap params) throws SQLException {
	if (this.catalog == null) {
	    this.catalog = new CompanySettings(getConnection());
	}
	return new LedgerPageReport(this,bounds,params);
    }

    /**
     * PAGINI and MARGENIZQ must be present, as their values are unboxed.
     */
    @Override
    public PageSource newResult(Rectangle bounds, XMap params) {
	return new PageFooter(
	    bounds,getName(),params.getString("TITULO"),
	    params.getDate("FECHAINF"),
	    params.getInteger("PAGINI").intValue(),
	    params.getInteger("MARGENIZQ").intValue()
	);
    }

    @Override
    public ReportRowWriter buildReport(XlsxWriter writer, XMap params) throws IOException,SQLException {
	return new AccountStatementRows(this,writer,params);
    }

    /**
     * SELCUENTAS must be a non-null Boolean, and the values bound below must match the
     * placeholders in count and order. For example, with SELCUENTAS true and only CUENTA0, CUENTA3
     * and CUENTA7 set, the call gets 9 + 3 = 12 placeholders; with it false, it gets 9 + 2 for
     * CUENTAINI and CUENTAFIN.
     */
    SQLQuery buildQuery(XMap args) throws SQLException {
	Boolean usarMinyMay = (Boolean)args.get("SELCUENTAS");
	StringBuilder txt = new StringBuilder();
	txt.append("CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?,?,?");
	// either the selected accounts (up to 12) or an account range
	if (usarMinyMay.booleanValue()) {
	    for (int n = 0; n < 12; ++n) {
		if (args.get("CUENTA"+n) != null) {
		    txt.append(",?");
		}
	    }
	}
	else {
	    txt.append(",?,?");
	}
	txt.append(")");
	SQLQuery q = createQuery(txt.toString());
	int p = 1;
	q.set(p++,args.get("FECHAINI"));
	q.set(p++,args.get("FECHAFIN"));
	q.set(p++,args.get("OBSERV"));
	q.set(p++,args.get("SALDOCERO"));
	q.set(p++,args.get("IMPUTACION"));
	q.set(p++,args.get("DOCASIENTOS"));
	q.set(p++,args.get("CUADRADO"));
	q.set(p++,args.get("CONSOLIDAR"));
	q.set(p++,usarMinyMay);
	// Skips the same unset account slots as the placeholder loop, which keeps the parameter
	// indices aligned.
	if (usarMinyMay.booleanValue()) {
	    for (int n = 0; n < 12; ++n) {
		String cta = args.getString("CUENTA"+n);
		if (cta != null) {
		    q.set(p++,cta);
		}
	    }
	}
	else {
	    q.set(p++,args.get("CUENTAINI"));
	    q.set(p++,args.get("CUENTAFIN"));
	}
	q.run();
	return q;
    }

}
