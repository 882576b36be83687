package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.DatabaseCopier;
import lib.util.XArray;

/** Servicio que cambia la clave de acceso y el nombre del usuario conectado, también en la base de datos principal. */
public class PasswordChangeCommand extends DatabaseCopier
{

@Override
public void processArray(XArray values)
  throws	SQLException
	{
	Iterator	iterator=values.iterator();

	String password=(String)iterator.next();
	String newPassword=(String)iterator.next();
	String userFullName=(String)iterator.next();
	assert !iterator.hasNext();

	// The user is the login of the current connection.
	String userName=getConnection().getMetaData().getUserName();

	changePasswordStatement(getConnection(),userName,password,newPassword,userFullName);
	// For DBA only the current connection is changed.
	if(userName.equalsIgnoreCase("DBA"))
		return;

	String	databaseName=getMainDatabaseName();
	// Connected directly to the main database: it has already been changed.
	if(databaseName==null)
		return;
	reportStep("Conectando con "+databaseName+"...");
	// The other database is opened with the old password, which is still valid there until this
	// change is applied.
	try	( Connection changedUser=openConnectionWithOptions(databaseName,userName,password))
		{
		changePasswordStatement(changedUser,userName,password,newPassword,userFullName);
		}
	}

private void changePasswordStatement(Connection srcConnection,String userName,String password,String newPassword,String userFullName)
  throws	SQLException					
	{
	try	(	PreparedStatement	s=srcConnection.prepareStatement("ALTER USER "+userName+",? SET PASSWORD=?,NAME=?"))
		{
		int	k=1;
		s.setObject(k++,password);
		s.setObject(k++,newPassword);
		s.setObject(k++,userFullName);
		
		s.executeUpdate();
		}
	}

private String getMainDatabaseName()
  throws	SQLException
	{
	// The main database name is the URL's last segment cut at its first underscore: "conta_7_3"
	// gives "conta". A name with no underscore, or one starting with it, is the main database
	// itself, and null is returned.
	String	originalURL=getConnection().getMetaData().getURL();
	String	databaseName=originalURL.substring(originalURL.lastIndexOf('/')+1);
	int		index=databaseName.indexOf('_');
	if(index<=0)
		return null;
	databaseName=databaseName.substring(0,index);
	return databaseName;
	}
}
