/*
 * Applies an ALTER TABLE statement for the DBA. With only a table name it truncates that table.
 * Otherwise it copies the table's definition, applies each alteration in turn to the copy,
 * rebuilds its trees and hands the copy to the session. The iterator yields the table-name token
 * and then one XArray per alteration. Column, foreign-key and index changes go through
 * TableCommands or the copied TableDefinition, and the private helper handles DROP FOREIGN. Any
 * unexpected token or leftover element throws AssertionError.
 */
package app.accounting;

import java.io.IOException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Ejecución de la instrucción ALTER TABLE, con una o varias alteraciones.
 */
public final class AlterTable {
    public static void alterTable( DatabaseSession session, Iterator iter
    ) throws IOException {
        SqlToken token;
        XArray ta;
        // Only the DBA user may alter tables, and the check runs before any token is consumed.
        if ( ! session.getUser().equals( "DBA" ) ) {throw new AccessDeniedException();}
        token= (SqlToken)iter.next();
        if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new AssertionError();}
        String tableName= (String)token.getObject();
        // A table name with nothing after it carries no alterations, so the table is truncated
        // instead.
        if ( ! iter.hasNext() ) {
            session.truncateTable( tableName );
            return;
        }
        // debe ser el nombre de una tabla
        TableDefinition tabDef= new TableDefinition( session.getTableDefinition( tableName ) );
        // Tables in the TMP and SYS schemas are refused, each with its own exception.
        if ( tabDef.getSchema().equals( "TMP" ) ) {throw new TableExistsException( tabDef.getFullName() );}
        if ( tabDef.getSchema().equals( "SYS" ) ) {throw new AccessDeniedException();}
        Iterator pair;
        // Each alteration is its own XArray whose first token picks the action; ADD and DROP read
        // a second token to narrow it.
        while ( iter.hasNext() ) {
            ta= (XArray)iter.next();
            pair= ta.iterator();
            token= (SqlToken)pair.next();
            switch ( token.getCode() ) {
            case SqlToken.ADD:
                token= (SqlToken)pair.next();
                switch ( token.getCode() ) {
                case SqlToken.FOREIGN:
                    TableCommands.addForeignKey( session, tabDef, pair );
                    break;
                case SqlToken.IDENTIFICE:
                    // The last argument true marks an added column, where the ALTER branch passes
                    // false for the same call.
                    TableCommands.addColumn( tabDef, (String)token.getObject(), pair, true );
                    break;
                case SqlToken.INTEGER:
                    // The INTEGER token's object is passed first, and the next token's object is
                    // read as a String and passed second.
                    TableCommands.addColumnDef( tabDef, (Integer)token.getObject(),
                                        (String)( (SqlToken)pair.next() ).getObject(),
                                        pair, true );
                    break;
                case SqlToken.INDEX:
                    // Both index kinds take the XArray that follows the keyword and pass it
                    // unchanged to the copied definition.
                    tabDef.addPlainIndex( (XArray)pair.next() );
                    break;
                case SqlToken.UNIQUE:
                    tabDef.addUniqueIndex( (XArray)pair.next() );
                    break;
                default:
                    throw new AssertionError();
                }
                break;
            case SqlToken.ALTER:
                token= (SqlToken)pair.next();
                if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new AssertionError();}
                TableCommands.addColumn( tabDef, (String)token.getObject(), pair, false );
                break;
            case SqlToken.DROP:
                token= (SqlToken)pair.next();
                switch ( token.getCode() ) {
                case SqlToken.IDENTIFICE:
                    tabDef.removeColumn( (String)token.getObject() );
                    break;
                case SqlToken.INDEX:
                // DROP INDEX and DROP UNIQUE share one path, and removeIndex receives the XArray
                // that follows either token.
                case SqlToken.UNIQUE:
                    tabDef.removeIndex( (XArray)pair.next() );
                    break;
                case SqlToken.FOREIGN:
                    addReference( session, tabDef, pair );
                    break;
                default:
                    throw new AssertionError();
                }
                break;
            default:
                throw new AssertionError();
            }
            // Each alteration must be consumed completely, so a trailing element in its XArray
            // stops the statement.
            if ( pair.hasNext() ) {throw new AssertionError();}
        }
        // Trees are rebuilt once, after every alteration has been applied to the copy, and only
        // then is the copy passed to session.alterTable; an exception inside the loop means
        // alterTable is never called.
        tabDef.rebuildTrees();
        session.alterTable( tabDef );
    }

    /**
     * Looks up the referenced table through the session, so its schema and table name, not the
     * text as written, identify the foreign key that is removed.
     */
    private static void addReference(
      DatabaseSession session, TableDefinition tabDef, Iterator elements
    ) {
        // Expects a KEY token, the column list, a REFERENCES token and the referenced table name,
        // with nothing after them.
        SqlToken token= (SqlToken)elements.next();
        if ( token.getCode() != SqlToken.KEY ) {throw new AssertionError();}
        XArray refList= (XArray)elements.next();
        token= (SqlToken)elements.next();
        if ( token.getCode() != SqlToken.REFERENCES ) {throw new AssertionError();}
        TableDefinition refTabDef= session.getTableDefinition( elements.next().toString() );
        if ( elements.hasNext() ) {throw new AssertionError();}
        tabDef.removeForeignKey( refList, refTabDef.getSchema(), refTabDef.getTableName() );
    }
}
