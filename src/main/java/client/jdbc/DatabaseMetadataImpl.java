package client.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * What a BD4 connection tells about itself: its URL and user, the driver, and the transaction
 * model (read-uncommitted, with savepoints). Catalog queries go through SYS.TABLES and SYS.COLUMNS
 * instead, so the catalog methods are not supported.
 */
final class DatabaseMetadataImpl implements DatabaseMetaData {
    /**
     * This connection is the only state. URL, user and the read-only flag are read from it on each
     * call and never cached.
     */
    private final ClientConnection connection;

    DatabaseMetadataImpl(ClientConnection connection) {
        this.connection = connection;
    }

    /**
     * The connection this object was created for.
     */
    @Override public Connection getConnection() { return connection; }
    @Override public String getURL() { return connection.getSession().getUrl(); }
    @Override public String getUserName() { return connection.getSession().getUser(); }
    /**
     * Follows the connection's current state, so no new metadata object is needed after it
     * changes.
     */
    @Override public boolean isReadOnly() { return connection.isReadOnly(); }
    /**
     * Constant name. getDatabaseProductVersion below throws, so the name is all this object
     * reports about the server.
     */
    @Override public String getDatabaseProductName() { return "BD4"; }
    /**
     * The class name of XDriver, so renaming that class changes this answer.
     */
    @Override public String getDriverName() { return XDriver.class.getName(); }
    @Override public int getDriverMajorVersion() { return 1; }
    @Override public int getDriverMinorVersion() { return 1; }
    /**
     * Built from the two numbers above, giving "1.1". Change those, not this expression.
     */
    @Override public String getDriverVersion() { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
    @Override public int getJDBCMajorVersion() { return 4; }
    @Override public int getJDBCMinorVersion() { return 0; }
    @Override public boolean supportsTransactions() { return true; }
    /**
     * Read-uncommitted is both the default and the only accepted level. A request for
     * READ_COMMITTED or anything stronger answers false on the next line.
     */
    @Override public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_UNCOMMITTED; }
    @Override public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_READ_UNCOMMITTED; }
    @Override public boolean supportsSavepoints() { return true; }
    /**
     * Cursors are reported as held over commit.
     */
    @Override public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Only forward-only result sets are reported; both scrollable types answer false.
     */
    @Override public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
    /**
     * The one accepted pair is forward-only with read-only. An updatable forward-only result set
     * answers false too.
     */
    @Override public boolean supportsResultSetConcurrency(int type, int concurrency) { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    @Override public boolean supportsGetGeneratedKeys() { return false; }
    @Override public boolean supportsBatchUpdates() { return false; }
    /**
     * Answers true, while getProcedures and getProcedureColumns below throw, so procedures cannot
     * be listed through this object.
     */
    @Override public boolean supportsStoredProcedures() { return true; }
    /**
     * Answers false for every interface, in line with unwrap, which always throws.
     */
    @Override public boolean isWrapperFor(Class iface) { return false; }

    // Label of the calling method, used as the message of unsupported-feature exceptions.
    private static SQLFeatureNotSupportedException unsupported() {
        // Frame 0 is this helper and frame 1 is the overridden method that called it, so the
        // message reads, for example, "XDatabaseMetaData.getTables". This holds only while every
        // method calls this helper directly. A helper in between would be named instead. Overloads
        // share a message: both getSchemas variants give "XDatabaseMetaData.getSchemas". A JVM may
        // omit stack frames, and then the name can belong to another frame or the index can fall
        // outside the array.
        return new SQLFeatureNotSupportedException("XDatabaseMetaData." + new Exception().getStackTrace()[1].getMethodName());
    }

    // Catalog queries and the other capabilities are not supported.
    @Override public boolean allProceduresAreCallable() throws SQLException { throw unsupported(); }
    @Override public boolean allTablesAreSelectable() throws SQLException { throw unsupported(); }
    @Override public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported(); }
    @Override public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported(); }
    @Override public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported(); }
    @Override public boolean deletesAreDetected(int value) throws SQLException { throw unsupported(); }
    @Override public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported(); }
    @Override public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported(); }
    @Override public ResultSet getAttributes(String catalog, String schema, String name, String column) throws SQLException { throw unsupported(); }
    @Override public ResultSet getBestRowIdentifier(String catalog, String schema, String name, int scope, boolean approximate) throws SQLException { throw unsupported(); }
    @Override public String getCatalogSeparator() throws SQLException { throw unsupported(); }
    @Override public String getCatalogTerm() throws SQLException { throw unsupported(); }
    @Override public ResultSet getCatalogs() throws SQLException { throw unsupported(); }
    @Override public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    @Override public ResultSet getColumnPrivileges(String catalog, String schema, String name, String column) throws SQLException { throw unsupported(); }
    @Override public ResultSet getColumns(String catalog, String schema, String name, String column) throws SQLException { throw unsupported(); }
    @Override public ResultSet getCrossReference(String catalog, String schema, String name, String column, String foreignSchema, String foreignTable) throws SQLException { throw unsupported(); }
    @Override public int getDatabaseMajorVersion() throws SQLException { throw unsupported(); }
    @Override public int getDatabaseMinorVersion() throws SQLException { throw unsupported(); }
    @Override public String getDatabaseProductVersion() throws SQLException { throw unsupported(); }
    @Override public ResultSet getExportedKeys(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public String getExtraNameCharacters() throws SQLException { throw unsupported(); }
    @Override public ResultSet getFunctionColumns(String catalog, String schema, String name, String column) throws SQLException { throw unsupported(); }
    @Override public ResultSet getFunctions(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public String getIdentifierQuoteString() throws SQLException { throw unsupported(); }
    @Override public ResultSet getImportedKeys(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public ResultSet getIndexInfo(String catalog, String schema, String name, boolean unique, boolean approximate) throws SQLException { throw unsupported(); }
    @Override public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxCatalogNameLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxCharLiteralLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxColumnNameLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported(); }
    @Override public int getMaxColumnsInIndex() throws SQLException { throw unsupported(); }
    @Override public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported(); }
    @Override public int getMaxColumnsInSelect() throws SQLException { throw unsupported(); }
    @Override public int getMaxColumnsInTable() throws SQLException { throw unsupported(); }
    @Override public int getMaxConnections() throws SQLException { throw unsupported(); }
    @Override public int getMaxCursorNameLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxIndexLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxProcedureNameLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxRowSize() throws SQLException { throw unsupported(); }
    @Override public int getMaxSchemaNameLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxStatementLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxStatements() throws SQLException { throw unsupported(); }
    @Override public int getMaxTableNameLength() throws SQLException { throw unsupported(); }
    @Override public int getMaxTablesInSelect() throws SQLException { throw unsupported(); }
    @Override public int getMaxUserNameLength() throws SQLException { throw unsupported(); }
    @Override public String getNumericFunctions() throws SQLException { throw unsupported(); }
    @Override public ResultSet getPrimaryKeys(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public ResultSet getProcedureColumns(String catalog, String schema, String name, String column) throws SQLException { throw unsupported(); }
    @Override public String getProcedureTerm() throws SQLException { throw unsupported(); }
    @Override public ResultSet getProcedures(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public ResultSet getPseudoColumns(String catalog, String schema, String name, String column) throws SQLException { throw unsupported(); }
    @Override public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
    @Override public String getSQLKeywords() throws SQLException { throw unsupported(); }
    @Override public int getSQLStateType() throws SQLException { throw unsupported(); }
    @Override public String getSchemaTerm() throws SQLException { throw unsupported(); }
    @Override public ResultSet getSchemas() throws SQLException { throw unsupported(); }
    @Override public ResultSet getSchemas(String catalog, String schema) throws SQLException { throw unsupported(); }
    @Override public String getSearchStringEscape() throws SQLException { throw unsupported(); }
    @Override public String getStringFunctions() throws SQLException { throw unsupported(); }
    @Override public ResultSet getSuperTables(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public ResultSet getSuperTypes(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public String getSystemFunctions() throws SQLException { throw unsupported(); }
    @Override public ResultSet getTablePrivileges(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public ResultSet getTableTypes() throws SQLException { throw unsupported(); }
    @Override public ResultSet getTables(String catalog, String schema, String name, String[] types) throws SQLException { throw unsupported(); }
    @Override public String getTimeDateFunctions() throws SQLException { throw unsupported(); }
    @Override public ResultSet getTypeInfo() throws SQLException { throw unsupported(); }
    @Override public ResultSet getUDTs(String catalog, String schema, String name, int[] types) throws SQLException { throw unsupported(); }
    @Override public ResultSet getVersionColumns(String catalog, String schema, String name) throws SQLException { throw unsupported(); }
    @Override public boolean insertsAreDetected(int value) throws SQLException { throw unsupported(); }
    @Override public boolean isCatalogAtStart() throws SQLException { throw unsupported(); }
    @Override public boolean locatorsUpdateCopy() throws SQLException { throw unsupported(); }
    @Override public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported(); }
    @Override public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported(); }
    @Override public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported(); }
    @Override public boolean nullsAreSortedHigh() throws SQLException { throw unsupported(); }
    @Override public boolean nullsAreSortedLow() throws SQLException { throw unsupported(); }
    @Override public boolean othersDeletesAreVisible(int value) throws SQLException { throw unsupported(); }
    @Override public boolean othersInsertsAreVisible(int value) throws SQLException { throw unsupported(); }
    @Override public boolean othersUpdatesAreVisible(int value) throws SQLException { throw unsupported(); }
    @Override public boolean ownDeletesAreVisible(int value) throws SQLException { throw unsupported(); }
    @Override public boolean ownInsertsAreVisible(int value) throws SQLException { throw unsupported(); }
    @Override public boolean ownUpdatesAreVisible(int value) throws SQLException { throw unsupported(); }
    @Override public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported(); }
    @Override public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported(); }
    @Override public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported(); }
    @Override public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported(); }
    @Override public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported(); }
    @Override public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported(); }
    @Override public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported(); }
    @Override public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsColumnAliasing() throws SQLException { throw unsupported(); }
    @Override public boolean supportsConvert() throws SQLException { throw unsupported(); }
    @Override public boolean supportsConvert(int value, int other) throws SQLException { throw unsupported(); }
    @Override public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported(); }
    @Override public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported(); }
    @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported(); }
    @Override public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported(); }
    @Override public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported(); }
    @Override public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported(); }
    @Override public boolean supportsFullOuterJoins() throws SQLException { throw unsupported(); }
    @Override public boolean supportsGroupBy() throws SQLException { throw unsupported(); }
    @Override public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported(); }
    @Override public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported(); }
    @Override public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported(); }
    @Override public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported(); }
    @Override public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported(); }
    @Override public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported(); }
    @Override public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    @Override public boolean supportsMultipleOpenResults() throws SQLException { throw unsupported(); }
    @Override public boolean supportsMultipleResultSets() throws SQLException { throw unsupported(); }
    @Override public boolean supportsMultipleTransactions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsNamedParameters() throws SQLException { throw unsupported(); }
    @Override public boolean supportsNonNullableColumns() throws SQLException { throw unsupported(); }
    @Override public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported(); }
    @Override public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported(); }
    @Override public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported(); }
    @Override public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported(); }
    @Override public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported(); }
    @Override public boolean supportsOuterJoins() throws SQLException { throw unsupported(); }
    @Override public boolean supportsPositionedDelete() throws SQLException { throw unsupported(); }
    @Override public boolean supportsPositionedUpdate() throws SQLException { throw unsupported(); }
    /**
     * Throws for every holdability, including the HOLD_CURSORS_OVER_COMMIT that
     * getResultSetHoldability returns.
     */
    @Override public boolean supportsResultSetHoldability(int value) throws SQLException { throw unsupported(); }
    @Override public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSelectForUpdate() throws SQLException { throw unsupported(); }
    @Override public boolean supportsStatementPooling() throws SQLException { throw unsupported(); }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported(); }
    @Override public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported(); }
    @Override public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported(); }
    @Override public boolean supportsUnion() throws SQLException { throw unsupported(); }
    @Override public boolean supportsUnionAll() throws SQLException { throw unsupported(); }
    /**
     * Throws for every interface, including DatabaseMetaData itself, so this object cannot be
     * unwrapped.
     */
    @Override public Object unwrap(Class iface) throws SQLException { throw unsupported(); }
    @Override public boolean updatesAreDetected(int value) throws SQLException { throw unsupported(); }
    @Override public boolean usesLocalFilePerTable() throws SQLException { throw unsupported(); }
    @Override public boolean usesLocalFiles() throws SQLException { throw unsupported(); }
}
