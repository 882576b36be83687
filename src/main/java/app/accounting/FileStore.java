/*
 * Stores uploaded files on disk under files/<database directory> and keeps a FILES table of codes
 * and names; a code and a name together give each file's path through buildPath. A write goes
 * first to a temporary .part file whose length is checked against the declared size, then the
 * table is updated, and then the part is moved to its final path. Deleting a file leaves a
 * negative-code row as a tombstone, which allocateCode later turns back into a positive code for
 * the next insert. Each statement is prepared on first use and released by close.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.Diagnostics;
import lib.util.TextUtil;

/**
 * Gestiona los ficheros almacenados.
 * Estos se almacenan dentro de la carpeta <code>files</code>, en un
 * subdirectorio que se obtiene a partir de la dirección de la base de datos.
 *
 * <p>La ruta de cada fichero se obtiene a partir de su código y su nombre.</p>
 *
 */
public class FileStore extends SqlSession {

    private PreparedStatement markDeletedStatement;
    private PreparedStatement nextCodeStatement;
    private PreparedStatement exclusiveNameStatement;
    private PreparedStatement nameStatement;
    private PreparedStatement insertStatement;
    private PreparedStatement renameStatement;
    private PreparedStatement deleteStatement;

    public int saveFile(String name, int size, InputStream in) throws SQLException {
        name = toSafeName(name);
        File part = null;
        // try (in) closes the caller's stream on every exit.
        try (in) {
            part = createPartFile(getStorageDir(), name);
            copyStream(size, in, part);
            int code = insertRecord(name);
            commitFile(part, code, name);
            return code;
        } catch (IOException ex) {
            throw Diagnostics.toSQLException(ex);
        } finally {
            // The temporary file is deleted whenever one was created, so a failed copy, insert or
            // move leaves no part file behind.
            if (part != null) {
                FileUtils.delete(part);
            }
        }
    }

    public void replaceFile(int code, String name, int size, InputStream in) throws SQLException {
        name = toSafeName(name);
        // Read before anything changes, since the old name is needed to locate the file being
        // replaced.
        String exclusiveName = getExclusiveName(code);
        File part = null;
        try (in) {
            File dir = getStorageDir();
            File exclusiveFile = buildFile(dir, code, exclusiveName);
            part = createPartFile(dir, name);
            copyStream(size, in, part);
            renameFile(code, name);
            // A failed delete is tolerated only when the old file is already gone.
            if (!FileUtils.delete(exclusiveFile) && exclusiveFile.exists()) {
                throw new SQLException("No se ha podido borrar el fichero.");
            }
            onFileDeleted(exclusiveFile);
            // The new content is moved in last, after the record already carries the new name.
            commitFile(part, code, name);
        } catch (IOException ex) {
            throw Diagnostics.toSQLException(ex);
        } finally {
            if (part != null) {
                FileUtils.delete(part);
            }
        }
    }

    private String toSafeName(String name) {
        String nuevo = TextUtil.simplify(TextUtil.normalize(name));
        int length = nuevo.length();
        StringBuilder sb = null;
        for (int i = 0; i < length; ++i) {
            // Reserved path and URL characters become dots, so a/b:c turns into a.b.c; the builder
            // is created only on the first replacement.
            switch (nuevo.charAt(i)) {
                case '/':
                case '\\':
                case '<':
                case '>':
                case '*':
                case '?':
                case '"':
                case '|':
                case ':':
                case ';':
                case '%':
                case '#':
                    if (sb == null) {
                        sb = new StringBuilder(nuevo);
                    }
                    sb.setCharAt(i, '.');
            }
        }
        return sb == null ? nuevo : sb.toString();
    }

    private File createPartFile(File dir, String name) throws IOException {
        File part;
        // createTempFile adds a unique part between name. and .part, keeping concurrent uploads of
        // the same name apart.
        part = File.createTempFile(name + ".", ".part", dir);
        return part;
    }

    private void copyStream(int size, InputStream in, File part) throws IOException {
        try (OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[12* 1024];
            for (int length; (length = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, length);
                // size counts down from the declared length; with size 100 and 60 bytes read, 40
                // remain and the file is rejected as incomplete, as it also is when more bytes
                // arrive than declared.
                size -= length;
            }
            if (size != 0) {
                throw new EOFException("Fichero incompleto.");
            }
        }
    }

    private int insertRecord(String name) throws SQLException {
        if (insertStatement == null) {
            insertStatement = prepareInsert("FILES", "CODE","NAME","INDEX","CODE");
        }
        // allocateCode returns null when no tombstone can be reused, and that null is bound as the
        // CODE.
        insertStatement.setObject(1, allocateCode());
        insertStatement.setObject(2, name);
        return insertStatement.executeUpdate();
    }

    private void renameFile(int code, String name) throws SQLException {
        if (renameStatement == null) {
            renameStatement = prepare("UPDATE FILES SET NAME=? WHERE CODE=?");
        }
        renameStatement.setObject(1, name);
        renameStatement.setObject(2, code);
        // Zero updated rows means no record has this code.
        if (renameStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido actualizar el fichero.");
        }
    }

    private void commitFile(File part, int code, String name) throws SQLException {
        // The part lies in the storage directory, so its parent is the base for the code-based
        // path.
        File file = buildFile(part.getParentFile(), code, name);
        file.getParentFile().mkdirs();
        // Removes any earlier file at the target so the move does not collide with it.
        FileUtils.delete(file);
        if (!FileUtils.move(part, file)) {
            throw new SQLException("No se ha podido confirmar:\n" + part + "\n" + file);
        }
        onFileCreated(file);
    }

    /**
     * Devuelve el nombre de un fichero almacenado.
     */
    public String getFileName(int code) throws SQLException {
        if (nameStatement == null) {
            nameStatement = prepare("SELECT NAME FROM FILES WHERE CODE=?");
        }
        nameStatement.setObject(1, code);
        ResultSet rs = nameStatement.executeQuery();
        rs.next();
        return rs.getString(1);
    }

    /**
     * Devuelve el tamaño de un fichero almacenado.
     */
    public int getFileSize(int code, String name) throws SQLException {
        long size = getFile(code, name).length();
        assert size <= Integer.MAX_VALUE;
        return (int) size;
    }

    /**
     * Abre un fichero almacenado.
     *
     * @return El stream.
     */
    public InputStream openStream(int code, String name) throws SQLException {
        try {
            return new FileInputStream(getFile(code, name));
        } catch (IOException ex) {
            throw Diagnostics.toSQLException(ex);
        }
    }

    public void deleteFile(int code) throws SQLException {
        // The name must be read while the record still exists, since the path depends on it.
        String exclusiveName = getExclusiveName(code);
        // Leaves a row with the negated code so allocateCode can hand the number out again.
        markDeleted(code);
        if (deleteRecord(code) == 0) {
            throw new SQLException("No se ha podido borrar el fichero.");
        }
        File file = getFile(code, exclusiveName);
        if (!FileUtils.delete(file) && file.exists()) {
            throw new SQLException("No se ha podido borrar el fichero.");
        }
        onFileDeleted(file);
        long milis = System.currentTimeMillis();
        // Borra los directorios que quedan vacíos y marca la fecha de los demás
        File dirCode = file.getParentFile();
        // dirCode, dirUnit and dirHigh are the three levels buildPath creates below the storage
        // directory.
        File dirUnit = dirCode.getParentFile();
        File dirHigh = dirUnit.getParentFile();
        // When removing a level fails, that level and every level above it get the current time as
        // their modified time; a successful removal moves on to the parent.
        if (!FileUtils.delete(dirCode)) {
            dirCode.setLastModified(milis);
            dirUnit.setLastModified(milis);
            dirHigh.setLastModified(milis);
        } else if (!FileUtils.delete(dirUnit)) {
            dirUnit.setLastModified(milis);
            dirHigh.setLastModified(milis);
        } else if (!FileUtils.delete(dirHigh)) {
            dirHigh.setLastModified(milis);
        }
    }

    private String getExclusiveName(int code) throws SQLException {
        if (exclusiveNameStatement == null) {
            exclusiveNameStatement = prepare("SELECT EXCLUSIVE NAME FROM FILES WHERE CODE=?");
        }
        exclusiveNameStatement.setObject(1, code);
        ResultSet rs = exclusiveNameStatement.executeQuery();
        rs.next();
        return rs.getString(1);
    }

    private void markDeleted(int code) throws SQLException {
        if (markDeletedStatement == null) {
            markDeletedStatement = prepareInsert("FILES", "CODE");
        }
        markDeletedStatement.setObject(1, -code);
        markDeletedStatement.executeUpdate();
    }

    private Integer allocateCode() throws SQLException {
        if (nextCodeStatement == null) {
            nextCodeStatement = prepare("SELECT EXCLUSIVE CODE FROM FILES ORDER BY CODE DESC INDEX CODE>0");
            // Only the first row is read, so one row per fetch suffices.
            nextCodeStatement.setFetchSize(1);
        }
        ResultSet rs = nextCodeStatement.executeQuery();
        if (!rs.next()) {
            return null;
        }
        // A tombstone for code 42 is stored as -42, so negating gives 42; a positive stored code
        // gives a non-positive result, and nothing is reused.
        int code = -rs.getInt(1);
        if (code <= 0) {
            return null;
        }
        // The tombstone is removed before its number is handed out, so the next call does not find
        // it again.
        deleteRecord(-code);
        return code;
    }

    private int deleteRecord(int code) throws SQLException {
        if (deleteStatement == null) {
            deleteStatement = prepare("DELETE FROM FILES WHERE CODE=?");
        }
        deleteStatement.setObject(1, code);
        return deleteStatement.executeUpdate();
    }

    public File getFile(int code, String name) throws SQLException {
        return buildFile(getStorageDir(), code, name);
    }

    private static File buildFile(File dir, int code, String name) {
        return new File(buildPath(dir.getPath(), code, name));
    }

    /**
     * Genera la ruta de un fichero dado su código y su nombre.
     */
    public static String buildPath(String dir, int code, String name) {
        assert code > 0;
        StringBuilder sb = new StringBuilder();
        sb.append(dir);
        sb.append(File.separatorChar);
        // Splits the code into directory levels: bits 21 and up, bits 11 to 20, and the low 11
        // bits; code 5000 gives dir/0/2/904_name.
        sb.append(code >> 21);
        sb.append(File.separatorChar);
        sb.append((code >> 11) & ((1<<10) - 1));
        sb.append(File.separatorChar);
        sb.append(code & ((1<<11) - 1));
        sb.append("_");
        sb.append(name);
        return sb.toString();
    }

    private File getStorageDir() throws SQLException {
        // Created on demand so the first upload for a database finds its directory.
        File dir = new File(DataDirectory.getJarDir() + "files", getDirName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private String getDirName() throws SQLException {
        String db = getConnection().getMetaData().getURL();
        return toDirName(DatabasePaths.parseDatabaseName(db));
    }

    public static String toDirName(String database) {
        // Si hay partición, la pasa a subdirectorio
        // y recorta la zona común.
        String dir = database.replace('/', File.separatorChar);
        // For acme_0000_3, p is 4 and q is 9, which gives acme_3; a name with one underscore, such
        // as acme_x, gives acme, and a name without one keeps its slashes as separators.
        int p = database.indexOf('_');
        if (p > 0) {
            dir = database.substring(0, p);
            int q = database.indexOf('_', p + 1);
            if (q > 0) {
                dir += database.substring(q);
            }
        }
        return dir;
    }

    @Override
    public void close() throws SQLException {
        // Each statement is set to null after closing so its next use prepares it again.
        closeQuietly(markDeletedStatement);
        markDeletedStatement = null;
        closeQuietly(nextCodeStatement);
        nextCodeStatement = null;
        closeQuietly(insertStatement);
        insertStatement = null;
        closeQuietly(renameStatement);
        renameStatement = null;
        closeQuietly(deleteStatement);
        deleteStatement = null;
        closeQuietly(exclusiveNameStatement);
        exclusiveNameStatement = null;
        closeQuietly(nameStatement);
        nameStatement = null;
    }

}
