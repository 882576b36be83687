/*
 * Applies ALTER USER by building an updated copy of the target user's row in SYS.USERS from an
 * optional password token and a SET list of column/value pairs. Outside exclusive mode it waits
 * for idle, prepares a checkpoint and locks the row, then logs the change, and its finally block
 * releases the lock and rolls back. A DBA changing itself only saves a new key through
 * PermissionManager. For other users, a group change to DBA revokes their grants, and changes are
 * pushed to the trigger registry.
 */
package app.accounting;

import java.io.IOException;
import java.util.Iterator;

import lib.util.PasswordHash;
import lib.util.TextUtil;
import lib.util.XArray;

/**
 * Ejecución de la instrucción ALTER USER
 */
public final class AlterUser {

    public static void alterUser( DatabaseSession session, Iterator iter
    ) throws IOException {
        // hasTriggers decides both whether the hashed password is stored in the row and whether
        // password and MAXCONN changes reach the trigger registry.
        boolean hasTriggers= Schema.isPlain( session.getName() );
        // These flags record which columns changed and drive the registry updates after the row is
        // written; passCh and limitCh can only become true when hasTriggers is true.
        boolean passCh= false, groupCh= false, limitCh= false;
        SqlToken token;
        Object usValue;
        byte[] passkey= null;
        String dbaPass= null, usGroup= null;
        Integer conLim= null;
        Iterator pair;
        TableCursor userTsc= session.openTable( "SYS.USERS" );
        TableDefinition userTab= userTsc.getTable();
        String usCol;
        // In exclusive mode no lock is taken and the row is written directly with updateRow
        // instead of being logged.
        boolean exclusive= session.isExclusive();
        token= (SqlToken)iter.next();
        assert token.getCode() == SqlToken.IDENTIFICE;
        // The target name is upper-cased, so a token abc addresses the row keyed ABC.
        String user= token.toString().toUpperCase();
        String newPass= null;
        token= (SqlToken)iter.next();
        // CHAR and PARAM give a new password, NULL gives none, and SET is the start of the column
        // list with no password token at all.
        switch ( token.getCode() ) {
        case SqlToken.CHAR:
        case SqlToken.PARAM:
            newPass= TextUtil.asString( token.getObject() );
            break;
        case SqlToken.NULL:
        case SqlToken.SET:
            break;
        default:
            throw new StatementExecException();
        }
        // If the token was not already SET, the next one must be SET.
        if ( token.getCode() != SqlToken.SET ) {
            token= (SqlToken)iter.next();
            assert token.getCode() == SqlToken.SET;
        }
        assert iter.hasNext();
        // The primary key of SYS.USERS is filled in its first column with the upper-cased user
        // name.
        Key ursKey= new Key( userTab.getPrimaryKey().getColumns() );
        ursKey.set( 0, user );
        ursKey.freeze();
        Grant mainLock= null;
        try {
            // bloquea la tabla de usuarios y el registro
            if ( ! exclusive ) {
                // The session must be idle and a checkpoint prepared before the row lock is taken;
                // mainLock stays null in exclusive mode.
                session.requireIdle();
                session.prepareCheckpoint();
                mainLock= userTsc.lockRow( true, ursKey );
            }
            int userIdx= userTsc.lookupRowId( ursKey );
            Row ursPre= userTsc.readRowById( userIdx );
            // A missing user raises KeyNotFoundException, and the finally block still releases the
            // lock and rolls back.
            if ( ursPre == null ) {throw new KeyNotFoundException();}
            Row ursPost= new Row( ursPre );
            String actUser= session.getUser();
            // The DBA may change any user but must give a new password when changing itself; any
            // other user may change only its own row and must always give a new password.
            if ( actUser.equals( "DBA" ) ) {
                if ( user.equals( "DBA" ) && newPass == null ) {throw new AccessDeniedException();}
            }
            // un usuario distinto del DBA sólo puede modificarse a sí mismo, dando su password
            else if ( ! actUser.equals( user ) || newPass == null ) {throw new AccessDeniedException();}
            // A password given before SET is passed with the user name to
            // session.checkGroupAssignment before the SET list is read.
            if ( newPass != null ) {session.checkGroupAssignment( user, newPass );}
            while ( iter.hasNext() ) {
                // Each SET element is an XArray of exactly two tokens: a column name and a CHAR,
                // INTEGER, PARAM or NULL value.
                pair= ( (XArray)iter.next() ).iterator();
                token= (SqlToken)pair.next();
                assert token.getCode() == SqlToken.IDENTIFICE;
                usCol= token.toString();
                usValue= null;
                token= (SqlToken)pair.next();
                switch ( token.getCode() ) {
                case SqlToken.CHAR:
                case SqlToken.INTEGER:
                case SqlToken.PARAM:
                    usValue= token.getObject();
                    break;
                case SqlToken.NULL:
                    break;
                default:
                    throw new StatementExecException();
                }
                // Only the DBA may set a password to null, and never its own.
                if ( usCol.equals( "PASSWORD" ) ) {
                    passCh= hasTriggers;
                    if ( usValue == null ) {
                        if ( ! actUser.equals( "DBA" ) ) {throw new AccessDeniedException();}
                        // el DBA no puede dejar a nulo su propio password
                        if ( user.equals( "DBA" ) ) {throw new AccessDeniedException();}
                    }
                    else {
                        // The DBA's own new password is kept in dbaPass for
                        // PermissionManager.saveKey after the loop.
                        if ( actUser.equals( "DBA" ) && user.equals( "DBA" ) ) {
                            dbaPass= (String)usValue;
                        }
                        // A string password is replaced by its PasswordHash value; with
                        // hasTriggers false the column is written as null while passkey still
                        // holds the hash.
                        if ( usValue instanceof String ) {
                            // se deriva la clave del password; sólo se guarda en la tabla si hasTriggers
                            passkey= PasswordHash.hash( (String)usValue );
                            usValue= hasTriggers ? passkey : null;
                        }
                    }
                }
                else if ( usCol.equals( "USERGROUP" ) ) {
                    // USERGROUP and MAXCONN may be set only by the DBA, and never on the DBA's own
                    // row.
                    if ( ! actUser.equals( "DBA" ) || user.equals( "DBA" ) ) {throw new AccessDeniedException();}
                    groupCh= true;
                    // The group name is upper-cased both for the row and for the later comparison
                    // with DBA, and a null group stays null.
                    if ( usValue != null ) {usGroup= (String)usValue; usValue= usGroup= usGroup.toUpperCase();}
                    session.checkGroupAssignment( user, (String)usValue );
                }
                else if ( usCol.equals( "MAXCONN" ) ) {
                    if ( ! actUser.equals( "DBA" ) || user.equals( "DBA" ) ) {throw new AccessDeniedException();}
                    conLim= (Integer)usValue;
                    limitCh= hasTriggers;
                }
                else if ( ! usCol.equals( "NAME" ) ) {throw new StatementExecException();}
                // Values go only into the copy ursPost, so ursPre keeps the row as read for the
                // before image.
                ursPost.setConvertedValue( userTab.getColumnPosition( usCol ), usValue );
                assert ! pair.hasNext();
            }
            // si el DBA se modifica a sí mismo no se actualiza la fila, sólo la clave del diario
            if ( actUser.equals( "DBA" ) && user.equals( "DBA" ) ) {
                if ( dbaPass != null ) {
                    PermissionManager.saveKey( dbaPass );
                }
            }
            else {
                // Grants are revoked before the row is written, inside the same try block, so an
                // exception in revokeGrants prevents the update.
                if ( groupCh && "DBA".equals( usGroup ) ) {
                    // si cambia a DBA, se le revocan sus permisos
                    DropUser.revokeGrants( session, user );
                }
                // Exclusive sessions update the row in place; otherwise the before and after
                // images are logged and the transaction reset.
                if ( exclusive ) {userTsc.updateRow( userIdx, ursPre, ursPost );}
                else {
                    session.logRecordRange( userTsc, userIdx, ursPre, ursPost );
                    session.resetTransaction( true );
                }
                // Registry updates run only after the row change has been written or logged.
                if ( passCh ) {session.getTriggerRegistry().setPassword( user, passkey );}
                if ( groupCh ) {session.getTriggerRegistry().setGroup( user, usGroup );}
                if ( limitCh ) {session.getTriggerRegistry().setMaxConn( user, conLim.intValue() );}
            }
        } finally {
            // The lock is released only if it was taken, and outside exclusive mode rollbackAll
            // runs whether the statement succeeded or failed.
            if ( mainLock != null ) {mainLock.release();}
            if ( ! exclusive ) {session.rollbackAll();}
        }
    }
}
