/*
 * Builds one report into a temporary PDF, optionally with a certificate and private key taken from
 * a supplied key store, and returns it as a row; public methods also let other code run the export
 * directly and reach the report's sender and files. On the worker side processArray unpacks a
 * procedure id, its parameters and an optional key store, encoded password and flag, then
 * writeSigned clears earlier state, attaches the procedure, opens the writer and renders every
 * page through a page cache. The writer is closed after rendering but kept in pdfWriter, so
 * getFile and prepareFileRow still find the file. fetchRow returns the prepared row once, and
 * close releases the stream and procedure and deletes the file.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.ByteXorCodec;
import lib.util.Diagnostics;
import lib.util.MailSettings;
import lib.util.XArray;
import lib.util.XMap;
import lombok.SneakyThrows;

public class SignedPdfExport extends DatabaseCopier {

	private static final SQLRowType ROW_TYPE;

	static {
		// Create type.
		ROW_TYPE = new SQLRowType();
		ROW_TYPE.add("FILESIZE", Types.INTEGER);
		ROW_TYPE.add("FILEBLOB", Types.BLOB);
	}

// Fields

	private ReportBuilder reportSource;

	/** Cliente: Receptor del informe firmado. */
	private PdfDocument pdfWriter;

	/** Cliente: memoria temporal con el PDF generado. */
	private InputStream fileStream;

	/** Cliente: indica si hay una fila pendiente de devolver. */
	private boolean fileReady;

	/** Cliente: datos a devolver en la consulta. */
	private final SQLRow row = new SQLRow(ROW_TYPE);

// Methods

	@Override public SQLRowType rowType(XArray data) {
		// See PdfFileExport.rowType
		return data.get(0) == null ? ROW_TYPE : messageType;
	}

	@SuppressWarnings("unchecked")
	@Override public void processArray(XArray request) throws SQLException {
		try {
			if (isWorker()) {
				assert request.size() == 1;
				Iterator<Object> i = ((XArray) request.get(0)).iterator();
				// The first element names the procedure to create; the second is its parameter
				// map.
				ReportBuilder source = (ReportBuilder) createProcedure((String) i.next());
				XMap param = (XMap) i.next();

				byte[] store = null, key = null;
				boolean closed = false;

				// The key store, encoded password and flag come together as three trailing
				// elements or not at all.
				if (i.hasNext()) {
					store = (byte[]) i.next();
					key = (byte[]) i.next();
					closed = (Boolean) i.next();
					assert !i.hasNext();
					}

				// On the worker this only writes the file; the row is built by prepareFileRow on the
				// other side of the copier.
				writeSigned(source, param, store, key, closed);

			} else prepareFileRow();
		} catch (Exception e) {
			throw Diagnostics.toSQLException(e); }
		}

	/** Genera el fichero PDF firmado.
	 *
	 */
	public void writeSigned(ReportBuilder source, XMap param, byte[] store, byte[] key, boolean closed) throws IOException, SQLException {

		// Load parameters and generate pages.
		close();
		// close runs first, so a repeated call discards the previous stream, procedure and
		// temporary file before building a new one.
		this.reportSource = attachSource(source);
		// Page size and margins come from the report procedure itself.
		Dimension page = this.reportSource.getSize();
		Insets margin = this.reportSource.getMargins();

		// Create PDF file.
		Rectangle region = new Rectangle(0, 0, page.width - margin.left - margin.right, page.height - margin.top - margin.bottom);

		this.pdfWriter = createSignedWriter(page, margin, store, key, closed);

		try {
			// The writer is closed even when rendering fails; the field keeps it so the file stays
			// reachable until close.
			renderPages(param, region); } finally {
			this.pdfWriter.close(); }
		}

	private ReportBuilder attachSource(ReportBuilder ps) {
		// A procedure without a connection is attached to this copier; one already bound must use
		// this copier's connection, otherwise an AssertionError is thrown.
		if (ps.getConnection() == null) {
			ps.attach(this); }
		else if (ps.getConnection() != getConnection()) throw new AssertionError();
		return ps;
		}

	private PdfDocument createSignedWriter(Dimension page, Insets margin, byte[] store, byte[] key, boolean closed) throws IOException {

		// Get certificate and its private key.
		KeyStoreCredentials id = loadKeyStore(store, toPasswordChars(key));

		// With no key store, loadKeyStore returns null, so both the certificate and the private
		// key passed to the writer are null.
		X509Certificate certificate = getCertificate(id);
		PrivateKey privateKey = getPrivateKey(id);

		// Create PDF file.
		File file = File.createTempFile("inf_", ".pdf");
		PdfDocument document;

		document = new PdfDocument(file, privateKey, certificate, closed);
		document.setPageSize(page);
		document.setMargins(margin);

		return document;
		}

	private char[] toPasswordChars(byte[] key) {
		// The password bytes are turned into text by ByteXorCodec; a null result gives a null char
		// array.
		String key0 = ByteXorCodec.decode(key);
		return key0 == null ? null : key0.toCharArray();
		}

	@SneakyThrows
	private KeyStoreCredentials loadKeyStore(byte[] store, char[] key) {

		// Get certificate and its private key.
		if (store == null) return null;

		// Load key store.
		try {
			// Any failure, AssertionError included, becomes an access-denied SQLException carrying
			// the original text and stack trace; SneakyThrows lets it pass without a throws
			// clause.
			return new KeyStoreCredentials(store, key);

		} catch (AssertionError | Exception e) {
			SQLException denied = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n"
			 + "#StackTrace#\n" + e.toString());
			denied.setStackTrace(e.getStackTrace());
			throw denied; }
		}

	private X509Certificate getCertificate(KeyStoreCredentials id) {
		return id == null ? null : id.getCertificate();
		}

	private PrivateKey getPrivateKey(KeyStoreCredentials id) {
		return id == null ? null : id.getPrivateKey();
		}

	private void renderPages(XMap param, Rectangle region) throws SQLException {
		try {
			// A procedure with no name takes the CABECERA parameter as its name.
			if (this.reportSource.getName() == null) {
				this.reportSource.setName(param.getString("CABECERA")); }

			writeQueryRows(param);
			// When the procedure supplies a rule layout, the content is laid out within the bounds
			// it reports.
			PageSource rule = this.reportSource.newResult(region, param);
			region = rule == null ? region : rule.getBoundsCopy();
			PageSource content = this.reportSource.buildResult(region, param);
			// Content pages are loaded into a PageCache up front, with a callback that does
			// nothing.
			PageCache pages = new PageCache(content, true);

			try {
				pages.loadPages(x -> {});

				if (rule != null) {
					// After loading, the rule layout receives the cache's page index before any
					// page is painted.
					rule.setPageIndex(pages.getPageIndex()); }

				// Pages are painted from number 1 until renderPage finds no page.
				for (int p = 1; renderPage(pages, rule, p); p++);

			} finally {
				// The cache is released and the procedure closed even if painting fails.
				pages.release(); }

		} finally {
			this.reportSource.close(); }
		}

	private void writeQueryRows(XMap param) throws SQLException {
		SQLQuery query = this.reportSource.createQuery(getConnection(), param);
		if (query == null) return;
		// Rows are fetched one at a time, and only their first column is sent to reportStep.
		query.setFetchSize(1);
		query.run();

		// Report each returned row.
		while (query.hasNext()) {
			reportStep(query.getString(1));
			query.next();
			}

		// The builder's own query stays open for it; any other query is closed here.
		if (query != this.reportSource.getQuery()) query.close();
		}

	private boolean renderPage(PageSource pages, PageSource rule, int page) throws SQLException {
		reportCount("Página", page);
		InsetBox stack = pages.pageAt(page);
		// A missing page ends the loop in renderPages.
		if (stack == null) return false;

		Orientation orientation = Orientation.forPdf();
		Graphics2D g = this.pdfWriter.newPage();

		// The rule page is painted before the content so the content lands on top.
		if (rule != null) {
			InsetBox box = rule.pageAt(page);
			if (box != null) {
				Block.paintChild(orientation, g, box); }
			}

		Block.paintChild(orientation, g, stack);
		g.dispose();
		return true;
		}

	private void prepareFileRow() throws FileNotFoundException, SQLException {

		// A second call fails, so the file is streamed at most once per instance.
		if (this.fileStream != null) throw new SQLException("Ya se ha leído el fichero PDF.");
		File file = this.pdfWriter.getFile();
		this.fileStream = new FileInputStream(file);

		// Create message.
		this.row.setNulls();
		// The file length is narrowed to int to fit the INTEGER column.
		this.row.set("FILESIZE", Integer.valueOf((int) file.length()));
		this.row.set("FILEBLOB", this.fileStream);
		// Leaves the row pending for the next fetchRow.
		this.fileReady = true;
		}

	@Override public SQLRow fetchRow() {
		// See PdfFileExport.fetchRow
		boolean reading = this.fileReady;
		// Clearing the flag first makes every later call return null, ending the result after one
		// row.
		this.fileReady = false;
		return reading ? this.row : null;
		}

	/**
	 * These accessors delegate to reportSource or pdfWriter, so they need writeSigned to have set
	 * those fields and close not to have cleared them.
	 */
	public MailSettings getSender() {
		return this.reportSource.getSender();
		}

	public File getFile() {
		return this.pdfWriter.getFile();
		}

	/**
	 * Delegates to the procedure's exportFile with the given parameters and bytes.
	 */
	public File fileFor(XMap param, byte[] file) {
		return this.reportSource.exportFile(param, file);
		}

	/**
	 * Delegates to attachFiles on the procedure.
	 */
	public void replaceFile(File secondary, File body) {
		this.reportSource.attachFiles(secondary, body);
		}

	@Override public void close() throws SQLException {
		// Close streams.
		try (InputStream stream = this.fileStream) {
			// The empty try-with-resources only closes the procedure; a null resource, such as a
			// stream never opened, is skipped by the language.
			if (this.reportSource != null) {
				try (ReportBuilder resource = this.reportSource) {
					} }

		} catch (IOException e) {
			throw Diagnostics.toSQLException(e);

		} finally {
			// Fields are cleared and the temporary file is deleted even when closing the stream or
			// the procedure fails.
			this.fileStream = null;
			this.reportSource = null;

			// Delete output.
			if (this.pdfWriter != null) {
				File file = this.pdfWriter.getFile();
				// The field is cleared before deletion, so a repeated close does not delete again.
				this.pdfWriter = null;
				FileUtils.delete(file);
				}
			}

		}

}
