package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import client.jdbc.ConnectionFactory;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Orden de pago a disco: las transferencias de una orden de pago van a un fichero SEPA
 * (pain.001) con el banco ordenante y el IBAN de cada proveedor; un proveedor sin IBAN lo impide.
 */
class PaymentOrderDiskTest {
    @TempDir
    static Path base;

    @Test
    void anOrderIsWrittenAsSepaTransfers() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("ORDERDISK_2024_1", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://ORDERDISK_2024_1", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO BANCOS (CODIGO,IBAN,BIC) VALUES (1,'ES9121000418450200051332','CAIXESBBXXX')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',1,'Papelera SL')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',2,'Sin Cuenta SA')");
                s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,CTAIBAN,CTABIC) VALUES (1,'ES7921000813610123456789','CAIXESBBXXX')");
                s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO) VALUES (2)");
                s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO,SITUACION,FECHAVEN)"
                    + " VALUES (1,'P',1,'F-10',100.50,1,'1','2024-03-01')");
                s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO,SITUACION,FECHAVEN)"
                    + " VALUES (2,'P',1,'F-11',49.50,1,'1','2024-03-15')");
                s.executeUpdate("INSERT INTO ORDENESPAGO (CODIGO,BANCO,FECHA,FCARGO) VALUES (1,1,'2024-03-01','2024-03-05')");
                s.executeUpdate("INSERT INTO PAGOSORDEN (PAGO,ORDEN,CONTIP,CONCOD,FECHAVEN) VALUES (1,1,'P',1,'2024-03-01')");
                s.executeUpdate("INSERT INTO PAGOSORDEN (PAGO,ORDEN,CONTIP,CONCOD,FECHAVEN) VALUES (2,1,'P',1,'2024-03-15')");
                c.commit();

                File file = base.resolve("orden1.xml").toFile();
                assertEquals(2, PaymentOrderDiskDialog.writeOrder(c, 1, "Prueba SL", file));
                Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                assertEquals("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03", xml.getDocumentElement().getAttribute("xmlns"));
                assertEquals("150.00", text(xml, "CtrlSum", 0));
                assertEquals("2024-03-05", text(xml, "ReqdExctnDt", 0));
                assertEquals("ES9121000418450200051332", text(xml, "IBAN", 0));
                assertEquals("ES7921000813610123456789", text(xml, "IBAN", 1));
                assertEquals("100.50", text(xml, "InstdAmt", 0));
                assertEquals("Papelera SL", text(xml, "Nm", 3));
                assertEquals("F-11", text(xml, "Ustrd", 1));

                s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,IMPORTE,CAMBIO,SITUACION,FECHAVEN)"
                    + " VALUES (3,'P',2,10,1,'1','2024-03-20')");
                s.executeUpdate("INSERT INTO ORDENESPAGO (CODIGO,BANCO,FECHA) VALUES (2,1,'2024-03-20')");
                s.executeUpdate("INSERT INTO PAGOSORDEN (PAGO,ORDEN,CONTIP,CONCOD,FECHAVEN) VALUES (3,2,'P',2,'2024-03-20')");
                c.commit();
                SQLException noIban = assertThrows(SQLException.class,
                    () -> PaymentOrderDiskDialog.writeOrder(c, 2, "Prueba SL", base.resolve("orden2.xml").toFile()));
                assertEquals("No se ha definido el IBAN de Sin Cuenta SA.", noIban.getMessage());
            }
        } finally {
            TestCompany.restore(previous);
        }
    }

    private static String text(Document xml, String tag, int index) {
        return xml.getElementsByTagName(tag).item(index).getTextContent();
    }
}
