/*
 * Creates a new database directory and fills a PAGES.dat page file with the system tables, either
 * from the command line or from a CREATE DATABASE statement run by the DBA. createDatabase
 * upper-cases the name, refuses a non-empty or unlistable existing directory, creates each system
 * table, inserts the DBA user row, records the version through DatabaseVersion and can add a wal
 * directory. For each table, createSystemTable checks that the allocated tree root numbers equal
 * the ids SysTableDef expects.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import lib.util.Diagnostics;

/**
 * Creación de una base de datos; genera el directorio donde estará y crea
 * en él las tablas del sistema.
 */
public final class DatabaseCreator {
    public static void main( String[] argumento ) {
        try {
            String dbName;
            // Exactly one argument, the database name, is accepted; otherwise usage text is
            // printed and the process exits.
            if ( argumento.length == 1 ) {dbName= argumento[0];}
            else {
                System.out.println( "PARAMETROS: nombre_BD_nueva" );
                System.exit( 0 );
                return;
            }
            createDatabase( dbName, false );
        } catch ( IOException ioe ) {
            Diagnostics.printError( ioe );
            Diagnostics.exitWith( 0 );
        }
    }

    public static void createDatabaseCommand(
      DatabaseSession session, Iterator iter
    ) throws IOException {
        if ( ! session.getUser().equals( "DBA" ) ) {throw new AccessDeniedException();}
        SqlToken token= (SqlToken)iter.next();
        if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new StatementExecException();}
        String tabName= session.getName();
        // The new name gets the directory prefix taken from the current database's name, and it
        // gets a wal directory only if the current database has one.
        createDatabase( DatabasePaths.getDirPrefix( tabName ) + token.toString(),
                        /* incluye un directorio WAL en esta nueva base de datos
                           si existe en la base de datos actual */
                        new File( DatabasePaths.getDatabaseDirectory( tabName ), "wal" ).isDirectory() );
    }

    public static void createDatabase( String dbName, boolean logDir
    ) throws IOException {
        dbName= dbName.toUpperCase();
        // An empty base directory makes the path relative to the working directory.
        File dbDir= DatabasePaths.getBaseDirectory().length() == 0 ?
                        new File( dbName ) : new File( DatabasePaths.getBaseDirectory(), dbName );
        if ( dbDir.exists() ) {
            File[] contents= dbDir.listFiles();
            // An existing directory is accepted only if it is empty; listFiles returns null when
            // the directory cannot be listed, and that case is refused too.
            if ( contents == null || contents.length > 0 ) {
                throw new DbException( "Ya existe la Base de Datos '" + dbName + "'." );
            }
        }
        else if ( ! dbDir.mkdir() ) {
            throw new DbException( "No se ha podido crear la Base de Datos '" + dbName + "'." );
        }
        String dbPath= DatabasePaths.getDatabaseDirectory( dbName );
        System.out.println( dbPath );
        // One page cache and one page-file factory with 0x1000-byte pages are shared by every
        // system table.
        BoundedCache pageCache= new BoundedCache( 16 );
        File treeFile= new File( dbPath, "PAGES.dat" );
        FileFactory treeFactory= new FileFactory( treeFile, /* tamaño de página */ 0x1000 );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysTables );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysColumns );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysTrees );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysColumnsOfTrees );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysIndexes );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysForeignKeys );
        // The users table is kept so that a cursor can insert the initial DBA row with MAXCONN 0;
        // try-with-resources closes the cursor before the next table is created.
        Table usTab= createSystemTable( treeFactory, pageCache, SysTableDef.sysUsers );
        TableDefinition userTab= usTab.getSchema();
        try ( TableCursor userTsc= usTab.openCursor() ) {
            Row dbaRow= new Row( userTab );
            dbaRow.setConvertedValue( userTab.getColumnPosition( "LOGIN" ), "DBA" );
            dbaRow.setConvertedValue( userTab.getColumnPosition( "MAXCONN" ), Integer.valueOf( 0 ) );
            userTsc.insert( dbaRow );
        }
        createSystemTable( treeFactory, pageCache, SysTableDef.sysTableGrants );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysColumnGrants );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysProcedures );
        createSystemTable( treeFactory, pageCache, SysTableDef.sysViews );
        DatabaseVersion.writeVersion( dbPath );
        // The wal directory is created last, and the boolean returned by mkdir is not checked.
        if ( logDir ) {new File( dbPath, "wal" ).mkdir();}
    }

    private static Table createSystemTable(
      FileFactory treeFactory, BoundedCache pageCache, TableDefinition tabDef
    ) throws IOException {
        // The Table constructor fills rootNums with the root number of each tree it allocates, and
        // these are checked below.
        IntList rootNums= new IntList();
        int treeCount= tabDef.treeCount();
        Table result= new Table( treeFactory, pageCache, tabDef, rootNums );
        // los identificadores creados han de coincidir con los previstos
        if ( SysTableDef.objectIds.getCount( tabDef ) != rootNums.getCount() ) {throw new IOException();}
        for ( int n= 0; n < treeCount; n++ ) {
            tabDef.getTree( n );
            if ( SysTableDef.objectIds.get( tabDef, n ) != rootNums.get( n ) ) {
                // hay un error en la creación
                throw new IOException();
            }
        }
        return result;
    }
}
