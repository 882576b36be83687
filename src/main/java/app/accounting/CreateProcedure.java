/*
 * Creates a stored procedure for the DBA by inserting a row with its name and script into
 * SYS.PROCEDURES. The name is refused if XDriver already knows a native procedure by it, or if a
 * row with that key already exists. The key's row lock is held over both the existence check and
 * the insert, and is released in finally.
 */
package app.accounting;

import client.jdbc.XDriver;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ejecución de la sentencia CREATE PROCEDURE
 */
public final class CreateProcedure {
    public static void createProcedure(
      DatabaseSession session, Iterator iter
    ) throws IOException {
        if ( ! session.getUser().equals( "DBA" ) ) {throw new AccessDeniedException();}
        SqlToken token= (SqlToken)iter.next();
        if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new StatementExecException();}
        // ha de ser un nombre nuevo para un procedimiento
        String procName= token.toString();
        token= (SqlToken)iter.next();
        // The script arrives as a PARAM token whose object is cast to String.
        if ( token.getCode() != SqlToken.PARAM ) {throw new StatementExecException();}
        // el código del procedimiento, contenido en una expresión de texto
        if ( XDriver.getProcedure( procName ) != null ) {
            throw new DbException( "Ya existe el procedimiento nativo: " + procName );
        }
        String procScript= (String)token.getObject();
        TableCursor prTsc= session.openTable( "SYS.PROCEDURES" );
        TableDefinition prTab= prTsc.getTable();
        // The new row is built before the lock is taken, so only the lookup and the insert run
        // under it.
        Row newPro= new Row( prTab );
        newPro.setConvertedValue( prTab.getColumnPosition( "NAME" ), procName );
        newPro.setConvertedValue( prTab.getColumnPosition( "PROSCRIPT" ), procScript );
        Key prKey= new Key( prTab.getPrimaryKey().getColumns() );
        prKey.set( 0, procName );
        prKey.freeze();
        Grant myLock= prTsc.lockRow( true, prKey );
        try {
            if ( prTsc.findMatch( prKey ) != null ) {throw new DbException( "Ya existe el procedimiento: " + procName );}
            prTsc.insert( newPro );
        } finally {
            myLock.release();
        }
    }
}
