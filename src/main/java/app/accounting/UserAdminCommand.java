/*
 * Carries out user administration commands from an XArray whose first element names the operation,
 * all under ADMIN elevation. Changes are applied in two places. The first is the central database
 * reached by getConnection(), which holds the ACCESOS and USUARIOS tables and the SQL users. The
 * second is each company database, opened as DBA under the central URL's last segment plus
 * "_year_company". Most statements on the central connection are prepared lazily into the fields,
 * reused with fresh parameters, and released by close(). The DBA user is skipped or refused in
 * several paths.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import client.jdbc.DatabaseCopier;
import lib.util.XArray;

public class UserAdminCommand extends DatabaseCopier
{
/**
 * Each field stays null until its first use and is reset to null by close(), so it is prepared
 * again afterwards. Because findSystemUser and findAccesses return ResultSets from these shared
 * statements, a loop over one of those results must not run the same statement again, since
 * re-executing a JDBC Statement closes its open ResultSet.
 */
private PreparedStatement	accessesByUserStmt,insertAccessStmt,updateAccessStmt,systemUserStmt,
							databasesStmt,insertUserStmt,updateUserStmt,deleteUserStmt,restoreAccessStmt;

@Override
public void processArray(XArray itemValues)
  throws  SQLException			
	{
	// The finally block guarantees sudoEndFor runs even when dispatch throws.
	sudoBeginFor("ADMIN");
	try	
		{		
		dispatch(itemValues);
		}
	finally
		{
		sudoEndFor("ADMIN");
		}
	}

private void dispatch(XArray values)
  throws  SQLException
	{
	Iterator		i=values.iterator();
	String		userName;
	// Layouts: ["RESTORE",year,company]; ["GRANT"|"READONLY",user]; [op,user,year,company] for an
	// access change;
	// [op,user,siddName,group,password,changePassword,maxConn,menuPermission,findPermission,accessPermission]
	// for a user form. Example: ["DROP","USER1",2023,5] removes USER1's access to year 2023,
	// company 5.
	String		operation=(String)i.next();	
	if("RESTORE".equals(operation))
		{
		// Se restaura el acceso de todos los usuarios a una base de datos.
		Integer	year=(Integer)i.next();
		Integer	company=(Integer)i.next();
		assert !i.hasNext();
		restoreAccesses(year,company);
		return;
		}
	
	userName=(String)i.next();
	if("GRANT".equals(operation))
		{
		// Se asigna el permiso de acceso a todas las empresas.
		assert !i.hasNext();
		grantAll(userName);
		return;
		}
	
	if("READONLY".equals(operation))
		{
		// Establece el acceso en modo sólo-lectura en la base central y en las bases de datos a las que tiene acceso.
		assert !i.hasNext();
		setReadOnly(userName);
		return;
		}
	
	// The type of the third element picks the branch: an Integer means a per-company access
	// change, anything else the user form.
	Object		x=i.next();
	
	if(x instanceof Integer)
		{
		// Se concede o denega acceso a una empresa.
		Integer	year=(Integer)x;
		Integer	company=(Integer)i.next();
		assert !i.hasNext();
		switch(operation)
			{
			case "CREATE":	addAccess(userName,year,company); break;
			case "DROP":	removeAccess(userName,year,company);  break;
			default:		
				throw new SQLException(operation);
			}
		}
	else
		{
		// Se completa un formulario de usuario.
		String	siddName=(String)x;
		String	groupName=(String)i.next();
		Object	password=i.next();
		// Unboxing to boolean throws NullPointerException if this element is null.
		boolean	changePassword=(Boolean)i.next();
		Integer	maxConn=(Integer)i.next();
		Integer	menuPermission=(Integer)i.next();
		Boolean	findPermission=(Boolean)i.next();
		Boolean	accessPermission=(Boolean)i.next();
		assert !i.hasNext();

		// Se hace el trabajo correspondiente a la operación.
		switch(operation)
			{
			case "CREATE":	
				// siddName is passed in the userFullName position of createUser and alterUser.
				createUser(userName,password,siddName,groupName,maxConn);
				insertUserRecord(userName,menuPermission,findPermission,accessPermission);
				break;
			case "ALTER":	
				alterUser(userName,password,changePassword,siddName,groupName,maxConn);
				updateUserRecord(userName,menuPermission,findPermission,accessPermission);
				break;
			case "DROP":	
				deleteUser(userName);
				deleteUserRecord(userName);
				break;
			default:		
				throw new SQLException(operation);
			}
		}
	}

private void addAccess(String userName,Integer year,Integer company)
  throws  SQLException
	{
	int		k;
	
	if(updateAccessStmt==null)
		updateAccessStmt=prepare("UPDATE ACCESOS WHERE ANYO=? AND EMPRESA=? AND USUARIO=?");
	k=1;
	updateAccessStmt.setObject(k++,year);
	updateAccessStmt.setObject(k++,company);
	updateAccessStmt.setObject(k++,userName);
	
	if(updateAccessStmt.executeUpdate()==0)
		{
		if(insertAccessStmt==null)
			insertAccessStmt=prepare("INSERT INTO ACCESOS (ANYO,EMPRESA,USUARIO) VALUES (?,?,?)");
		k=1;
		insertAccessStmt.setObject(k++,year);
		insertAccessStmt.setObject(k++,company);
		insertAccessStmt.setObject(k++,userName);
		insertAccessStmt.executeUpdate(); 
		}

	if(!"DBA".equals(userName))
		{
		// findSystemUser leaves the cursor on the SYS.USERS row, so NAME and USERGROUP are copied
		// to the company database along with the hash.
		ResultSet user=findSystemUser(userName);
		// setPassword is true, so the password from getUserHash is always pushed to the company
		// database.
		applyUserToDatabase(user,userName,getUserHash(userName),true,user.getString("NAME"),user.getString("USERGROUP"),year,company);
		}
	}

private void applyUserToDatabase(
	ResultSet	user,
	String		userName,
	Object	 	password,
	boolean	 	setPassword,
	String		userFullName,
	String		groupName,
	Integer		year,
	Integer		company)
  throws  SQLException
	{
	try	(Connection database=openConnection(year,company))
		{
		syncUserOnConnection(
			user,
			database,
			userName,
			password,setPassword,
			userFullName,groupName,0);
		}
	}

/** Sincroniza un usuario en la conexión dada. */
private	void syncUserOnConnection(
	ResultSet	defaultValues,
	Connection	srcConnection,
	String		userName,
	Object		password,
	boolean		changePassword,
	String		userFullName,
	String		groupName,
	Integer		maxConn)
  throws	SQLException
	{
	// Se añade el usuario en la base de datos.
	// Se llama a ALTER USER y, si falla, se crea el usuario con CREATE.
	try
		{
		// Any SQLException from ALTER, not only a missing user, falls through to CREATE. If CREATE
		// also fails, its exception propagates and the ALTER one is dropped.
		alterUserStatement(defaultValues,srcConnection,userName,password,changePassword,userFullName,groupName,maxConn);
		}
	catch(SQLException x)
		{
		createUserStatement(srcConnection,userName,password,userFullName,groupName,maxConn);
		}
	}

private void removeAccess(String userName,Integer year,Integer company)
  throws  SQLException
	{
	int		k;

	// Prepared per call and closed here, unlike the cached fields. Deleting 0 rows throws a
	// message-less SQLException before any company database is touched.
	try (PreparedStatement s=prepare("DELETE FROM ACCESOS WHERE ANYO=? AND EMPRESA=? AND USUARIO=?"))
		{
		k=1;
		s.setObject(k++,year);
		s.setObject(k++,company);
		s.setObject(k++,userName);
		if(s.executeUpdate()==0)
			throw new SQLException();
		}
	
	// Company-side failures, including failure to open the connection, are swallowed, so the
	// removed access row stays removed.
	if(!"DBA".equals(userName))
		try (	Connection database=openConnection(year,company))
			{
			dropUserStatement(database,userName);
			}
		catch(SQLException x)
			{
			// Se ignoran los errores.
			}
	}

private void createUser(String userName,Object password,String userFullName,String groupName,Integer maxConn)
  throws  SQLException			
	{
	// Whatever is pending on the central connection is committed before CREATE USER runs on it.
	commit();
	createUserStatement(getConnection(),userName,password,userFullName,groupName,maxConn);
	}

private void alterUser(String userName,Object password,boolean changePassword,String userFullName,String groupName,Integer maxConn)
  throws  SQLException			
	{
	if("DBA".equals(userName))
		return;
	
	ResultSet	user=findSystemUser(userName);
	// Compared against the SYS.USERS values read before the sync. For example, a password change
	// with the same name and group leaves differentAttr false, so company databases keep their old
	// password. The central sync gets maxConn, while applyUserToDatabase always passes 0.
	boolean	differentAttr = !equalValues(userFullName,user.getString("NAME")) || 
							  !equalValues(groupName,user.getString("USERGROUP"));
	// Actualiza en la base central
	syncUserOnConnection(
		user,getConnection(),
		userName,
		password,changePassword,
		userFullName,groupName,
		maxConn);
	if(differentAttr)
		{
		// Hay que actualizarlo en todas las bases de datos a las que tiene acceso.
		ResultSet	companies=findAccesses(userName);
		while(companies.next())
			applyUserToDatabase(
				user,
				userName,password,
				changePassword,
				userFullName,groupName,
				(Integer)companies.getObject("ANYO"),
				(Integer)companies.getObject("EMPRESA"));
		}
	}

private void deleteUser(String userName)
  throws  SQLException			
	{
	// The central user is dropped first. Then each access row goes through removeAccess, which
	// also drops the company-side user.
	if("DBA".equals(userName))
		throw new SQLException("Acceso denegado");
	// Borra en la base central.
	dropUserStatement(getConnection(),userName);
	// Borra en todas las demás.
	ResultSet	companies=findAccesses(userName);
	while(companies.next())
		removeAccess(userName,(Integer)companies.getObject("ANYO"),(Integer)companies.getObject("EMPRESA"));
	}

/** Crea un usuario. */
private void createUserStatement(Connection srcConnection,String userName,Object password,String userFullName,String groupName,Integer maxConn)
  throws	SQLException
	{
	// Only the user name is spliced in, as a quoted identifier; password, name, group and MAXCONN
	// are bound parameters.
	try	(	PreparedStatement	s=srcConnection.prepareStatement("CREATE USER "+userIdentifier(srcConnection,userName)+",? SET NAME=?,USERGROUP=?,MAXCONN=?"))
		{
		int	k=1;
		s.setObject(k++,password);
		s.setObject(k++,userFullName);
		s.setObject(k++,groupName);
		s.setObject(k++,maxConn);
		
		s.executeUpdate();
		}
	}

/** Modifica un usuario. */
private void alterUserStatement(ResultSet defaultValues,Connection srcConnection,String userName,Object password,boolean changePassword,String userFullName,String groupName,Integer maxConn)
  throws	SQLException
	{
	// With null defaultValues, as from restoreAccesses, name and group are always set. Otherwise
	// only values differing from SYS.USERS are set. Example: NAME="X", USERGROUP="G", new name
	// "X", group "H", changePassword false gives "SET USERGROUP=?,MAXCONN=?", bound at k=1 and
	// k=2.
	boolean	updateUserFullName=true;
	boolean	updateUserGroup=true;

	if(defaultValues!=null)
		{
		updateUserFullName=!equalValues(defaultValues.getObject("NAME"),userFullName);
		updateUserGroup=!equalValues(defaultValues.getObject("USERGROUP"),groupName);
		}
		
	StringBuilder	sql=new StringBuilder();
	sql.append("ALTER USER "+userIdentifier(srcConnection,userName)+" SET ");
	if(changePassword)
		sql.append("PASSWORD=?,");
	
	if(updateUserFullName)
		sql.append("NAME=?,");

	if(updateUserGroup)
		sql.append("USERGROUP=?,");	
	
	// MAXCONN is always the last clause, which lets every optional clause end with a comma.
	sql.append("MAXCONN=?");
	
	// The binding order below must mirror the append order above, or values land in the wrong
	// columns.
	int	k=1;
	
	try	(PreparedStatement s=srcConnection.prepareStatement(sql.toString()))
		{
		if(changePassword)		
			s.setObject(k++,password);
		
		if(updateUserFullName)
			s.setObject(k++,userFullName);
				
		if(updateUserGroup)
			s.setObject(k++,groupName);
				
		s.setObject(k++,maxConn);
		
		s.executeUpdate();
		}
	}

/** Borra un usuario. */
private void dropUserStatement(Connection srcConnection,String userName)
  throws	SQLException
	{
	try (	Statement	s=srcConnection.createStatement())
		{
		// enquoteIdentifier with false always quotes, so the name is matched exactly as given.
		s.executeUpdate("DROP USER "+s.enquoteIdentifier(userName,false));
		}
	}

/** Devuelve el nombre de usuario como identificador SQL. */
private static String userIdentifier(Connection srcConnection,String userName)
  throws	SQLException
	{
	try (	Statement	s=srcConnection.createStatement())
		{
		// The Statement serves only to reach enquoteIdentifier and is closed on return.
		return s.enquoteIdentifier(userName,false);
		}
	}

private ResultSet findSystemUser(String userName)
  throws  SQLException
	{
	if(systemUserStmt==null)
		systemUserStmt=prepare("SELECT NAME,USERGROUP FROM SYS.USERS WHERE LOGIN=?");

	systemUserStmt.setObject(1,userName);
	ResultSet	result=systemUserStmt.executeQuery();
	// The result of next() is not checked; callers read NAME and USERGROUP straight away, so the
	// login must exist in SYS.USERS or getString throws.
	result.next();
	return result;
	}

private ResultSet findAccesses(String userName)
  throws  SQLException
	{
	if(accessesByUserStmt==null)
		accessesByUserStmt=prepare("SELECT ANYO,EMPRESA FROM ACCESOS ORDER BY USUARIO INDEX USUARIO=?");

	accessesByUserStmt.setObject(1,userName);
	return accessesByUserStmt.executeQuery();
	}

private void insertUserRecord(String userName,Integer menPermiso,Boolean eBusqueda,Boolean eAcceso)
  throws  SQLException
	{
	int		k;
	
	if(insertUserStmt==null)
		insertUserStmt=prepare("INSERT INTO USUARIOS (USUARIO,MENPERMISO,EBUSQUEDA,EACCESO) VALUES (?,?,?,?)");
	k=1;
	insertUserStmt.setObject(k++,userName);
	insertUserStmt.setObject(k++,menPermiso); 
	insertUserStmt.setObject(k++,eBusqueda); 
	insertUserStmt.setObject(k++,eAcceso); 

	insertUserStmt.executeUpdate(); 
	}

private void updateUserRecord(String userName,Integer menPermiso,Boolean eBusqueda,Boolean eAcceso)
  throws  SQLException
	{
	int		k;
	
	if(updateUserStmt==null)
		updateUserStmt=prepare("UPDATE USUARIOS SET MENPERMISO=?,EBUSQUEDA=?,EACCESO=? WHERE USUARIO=?");
	
	k=1;
	updateUserStmt.setObject(k++,menPermiso);
	updateUserStmt.setObject(k++,eBusqueda);
	updateUserStmt.setObject(k++,eAcceso);
	updateUserStmt.setObject(k++,userName);
	
	// If no USUARIOS row matched, one is inserted instead.
	if(updateUserStmt.executeUpdate()==0)
		insertUserRecord(userName,menPermiso,eBusqueda,eAcceso);
	}

private void deleteUserRecord(String userName)
  throws  SQLException
	{
	if(deleteUserStmt==null)
		deleteUserStmt=prepare("DELETE FROM USUARIOS WHERE USUARIO=?");

	deleteUserStmt.setObject(1,userName);
	deleteUserStmt.executeUpdate(); 
	}

private void restoreAccesses(Integer year,Integer company)
  throws  SQLException
	{
	if(restoreAccessStmt==null)
		restoreAccessStmt=prepare("SELECT USUARIO,U.NAME,U.USERGROUP FROM ACCESOS,SYS.USERS U WHERE USUARIO=U.LOGIN ORDER BY EMPRESA,ANYO,USUARIO INDEX EMPRESA=?,ANYO=?");

	restoreAccessStmt.setObject(1,company);
	restoreAccessStmt.setObject(2,year);
	ResultSet	result=restoreAccessStmt.executeQuery();
	
	// One company connection serves every listed user. DBA rows are skipped, and the null defaults
	// force name and group to be set along with the getUserHash password.
	try	(Connection database=openConnection(year,company))
		{
		while(result.next())
			{
			String	userName=result.getString("USUARIO");
			
			if(userName.equals("DBA"))
				continue;
			
			syncUserOnConnection(
				null,
				database,
				userName,getUserHash(userName),
				true,result.getString("U.NAME"),result.getString("U.USERGROUP"),0);
			}
		}
	}

/** Concede acceso a un usuario a todas las empresas. */
private void grantAll(String userName)
  throws  SQLException
	{
	if(databasesStmt==null)
		databasesStmt=prepare("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
	ResultSet	result=databasesStmt.executeQuery();
	while(result.next())
		{
		addAccess(userName,(Integer)result.getObject("ANYO"),(Integer)result.getObject("EMPRESA"));
		// After each company's access, a new transaction is started before the next row.
		beginTransaction();
		}
	}

private void setReadOnly(String userName)
  throws	SQLException	
	{
	makeReadOnlyOn(userName,getConnection());
	// UPDATE on USUARIOS is granted only on the central database. Each company the user can access
	// is then made read-only.
	try (Statement statement=getConnection().createStatement())
		{
		statement.executeUpdate("GRANT UPDATE ON USUARIOS TO "+statement.enquoteIdentifier(userName,false));
		}
	ResultSet	result=findAccesses(userName);
	while(result.next())
		try (Connection database=openConnection((Integer)result.getObject("ANYO"),(Integer)result.getObject("EMPRESA")))
			{
			makeReadOnlyOn(userName,database);
			}
	}

private void makeReadOnlyOn(String userName,Connection srcConnection)
  throws	SQLException		
	{
	// Two statements are needed: one holds the SYS.TABLES result while the other runs the updates,
	// since executing on the same Statement would close that result.
	try (Statement statement=srcConnection.createStatement())
		{
		try (Statement s=srcConnection.createStatement())
			{
			// Elimina todos los permisos de grupo.
			String	user=s.enquoteIdentifier(userName,false);
			// Clearing USERGROUP first drops group permissions. After that, SELECT is granted on
			// every table name, spliced in unquoted.
			s.executeUpdate("ALTER USER "+user+" SET USERGROUP=NULL");
			ResultSet	result=statement.executeQuery("SELECT NAME FROM SYS.TABLES");
			while(result.next())
				{
				String	name=result.getString("NAME");
				s.executeUpdate("GRANT SELECT ON "+name+" TO "+user);
				}
			}
		}
	}

/** Abre como DBA la base de datos de un año y una empresa. */
private Connection openConnection(Integer year,Integer company)
  throws  SQLException
	{
	String	originalURL=getConnection().getMetaData().getURL();
	String	databaseAlias=originalURL.substring(originalURL.lastIndexOf('/')+1);
	// Example: a URL ending "/conta" with year 2023 and company 5 gives "conta_2023_5".
	String	name=databaseAlias+"_"+year+"_"+company;
	reportStep("Conectando con "+name+"...");	
	return openConnectionWithCredentials(name,"DBA");
	}

@Override
public void close()
 throws SQLException
	{
	// Each statement is closed quietly and nulled so the lazy prepare recreates it on next use.
	closeQuietly(accessesByUserStmt);
	accessesByUserStmt=null;
	
	closeQuietly(insertAccessStmt);
	insertAccessStmt=null;
	
	closeQuietly(updateAccessStmt);
	updateAccessStmt=null;
	
	closeQuietly(systemUserStmt);
	systemUserStmt=null;
	
	closeQuietly(databasesStmt);
	databasesStmt=null;
	
	closeQuietly(insertUserStmt);
	insertUserStmt=null;
	
	closeQuietly(updateUserStmt);
	updateUserStmt=null;
	
	closeQuietly(deleteUserStmt);
	deleteUserStmt=null;
	
	closeQuietly(restoreAccessStmt);
	restoreAccessStmt=null;
	}
}
