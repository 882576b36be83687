package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Listado de retenciones.
 */
public class WithholdingListing extends ReportJob {

        CompanySettings parentForm;
            
    /**
     * Vincular esta clase a la ventana principal.
     */
    public WithholdingListing (ApplicationWindow frame, CompanySettings owner) {
        super (frame, "Listado de retenciones");
        parentForm = owner;
        
        // Panel inicial con los criterios de filtrado.
        new IvaParamsPanel (this);
    }

    /**
     * Devuelve una consulta con las retenciones para los criterios indicados.
     *
     * @param con conexion a base de datos
     * @param criteria criterios de la consulta
     * @return consulta de retenciones
     * @throws SQLException si ocurre un error de base de datos
     */
    @Override
    public SQLQuery createQuery (Connection con, DataRow criteria)
        throws SQLException
    {
        // The page query passes the first 7 criteria columns to the procedure.
        return (createRetentionQuery (con, criteria, 7));
    }

    /**
     * Realiza la consulta de retenciones y la devuelve.
     * @param con conexion a base de datos
     * @param criteria criterios de consulta
     * @return la consulta ejecutada
     * @throws SQLException si ocurre un error de base de datos
     */
    SQLQuery runQuery (Connection con, DataRow criteria)
        throws SQLException
    {
        // The same procedure is called here with only the first 2 criteria columns.
        SQLQuery qr = createRetentionQuery (con, criteria, 2);
        qr.run();
        return (qr);
    }

    /**
     * Crea la consulta en base a los primeros campos indicados de la fila.
     * @param con conexion a base de datos
     * @param criteria criterios de la consulta
     * @param ncrit numero de criterios (usados columnas desde 1)
     * @return consulta solicitada
     * @throws SQLException si ocurre un error de base de datos
     */
    private SQLQuery createRetentionQuery (Connection con, DataRow criteria, int ncrit)
        throws SQLException
    {
        // The first ncrit criteria values, taken from columns 1 to ncrit, are packed into one
        // array so they fit the procedure's single parameter.
        XArray xargs = new XArray (ncrit);
        for (int i = 1; i <= ncrit; i++)
            xargs.add (criteria.getValue (i));
        SQLQuery query = new SQLQuery (con, "CALL INF_RETENCIONES (?)");
        query.set (1, xargs);
        return (query);
    }

    /**
     * Crea <I>xPagina</I> para el informe de retenciones.
     *
     * @param rc region de contenido
     * @param con conexion a base de datos
     * @return objeto <I>xPagina</I> definido
     */
    @Override
    public PageSource createDefaultPage (Rectangle rc, Connection con, DataRow datAmort)
    {
        // El titulo general del informe.
        String stipo;
        // The title depends on TIPOIVA; any value other than IVAREP or IVASOP is treated as
        // impossible and fails with an AssertionError.
        if ("IVAREP".equals (datAmort.getStringByName ("TIPOIVA")))
            stipo = "IVA repercutido";
        else if ("IVASOP".equals (datAmort.getStringByName ("TIPOIVA")))
            stipo = "IVA soportado";
        else
            throw new AssertionError();
        return (new PageFooter (rc, getOwnerName(), "Listado de retenciones - " + stipo));
    }

    /**
     * Crea la pagina del informe de retenciones.
     */
    @Override
    public PageSource createPage (Rectangle rc, Connection con, DataRow criterios)
        throws SQLException
    {
        return (new IvaReportTable (this, rc, con, criterios));
    }

    /**
     * Crea la instancia que genera las filas del informe.
     */
    @Override
    public ReportRowWriter createDataReader (XlsxWriter cursor, Connection con, DataRow criterios)
        throws IOException, SQLException
    {
        return (new IvaReportRows (this, cursor, con, criterios));
    }

} // class WithholdingListing
