/*
 * Creates four tables for stored query definitions. QUERYDEF holds each query's name, file,
 * description and SQL text. QUERYPAR, QUERYCOL and QUERYUSR refer to it through CODIGO and hold
 * its parameters, its columns and its users, and all three are deleted in cascade with their
 * QUERYDEF row. QUERYDEF is created first because the other three reference it.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class QueryDefinitions extends DbTask {

  @Override
  public void execute() throws SQLException {
    try (Statement st = createStatement()) {
      createQueryTables(st);
    }
  }

  private void createQueryTables(Statement st) throws SQLException {
    st.executeUpdate(
         "CREATE TABLE QUERYDEF ("
      +   "CODIGO    INTEGER NOT NULL,"
      +   "NOMBRE    CHAR(40) NOT NULL,"
      +   "FICHERO   CHAR(30) NOT NULL,"
      +   "DESCRIP   LONG CHAR,"
      +   "SENTENCIA LONG CHAR NOT NULL,"
      +   "PRIMARY KEY (CODIGO),"
      +   "UNIQUE (NOMBRE,CODIGO))");
    // There is one row per parameter of a query, keyed by (CODIGO, INDICE). NULLS is a NOT NULL
    // bit, and DEFVAL is optional text of up to 30 characters.
    st.executeUpdate(
         "CREATE TABLE QUERYPAR ("
      +   "CODIGO INTEGER NOT NULL,"
      +   "INDICE INTEGER NOT NULL,"
      +   "NOMBRE CHAR(30) NOT NULL,"
      +   "TIPO   INTEGER NOT NULL,"
      +   "LENGTH INTEGER NOT NULL,"
      +   "NULLS  BIT NOT NULL,"
      +   "DEFVAL CHAR(30),"
      +   "PRIMARY KEY (CODIGO,INDICE),"
      +   "FOREIGN KEY (CODIGO) REFERENCES QUERYDEF ON DELETE CASCADE)");
    // There is one row per result column, keyed like QUERYPAR. Unlike QUERYPAR, COLUMNA may be
    // null.
    st.executeUpdate(
         "CREATE TABLE QUERYCOL ("
      +   "CODIGO  INTEGER NOT NULL,"
      +   "INDICE  INTEGER NOT NULL,"
      +   "COLUMNA INTEGER,"
      +   "NOMBRE  CHAR(30) NOT NULL,"
      +   "TIPO    INTEGER NOT NULL,"
      +   "DEFVAL  CHAR(30),"
      +   "PRIMARY KEY (CODIGO,INDICE),"
      +   "FOREIGN KEY (CODIGO) REFERENCES QUERYDEF ON DELETE CASCADE)");
    // The foreign key to SYS.USERS means only names present there can be linked to a query.
    st.executeUpdate(
         "CREATE TABLE QUERYUSR ("
      +    "CODIGO  INTEGER NOT NULL,"
      +    "USUARIO CHAR(40) NOT NULL,"
      +    "PRIMARY KEY (CODIGO,USUARIO),"
      +    "FOREIGN KEY (CODIGO) REFERENCES QUERYDEF ON DELETE CASCADE,"
      +    "FOREIGN KEY (USUARIO) REFERENCES SYS.USERS)");
  }
}
