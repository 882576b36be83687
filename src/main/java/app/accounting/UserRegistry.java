/*
 * Keeps users in a map from login to a ByteBlock holding password bytes, group, connection limit
 * and a running connection count. The map is loaded from a table cursor at construction and then
 * changed under a single mutex. Host access is checked against a per-database hosts file, reloaded
 * whenever its modification time changes.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import lib.util.Mutex;
import lib.util.LockScope;

/** Contiene los usuarios con sus restricciones de acceso. */
public final class UserRegistry {
  /**
   * Values are ByteBlock instances: bytes is the password, label the group, index the connection
   * limit and cursor the open connection count.
   */
  final HashMap users=new HashMap<>();
  private final Mutex lock=new Mutex();

  // Hosts de la base de datos.

  private final File hostsFile;
  private long hostsModified;
  private AccessControl hosts;

  UserRegistry(String database, TableCursor cursor) throws IOException {
    loadUsers(cursor);
    hostsFile=hostsFileFor(database);
  }

  private void loadUsers(TableCursor cursor) throws IOException {
    TableDefinition table=cursor.getTable();
    int pos0=table.getColumnPosition("LOGIN");
    int pos1=table.getColumnPosition("PASSWORD");
    int pos2=table.getColumnPosition("USERGROUP");
    int pos3=table.getColumnPosition("MAXCONN");
    RowIterator it=cursor.newRowIterator();
    // Moves once to the first row; each later step calls next, which moves to the next row
    // id, so rows are read in storage order.
    it.first();
    while (it.isPositioned()) {
      Row row=cursor.readRowById(it.getPosition());
      String login=(String)row.getValue(pos0);
      byte[] password=(byte[])row.getValue(pos1);
      String group=(String)row.getValue(pos2);
      int maxConn=(Integer)row.getValue(pos3);
      ByteBlock blockUser=new ByteBlock(password,group,maxConn);
      // A login that appears twice in the table aborts loading.
      if (users.put(login,blockUser)!=null) throw new DbException();
      it.next();
    }
  }

  public void addUser(String name, byte[] password, String group, int maxConn) {
    try (LockScope scope=lock.acquire()) {
      // Duplicate names are rejected, so the put below only adds new entries.
      if (users.containsKey(name))
        throw new DbException("Ya existe el usuario '"+name+"'");
      ByteBlock blockUser=new ByteBlock(password,group,maxConn);
      if (users.put(name,blockUser)!=null) throw new DbException();
    }
  }

  public void removeUser(String name) {
    try (LockScope scope=lock.acquire()) {
      if (users.remove(name)==null)
        throw new DbException("No existe el usuario '"+name+"'");
    }
  }

  /**
   * An unknown user yields null here, whereas the methods that go through findUser throw.
   */
  final byte[] getPassword(String name) {
    try (LockScope scope=lock.acquire()) {
      ByteBlock blockUser=(ByteBlock)users.get(name);
      return blockUser==null? null:blockUser.bytes;
    }
  }

  public void setPassword(String name, byte[] password) {
    try (LockScope scope=lock.acquire()) {
      ByteBlock blockUser=findUser(name);
      blockUser.bytes=password;
    }
  }

  final String getGroup(String name) {
    try (LockScope scope=lock.acquire()) {
      return findUser(name).label;
    }
  }

  public void setGroup(String name, String group) {
    try (LockScope scope=lock.acquire()) {
      findUser(name).label=group;
    }
  }

  public void setMaxConn(String name, int maxConn) {
    try (LockScope scope=lock.acquire()) {
      findUser(name).index=maxConn;
    }
  }

  public void addConnections(int inc, String name, Runnable action) {
    try (LockScope scope=lock.acquire()) {
      ByteBlock user=findUser(name);
      // Only increments are checked against the limit; a negative inc is always applied. With
      // index 2 and cursor 2, inc 1 runs action and throws, leaving the count at 2, while inc -1
      // drops it to 1.
      if (inc>0 && user.cursor>=user.index) {
        action.run();
        throw new DbException("El número máximo de conexiones es "+user.index+".");
      }
      user.cursor+=inc;
    }
  }

  // ---------------------------------------------------------------------------

  private File hostsFileFor(String database) {
    // An empty directory prefix gives no hosts file, and addHost then checks nothing.
    String dirPrefix=DatabasePaths.getDirPrefix(database);
    return dirPrefix.isEmpty()? null:new File(
      DatabasePaths.getBaseDirectory()+dirPrefix+"hosts.txt"
    );
  }

  public void addHost(String name, String host) throws IOException {
    AccessControl hosts=currentHosts();
    // With no rules loaded no check is made; otherwise checkAccess decides for this name and host.
    if (hosts!=null) hosts.checkAccess(name,host);
  }

  // Vuelve a cargar el fichero de hosts si ha cambiado su fecha de modificación.
  private AccessControl currentHosts() throws IOException {
    // hostsFile is set once in the constructor, so this test needs no lock.
    if (hostsFile==null) return null;
    try (LockScope scope=lock.acquire()) {
      long lastModified=hostsFile.lastModified();
      // lastModified is 0 when the file is missing; that clears the rules until the file appears.
      // The cached fields are read and updated under the lock.
      if (hostsModified!=lastModified) {
        hosts=lastModified==0? null:new AccessControl(hostsFile);
        hostsModified=lastModified;
      }
      return hosts;
    }
  }

  // ---------------------------------------------------------------------------

  private ByteBlock findUser(String name) {
    // Every missing name ends in a DbException naming the user.
    ByteBlock blockUser=(ByteBlock)users.get(name);
    if (blockUser==null)
      throw new DbException("No existe el usuario '"+name+"'");
    return blockUser;
  }

}
