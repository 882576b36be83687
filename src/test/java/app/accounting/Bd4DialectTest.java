package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;

/** The SQL the program itself writes, run in-process through jdbc:bd4://NAME. */
class Bd4DialectTest {

    @TempDir
    Path base;

    private Field jarDir;
    private Object programDir;

    @BeforeEach
    void useTemporaryProgramDirectory() throws Exception {
        // jarDir is static and shared by every test in this JVM, so its value is saved here and
        // put back after each test.
        jarDir = DataDirectory.class.getDeclaredField("jarDir");
        jarDir.setAccessible(true);
        programDir = jarDir.get(null);
        jarDir.set(null, base.toString() + File.separator);
    }

    @AfterEach
    void restoreProgramDirectory() throws Exception {
        jarDir.set(null, programDir);
    }

    // Open databases stay registered by name for the whole JVM, so every test uses its own name.
    private static Connection accounts(String db) throws Exception {
        // APUNTES row (2,1) points at account '999', which CUENTAS lacks. The inner and outer join
        // tests rely on that.
        DatabaseCreator.createDatabase(db, false);
        Connection con = ConnectionFactory.connect("jdbc:bd4://" + db, "DBA", "SQL");
        try (Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE CUENTAS (CODIGO CHAR(10) NOT NULL, NOMBRE CHAR(40), SALDO DECIMAL(2),"
                    + " PRIMARY KEY (CODIGO), INDEX (NOMBRE))");
            st.executeUpdate("CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL, LINEA INTEGER NOT NULL, CUENTA CHAR(10),"
                    + " ESDEBE CHAR(1) NOT NULL, VALOR DECIMAL(2), PRIMARY KEY (ASIENTO,LINEA), INDEX (CUENTA,ASIENTO))");
            for (String row : new String[] {"'430','CLIENTES',10", "'400','PROVEEDORES',5", "'570','CAJA',1"}) {
                st.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE,SALDO) VALUES (" + row + ")");
            }
            for (String row : new String[] {"1,1,'430','D',7", "1,2,'570','H',3", "2,1,'999','D',4"}) {
                st.executeUpdate("INSERT INTO APUNTES (ASIENTO,LINEA,CUENTA,ESDEBE,VALOR) VALUES (" + row + ")");
            }
        }
        return con;
    }

    /**
     * Columns are joined with ',' and each row ends in ';'. A null shows as "null".
     */
    private static String rows(Statement st, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(i == 1 ? "" : ",").append(rs.getObject(i));
                }
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * A SELECT goes through executeQuery and anything else through executeUpdate. The driver's
     * message is returned for matching.
     */
    private static String refusal(Statement st, String sql) {
        return assertThrows(SQLException.class, () -> {
            if (sql.startsWith("SELECT")) {
                rows(st, sql);
            } else {
                st.executeUpdate(sql);
            }
        }).getMessage();
    }

    @Test
    void selectsInTheProgramsDialect() throws Exception {
        try (Connection con = accounts("DIALECTO"); Statement st = con.createStatement()) {
            // NOMBRE has an index, so it can order: CAJA, CLIENTES, PROVEEDORES.
            assertEquals("570,CAJA;430,CLIENTES;400,PROVEEDORES;", rows(st, "SELECT CODIGO,NOMBRE FROM CUENTAS ORDER BY NOMBRE"));
            assertEquals("570;430;400;", rows(st, "SELECT CODIGO FROM CUENTAS ORDER BY CODIGO DESC"));
            assertEquals("570;", rows(st, "SELECT CODIGO FROM CUENTAS WHERE NOMBRE='CAJA'"));
            // A '>' condition is not a fixed column, so it needs no index. SALDO=1 is refused
            // below.
            assertEquals("430;400;", rows(st, "SELECT CODIGO FROM CUENTAS WHERE SALDO>2"));
            // The APUNTES row for account '999' has no match and is dropped.
            assertEquals("1,1,CLIENTES;1,2,CAJA;", rows(st,
                    "SELECT ASIENTO,LINEA,C.NOMBRE FROM APUNTES,CUENTAS C WHERE CUENTA=C.CODIGO ORDER BY ASIENTO,LINEA"));
            // ASIENTO=1 fixes the first column of the primary key. Values keep DECIMAL(2)'s scale:
            // 7.00 and 3.00.
            assertEquals("1,7.00;2,3.00;", rows(st, "SELECT LINEA,VALOR FROM APUNTES ORDER BY ASIENTO INDEX ASIENTO=1"));
            // CUENTA='570' fixes the first column of INDEX (CUENTA,ASIENTO).
            assertEquals("1,H;", rows(st, "SELECT ASIENTO,ESDEBE FROM APUNTES ORDER BY CUENTA,ASIENTO INDEX CUENTA='570'"));
            // The debit rows are 7 in entry 1 and 4 in entry 2; only entry 2 is under 5.
            assertEquals("2;", rows(st, "SELECT ASIENTO FROM APUNTES WHERE ESDEBE='D' AND VALOR<5 ORDER BY ASIENTO,LINEA"));
            // A CHAR(1) value reaches the program as a one-character String.
            try (ResultSet rs = st.executeQuery("SELECT ESDEBE FROM APUNTES ORDER BY ASIENTO,LINEA")) {
                assertTrue(rs.next());
                assertEquals("D", rs.getObject(1));
            }
            // 7 + 3 + 4 = 14.00 over 3 rows, and the largest value is 7.00.
            assertEquals("14.00,3,7.00;", rows(st, "SELECT SUM(VALOR),COUNT(*),MAX(VALOR) FROM APUNTES"));
            assertEquals("3;", rows(st, "SELECT COUNT FROM APUNTES"));
            // A whole number past the int range is still a number.
            assertEquals("3;", rows(st, "SELECT COUNT FROM APUNTES WHERE VALOR<10000000000"));
            try (PreparedStatement ps = con.prepareStatement("SELECT EXCLUSIVE CODIGO,SALDO FROM CUENTAS WHERE CODIGO=?")) {
                // The CHAR key is bound as a String.
                ps.setObject(1, "400");
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("5.00", rs.getBigDecimal(2).toString());
            }
        }
    }

    /** In the INDEX clause > and < are the first and last keys of the scan (both included), as the program reads them. */
    @Test
    void indexRangesBoundTheScanWithinTheFixedColumns() throws Exception {
        try (Connection con = accounts("RANGOS"); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE TALONARIO (TIPO CHAR(1) NOT NULL, BANCO INTEGER NOT NULL, SERIE CHAR(2) NOT NULL,"
                    + " NUMERO INTEGER NOT NULL, PRIMARY KEY (TIPO,BANCO,SERIE,NUMERO))");
            for (String key : new String[] {"'C',1,'A',9", "'C',1,'A',10", "'C',1,'A',12", "'C',1,'A',14", "'C',1,'A',15",
                    "'C',1,'B',11", "'C',2,'A',11", "'P',1,'A',11"}) {
                st.executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO) VALUES (" + key + ")");
            }
            // TIPO, BANCO and SERIE are fixed. NUMERO runs from 10 to 14, both included, so 9, 15
            // and the other series are left out.
            assertEquals("10;12;14;", rows(st, "SELECT NUMERO FROM TALONARIO ORDER BY TIPO,BANCO,SERIE,NUMERO"
                    + " INDEX TIPO='C',BANCO=1,SERIE='A',NUMERO>10,NUMERO<14"));
            // In a descending scan, '>' is where the scan starts. From 13 downwards it gives 12,
            // 10, 9; 14 and 15 are skipped even though they are above 13.
            assertEquals("12;10;9;", rows(st, "SELECT NUMERO FROM TALONARIO ORDER BY TIPO DESC,BANCO DESC,SERIE DESC,NUMERO DESC"
                    + " INDEX TIPO='C',BANCO=1,SERIE='A',NUMERO>13"));
        }
    }

    @Test
    void anOuterJoinKeepsTheRowsWithoutAMatch() throws Exception {
        try (Connection con = accounts("EXTERNA"); Statement st = con.createStatement()) {
            // With *=, the APUNTES row without an account is kept with a null NOMBRE.
            assertEquals("1,1,CLIENTES;1,2,CAJA;2,1,null;", rows(st,
                    "SELECT ASIENTO,LINEA,C.NOMBRE FROM APUNTES,CUENTAS C WHERE CUENTA*=C.CODIGO ORDER BY ASIENTO,LINEA"));
            assertEquals("1,1,CLIENTES;1,2,CAJA;", rows(st,
                    "SELECT ASIENTO,LINEA,C.NOMBRE FROM APUNTES,CUENTAS C WHERE CUENTA=C.CODIGO ORDER BY ASIENTO,LINEA"));
        }
    }

    @Test
    void orderAndFixedColumnsMustFollowAnIndex() throws Exception {
        try (Connection con = accounts("INDICES"); Statement st = con.createStatement()) {
            // SALDO has no index, so it can neither order the rows nor be a fixed column.
            assertTrue(refusal(st, "SELECT CODIGO FROM CUENTAS ORDER BY SALDO").contains("No puedo ordenar sin índice"));
            assertTrue(refusal(st, "SELECT CODIGO FROM CUENTAS WHERE SALDO=1").contains(
                    "Las columnas fijas de la cláusula where no se corresponden con las primeras columnas de un índice."));
            assertTrue(refusal(st, "SELECT X FROM NOTABLA").contains("No existe la tabla 'NOTABLA'."));
            // '430' is already in CUENTAS.
            assertTrue(refusal(st, "INSERT INTO CUENTAS (CODIGO) VALUES ('430')").contains("No se puede almacenar una clave repetida."));
        }
    }

    @Test
    void updatesDeletesCascadesAndRollback() throws Exception {
        try (Connection con = accounts("CAMBIOS"); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE PAGOS (CODIGO INTEGER NOT NULL, CONTIP CHAR(1) NOT NULL, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE PAGOSG (PAGO INTEGER NOT NULL, GRUPO INTEGER NOT NULL, PRIMARY KEY (PAGO,GRUPO),"
                    + " FOREIGN KEY (PAGO) REFERENCES PAGOS ON DELETE CASCADE)");
            st.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP) VALUES (1,'P')");
            st.executeUpdate("INSERT INTO PAGOSG (PAGO,GRUPO) VALUES (1,7)");
            // No PAGOS row has CODIGO 9.
            assertTrue(refusal(st, "INSERT INTO PAGOSG (PAGO,GRUPO) VALUES (9,7)").contains("No se ha encontrado el registro referenciado"));
            assertEquals(1, st.executeUpdate("UPDATE CUENTAS SET SALDO=SALDO+1 WHERE CODIGO='430'"));
            assertEquals(1, st.executeUpdate("UPDATE APUNTES SET ESDEBE='H' WHERE ASIENTO=2 AND LINEA=1"));
            // The count of 2 is the PAGOS row plus the PAGOSG row removed by ON DELETE CASCADE.
            assertEquals(2, st.executeUpdate("DELETE FROM PAGOS WHERE CODIGO=1"));
            // No PAGOSG row is left after the cascade.
            assertEquals("", rows(st, "SELECT PAGO FROM PAGOSG ORDER BY PAGO"));
            con.setAutoCommit(false);
            st.executeUpdate("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
            st.executeUpdate("DELETE FROM APUNTES WHERE ASIENTO=1");
            st.executeUpdate("UPDATE CUENTAS SET SALDO=99 WHERE CODIGO='400'");
            // With autocommit off, ROLLBACK as a statement undoes both changes. 430 keeps the
            // 11.00 (10 + 1) that the earlier autocommitted update wrote.
            st.executeUpdate("ROLLBACK");
            assertEquals("400,5.00;430,11.00;570,1.00;", rows(st, "SELECT CODIGO,SALDO FROM CUENTAS ORDER BY CODIGO"));
            st.executeUpdate("DELETE FROM APUNTES WHERE ASIENTO=1");
            con.commit();
            // Only entry 2 is left, with the 'H' written while autocommit was on.
            assertEquals("2,H;", rows(st, "SELECT ASIENTO,ESDEBE FROM APUNTES ORDER BY ASIENTO,LINEA"));
        }
    }

    @Test
    void aDecimalThatStrippingLeavesWithANegativeScaleIsStoredAndFound() throws Exception {
        try (Connection con = accounts("ESCALAS"); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE SALDOS (CODIGO INTEGER NOT NULL, SALDO DECIMAL, PRIMARY KEY (CODIGO), INDEX (SALDO))");
            // stripTrailingZeros leaves 1000.00 as 1E+3, whose scale is -3.
            BigDecimal thousand = new BigDecimal("1000.00").stripTrailingZeros();
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO SALDOS (CODIGO,SALDO) VALUES (?,?)")) {
                ps.setObject(1, 1);
                ps.setObject(2, new BigDecimal("12.50"));
                ps.executeUpdate();
                ps.setObject(1, 2);
                ps.setObject(2, thousand);
                ps.executeUpdate();
            }
            // The value stored as 1E+3 reads back as 1000, and 12.50 keeps its scale of 2.
            assertEquals("1,12.50;2,1000;", rows(st, "SELECT CODIGO,SALDO FROM SALDOS ORDER BY CODIGO"));
            try (PreparedStatement ps = con.prepareStatement("SELECT CODIGO FROM SALDOS ORDER BY SALDO INDEX SALDO=?")) {
                // The same stripped value with scale -3 must still find the row through the index.
                ps.setObject(1, thousand);
                assertEquals("2;", rowsOf(ps.executeQuery()));
            }
        }
    }

    @Test
    void viewsUsersAndGrants() throws Exception {
        try (Connection con = accounts("PERMISOS"); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE VIEW CAJAS AS SELECT CODIGO,NOMBRE FROM CUENTAS WHERE CODIGO='570'");
            assertEquals("570,CAJA;", rows(st, "SELECT * FROM CAJAS"));
            st.executeUpdate("CREATE USER ANA,NULL SET NAME='Ana'");
            // MAXCONN=0 makes LUIS's connection fail at the end of this test.
            st.executeUpdate("CREATE USER LUIS,NULL SET NAME='Luis',MAXCONN=0");
            st.executeUpdate("GRANT SELECT ON CUENTAS TO ANA");
        }
        // ANA, created with NULL, connects here with the password "x".
        try (Connection con = ConnectionFactory.connect("jdbc:bd4://PERMISOS", "ANA", "x"); Statement st = con.createStatement()) {
            assertEquals("400;430;570;", rows(st, "SELECT CODIGO FROM CUENTAS ORDER BY CODIGO"));
            assertTrue(refusal(st, "SELECT ASIENTO FROM APUNTES ORDER BY ASIENTO").contains("Acceso denegado"));
            // The message names the user, the privilege and the owner-qualified table.
            assertTrue(refusal(st, "INSERT INTO CUENTAS (CODIGO) VALUES ('1')").contains("ANA, INSERT, DBA.CUENTAS"));
            assertTrue(refusal(st, "CREATE TABLE X (A INTEGER NOT NULL, PRIMARY KEY (A))").contains("Acceso denegado"));
            assertTrue(refusal(st, "GRANT SELECT ON APUNTES TO ANA").contains("Acceso denegado"));
        }
        assertTrue(assertThrows(SQLException.class, () -> ConnectionFactory.connect("jdbc:bd4://PERMISOS", "LUIS", "x"))
                .getMessage().contains("El número máximo de conexiones es 0."));
        assertTrue(assertThrows(SQLException.class, () -> ConnectionFactory.connect("jdbc:bd4://PERMISOS", "NADIE", "x"))
                .getMessage().contains("No existe el usuario 'NADIE'"));
    }

    @Test
    void javaAndScriptProceduresAreCalled() throws Exception {
        XDriver.addProcedure("EXISTS", ExistsQuery.class);
        try (Connection con = accounts("PROCEDIMIENTOS"); Statement st = con.createStatement()) {
            // The first argument is a query and the second its parameter. The result says whether
            // a row exists: '430' does, '999' does not.
            try (PreparedStatement ps = con.prepareStatement("CALL EXISTS (?,?)")) {
                ps.setObject(1, "SELECT CODIGO FROM CUENTAS WHERE CODIGO=?");
                ps.setObject(2, "430");
                assertEquals("true;", rowsOf(ps.executeQuery()));
                ps.setObject(2, "999");
                assertEquals("false;", rowsOf(ps.executeQuery()));
            }
            // The script's processArray receives the CALL arguments in order, as c and n.
            try (PreparedStatement ps = con.prepareStatement("CREATE PROCEDURE PONER,?")) {
                ps.setObject(1, "function processArray(c, n) { var s = prepareStatement('INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES (?,?)');"
                        + " s.setObject(1, c); s.setObject(2, n); s.executeUpdate(); s.close(); }");
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement("CALL PONER (?,?)")) {
                ps.setObject(1, "572");
                ps.setObject(2, "BANCO");
                ps.executeUpdate();
            }
            assertEquals("BANCO;", rows(st, "SELECT NOMBRE FROM CUENTAS WHERE CODIGO='572'"));
            assertTrue(refusal(st, "CALL NOEXISTE").contains("No existe el procedimiento almacenado: NOEXISTE"));
        }
    }

    /**
     * Only the first column of each row is kept.
     */
    private static String rowsOf(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            sb.append(rs.getObject(1)).append(';');
        }
        return sb.toString();
    }
}
