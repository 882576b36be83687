package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import client.jdbc.ConnectionFactory;

/**
 * "Cont xls|csvq|csvu|csvd ..." and the same through "Cont bd4 ...". Each tool ends with System.exit,
 * so each runs in a child JVM whose program folder is the temporary one.
 */
class ExportToolsTest {

    @TempDir
    Path base;

    /** Child process: "sql DB ..." runs statements and prints the SELECT rows; "bd4 ..." goes to CommandLine; the rest as Cont does. */
    public static void main(String[] args) throws Exception {
        // The tools find their files through DataDirectory.jarDir, so pointing it at bd4.base,
        // with a trailing separator, puts every database and file in the test's temporary folder.
        Field jarDir = DataDirectory.class.getDeclaredField("jarDir");
        jarDir.setAccessible(true);
        jarDir.set(null, System.getProperty("bd4.base") + File.separator);
        // args[0] picks the tool and is dropped, so each tool gets its own arguments from index 0.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "xls" -> XlsQueryExporter.exportQueryToXls(rest);
            case "csvq" -> CsvQueryExporter.exportQueryToCsv(rest);
            case "csvu" -> CsvTableImporter.importCsv(rest);
            case "csvd" -> CsvDeleter.deleteFromCsv(rest);
            case "bd4" -> CommandLine.runCommand(rest);
            default -> {
                // Here args[1] is the database name and every later argument is one statement, run
                // in order.
                try (Connection con = ConnectionFactory.connect("jdbc:bd4://" + args[1], "DBA", "SQL")) {
                    // All statements share one transaction, and it is committed only after the
                    // last one has run.
                    con.setAutoCommit(false);
                    Statement st = con.createStatement();
                    for (int i = 2; i < args.length; i++) {
                        // Only statements starting with upper-case "SELECT" are queried; anything
                        // else, a lower-case select included, goes to executeUpdate.
                        if (!args[i].startsWith("SELECT")) {
                            st.executeUpdate(args[i]);
                            continue;
                        }
                        ResultSet rs = st.executeQuery(args[i]);
                        int n = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            for (int c = 1; c <= n; c++) {
                                // Columns are joined by "," and each row ends with ";", with no
                                // newline: two rows of two columns print as "1,ANA;2,LUIS;".
                                System.out.print(rs.getObject(c) + (c < n ? "," : ";"));
                            }
                        }
                    }
                    con.commit();
                }
            }
        }
    }

    private String run(String... args) throws Exception {
        // The encoding flags make the child write UTF-8, matching the decoding below, so "MARÍA"
        // comes back intact.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbd4.base=" + base, "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-cp",
                System.getProperty("java.class.path"), ExportToolsTest.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Errors are merged into the output so assertions can see them, and the output is read to
        // its end before waitFor so a full pipe cannot stall the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private String select(String sql) throws Exception {
        String out = run("sql", "EXP", sql);
        // Keeps only what follows the last newline, which is the rows printed without one; if the
        // child printed no newline, the whole output is returned.
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    /** Cells of the only sheet by reference (A1, B1...), shared strings resolved. */
    private static Map<String, String> cells(File xlsx) throws Exception {
        try (ZipFile zip = new ZipFile(xlsx)) {
            String sst = new String(zip.getInputStream(zip.getEntry("xl/sharedStrings.xml")).readAllBytes(), StandardCharsets.UTF_8);
            List<String> strings = new ArrayList<>();
            // A match's position in the list is the shared string's index; only <t> elements
            // without attributes are taken.
            for (Matcher m = Pattern.compile("<t>(.*?)</t>").matcher(sst); m.find();) {
                strings.add(m.group(1));
            }
            String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> cells = new LinkedHashMap<>();
            // A cell with t='s' holds an index into the shared strings; other cells keep their raw
            // <v> text, and a cell without <v> maps to null, which the C5 check relies on.
            for (Matcher m = Pattern.compile("<c r='(\\w+)'([^>]*)>(?:<v>(.*?)</v>)?</c>").matcher(sheet); m.find();) {
                cells.put(m.group(1), m.group(2).contains("t='s'") ? strings.get(Integer.parseInt(m.group(3))) : m.group(3));
            }
            return cells;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"cont", "bd4"})
    void csvUpsertsAndDeletesAndQueriesGoToCsvAndXlsx(String via) throws Exception {
        // With the "bd4" prefix each tool is reached through CommandLine instead of directly.
        List<String> cont = via.equals("bd4") ? List.of("bd4") : List.of();
        run("bd4", "new", "EXP");
        run("sql", "EXP", "CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), SALDO DECIMAL(2), ALTA DATE, PRIMARY KEY (CODIGO))",
                "INSERT INTO CLIENTES (CODIGO,NOMBRE,SALDO) VALUES (1,'ANA',5)", "INSERT INTO CLIENTES (CODIGO,NOMBRE,SALDO) VALUES (2,'LUIS',7)");
        String[] login = {"EXP", "DBA", "SQL"};

        // csvu: the table comes from the file name; *CODIGO is the key: row 1 is updated, the blank line skipped, row 3 inserted.
        Path upsert = Files.writeString(base.resolve("clientes.csv"),
                "INTEGER;CHAR;DECIMAL;DATE\n*CODIGO;NOMBRE;SALDO;ALTA\n1;\"ANA; MARÍA\";1.234,50;01/02/2024\n\n3;PEPE;;15/03/2025\n", Charset.forName("windows-1252"));
        run(tool(cont, "csvu", login, upsert.toString()));
        // "1.234,50" is read with decimal comma and thousands point as 1234.50; the empty SALDO
        // becomes null, and row 2, absent from the file, keeps its values.
        assertEquals("1,ANA; MARÍA,1234.50,01-02-2024;2,LUIS,7.00,null;3,PEPE,null,15-03-2025;",
                select("SELECT CODIGO,NOMBRE,SALDO,ALTA FROM CLIENTES ORDER BY CODIGO"));

        // csvq with its own separators, decimal point and date format.
        String query = "SELECT CODIGO,NOMBRE,SALDO,ALTA FROM CLIENTES ORDER BY CODIGO";
        Path csv = base.resolve("salida.csv");
        run(tool(cont, "csvq", login, csv.toString(), query, "|", "'", ".", "yyyy-MM-dd"));
        assertEquals("INTEGER|CHAR|DECIMAL|DATE\nCODIGO|NOMBRE|SALDO|ALTA\n1|ANA; MARÍA|1234.50|2024-02-01\n2|LUIS|7.00|\n3|PEPE||2025-03-15\n",
                Files.readString(csv, Charset.forName("windows-1252")));
        // The exported file loads back with csvu once its key column is marked with '*'.
        Path back = Files.writeString(Files.createDirectory(base.resolve("vuelta")).resolve("CLIENTES.csv"),
                Files.readString(csv, Charset.forName("windows-1252")).replace("\nCODIGO|", "\n*CODIGO|").replace("1234.50", "99.00"),
                Charset.forName("windows-1252"));
        // The file must be named after the table; its own folder keeps it apart from clientes.csv
        // above.
        run(tool(cont, "csvu", login, back.toString(), "|", "'", ".", "yyyy-MM-dd"));
        // Row 3's empty SALDO stays null when loaded back.
        assertEquals("1,99.00;2,7.00;3,null;", select("SELECT CODIGO,SALDO FROM CLIENTES ORDER BY CODIGO"));

        // xls: a name without .xlsx gets it; row 1 types, row 2 names, then the rows.
        run(tool(cont, "xls", login, base.resolve("salida.xls").toString(), query));
        Map<String, String> cells = cells(base.resolve("salida.xlsx").toFile());
        assertEquals(List.of("INTEGER", "CHAR", "DECIMAL", "DATE", "CODIGO", "NOMBRE", "SALDO", "ALTA"),
                List.of(cells.get("A1"), cells.get("B1"), cells.get("C1"), cells.get("D1"), cells.get("A2"), cells.get("B2"), cells.get("C2"), cells.get("D2")));
        // A date cell holds its serial day number: 45323 is 2024-02-01, 31 days after 2024-01-01
        // at 45292.
        assertEquals(List.of("1", "ANA; MARÍA", "99.00", "45323"), List.of(cells.get("A3"), cells.get("B3"), cells.get("C3"), cells.get("D3")));
        assertEquals(null, cells.get("C5"));
        // C5 is row 3's null SALDO, present without a value; no A6 means nothing follows the data
        // rows in sheet rows 3 to 5.
        assertTrue(cells.containsKey("C5") && !cells.containsKey("A6"), cells.toString());

        // csvd: the listed keys are deleted; a key with no row is reported and skipped.
        Path delete = Files.writeString(Files.createDirectory(base.resolve("borrar")).resolve("CLIENTES.csv"), "INTEGER\nCODIGO\n2\n9\n");
        String out = run(tool(cont, "csvd", login, delete.toString()));
        // CODIGO 2 is deleted below and only 9 has no row, so the number in this message is the
        // file's data line, not the key.
        assertTrue(out.contains("Borrando fila: 2  >>  no se ha borrado"), out);
        assertEquals("1;3;", select("SELECT CODIGO FROM CLIENTES ORDER BY CODIGO"));
    }

    /**
     * Arguments come out as the optional prefix, the tool name, database, user, password, then the
     * tool's own.
     */
    private static String[] tool(List<String> cont, String name, String[] login, String... rest) {
        List<String> args = new ArrayList<>(cont);
        args.add(name);
        args.addAll(Arrays.asList(login));
        args.addAll(Arrays.asList(rest));
        return args.toArray(new String[0]);
    }
}
