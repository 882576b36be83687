/*
 * Finds, for the connected database user and one company code, the latest year that user has
 * access to, along with the company's name. processArray runs the query and keeps at most one
 * result in a reused row. fetchRow hands that row out once and then returns null until
 * processArray runs again.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** Carga el último año al que accede el usuario en una empresa, con el nombre de la empresa. */
public class AccessYearLoader extends RowTypedSession
{
/** Creates this object. */
public AccessYearLoader(){}

/**
 * Prepared on the first processArray and reused; close nulls it, so the next call prepares it
 * again.
 */
private PreparedStatement statement;
private boolean hasRow;

/** Creates a new row of this type. */
private final SQLRow row=newRowOf(yearRowType);

private static final SQLRowType yearRowType=new SQLRowType();

static
{
 yearRowType.add("ANYO",Types.INTEGER);
 yearRowType.add("NOMBRE",Types.CHAR);
}

@Override
public void processArray(XArray array)
 throws SQLException
{
 assert array.size()==1;
 Integer company=(Integer)array.get(0);
 if(statement==null)
 {
  // The INDEX clause fixes the user and company, and ANYO DESC puts the latest year first, so only
  // the first row is read.
  statement=this.prepare
   ("SELECT ANYO,E.NOMBRE FROM ACCESOS,EMPRESAS E WHERE EMPRESA=E.CODIGO ORDER BY USUARIO,EMPRESA,ANYO DESC INDEX USUARIO=?,EMPRESA=?");
  statement.setFetchSize(1);
 }
 statement.setObject(1,this.getConnection().getMetaData().getUserName());
 statement.setObject(2,company);

 ResultSet resultSet=statement.executeQuery();
 this.hasRow=resultSet.next();
 if(this.hasRow)
 {
  this.row.set("ANYO",resultSet);
  this.row.set("NOMBRE",resultSet,"E.NOMBRE");
 }
}

@Override
public SQLRow fetchRow()
{
 // Clearing the flag makes the row single-use: a second fetchRow without a new processArray
 // returns null.
 boolean hasRow=this.hasRow;
 this.hasRow=false;
 return hasRow ? this.row : null;
}

@Override
public void close()
 throws SQLException
{
 closeQuietly(this.statement);
 this.statement=null;
}

}
