/*
 * Callback producing an SQLQuery that may throw SQLException.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.sql.SQLException;

interface QueryProvider {
    SQLQuery run() throws SQLException;
}
