/*
 * Base for report jobs that print a balance memory, each page under a two-line header built from
 * the company settings and the report title. Subclasses build the body in createContent from the
 * map that loadMemory assembles from the configured stored procedure. createHeader and
 * createDefaultPage both go through buildHeader.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import lib.util.XMap;

public abstract class AbstractBalanceMemoryReport extends ReportJob {

	protected final CompanySettings info;
	private final String procedure;

	public AbstractBalanceMemoryReport(ApplicationWindow owner, CompanySettings info, String procedure, String title) {
		super(owner, title);
		this.info = info;
		this.procedure = procedure;
	}
	
	protected abstract MemoryPageSource createContent(Rectangle pageBounds, XMap memory);
	
	protected PageFooter buildHeader(Rectangle pageBounds) {
		String firstLine = info.getName()+"  -  "+info.getTaxId();
		String secondLine = getTitle()+"  -  "+info.getStartDays();
		PageFooter result = new PageFooter(pageBounds,firstLine,secondLine,null);
		result.setShowRule(true);
		return result;
	}
	
	
	
	public PageFooter createHeader(Rectangle pageBounds,
			Connection connection, DataRow p) {

		return buildHeader(pageBounds);
	}
	
	

	
	protected XMap loadMemory(Connection conn) throws SQLException {
		// The procedure name is joined into the call text with the literal argument 'SELECT', and
		// only the first result row is read.
		try (PreparedStatement st = conn.prepareStatement("CALL "+procedure+" ('SELECT')")) {
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				
				XMap result = (XMap) rs.getObject("MEMORIA");
				XMap generated = (XMap) rs.getObject("CONTABLE");
				if (result == null) throw new SQLException("No se ha encontrado la memoria.");
				// CONTABLE entries are copied into MEMORIA only for keys MEMORIA lacks, so a key
				// present in both keeps its MEMORIA value.
				for (Map.Entry entry : (Set<Map.Entry>) generated.entrySet()) {
					if (result.containsKey(entry.getKey())) continue;
					result.put(entry.getKey(), entry.getValue());
				}
				return result;
			}
			throw new AssertionError();
		}
	}



	/**
	 * For example, buildKey(1, 2, "x") gives "Balance.1.2.x.", with a dot after every part
	 * including the last.
	 */
	public static String buildKey(int tipo, int ejer, String extra) {
		return "Balance."+tipo+'.'+ejer+'.'+extra+'.';
	}

	
	@Override
	public PageSource createDefaultPage(
			Rectangle contentBounds,
			Connection connection,
			DataRow p) {

		return createHeader(contentBounds, connection, p);
	}
	
}
