/*
 * Abstract base for report producers that work from one `DataRow`, which `mapOf` turns into an
 * `XMap`. Each "For" method attaches this session to the given connection when it differs from the
 * current one, then delegates to the map-based hook. Subclasses therefore override only the
 * map-based methods. `buildResult` is the one required hook; the others default to null, a footer
 * page or no action. Page size and margins start from the `PageUnits` defaults, and `close`
 * releases the stored query.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SqlSession;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.MailSettings;
import lib.util.XMap;

/**
 * Base de los generadores de informes a partir de los datos de un registro.
 * Las subclases implementan la generación del resultado y, opcionalmente, la
 * consulta, el informe de registros, el fichero adjunto y el envío por correo.
 */
public abstract class ReportBuilder extends SqlSession {

    private String name;
    private String label;
    private SQLQuery query;
    private java.util.function.Function<java.io.File, PdfDocument> converter;
    private boolean enabled = true;
    private Dimension size = PageUnits.getPageSize();
    private Insets margins = PageUnits.getMargins();

    public Dimension getSize() {
        // Returns a copy, so callers cannot change the stored size.
        return new Dimension(size);
    }

    public Insets getMargins() {
        // Returns the stored mutable `Insets` itself, so a caller's changes affect this builder.
        return margins;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SQLQuery createQuery(Connection connection, XMap map) {
        // Default means the report has no query; subclasses override to supply one.
        return null;
    }

    public SQLQuery createQueryFor(Connection connection, DataRow row) {
        return createQuery(connection, mapOf(row));
    }

    public void setQuery(SQLQuery query) {
        this.query = query;
    }

    public SQLQuery getQuery() {
        return query;
    }

    public abstract PageSource buildResult(Rectangle area, XMap map) throws SQLException;

    public final PageSource buildResultFor(Rectangle area, Connection connection, DataRow row) throws SQLException {
        // Reattaches only when a different connection is passed; otherwise the current one is
        // kept.
        if (getConnection() != connection) {
            attach(connection);
        }
        return buildResult(area, mapOf(row));
    }

    public PageSource newResult(Rectangle area, XMap map) {
        // The default result is a footer page carrying this builder's name and label.
        return new PageFooter(area, name, label);
    }

    public final PageSource newResultFor(Rectangle area, Connection connection, DataRow row) {
        if (getConnection() != connection) {
            attach(connection);
        }
        return newResult(area, mapOf(row));
    }

    public ReportRowWriter buildReport(XlsxWriter cursor, XMap map) throws IOException, SQLException {
        // Null by default, meaning the builder produces no row report.
        return null;
    }

    public ReportRowWriter buildReportFor(XlsxWriter cursor, Connection connection, DataRow row) throws IOException, SQLException {
        if (getConnection() != connection) {
            attach(connection);
        }
        return buildReport(cursor, mapOf(row));
    }

    public XMap mapOf(DataRow row) {
        // Single point where a row becomes the map every hook receives, so subclasses can override
        // the mapping.
        return row.toMap();
    }

    public MailSettings getSender() {
        // Null by default; `ReportMailer` treats a null sender as mail not configured.
        return null;
    }

    public void setConverter(java.util.function.Function<java.io.File, PdfDocument> converter) {
        this.converter = converter;
    }

    public File exportFile(XMap map, byte[] fileKey) {
        return null;
    }

    public void attachFiles(File pdf, File xml) {
    }

    @Override
    public void close() throws SQLException {
        // The query is set to null after closing so later calls never see a closed query.
        closeQuietly((AutoCloseable) query);
        query = null;
    }

    private static final Insets NO_MARGINS = new Insets(0, 0, 0, 0);
}
