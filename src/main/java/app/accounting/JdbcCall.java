/*
 * Runs a native procedure, found by name through the session, with an optional argument list. The
 * constructor reads the name token and, if present, a single XArray of argument tokens. execute
 * resolves each token's value into resultList and calls runArray. It returns null unless the
 * procedure is a RowTypedSession with a row type, in which case it returns a ProcedureRowScan,
 * reusing a previous one by rebinding it. Errors from the procedure in execute and close are
 * wrapped in DbException.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import client.jdbc.RowTypedSession;
import client.jdbc.SqlSession;
import lib.util.XArray;
import lib.util.XMap;

/**
 * Llamada a un procedimiento nativo, con sus argumentos. Si el procedimiento
 * devuelve filas, el resultado se recorre con un <i>ProcedureRowScan</i>.
 */
public final class JdbcCall extends Command {
    private final SqlSession jdbcStatement;
    private final boolean isCallable;
    private final XArray argList;
    private final XArray resultList;

    public JdbcCall(
      WeakReference sesion, boolean comSw, Iterator orden
    ) throws IOException {
        super( sesion, comSw );
        SqlToken token= (SqlToken)orden.next();
        if ( token.getCode() != SqlToken.IDENTIFICE ) {throw new StatementExecException();}
        jdbcStatement= getSession().findProcedure( token.toString() );
        // Only a RowTypedSession can produce rows, so for any other procedure execute returns
        // null.
        isCallable= jdbcStatement instanceof RowTypedSession;
        if ( orden.hasNext() ) {
            argList= (XArray)orden.next();
            // resultList is sized to the argument count and refilled on each execute; with no
            // arguments it stays empty, so runArray receives an empty XArray.
            resultList= new XArray( argList.size() );
            if ( orden.hasNext() ) {throw new StatementExecException();}
        }
        else {
            argList= null;
            resultList= new XArray( 0 );
        }
        // no comprueba que en los argumentos aparezcan sólo valores,
        // o referencias a valores de elementos de los mismos
    }

  //--------------------------------------

    @Override
    public Object execute( DataReader inStream, DataWriter outStream, BaseStream previous
    ) {
        ProcedureRowScan cursor;
        RowTypedSession jdbcSs= isCallable ?
                                      (RowTypedSession)jdbcStatement : null;
        if ( argList != null ) {
            Object value;
            // Clearing first keeps values from an earlier call from piling up before the new ones.
            resultList.clear();
            // extrae los valores de los argumentos
            for ( Iterator iter= argList.iterator(); iter.hasNext(); ) {
                value= ( (SqlToken)iter.next() ).getObject();
                resultList.add( resolveArg( inStream, outStream, value ) );
            }
        }
        try {
            jdbcStatement.runArray( resultList );
        }
      catch ( AssertionError | Exception e ) {
            // envuelve cualquier error del procedimiento
            throw new DbException( e );
        }
        // With no RowTypedSession or no row type there are no rows, and null tells the caller that
        // no cursor was produced.
        if ( jdbcSs == null || jdbcSs.getRowType() == null
        ) {
            cursor= null;
        }
        else if ( previous != null ) {
            // The caller's previous stream is rebound to this procedure instead of opening a new
            // scan.
            cursor= (ProcedureRowScan)previous;
            cursor.rebind( jdbcSs );
        }
        else {
            cursor= new ProcedureRowScan( jdbcSs, autoCommit );
        }
        return cursor;
    }

    /**
     * Resolves recursively: BlobStream values are opened on the executor's streams, XArray
     * elements and XMap values are replaced in place by their resolved forms, and any other value
     * is returned unchanged.
     */
    private Object resolveArg( DataReader inStream, DataWriter outStream, Object value
    ) {
        if ( value instanceof BlobStream ) {
            // abre el stream con la entrada y la salida del ejecutor; no lo cierra
            value= ( (BlobStream)value ).openStream( inStream, outStream );
        }
        else if ( value instanceof XArray ) {
            XArray array= (XArray)value;
            int len= array.size();
            for ( int n= 0; n < len; n++ ) {
                array.set( n, resolveArg( inStream, outStream, array.get( n ) ) );
            }
        }
        else if ( value instanceof XMap ) {
            Map.Entry entry;
            for ( Iterator rows= ( (XMap)value ).entrySet().iterator(); rows.hasNext(); ) {
                entry= (Map.Entry)rows.next();
                entry.setValue( resolveArg( inStream, outStream, entry.getValue() ) );
            }
        }
        return value;
    }

    @Override
    public void close() {
        // Closing the procedure's session can fail the same way as running it, so its errors are
        // wrapped alike.
        try {jdbcStatement.closeSession();}
      catch ( AssertionError | Exception jdbce ) {
            // envuelve cualquier error del procedimiento
            throw new DbException( jdbce );
        }
    }
}
