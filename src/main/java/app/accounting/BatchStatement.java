package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Sentencia de lote: lee del flujo de entrada un árbol de sentencias y reúne
 * los tokens de parámetro (SqlToken.PARAM). En cada ejecución recibe sus valores,
 * los enlaza a esos tokens y ejecuta el árbol.
 */
public final class BatchStatement extends StatementRunner {
    /**
     * Holds the statement tree read once at construction; every execution runs this same tree with
     * new parameter values.
     */
    private final XArray parseTree;
    /**
     * PARAM tokens in the order they appear in a depth-first walk of the tree; a parameter
     * number n binds to element n-1.
     */
    private final ArrayList stringParams= new ArrayList();

    public BatchStatement( WeakReference sessionRef, DataReader inStream
    ) throws IOException {
        super( sessionRef, inStream );
        parseTree= ArrayCodec.readArray( inStream );
        collectStringParams( parseTree );
    }

    /**
     * Depth-first walk: nested XArrays are descended, and every other entry must be a SqlToken or
     * the cast fails.
     */
    private void collectStringParams( XArray sublist ) {
        for ( Iterator it= sublist.iterator(); it.hasNext(); ) {
            Object entry= it.next();
            if ( entry instanceof XArray ) {
                collectStringParams( (XArray)entry );
            }
            else {
                SqlToken token= (SqlToken)entry;
                if ( token.getCode() == SqlToken.PARAM ) { stringParams.add( token ); }
            }
        }
    }

  //--------------------------------------

    @Override
    public int execute( DataReader inStream, DataWriter outStream ) throws IOException {
        // Parameters are bound before anything else, so both the cursor path and a full tree run
        // see this call's values.
        readParams( inStream );
        try {
            if ( cursor != null ) {
                // A null result means 0, an Integer is returned as is, and any other result
                // becomes the current stream, with -1 returned.
                Object result= cursor.execute( inStream, outStream, current );
                if ( result == null ) {return 0;}
                if ( result instanceof Integer ) {return ((Integer)result).intValue();}
                current= (BaseStream)result;
                return -1;
            }
            if ( current != null && current.isOpen() && ! current.hasRows() ) {
                // el cursor abierto se refresca y se devuelve el control
                ((BaseCursor)current).refresh();
                return -1;
            }
        }
      catch ( StatementClosedException ignore ) {
        }
        // Reached when there is no cursor, when the current stream has rows or is closed, or when
        // the statement was closed.
        return executeStatements( inStream, outStream, parseTree );
    };

    private void readParams( DataReader inStream ) throws IOException {
        int paramCount= inStream.readUnsignedByte(),
            paramNumber, idx= 0;
        Object paramValue;
        while ( idx < paramCount ) {
            // Parameter numbers are 1-based and unsigned bytes, so 0 or a number above the
            // collected count fails on the list lookup.
            paramNumber= inStream.readUnsignedByte();
            paramValue= inStream.readObject();
            ((SqlToken)stringParams.get( paramNumber - 1 )).setObject( paramValue );
            idx++;
        }
    }
}
