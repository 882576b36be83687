/*
 * Loads one company row for the connected database user and hands it out once through fetchRow.
 * The row holds the company code, fiscal year, identity and address fields, and the EBUSQUEDA
 * flag. processArray picks the source: with its flag set, it first tries the user's ACCESOS
 * entries, creating a default company through a stored procedure when there are none. Otherwise,
 * or when several entries exist, it falls back to the user's last used company from USUARIOS.
 * companyRow is reused across calls and companyLoaded marks whether it holds a fresh result; the
 * prepared statements are built lazily and released by close.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.RowTypedSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XArray;
import lib.util.XDate;

public class CompanyLoader extends RowTypedSession {

    /**
     * Single reusable row shaped by companyRowType; each load clears it with setNulls before
     * filling, so any field not found stays null.
     */
    private SQLRow companyRow;
    private PreparedStatement companyListStmt, lastCompanyStmt;
    /**
     * True only between a successful load and the next fetchRow; loadCompanyFromAccess also uses
     * it to tell processArray whether the fallback query is still needed.
     */
    private boolean companyLoaded;
    private PreparedStatement createCompanyStmt;

    /**
     * Column layout shared by every instance; EBUSQUEDA is filled only by loadLastCompany.
     */
    private static final SQLRowType companyRowType = new SQLRowType();
    static {
        companyRowType.add("CODIGO", Types.INTEGER);
        companyRowType.add("NOMBRE", Types.CHAR);
        companyRowType.add("DNICIF", Types.CHAR);
        companyRowType.add("CODPAIS", Types.CHAR);
        companyRowType.add("DOMICILIO", Types.CHAR);
        companyRowType.add("DOMICILIO2", Types.CHAR);
        companyRowType.add("CPOSTAL", Types.CHAR);
        companyRowType.add("POBLACION", Types.CHAR);
        companyRowType.add("PROVINCIA", Types.CHAR);
        companyRowType.add("TELEFONOS", Types.CHAR);
        companyRowType.add("FACETIPO", Types.CHAR);
        companyRowType.add("ANYO", Types.INTEGER);
        companyRowType.add("EBUSQUEDA", Types.BIT);
    }

    public CompanyLoader() {
        companyRow = newRowOf(companyRowType);
    }

    @Override
    public void processArray(XArray args) throws SQLException {
        assert args.size() == 1;
        // One Boolean argument: true tries the access list first, false goes straight to the last
        // used company.
        boolean setOnly = ((Boolean)args.get(0)).booleanValue();

        companyLoaded = false;
        if (setOnly) {
            companyRow.setNulls();
            loadCompanyFromAccess();
        }
        // Reached with nothing loaded when the flag was false or the user has several access
        // entries; the row then counts as loaded even if the last-company query found nothing,
        // leaving it all null.
        if (!companyLoaded) {
            companyRow.setNulls();
            loadLastCompany();
            companyLoaded = true;
        }
    }

    private void loadCompanyFromAccess() throws SQLException {
        if (companyListStmt == null) {
            String sql =
                "SELECT EMPRESA,ANYO,E.NOMBRE,E.DNICIF,E.CODPAIS,"+
                    "E.DOMICILIO,E.DOMICILIO2,E.CPOSTAL,E.POBLACION,"+
                    "E.PROVINCIA,E.TELEFONOS,E.FACETIPO "+
                "FROM ACCESOS,EMPRESAS E WHERE EMPRESA=E.CODIGO "+
                "ORDER BY USUARIO,EMPRESA,ANYO DESC INDEX USUARIO=?";
            companyListStmt = prepare(sql);
            companyListStmt.setFetchSize(2);
        }

        // The query is keyed by the connection's user name from the JDBC metadata.
        companyListStmt.setObject(1, getConnection().getMetaData().getUserName());
        companyListStmt.setFetchSize(2);
        ResultSet rset = companyListStmt.executeQuery();

        // Rows are ordered by company and then by ANYO descending, so the first row is the most
        // recent year of the lowest company code for this user.
        if (rset.next()) {
            companyRow.set("CODIGO", rset, "EMPRESA");
            companyRow.set("ANYO", rset);
            copyAddressFields(rset);
            // Only counts as loaded when the user has access to a single entry
            companyLoaded = !rset.next();
        }
        else if (!createDefaultCompany()) {
            throw new SQLException("No se ha podido conectar con ninguna base de"+
                " datos.\n\nPuede que sea necesario crear una empresa"+
                " mediante el programa de administración.");
        }
    }

    private void loadLastCompany() throws SQLException {
        if (lastCompanyStmt == null) {
            String sql =
                "SELECT ULTEMPRESA,U.ANYO,EBUSQUEDA,"+
                    "E.NOMBRE,E.DNICIF,E.CODPAIS,E.DOMICILIO,E.DOMICILIO2,"+
                    "E.CPOSTAL,E.POBLACION,E.PROVINCIA,"+
                    "E.TELEFONOS,E.FACETIPO "+
                "FROM USUARIOS,EMPRESAS E,ACCESOS_ULTIMO(ULTEMPRESA) U "+
                "WHERE USUARIO=? AND ULTEMPRESA*=E.CODIGO";
            lastCompanyStmt = prepare(sql);
        }

        lastCompanyStmt.setObject(1, getConnection().getMetaData().getUserName());
        ResultSet rset = lastCompanyStmt.executeQuery();

        // Only the first row is read; EBUSQUEDA is copied even when the user has no usable last
        // company, and a null U.ANYO leaves code, year and address null.
        if (rset.next()) {
            companyRow.set("EBUSQUEDA", rset);
            if ((Integer)rset.getObject("U.ANYO") != null) {
                companyRow.set("CODIGO", rset, "ULTEMPRESA");
                companyRow.set("ANYO", rset, "U.ANYO");
                copyAddressFields(rset);
            }
        }
    }

    /**
     * Copies the ten shared columns from the E-prefixed aliases that both company queries select.
     */
    private void copyAddressFields(ResultSet rset) throws SQLException {
        for (String name : new String[] {
            "NOMBRE", "DNICIF", "CODPAIS", "DOMICILIO", "DOMICILIO2",
            "CPOSTAL", "POBLACION", "PROVINCIA", "TELEFONOS", "FACETIPO" }) {
            companyRow.set(name, rset, "E."+name);
        }
    }

    /**
     * Calls the create procedure with a placeholder name, country ES, the value 10 and a fiscal
     * period, then commits. It fills companyRow with code 1, the current year and that name. It
     * returns false without touching the database when no procedure applies.
     */
    private boolean createDefaultCompany() throws SQLException {
        String func = getCreateProcedureName();
        if (func == null)
            return false;

        String nombre = "Nombre de su Empresa";

        // Period example: in year Y the start is 1 January Y; adding 16 months gives 1 May Y+1,
        // and stepping back one day gives 30 April Y+1 as the close.
        GregorianCalendar date = new GregorianCalendar();
        date.set(Calendar.MONTH, Calendar.JANUARY);
        date.set(Calendar.DAY_OF_MONTH, 1);
        int anyo = date.get(Calendar.YEAR);
        XDate inicio = new XDate(date);
        date.add(Calendar.MONTH, 16);
        date.add(Calendar.DAY_OF_MONTH, -1);
        XDate cierre = new XDate(date);

        createCompanyStmt = prepare("CALL "+func+" (?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int i = 1;
        createCompanyStmt.setObject(i++, nombre);
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, "ES");
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, null);
        createCompanyStmt.setObject(i++, Integer.valueOf(10));
        createCompanyStmt.setObject(i++, inicio);
        createCompanyStmt.setObject(i++, cierre);
        createCompanyStmt.setObject(i++, Boolean.TRUE);

        // Any rows the procedure returns are only printed to standard output before the commit.
        ResultSet rset = createCompanyStmt.executeQuery();
        while (rset.next())
            System.out.println(rset.getObject(1));
        commit();

        companyRow.setNulls();
        companyRow.set("CODIGO", Integer.valueOf(1));
        companyRow.set("ANYO", Integer.valueOf(anyo));
        companyRow.set("NOMBRE", nombre);
        companyLoaded = true;
        return true;
    }

    // The procedure depends on the database name at the end of the connection URL
    private String getCreateProcedureName() throws SQLException {
        // Example: a URL ending in /FACT yields FACT and so GEST_CREAR_EMPRESA; with no slash,
        // lastIndexOf gives -1 and the whole URL is compared. Matching ignores case.
        String url = getConnection().getMetaData().getURL();
        String db = url.substring(url.lastIndexOf('/') + 1);
        if ("GEST".equalsIgnoreCase(db) || "FACT".equalsIgnoreCase(db))
            return "GEST_CREAR_EMPRESA";
        else if ("CONT".equalsIgnoreCase(db))
            return "CREAR_EMPRESA";
        return null;
    }

    // Hands out the loaded row once; later calls return null until the next load
    @Override
    public SQLRow fetchRow() {
        boolean update = companyLoaded;
        companyLoaded = false;
        return update? companyRow : null;
    }

    @Override
    public void close() throws SQLException {
        // Each statement is nulled after closing so a later load prepares it again.
        closeQuietly(companyListStmt);
        companyListStmt = null;
        closeQuietly(lastCompanyStmt);
        lastCompanyStmt = null;
        closeQuietly(createCompanyStmt);
        createCompanyStmt = null;
    }
}
