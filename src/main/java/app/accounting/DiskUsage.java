/*
 * Reports how much disk the current database uses in its home, backup and stored-file areas, each
 * as decimal gigabytes rounded to two places. processArray derives a directory name from the
 * connection URL, optionally adding a partition number. fillRow then fills one shared row from
 * three directory scans, and fetchRow hands that row out once per processArray call.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Funcionalidad de consulta de uso de disco.
 */
public class DiskUsage extends  RowTypedSession {

    /**
     * A decimal gigabyte, so 1_500_000_000 bytes report as 1.50.
     */
    private static final BigDecimal GIGABYTE = BigDecimal.valueOf(1_000_000_000L);

    private boolean updated;
    /**
     * One row is reused for every call; the static block below runs at class initialization,
     * before any instance initializer, so ROW_TYPE is already filled here.
     */
    private final SQLRow row = newRowOf(ROW_TYPE);

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
        ROW_TYPE.add("HOME", Types.DECIMAL);
        ROW_TYPE.add("BACKUP", Types.DECIMAL);
        ROW_TYPE.add("FILES", Types.DECIMAL);
    }

    @Override
    public void processArray(XArray params) throws SQLException {
        String db = getConnection().getMetaData().getURL();
        String dirName;
        if (params.size() == 1) {
            Integer partition = (Integer) params.get(0);
            // With partition 3 and database acme this gives acme_0000_3, which FileStore.toDirName
            // turns into acme_3.
            dirName = DatabasePaths.parseDatabaseName(db) + "_0000_" + partition;
        } else {
            assert params.isEmpty();
            dirName = DatabasePaths.parseDatabaseName(db);
        }
        fillRow(dirName);
        updated = true;
    }

    public SQLRow fillRow(String dirName) {
        String dir = FileStore.toDirName(dirName);
        row.set("HOME", directorySize("home", dirName, dir, ""));
        row.set("BACKUP", directorySize("backup", dirName, dir, ".bd4"));
        row.set("FILES", filesSize(dir));
        return row;
    }

    @Override
    public SQLRow fetchRow() {
        // The row is returned only once after each processArray, then null, which ends the result.
        boolean b = updated;
        updated = false;
        return b ? row : null;
    }

    private BigDecimal directorySize(String base, String prefix, String directory, String suffix) {
        // A separator in the mapped name means a subfolder: for grp/acme the folder grp moves onto
        // the base, and acme becomes both prefix and directory.
        int i = directory.indexOf(File.separatorChar);
        if (i != -1) {
            assert prefix.charAt(i) == '/';
            base = base + File.separatorChar + prefix.substring(0, i);
            directory = directory.substring(i+1);
            prefix = prefix.substring(i+1);
        }
        File dir = new File(DataDirectory.getJarDir() + base);
        long bytes = 0L;
        if (!dir.isDirectory()) {
            return BigDecimal.ZERO;
        }
        // Equal names mean there is no partition, so exactly the entry prefix plus suffix is
        // measured; otherwise every entry matching the partition pattern is summed.
        if (prefix.equals(directory)) {
            bytes = sizeOf(new File(dir, prefix + suffix));
        } else {
            FilenameFilter filter = prefixSuffixFilter(directory, suffix);
            for (String s : dir.list(filter)) {
                bytes += sizeOf(new File(dir, s));
            }
        }
        return toGigabytes(bytes);
    }

    private FilenameFilter prefixSuffixFilter(String directory, String suffix) {
        String prefix = directory;
        String nameSuffix = suffix;
        // For acme_3 and .bd4 the filter accepts names starting with acme_ and ending with _3.bd4,
        // such as acme_0000_3.bd4.
        int i = directory.indexOf('_');
        if (i != -1) {
            prefix = directory.substring(0, i + 1);
            nameSuffix = directory.substring(i) + suffix;
        }
        final String startsWith = prefix;
        final String endsWith = nameSuffix;
        return (file, name) -> name.startsWith(startsWith) && name.endsWith(endsWith);
    }

    private BigDecimal filesSize(String dirName) {
        File root = new File(DataDirectory.getJarDir() + "files");
        File dir = new File(root, dirName);
        return toGigabytes(sizeOf(dir));
    }

    /**
     * Recurses into directories and sums file lengths; a missing path counts as zero because
     * File.length returns 0 for it.
     */
    private long sizeOf(File file) {
        if (file.isDirectory()) {
            long bytes = 0L;
            for (String name : file.list()) {
                bytes += sizeOf(new File(file, name));
            }
            return bytes;
        } else {
            return file.length();
        }
    }

    private BigDecimal toGigabytes(long bytes) {
        // HALF_UP to two places: 5_000_000 bytes give 0.01, and 4_999_999 give 0.00.
        return BigDecimal.valueOf(bytes).divide(GIGABYTE, 2, RoundingMode.HALF_UP);
    }

}
