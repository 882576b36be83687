package app.accounting;

import client.jdbc.XDriver;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ejecución de la instrucción ALTER PROCEDURE
 */
public final class AlterProcedure {
    public static void alterProcedure( DatabaseSession session, Iterator iter
    ) throws IOException {
        // Only the DBA user may alter a procedure.
        if ( ! session.getUser().equals( "DBA" ) ) {throw new AccessDeniedException();}
        SqlToken token= (SqlToken)iter.next();
        if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new StatementExecException();}
        // debe ser un nombre de procedimiento existente
        String procName= token.toString();
        token= (SqlToken)iter.next();
        if ( token.getCode() != SqlToken.PARAM ) {throw new StatementExecException();}
        // ha de ser un nuevo código para el procedimiento, contenido en
        // una expresión de texto
        if ( XDriver.getProcedure( procName ) != null ) {
            throw new DbException( "No se puede modificar el procedimiento nativo: " + procName );
        }
        String procScript= (String)token.getObject();
        TableCursor prTsc= session.openTable( "SYS.PROCEDURES" );
        TableDefinition prTab= prTsc.getTable();
        Key prKey= new Key( prTab.getPrimaryKey().getColumns() );
        prKey.set( 0, procName );
        prKey.freeze();
        // The row lock is taken before the lookup so no one else changes the row between the read
        // and the update.
        Grant myLock= prTsc.lockRow( true, prKey );
        try {
            Row prPre= prTsc.findMatch( prKey );
            if ( prPre == null ) {throw new NoSuchProcedureException( procName );}
            // The new row is a copy of the old one with only PROSCRIPT replaced.
            Row prPost= new Row( prPre );
            prPost.setConvertedValue( prTab.getColumnPosition( "PROSCRIPT" ), procScript );
            prTsc.updateByKey( prPre, prPost );
        } finally {
            // el locke se libera aunque la búsqueda no tenga éxito
            myLock.release();
        }
    }
}
