/*
 * Loads user logins and privilege keys from catalog cursors into one set, then answers password
 * and privilege checks. A privilege check walks up a user's group chain through
 * UserRegistry.getGroup. Access is granted at DBA, at the table's creator, or at any member
 * holding a matching key, with a step cap against cycles. The DBA password hash lives in DBA.key
 * under the base directory and is cached in a static field, both guarded by a static Mutex shared
 * by saveKey and loadKey.
 */
package app.accounting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import lib.util.Mutex;
import lib.util.MutexGuard;
import lib.util.PasswordHash;

/**
 * Comprueba que un usuario tiene permiso para ejecutar un comando sobre una
 * tabla o columna.
 *
 * <br><br>En 'roles' se guardan los logins de los usuarios y, para cada
 * privilegio, la cadena LOGIN+"|"+TYPE+"|"+CREATOR+"."+TBNAME (seguida de
 * "."+COLNAME en los privilegios de columna).
 */
public final class PermissionManager {
    private final UserRegistry catalog;
    /**
     * Holds both bare logins and privilege keys: getUserHash tests a bare login, the privilege
     * checks test built keys.
     */
    private final HashSet roles = new HashSet();

    private static final Mutex lockFactory = new Mutex();
    private static final String keyPath = DatabasePaths.getBaseDirectory() + "DBA.key";
    /**
     * Null until the first save or load; an empty array when DBA.key has a length other than 16
     * bytes.
     */
    private static byte[] keyCache;

    /**
     * The registry comes from the caller; logins are read from the users cursor, and a repeated
     * login throws DbException.
     */
    public PermissionManager(UserRegistry catalog, TableCursor users, TableCursor privileges, TableCursor columnPrivileges) throws IOException {
        this.catalog = catalog;
        loadUsers(users);
        loadPrivileges(privileges, columnPrivileges);
    }

    /**
     * Logins are taken from the new registry's users map keys, so no duplicate check happens on
     * this path.
     */
    public PermissionManager(String dbName, TableCursor users, TableCursor privileges, TableCursor columnPrivileges) throws IOException {
        this.catalog = new UserRegistry(dbName, users);
        this.roles.addAll(this.catalog.users.keySet());
        this.loadPrivileges(privileges, columnPrivileges);
    }

    public UserRegistry getCatalog() {
        return this.catalog;
    }

    public String getParentGroup(String user) {
        return this.catalog.getGroup(user);
    }

    /**
     * Walks up from group through parent groups; meeting user again means a cycle. Example: if G's
     * parent is U, assigning U to G finds U at the first step and throws, while reaching a null
     * parent accepts the assignment.
     */
    public void checkGroupAssignment(String user, String group) {
        if(group != null) {
            if(user.equals(group)) {
                throw new DbException("El usuario \'" + user + "\' no puede pertenecer a un grupo de su mismo nombre");
            }

            String current = group;
            do {
                if((current = this.getParentGroup(current)) == null) {
                    return;
                }
            } while(!current.equals(user));

            throw new DbException("La asignación del usuario \'" + user + "\' al grupo \'" + group + "\' provoca un ciclo");
        }
    }

    private void loadUsers(TableCursor users) throws IOException {
        int loginColumn = users.getTable().getColumnPosition("LOGIN");
        RowIterator iterator = users.newRowIterator();
        // Each row is read by the iterator's current position until the iterator is no longer
        // positioned.
        iterator.first();

        while(iterator.isPositioned()) {
            Row row = users.readRowById(iterator.getPosition());
            if(!this.roles.add((String)row.getValue(loginColumn))) {
                throw new DbException();
            }

            iterator.next();
        }

    }

    private void loadPrivileges(TableCursor privileges, TableCursor columnPrivileges) throws IOException {
        TableDefinition table = privileges.getTable();
        int loginColumn = table.getColumnPosition("LOGIN");
        int typeColumn = table.getColumnPosition("TYPE");
        int creatorColumn = table.getColumnPosition("CREATOR");
        int tableColumn = table.getColumnPosition("TBNAME");
        RowIterator iterator = privileges.newRowIterator();
        iterator.first();

        while(iterator.isPositioned()) {
            Row row = privileges.readRowById(iterator.getPosition());
            // A row ('ANA', 'S', 'PEPE', 'CLIENTES') becomes 'ANA|S|PEPE.CLIENTES'; a null value
            // in any of these columns throws NullPointerException on toString.
            this.roles.add(this.buildPrivilegeKey(row.getValue(loginColumn).toString(), row.getValue(typeColumn).toString(), row.getValue(creatorColumn).toString(), row.getValue(tableColumn).toString(), null));
            iterator.next();
        }

        TableDefinition columnTable = columnPrivileges.getTable();
        int columnLogin = columnTable.getColumnPosition("LOGIN");
        int columnType = columnTable.getColumnPosition("TYPE");
        int columnCreator = columnTable.getColumnPosition("CREATOR");
        int columnTableName = columnTable.getColumnPosition("TBNAME");
        int columnName = columnTable.getColumnPosition("COLNAME");
        RowIterator columnIterator = columnPrivileges.newRowIterator();
        columnIterator.first();

        while(columnIterator.isPositioned()) {
            Row columnRow = columnPrivileges.readRowById(columnIterator.getPosition());
            // Column rows add the column name, for example 'ANA|U|PEPE.CLIENTES.SALDO'.
            this.roles.add(this.buildPrivilegeKey(columnRow.getValue(columnLogin).toString(), columnRow.getValue(columnType).toString(), columnRow.getValue(columnCreator).toString(), columnRow.getValue(columnTableName).toString(), columnRow.getValue(columnName).toString()));
            columnIterator.next();
        }

    }

    /**
     * A null column builds a table key; any other value, even an empty one, appends '.' and the
     * column.
     */
    private String buildPrivilegeKey(String login, String type, String creator, String table, String column) {
        StringBuilder builder = new StringBuilder();
        builder.append(login);
        builder.append('|');
        builder.append(type);
        builder.append('|');
        builder.append(creator);
        builder.append('.');
        builder.append(table);
        if(column != null) {
            builder.append('.');
            builder.append(column);
        }

        return builder.toString();
    }

    /**
     * Hashes the password into the cache and overwrites DBA.key with it; the mutex guard is closed
     * in finally, with any close error attached as suppressed to the primary one.
     */
    public static void saveKey(String password) throws IOException {
        MutexGuard guard = lockFactory.acquire();
        Throwable primaryError = null;

        try {
            // The cache is set before the file write, so a failed write still leaves the new hash
            // in memory.
            keyCache = PasswordHash.hash(password);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(keyPath));
            Throwable writeError = null;

            try {
                out.write(keyCache);
            } catch (Throwable error) {
                writeError = error;
                throw error;
            } finally {
                if(out != null) {
                    if(writeError != null) {
                        try {
                            out.close();
                        } catch (Throwable closeError) {
                            writeError.addSuppressed(closeError);
                        }
                    } else {
                        out.close();
                    }
                }

            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if(guard != null) {
                if(primaryError != null) {
                    try {
                        guard.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    guard.close();
                }
            }

        }

    }

    /**
     * Returns the cached key or reads DBA.key once; later calls reuse the cache even if the file
     * changes.
     */
    private static byte[] loadKey() {
        MutexGuard guard = lockFactory.acquire();
        Throwable primaryError = null;

        byte[] result;
        try {
            if(keyCache != null) {
                result = keyCache;
                return result;
            }

            try {
                File keyFile = new File(keyPath);
                if(keyFile.exists()) {
                    DataInputStream in = new DataInputStream(new FileInputStream(keyFile));
                    Throwable readError = null;

                    try {
                        // Only a 16-byte file is read; any other length caches an empty array,
                        // which is then returned instead of the default hash.
                        if(keyFile.length() == 16L) {
                            keyCache = new byte[16];
                            in.readFully(keyCache);
                        } else {
                            keyCache = new byte[0];
                        }
                    } catch (Throwable error) {
                        readError = error;
                        throw error;
                    } finally {
                        if(in != null) {
                            if(readError != null) {
                                try {
                                    in.close();
                                } catch (Throwable closeError) {
                                    readError.addSuppressed(closeError);
                                }
                            } else {
                                in.close();
                            }
                        }

                    }
                }
            } catch (IOException e) {
                // Ignorado
            }

            // With no key file, or an IO error before the cache was set, the hash of the default
            // password 'SQL' is cached and used.
            if(keyCache == null) {
                keyCache = PasswordHash.hash("SQL");
            }

            result = keyCache;
            return result;
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if(guard != null) {
                if(primaryError != null) {
                    try {
                        guard.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    guard.close();
                }
            }

        }
    }

    /**
     * Only logins in the set get a hash; unknown users get null, which verifyPassword rejects.
     */
    public byte[] getUserHash(String user) {
        return this.roles.contains(user) ? this.catalog.getPassword(user) : null;
    }

    /**
     * True for every user other than DBA; for DBA only when checkPassword is set and the password
     * does not match the stored key.
     */
    public static boolean isPasswordWrong(boolean checkPassword, String user, String password) {
        return !user.equals("DBA") || checkPassword && !PasswordHash.matches(loadKey(), password);
    }

    /**
     * DBA is checked against the key, other users against the registry; with checkPassword false
     * only the user's existence is checked, and DBA always passes because loadKey never returns
     * null.
     */
    public void verifyPassword(boolean checkPassword, String user, String password) {
        byte[] hash;
        if(user.equals("DBA")) {
            hash = loadKey();
        } else {
            hash = this.getUserHash(user);
        }

        if(hash == null || checkPassword && !PasswordHash.matches(hash, password)) {
            throw new AccessDeniedException();
        }
    }

    public static boolean needsPrivilegeCheck(String user, String command, String creator) {
        // Mirrors checkPrivilege's shortcuts without the group walk: TMP never needs a check, SYS
        // needs one for anything but 'S', and otherwise every user but DBA or the creator needs
        // one.
        return creator.equals("TMP")?false:(creator.equals("SYS")? !command.equals("S"):(user.equals("DBA")?false: !user.equals(creator)));
    }

    public void checkPrivilege(String user, String command, String creator, String table) {
        // TMP tables are open to all users; SYS tables allow only 'S'.
        if(creator.equals("TMP")) {
            ;
        } else if(creator.equals("SYS")) {
            if(!command.equals("S")) {
                throw new AccessDeniedException(user, commandName(command), creator, table);
            }
        } else {
            int depth = 0;

            String current;
            // At each step up the group chain, access is granted for DBA, for the creator, or for
            // a table privilege held by that user or group.
            for(current = user; current != null; current = this.getParentGroup(current)) {
                if(current.equals("DBA")) {
                    return;
                }

                if(current.equals(creator)) {
                    return;
                }

                if(this.roles.contains(this.buildPrivilegeKey(current, command, creator, table, null))) {
                    return;
                }

                // The post-increment lets the walk take 101 steps and throws on the 102nd, which
                // stops a cyclic group chain.
                if(depth++ > 100) {
                    throw new DbException("Posible bucle infinito");
                }
            }

            throw new AccessDeniedException(user, commandName(command), creator, table);
        }
    }

    public void checkColumnPrivilege(String user, String command, String creator, String table, String column) {
        if(creator.equals("TMP")) {
            ;
        } else if(creator.equals("SYS")) {
            if(!command.equals("S")) {
                throw new AccessDeniedException(user, commandName(command), creator, table, column);
            }
        } else {
            int depth = 0;

            String current;
            for(current = user; current != null; current = this.getParentGroup(current)) {
                if(current.equals("DBA")) {
                    return;
                }

                if(current.equals(creator)) {
                    return;
                }

                // A table-wide privilege covers every column, so it is tried before the column
                // key.
                if(this.roles.contains(this.buildPrivilegeKey(current, command, creator, table, null))) {
                    return;
                }

                if(this.roles.contains(this.buildPrivilegeKey(current, command, creator, table, column))) {
                    return;
                }

                if(depth++ > 100) {
                    throw new DbException("Posible bucle infinito");
                }
            }

            throw new AccessDeniedException(user, commandName(command), creator, table, column);
        }
    }

    /**
     * The case values 68, 73, 83 and 85 are the hashCodes of the one-char strings 'D', 'I', 'S'
     * and 'U', confirmed by equals; any other command throws AssertionError.
     */
    private static String commandName(String command) {
        byte index = -1;
        switch(command.hashCode()) {
        case 68:
            if(command.equals("D")) {
                index = 2;
            }
            break;
        case 73:
            if(command.equals("I")) {
                index = 0;
            }
            break;
        case 83:
            if(command.equals("S")) {
                index = 3;
            }
            break;
        case 85:
            if(command.equals("U")) {
                index = 1;
            }
        }

        switch(index) {
        case 0:
            return "INSERT";
        case 1:
            return "UPDATE";
        case 2:
            return "DELETE";
        case 3:
            return "SELECT";
        default:
            throw new AssertionError();
        }
    }
}
