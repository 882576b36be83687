package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

/**
 * Detalle del informe, mostrando los efectos de cada remesa.
 */
class RemittanceReportPage extends PageSource {
        
    private XDate date;
    private Integer code;
    private String type, bankName, account, address, address2, postalCode, town, province;
    
    private SQLQuery query;
    private TableLayout table;
    private ArrayList columns;
    private int count;
    private BigDecimal total;
    
    final RemittanceReport parent;
    
    /**
     * Instancia el objeto e inicializa los parametros de la remesa indicada.
     * 
     * @param frame informe padre
     * @param rc region de la pagina
     * @param con la conexion a la base de datos
     * @param criteria criterios del informe, con el codigo de la remesa
     * @exception SQLException si ocurre un error de base de datos
     */
    RemittanceReportPage (RemittanceReport frame, Rectangle rc, Connection con,
                                                           DataRow criteria) throws SQLException {
        super (rc);
        parent = frame;
        // The remittance code is read before buildLayout and the queries, so every later step uses
        // this key; a missing CODIGO column or a non-Integer value fails here with a cast error.
        code = (Integer) criteria.getValueByName ("CODIGO");

        // Definir el diseño y parametros de las columnas del informe.
        buildLayout();

        // Obtener los datos de la remesa.
        try (PreparedStatement ps = con.prepareStatement (
                "SELECT SHARED " +
                "FECHA,TIPO,C.NOMBREF,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA," +
                "C.CPOSTAL,C.DOMICILIO,C.DOMICILIO2,C.POBLACION,C.PROVINCIA " +
                "FROM REMESAS,BANCOS B,CONTACTOS C WHERE " +
                "CODIGO=? " +
                "AND BANCO=B.CODIGO " +
                "AND B.TIPO=C.TIPO " +
                "AND B.CODIGO=C.CODIGO")) {
            ps.setObject (1, code);
            ResultSet rs = ps.executeQuery();
            // A remittance with no matching bank or contact row counts as not found, so the report
            // never builds its letter from null bank data.
            if (!rs.next()) {
                throw new SQLException ("No se ha encontrado la remesa.");
            }
            date = new XDate (rs.getDate("FECHA"));
            type = rs.getString ("TIPO");
            bankName = rs.getString ("C.NOMBREF");
            // The account is printed as four dash-joined parts; a null part shows up as the text
            // "null" in the letter.
            account = rs.getString ("B.ENTIDAD")
                    + "-" + rs.getString ("B.SUCURSAL")
                    + "-" + rs.getString ("B.DCONTROL")
                    + "-" + rs.getString ("B.NCUENTA");
            postalCode = rs.getString ("C.CPOSTAL");
            address = rs.getString ("C.DOMICILIO");
            address2 = rs.getString ("C.DOMICILIO2");
            town = rs.getString ("C.POBLACION");
            province = rs.getString ("C.PROVINCIA");
        }

        // Obtener los efectos de la remesa.
        query = new SQLQuery (con,
            "SELECT " +
                "FECHAVEN,C.DOCUMENTO,CLIENTE," +
                "N.NOMBREF,N.POBLACION,C.CAMBIO,C.IMPORTE," +
                "CC.IBAN,CC.ENTIDAD,CC.SUCURSAL,CC.DCONTROL,CC.CUENTA " +
                "FROM COBROSREM,COBROS C,CLIENTES L,CONTACTOS N,CLICUBAN CC WHERE " +
                "COBRO=C.CODIGO " +
                "AND CLIENTE=L.CODIGO " +
                "AND L.TIPO=N.TIPO " +
                "AND L.CODIGO=N.CODIGO " +
                "AND L.CODIGO*=CC.CLIENTE " +
                "AND L.CUEBAN*=CC.CODIGO " +
                "ORDER BY REMESA,FECHAVEN " +
                "INDEX REMESA=?");
        // The only parameter is the remittance code in the INDEX clause, so only the bills of this
        // remittance are read, in due-date order.
        query.set (1, code);
        query.run();

        // count and total carry over from page to page, so the page-end totals and the final total
        // add up every bill printed so far.
        count = 0;
        total = BigDecimal.valueOf (0);
    }
    
    /**
     * Definir el diseño y parametros de las columnas del informe.
     */
    private void buildLayout()
    {
        StringBuilder cue = new StringBuilder();
        // This builder of nines is filled but never read; the CLIENTE column gets its width from
        // the client code length directly.
        for (int i = 0; i < parent.reportData.getYearStartLevel(); i++)
            cue.append ('9');
        table = new TableLayout (getSize(), FontStyle.TABLE);
        table.addText ("FECHAVEN", "Vencimiento", new DateFormatter());
        table.addNewColumnBlock();
        table.addTextOfWidth ("DOCUMENTO", "Documento", -2);
        table.addNewColumnBlock();
        table.addText ("DIAS", "Días", new IntegerFormatter(4));
        table.addNewColumnBlock();
        table.addColumn ("CLIENTE", new IntegerFormatter(parent.reportData.getYearStartLevel()));
        table.addNewColumnBlock();
        table.addTextOfWidth ("NOMBRE", "Librado", -4);
        table.addNewColumnBlock();
        table.addTextOfWidth ("POBLACION", "Población", -3);
        table.addNewColumnBlock();
        table.addText ("CUENTA", FontStyle.ACCOUNT, "Cuenta", new TextFormatter(34));
        table.addNewColumnBlock();
        table.addText ("IMPORTE", "Importe", new DecimalFormatter(9,2));

        // Columnas del detalle de efectos.
        columns = table.getColumnNames();
        table.fitWidth();
        table.addColumn ("TEXTO", FontStyle.HEADER, -1);
        table.fitWidth();
        table.addColumn ("CARTA", FontStyle.LETTER, -1);
        // Columnas para la caja de la carta.
        table.fitWidth();
        table.addColumn ("TXTIZQ", FontStyle.HEADER, -1);
        table.addColumn ("TXTDER", FontStyle.HEADER, -1, HAlign.CENTER);
        table.fitWidth();
        table.addColumnOfWidth ("TOTAL", -1, HAlign.RIGHT);
        // Columna de suma al final de cada pagina.
        table.distributeWidths (0, table.getBounds("IMPORTE").x);
        table.addColumn ("FIRMA", FontStyle.LETTER, -1, HAlign.CENTER);
        // FIRMA takes the bounds of TXTDER, so the signature is centred under the bank box.
        table.fitToBounds (table.getBounds("TXTDER"));
    }
    
    /**
     * Construir la pagina.
     * @param page identificador de pagina de 1 a n.
     * @exception SQLException si ocurre un error de base de datos
     */
    @Override
    public InsetBox pageAt (int page)
        throws SQLException
    {
        // Returning null marks the end of the report once every bill has been printed.
        if (!query.hasNext())
            return (null);

        InsetBox insets = newPage();
        // Construir el diseno en una nueva instancia para evitar afectar a los
        // datos colocados en el original.
        TableLayout pdoc = new TableLayout (table);
        insets.addChild (pdoc);

        // Cabecera y carta en la primera página.
        if (page == 1) {
            // Cabecera de la relacion de recibos remitidos.
            pdoc.setValue ("TEXTO", parent.reportData.getAddress());
            // Optional lines are skipped when null, so the address block has no empty line.
            if (parent.reportData.getAddress2() != null)
                pdoc.setValue ("TEXTO", parent.reportData.getAddress2());
            pdoc.setText ("TEXTO", parent.reportData.getPostalCode() + "  ");
            pdoc.setValue ("TEXTO", parent.reportData.getCity());
            pdoc.setValue ("TEXTO", parent.reportData.getProvince());
            if (parent.reportData.getPhones() != null)
                pdoc.setValue ("TEXTO", parent.reportData.getPhones());
            // Each repeated updateLayout call moves down one more line, which leaves blank space
            // between the blocks of the first page.
            pdoc.updateLayout();
            pdoc.updateLayout();

            // Recuadro del banco.
            pdoc.clearColumn ("TXTIZQ");
            pdoc.setValue ("TXTIZQ", date.getTextoFormal());

            pdoc.setValue ("TXTDER", bankName);
            pdoc.setValue ("TXTDER", address);
            if (address2 != null)
                pdoc.setValue ("TXTDER", address2);
            pdoc.setText ("TXTDER", postalCode + "  ");
            pdoc.setValue ("TXTDER", town);
            pdoc.setValue ("TXTDER", province);
            pdoc.updateLayout();
            pdoc.updateLayout();
            pdoc.updateLayout();

            // Texto de la carta indicando el banco remitido y cuenta.
            String tipo;
            // Only types C and D are accepted; any other remittance type stops the report with an
            // error instead of printing a wrong letter.
            if (type.equals("C"))
                tipo = "cobro";
            else if (type.equals("D"))
                tipo = "descuento";
            else
                throw new SQLException ("Tipo de remesa erróneo.");
            // The letter text comes back split into lines that fit the CARTA column, and each line
            // is placed in turn.
            LinkedList lca = pdoc.getColumnValues ("CARTA",
                        "    Relación de efectos remitidos a " + bankName +
                        " para su " + tipo +
                        " en líquido en la cuenta del beneficiario  " + account);
            for (int i = 0; i < lca.size(); i++)
                pdoc.setValue ("CARTA", lca.get (i));
            // Indicar al pie el numero de remesa.
            pdoc.updateLayout();
            pdoc.updateLayout();
            pdoc.updateLayout();
            pdoc.setValue ("CARTA", "    Nº Remesa:  " + code);
            pdoc.updateLayout();
        } // if

        pdoc.updateLayout();
        // The bill column headers are laid out on every page, after the first-page letter when
        // there is one.
        pdoc.layoutGroupDefault (columns);

        // From page two on, the running total brought forward from the earlier pages is printed
        // first.
        if (page > 1) {
            pdoc.setValue ("TOTAL", "Suma Anterior:  ");
            pdoc.setValue ("IMPORTE", total);
            pdoc.updateLayout();
        }

        // Producir la salida mientras exista espacio en la pagina.
        while ( (pdoc.getAvailableHeight() > 7 && query.hasNext()) 
            || (pdoc.getAvailableHeight() > 3 && query.hasFollowing())) {

            // The amount is the exchange rate times the amount, rounded half up to cents; for
            // example 1.5 × 10.005 = 15.0075 gives 15.01.
            BigDecimal importe = query.getBigDecimal ("C.CAMBIO")
                                             .multiply (query.getBigDecimal ("C.IMPORTE"))
                                             .setScale (2, RoundingMode.HALF_UP);
            ++count;
            total = total.add (importe);
            // Calcular los dias.
            XDate fecha = query.getDate ("FECHAVEN");
            int dias;
            // Days are positive when the bill is due after the remittance date and negative when
            // it is due on or before it.
            if (date.compareTo (fecha) < 0)
                dias = XDate.getElapsedDays (date, fecha);
            else
                dias = -XDate.getElapsedDays (fecha, date);
            String smnemo = query.getString ("CC.IBAN");
            String sentidad = query.getString ("CC.ENTIDAD");
            // CLICUBAN is outer-joined (*=), so every CC column is null for a client with no
            // account row. The IBAN then becomes empty and, with no entity either, CUENTA prints
            // blank.
            if (smnemo == null) smnemo = "";
            // The old bank and account parts are added only when no full IBAN is stored (four
            // characters or fewer, taken as a country prefix) and a bank entity exists.
            if (smnemo.length() <= 4 && sentidad != null) {
                // For example IBAN "ES12" with entity 2100, branch 0001, check 12 and account
                // 0123456789 prints "ES12-2100-0001-12-0123456789". An empty IBAN prints the same
                // without the prefix.
                if (smnemo.length() > 0) smnemo += "-";
                smnemo += sentidad
                       + "-" + query.getString ("CC.SUCURSAL")
                       + "-" + query.getString ("CC.DCONTROL")
                       + "-" + query.getString("CC.CUENTA");
            }
            // Volcar la linea del efecto.
            pdoc.setValue ("FECHAVEN", fecha);
            pdoc.setValue ("DOCUMENTO", query.get("C.DOCUMENTO"));
            pdoc.setValue ("DIAS", dias);
            pdoc.setValue ("CLIENTE", query.get("CLIENTE"));
            pdoc.setValue ("NOMBRE", query.get("N.NOMBREF"));
            pdoc.setValue ("POBLACION", query.get("N.POBLACION"));
            pdoc.setValue ("CUENTA", smnemo);
            pdoc.setValue ("IMPORTE", importe);
            // Tira punteando a la finalizacion de la linea hasta el valor.
            pdoc.updateAndUnderline ("FECHAVEN", "IMPORTE");
            // This is the only cursor advance, so a bill read on this page is never printed again
            // on the next.
            query.next();
        }
        // Rayar el final de la tabla.
        pdoc.updateLayout();
        pdoc.addRuleAcross ("FECHAVEN", "IMPORTE");

        // If bills remain, the page ends with a carried-forward total; otherwise it prints the
        // count, the grand total, the closing line and the signature.
        if (query.hasNext()) {
            pdoc.setValue ("TOTAL", "Suma y Sigue:  ");
            pdoc.setValue ("IMPORTE", total);
            pdoc.updateLayout();
        } else {
            // Indicar el total de la remesa.
            pdoc.setValue ("TOTAL", "Número de Efectos:  " + count +
                           "                Total Importes:  ");
            pdoc.setValue ("IMPORTE", total);
            pdoc.updateLayout();
            pdoc.updateLayout();
            pdoc.setValue ("CARTA", "    Sin otro particular, les saludamos atentamente");
            pdoc.updateLayout();
            pdoc.updateLayout();
            pdoc.setValue ("FIRMA", parent.reportData.getName());
            pdoc.setValue ("FIRMA", "P.P.");
            pdoc.updateLayout();
        }
        return (insets);
    }

} // class RemittanceReportPage
