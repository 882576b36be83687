/*
 * Gives scripts run by ScriptRunner access to a database. registerFunctions binds script-callable
 * names to private methods. Those methods check argument counts, then either forward to the
 * current SqlSession or build SQLRow and SQLQuery objects directly. The session starts as a
 * DirectDbState and becomes a FallbackDbState only when currentState is called and the script has
 * no "next" function. Checked exceptions are rethrown as unchecked ones through Diagnostics.
 * Connections opened by URL are kept so that close can shut them.
 */
package client.jdbc;

import app.accounting.ScriptRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import lib.util.Diagnostics;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class ScriptJdbcBridge extends ScriptRunner implements AutoCloseable {

    /**
     * Every bridged function reads this field directly rather than through currentState, so they
     * only see the fallback session once currentState has run.
     */
    private SqlSession state = new DirectDbState(this);
    /**
     * Holds only connections opened by getConnection with a URL. The session's own connection,
     * returned when no arguments are given, is never added here and so close does not touch it.
     */
    private ArrayList connections = new ArrayList();

    // Falls back to another session when the script has no "next" function.
    public SqlSession currentState() {
        // The instanceof test limits the swap to at most once, because later calls already find a
        // FallbackDbState.
        if (this.state instanceof DirectDbState && !hasFunction("next")) {
            this.state = new FallbackDbState(this);
        }
        return this.state;
    }

    @Override
    protected void registerFunctions() {
        super.registerFunctions();
        // Each lambda passes the raw argument array on or ignores it. Arity and type checks happen
        // in the target method, so a wrong argument type shows up as a ClassCastException from the
        // casts there.
        addFunction("getConnection", (var args) -> getConnection(args));
        addFunction("createStatement", (var args) -> createStatement());
        addFunction("prepareStatement", (var args) -> prepareStatement(args));
        addFunction("clear", (var args) -> clear(args));
        addFunction("commit", (var args) -> commit());
        addFunction("rollback", (var args) -> rollback());
        addFunction("sudoBegin", (var args) -> sudoBegin(args));
        addFunction("sudoEnd", (var args) -> sudoEnd(args));
        addFunction("newXArray", (var args) -> new XArray());
        addFunction("newSQLRowType", (var args) -> new SQLRowType());
        addFunction("newSQLRow", (var args) -> newSQLRow(args));
        addFunction("setReturnRowType", (var args) -> setReturnRowType(args));
        addFunction("newReturnRow", (var args) -> newReturnRow(args));
        addFunction("newQuery", (var args) -> newQuery(args));
        addFunction("newSQLQuery", (var args) -> newSQLQuery(args));
    }

    @Override
    protected void registerClasses() {
        super.registerClasses();
        // Scripts see these classes as named constants, for example to read JDBC type codes from
        // Types.
        setConstant("Types", Types.class);
        setConstant("XDate", XDate.class);
        setConstant("XTime", XTime.class);
    }

    /**
     * The argument count picks the overload: none returns the session's connection, one opens by
     * URL, two adds a user and three adds an options string. With four or more arguments, the
     * first three are still cast before the count error is thrown.
     */
    private Connection getConnection(Object[] args) {
        if (args.length == 0) {
            return this.state.getConnection();
        }
        try {
            var url = (String) args[0];
            if (args.length == 1) {
                var connection = this.state.openConnection(url);
                this.connections.add(connection);
                return connection;
            }
            var user = (String) args[1];
            if (args.length == 2) {
                var connection = this.state.openConnectionWithCredentials(url, user);
                this.connections.add(connection);
                return connection;
            }
            var options = (String) args[2];
            if (args.length == 3) {
                var connection = this.state.openConnectionWithOptions(url, user, options);
                this.connections.add(connection);
                return connection;
            }
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
        throw new RuntimeException("La función 'getConnection' acepta entre 0 y 3 parámetros.");
    }

    private Statement createStatement() {
        try {
            return this.state.createStatement();
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    private Statement prepareStatement(Object[] args) {
        if (args.length != 1) {
            throw new RuntimeException("La función 'prepareStatement' sólo admite un parámetro.");
        }
        // The call sits outside a try because prepare does not throw a checked SQLException,
        // unlike the other session calls here.
        return this.state.prepare((String) args[0]);
    }

    // Closes the given resource.
    private Object clear(Object[] args) {
        if (args.length != 1) {
            throw new RuntimeException("La función 'clear' sólo admite un parámetro.");
        }
        // The empty try-with-resources body exists only to trigger close. A null argument passes
        // the cast and is skipped, since try-with-resources does not close null resources.
        try (var c = (AutoCloseable) args[0];) {
        } catch (Exception e) {
            throw Diagnostics.toRuntimeException(e);
        }
        return null;
    }

    private Object commit() {
        try {
            // The call goes to whichever session is active at call time, direct or fallback.
            this.state.commit();
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
        return null;
    }

    private Object rollback() {
        try {
            this.state.rollback();
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
        return null;
    }

    private Object sudoBegin(Object[] args) {
        try {
            // The number of arguments selects the sudoBegin variant: none, one name, or two
            // alternative names. Scripts are expected to call sudoEnd with the same shape to
            // end it.
            switch (args.length) {
                case 0:
                    this.state.sudoBegin();
                    return null;
                case 1:
                    this.state.sudoBeginFor((String) args[0]);
                    return null;
                case 2:
                    this.state.sudoBeginForEither((String) args[0], (String) args[1]);
                    return null;
                default:
                    throw new RuntimeException("La función 'sudoBegin' acepta entre 0 y 3 parámetros.");
            }
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    private Object sudoEnd(Object[] args) {
        try {
            switch (args.length) {
                case 0:
                    this.state.sudoEnd();
                    return null;
                case 1:
                    this.state.sudoEndFor((String) args[0]);
                    return null;
                case 2:
                    this.state.sudoEndForEither((String) args[0], (String) args[1]);
                    return null;
                default:
                    throw new RuntimeException("La función 'sudoEnd' acepta entre 0 y 3 parámetros.");
            }
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    private Object newSQLRow(Object[] args) {
        try {
            switch (args.length) {
                case 1: {
                    // With one argument, an SQLRowType builds a row from that type; any other
                    // value must be an SQLRow that the new row is built from.
                    return args[0] instanceof SQLRowType ? new SQLRow((SQLRowType) args[0]) : new SQLRow((SQLRow) args[0]);
                }
                case 2: {
                    // With two arguments, the first is always the row type. The second is used as
                    // a ResultSet if it is one, and otherwise must be an SQLQuery.
                    return args[1] instanceof ResultSet ? new SQLRow((SQLRowType) args[0], (ResultSet) args[1]) : new SQLRow((SQLRowType) args[0], (SQLQuery) args[1]);
                }
                default:
                    throw new RuntimeException("El constructor de 'SQLRow'acepta 1 ó 2 parámetros.");
            }
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    private Object setReturnRowType(Object[] args) {
        // The session must implement RowTypedSession or this cast throws ClassCastException.
        // args[0] is read without a length check, so a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        var state = (RowTypedSession)this.state;
        // An SQLRowType is installed as given; any other argument is cast to String and passed to
        // defineRowTypes.
        if (args[0] instanceof SQLRowType) {
            state.setRowType((SQLRowType) args[0]);
        } else {
            state.defineRowTypes((String) args[0]);
        }
        return null;
    }

    private Object newReturnRow(Object[] args) {
        var state = (RowTypedSession)this.state;
        switch (args.length) {
            case 0:
                // With no argument, the session picks the row through newRow; with one, the given
                // SQLRowType goes to newRowOf.
                return state.newRow();
            case 1:
                return state.newRowOf((SQLRowType) args[0]);
            default:
                throw new RuntimeException("La función 'newReturnRow' acepta 1 parámetro opcional.");
        }
    }

    private Object newQuery(Object[] args) {
        try {
            return this.state.createQuery((String) args[0]);
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    private Object newSQLQuery(Object[] args) {
        try {
            // Unlike newQuery, which goes through the session, this builds the query on a
            // connection the script supplies, such as one returned by getConnection.
            return new SQLQuery((Connection) args[0], (String) args[1]);
        } catch (SQLException e) {
            throw Diagnostics.toRuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Each close failure is swallowed so that one bad connection does not stop the rest from
        // closing. The list is not cleared, so a second close call walks over the same connections
        // again.
        for (var conn : this.connections) {
            try {
                ((Connection) conn).close();
            } catch (Exception ignored) {
            }
        }
    }
}
