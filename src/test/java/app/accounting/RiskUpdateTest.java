package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XArray;
import lib.util.XDate;

class RiskUpdateTest {
    @TempDir
    static Path base;

    /**
     * Reads only the first row of the result and joins its columns with single spaces; a NULL
     * column shows as "null".
     */
    private static String row(Statement s, String sql) throws Exception {
        ResultSet r = s.executeQuery(sql);
        r.next();
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
            b.append(i > 1 ? " " : "").append(r.getObject(i));
        return b.toString();
    }

    /**
     * Cobros › Remesas › Actualizar riesgos (REMESAS_ACT_RIESGOS): a discounted receipt whose due
     * date plus the bank's days is on or before the limit date is paid on that date, and the bank
     * risk, the remittance totals and the client's pending amount drop by it; a later one stays.
     */
    @Test
    void dueDiscountedReceiptsLeaveTheRisk() throws Exception {
        // The previous company folder is kept so the finally block can put it back for the tests
        // that run after this one.
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2031_6", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2031_6", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO PARCYP (CODIGO,RCONEFPAG) VALUES (1,5)");
                s.executeUpdate("INSERT INTO BANCOS (CODIGO,TIPO,RDIAS,RACTUAL) VALUES (1,'B',2,300)");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',1,'Banco','5720000001')");
                s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,PAGOSPDT) VALUES (7,'C',300)");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('C',7,'Cliente','4300000007')");
                s.executeUpdate("INSERT INTO REMESAS (CODIGO,BANCO,TIPO,FECHA,CONTABLE,TOTALC,TOTPAG) VALUES (1,1,'D','01-03-2031',FALSE,300,0)");
                s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (1,7,'10-03-2031',1,100,'F-1','1')");
                s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (2,7,'30-03-2031',1,200,'F-2','1')");
                s.executeUpdate("INSERT INTO COBROSREM (COBRO,REMESA,CLIENTE,FECHAVEN) VALUES (1,1,7,'10-03-2031')");
                s.executeUpdate("INSERT INTO COBROSREM (COBRO,REMESA,CLIENTE,FECHAVEN) VALUES (2,1,7,'30-03-2031')");
                c.commit();

                DueBillReader reader = new DueBillReader();
                reader.attach(c);
                XArray args = new XArray();
                // This is the limit date. Receipts whose due date plus BANCOS.RDIAS falls on or
                // before it are paid.
                args.add(new XDate(2031, 3, 15));
                args.add(null);
                reader.processArray(args);
                // The cursor is read to its end before the commit and the checks below.
                while (reader.fetchRow() != null) {
                }
                c.commit();

                // Receipt 1 is due 10-03 and the bank adds RDIAS 2 days, giving 12-03, which is on
                // or before 15-03, so it is paid on 12-03. Receipt 2 gives 30-03 + 2 = 01-04,
                // which is after the limit, so it stays in situation 1.
                assertEquals("2 12-03-2031", row(s, "SELECT SITUACION,FECHAPAG FROM COBROS WHERE CODIGO=1"));
                assertEquals("1 null", row(s, "SELECT SITUACION,FECHAPAG FROM COBROS WHERE CODIGO=2"));
                // Only receipt 1 (100) leaves: bank risk 300 − 100 = 200, TOTALC 300 − 100 = 200,
                // TOTPAG 0 + 100 = 100, and the client's pending amount 300 − 100 = 200.
                assertEquals("200.00", row(s, "SELECT RACTUAL FROM BANCOS WHERE CODIGO=1"));
                assertEquals("200.00 100.00", row(s, "SELECT TOTALC,TOTPAG FROM REMESAS WHERE CODIGO=1"));
                assertEquals("200.00", row(s, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=7"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
