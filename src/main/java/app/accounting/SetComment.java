/*
 * Sets the REMARKS text of a table or a column from a statement run by the DBA. setComment reads a
 * dotted object path and the text, decides whether the path names a table or a column, and calls
 * the matching helper. Both helpers work alike: outside exclusive mode they wait for idle, prepare
 * a checkpoint and lock the row in SYS.TABLES or SYS.COLUMNS. They then write or log the new
 * REMARKS value and set it on the cached definition. Their finally block releases the lock and
 * rolls back.
 */
package app.accounting;

import java.io.IOException;
import java.util.Iterator;

import lib.util.TextUtil;

/**
 * Asignación del comentario (REMARKS) de una tabla o de una columna.
 */
public final class SetComment {
    public static void setComment(
      DatabaseSession session, Iterator iter
    ) throws IOException {
        if ( ! session.getUser().equals( "DBA" ) ) {throw new AccessDeniedException();}
        SqlToken token= (SqlToken)iter.next();
        if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new StatementExecException();}
        String objPath= token.toString();
        token= (SqlToken)iter.next();
        String objText= TextUtil.asString( token.getObject() );
        // Exactly two tokens are allowed: the object path and the comment text.
        if ( iter.hasNext() ) {throw new StatementExecException();}
        String colName= null;
        TableDefinition tableDef;
        // With no dot the path is a table; with two or more dots, as in S.T.C, the text up to the
        // second dot is the table S.T and the rest is the column C.
        int dotPos= objPath.indexOf( '.' );
        int colDot;
        if ( dotPos == -1 ) {tableDef= session.getTableDefinition( objPath );}
        else if ( ( colDot= objPath.indexOf( '.', dotPos + 1 ) ) == -1 ) {
            // con un solo punto puede ser esquema.tabla o tabla.columna
            try {tableDef= session.getTableDefinition( objPath );}
          catch ( NoSuchTableException ntnse ) {
                // A one-dot path such as A.B is first tried as a table name; only if that fails is
                // it read as table A and column B.
                tableDef= session.getTableDefinition( objPath.substring( 0, dotPos ) );
                colName= objPath.substring( dotPos + 1 );
            }
        }
        else {
            tableDef= session.getTableDefinition( objPath.substring( 0, colDot ) );
            colName= objPath.substring( colDot + 1 );
        }
        if ( colName == null ) {setTableComment( session, tableDef, objText );}
          else {setColumnComment( session, tableDef, colName, objText );}
    }

    private static void setTableComment(
      DatabaseSession session, TableDefinition tableDef, String objText
    ) throws IOException {

        boolean exclusive= session.isExclusive();
        TableCursor tabTsc= session.openTable( "SYS.TABLES" );
        TableDefinition tabTab= tabTsc.getTable();
        // Combined with the DBA check in setComment, this limits comments to tables whose schema
        // is DBA.
        if ( ! session.getUser().equals( tableDef.getSchema() ) ) {
            throw new AccessDeniedException();
        }
        // el nombre completo de la tabla es único
        Key tabKey= new Key( tabTab.getPrimaryKey().getColumns() );
        tabKey.set( 0, tableDef.getSchema() );
        tabKey.set( 1, tableDef.getTableName() );
        tabKey.freeze();
        Grant myLock= null;
        try {
            if ( ! exclusive ) {
                session.requireIdle();
                session.prepareCheckpoint();
                myLock= tabTsc.lockRow( true, tabKey );
            }
            // The row is found by its id; a missing row raises KeyNotFoundException, and the
            // finally block still releases the lock and rolls back.
            int tableIdx= tabTsc.lookupRowId( tabKey );
            Row tabPre= tabTsc.readRowById( tableIdx );
            if ( tabPre == null ) {throw new KeyNotFoundException();}
            Row tabPost= new Row( tabPre );
            tabPost.setConvertedValue( tabTab.getColumnPosition( "REMARKS" ), objText );
            if ( exclusive ) {tabTsc.updateRow( tableIdx, tabPre, tabPost );}
            else {session.logRecordRange( tabTsc, tableIdx, tabPre, tabPost );}
            // Only a logged change resets the transaction, because exclusive mode has already
            // written the row in place.
            if ( ! exclusive ) {session.resetTransaction( true );}
            // The cached definition changes only after the row has been written or logged, so a
            // failure leaves it as it was.
            tableDef.setComment( objText );
        } finally {
            if ( myLock != null ) {myLock.release();}
            if ( ! exclusive ) {session.rollbackAll();}
        }
    }

    private static void setColumnComment(
      DatabaseSession session, TableDefinition tableDef, String colName, String objText
    ) throws IOException {
        boolean exclusive= session.isExclusive();
        TableCursor colTsc= session.openTable( "SYS.COLUMNS" );
        TableDefinition colTab= colTsc.getTable();
        if ( ! session.getUser().equals( tableDef.getSchema() ) ) {
            throw new AccessDeniedException();
        }
        // la clave es el nombre completo de la tabla y el de la columna
        Key colKey= new Key( colTab.getPrimaryKey().getColumns() );
        // The SYS.COLUMNS key adds the column name after the schema and the table name.
        colKey.set( 0, tableDef.getSchema() );
        colKey.set( 1, tableDef.getTableName() );
        colKey.set( 2, colName );
        colKey.freeze();
        Grant myLock= null;
        try {
            if ( ! exclusive ) {
                session.requireIdle();
                session.prepareCheckpoint();
                myLock= colTsc.lockRow( true, colKey );
            }
            int colIdx= colTsc.lookupRowId( colKey );
            Row colPre= colTsc.readRowById( colIdx );
            if ( colPre == null ) {throw new KeyNotFoundException();}
            Row colPost= new Row( colPre );
            colPost.setConvertedValue( colTab.getColumnPosition( "REMARKS" ), objText );
            // In exclusive mode the row is updated by its key rather than by its id.
            if ( exclusive ) {colTsc.updateByKey( colPre, colPost );}
            else {session.logRecordRange( colTsc, colIdx, colPre, colPost );}
            if ( ! exclusive ) {session.resetTransaction( true );}
            // As with tables, the cached column remarks change only after the catalog row has been
            // handled.
            tableDef.getColumn( colName ).setRemarks( objText );
        } finally {
            if ( myLock != null ) {myLock.release();}
            if ( ! exclusive ) {session.rollbackAll();}
        }
    }
}
