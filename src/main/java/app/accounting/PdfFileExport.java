/*
 * Produces a PDF from one or more report procedures and returns it as a single database row. On
 * the worker side, processArray unpacks a password, a flag, a name and a list of procedure ids
 * with parameters. It then opens a temporary PDF writer, loaded with a certificate and key from
 * the PARKEYSTORE table when a password is given, and paints every page of every report into it.
 * On the other side, processArray opens the file of pdfWriter as a stream and puts its size and
 * stream into a row that fetchRow returns once. close releases the stream and deletes the
 * temporary file.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.Diagnostics;
import lib.util.XArray;
import lib.util.XMap;
import lombok.SneakyThrows;

public class PdfFileExport extends DatabaseCopier {

	/**
	 * Two-column layout of the returned row: the byte length of the PDF and its content as a
	 * stream.
	 */
	private static final SQLRowType ROW_TYPE;

	static {
		// Create type.
		ROW_TYPE = new SQLRowType();
		ROW_TYPE.add("FILESIZE", Types.INTEGER);
		ROW_TYPE.add("FILEBLOB", Types.BLOB);
		}

// Fields

	/** Cliente: Receptor del informe firmado. */
	private PdfDocument pdfWriter;

	/** Cliente: memoria temporal con el PDF generado. */
	private InputStream fileStream;

	/** Cliente: indica si hay una fila pendiente de devolver. */
	private boolean fileReady;

	/** Cliente: datos a devolver en la consulta. */
	private final SQLRow row = new SQLRow(ROW_TYPE);

// Methods

	@SuppressWarnings("unchecked")
	@Override public SQLRowType rowType(XArray params) {
		// The first parameter is itself a list; when it has entries the inherited messageType
		// describes the rows, and only an empty list selects the file row layout.
		return ((XArray) params.get(0)).size() > 0 ? messageType : ROW_TYPE;
		}

	@SuppressWarnings("unchecked")
	@Override public void processArray(XArray request) throws SQLException {
		try {
			if (isWorker()) {
				createPdf(request);

			} else prepareFileRow();
		} catch (Exception e) {
			throw Diagnostics.toSQLException(e); }
		}

	@SuppressWarnings("unchecked")
	private void createPdf(XArray request) throws SQLException {
		// The request holds one list in this order: password (null for none), the flag handed to
		// the writer, a report name, then one two-element list per report.
		assert request.size() == 1;
		Iterator<Object> i = ((XArray) request.get(0)).iterator();

		String key = (String) i.next();
		boolean signed = ((Boolean) i.next()).booleanValue();

		Dimension page = PageUnits.getPageSize();
		Insets margin = PageUnits.getMargins();
		// Drawable area inside the margins; for example a 600 by 800 page with 40 on every side
		// leaves a 520 by 720 region at origin 0,0.
		Rectangle region = new Rectangle(0, 0, page.width - margin.left - margin.right, page.height - margin.top - margin.bottom);
		// Only one PDF can be produced per instance.
		if (this.pdfWriter != null) throw new SQLException("Ya se ha creado el fichero PDF.");

		// The writer is closed when rendering ends or fails, but pdfWriter keeps pointing to it so
		// prepareFileRow and close can still reach its file.
		try (PdfDocument out = createWriter(key, signed, page, margin)) {
			this.pdfWriter = out;
			renderAll(region, i);
			}
		}

	private void renderAll(Rectangle region, Iterator<Object> i) throws SQLException {
		// This name is given to every report through setName before its query runs.
		String secret = (String) i.next();
		// Page numbers restart at one for each report.
		int page;

		while (i.hasNext()) {
			XArray item = (XArray) i.next();
			assert item.size() == 2;

			// Each report procedure is closed after its pages are painted, before the next one is
			// opened.
			try (ReportBuilder source = openTable((String) item.get(0))) {
				XMap param = (XMap) item.get(1);
				source.setName(secret);

				bindQuery(source, param);
				PageSource rule = source.newResult(region, param);
				// When the procedure supplies a rule layout, the content is laid out inside the
				// bounds that layout reports instead of the full region.
				PageSource pages = source.buildResult(rule == null ? region : rule.getBoundsCopy(), param);
				page = 1;
				while (renderPage(pages, rule, page)) page++;
				}
			}

		}

	/**
	 * SneakyThrows lets checked exceptions, such as those from temporary file creation, escape
	 * without a throws clause.
	 */
	@SneakyThrows
	private PdfDocument createWriter(String key, boolean closed, Dimension page, Insets margin) {
		PdfDocument out;

		// Certificate and private key, if a password is given.
		X509Certificate certificate = null;
		PrivateKey privateKey = null;

		// With a null password the writer gets a null certificate and a null private key.
		if (key != null) {

			// Load signing certificate.
			try (Statement command = createStatement()) {

				// Read key store.
				ResultSet rows = command.executeQuery("SELECT KEYSTORE FROM PARKEYSTORE WHERE CODIGO=1");

				// Only the key store with CODIGO 1 is read; a missing row throws, and the catch
				// below turns that into the same access-denied message.
				if (rows.next()) {
					byte[] keyStore = (byte[]) rows.getObject(1);

					// Get keys.
					KeyStoreCredentials id = new KeyStoreCredentials(keyStore, key);
					certificate = id.getCertificate();
					privateKey = id.getPrivateKey();

				} else throw new SQLException("No existe el certificado.");

			} catch (Exception e) {
				// Any failure while reading or opening the key store, including a wrong password,
				// becomes one access-denied SQLException whose text carries the original exception
				// and whose stack trace is copied from it.
				SQLException denied = new SQLException("Acceso denegado.\nCompruebe la contraseña.\n"
				 + "#StackTrace#\n" + e.toString());
				denied.setStackTrace(e.getStackTrace());
				throw denied; } }

		// The PDF goes to a new temporary file with the inf_ prefix; close deletes it.
		File file = File.createTempFile("inf_", ".pdf");
		out = new PdfDocument(file, privateKey, certificate, closed);

		out.setPageSize(page);
		out.setMargins(margin);
		return out;
		}

	private ReportBuilder openTable(String id) throws SQLException {
		// The procedure id is passed to reportStep before the procedure is created and attached to
		// this copier.
		reportStep(id);
		ReportBuilder part = (ReportBuilder) createProcedure(id);
		part.attach(this);
		return part;
		}

	private void bindQuery(ReportBuilder part, XMap param) throws SQLException {
		SQLQuery query = part.createQuery(getConnection(), param);
		if (query == null) return;
		// Rows are fetched one at a time, and only their first column is passed to reportStep; the
		// rows are not kept.
		query.setFetchSize(1);
		query.run();

		// Report each returned row.
		while (query.hasNext()) {
			reportStep(query.getString(1));
			query.next();
			}

		// A query the builder holds as its own is left open for it; any other query is closed
		// here.
		if (query != part.getQuery()) query.close();
		}

	private boolean renderPage(PageSource pages, PageSource rule, int page) throws SQLException {
		reportCount("Página", page);
		// A null page means the layout has no page with this number, which ends the loop in
		// renderAll.
		InsetBox stack = pages.pageAt(page);
		if (stack == null) return false;

		Orientation orientation = Orientation.forPdf();
		Graphics2D g = this.pdfWriter.newPage();

		// The rule page, when present for this number, is painted first so the content lands on
		// top of it.
		if (rule != null) {
			InsetBox box = rule.pageAt(page);
			if (box != null) {
				Block.paintChild(orientation, g, box); }
			}

		Block.paintChild(orientation, g, stack);
		// The graphics of each page are disposed once both layers are painted.
		g.dispose();
		return true;
		}

	private void prepareFileRow() throws FileNotFoundException, SQLException {

		// The file can be opened only once per instance; a second call fails instead of opening
		// another stream.
		if (this.fileStream != null) throw new SQLException("Ya se ha leído el fichero PDF.");
		File file = this.pdfWriter.getFile();
		this.fileStream = new FileInputStream(file);

		// Create message.
		this.row.setNulls();
		// The byte length is narrowed to int for the INTEGER column.
		this.row.set("FILESIZE", Integer.valueOf((int) file.length()));
		this.row.set("FILEBLOB", this.fileStream);
		// Marks the row as pending so the next fetchRow returns it.
		this.fileReady = true;
		}

	@Override public SQLRow fetchRow() {
		// Returns the row once after prepareFileRow and null on every later call, which ends the
		// result.
		boolean reading = this.fileReady;
		this.fileReady = false;
		return reading ? this.row : null;
		}

	@Override public void close() throws SQLException {

		// Close stream.
		if (this.fileStream != null) {
			try {
				// The stream is closed before the file it reads is deleted.
				this.fileStream.close();
			} catch (IOException e) {
				throw Diagnostics.toSQLException(e); } }

		// Delete output.
		if (this.pdfWriter != null) {
			File file = this.pdfWriter.getFile();
			// Clearing the field before deleting means a repeated close does not try to delete the
			// file again.
			this.pdfWriter = null;
			FileUtils.delete(file);
			}

		}

}
