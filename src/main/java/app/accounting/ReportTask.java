/*
 * Runs one report job on its own thread. The constructor fixes the page geometry, then either asks
 * for an output file or builds a preview frame, depending on the job's destination. run() then
 * takes the Excel, file, multi-PDF or page-cache path. Each path opens its connection through
 * prepareConnection, which can show a progress dialog, run a query whose rows become progress
 * messages, and build the header and body page sources. Results are shown on the event queue as a
 * preview, print job or PDF export frame. Each frame reading the cached pages is registered in a
 * shared set, and the cache is released when the last one unregisters.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import lib.util.Closer;
import lib.util.Diagnostics;
import lib.util.DelegatingPrintStream;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.print.PrinterAbortException;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

public class ReportTask extends Thread {
	/**
	 * These five values are read from the job once and passed unchanged to PrintDialog or Printer.
	 */
	private final boolean autoCommit;
	private final boolean background;
	private final String destination;
	private final int startRow;
	private final int startColumn;

	/**
	 * Holds the chosen .xlsx file, export file or folder for PDF separados; it stays null if the
	 * chooser is cancelled, and the matching run path then returns at once.
	 */
	private File outputFile;
	/**
	 * Null when the caller passed no parameters; otherwise a new DataRow built from the caller's
	 * row.
	 */
	private DataRow params;
	/**
	 * Printable area at 0,0: the page size minus the margins.
	 */
	private Rectangle pageBounds;
	/**
	 * Created only for the Pantalla destination; ReportFrameListener reads it to save bounds and
	 * to unregister it.
	 */
	ZoomFrame previewFrame;
	/**
	 * Body page cache shared by the preview, print and PDF frames; unregisterTask nulls it once
	 * the last frame closes.
	 */
	private PageCache pageSource;
	/**
	 * Optional page source whose pages are painted before each body page; null when the factory
	 * builds none.
	 */
	private PageSource reportPages;
	/**
	 * Frames currently reading pageSource; every access synchronizes on the set itself.
	 */
	private final HashSet pendingTasks = new HashSet<>();
	private Dimension pageSize;
	private Insets margins;
	private boolean fitWidth;
	private boolean fitHeight;
	/**
	 * Job layout or null; when present it supplies the geometry and the query and page factories
	 * instead of the ReportJob.
	 */
	private ReportBuilder source;
	/**
	 * Set from outside only when there is no layout, because a layout supplies its own query.
	 */
	private SQLQuery query;
	/**
	 * Volatile because it is assigned on the event thread inside invokeAndWaitSafely and read from
	 * this worker thread.
	 */
	private volatile ReportProgressFrame progressDialog;
	/**
	 * Signing credentials for createDocument; only renderPages fills them, and only when the job
	 * has hasWindow set.
	 */
	private PrivateKey signingKey;
	private X509Certificate certificate;
	private boolean signOption;
	final ReportJob reportConfig;

	/**
	 * Uses the job's page size and margins; its landscape flag becomes fitWidth, and fitHeight is
	 * forced true.
	 */
	public ReportTask(ReportJob config, DataRow params) {
		this(config, params, config.pageSize, config.margins, config.landscape, true);
	}

	/**
	 * Uses explicit geometry, with fitWidth true and fitHeight false.
	 */
	public ReportTask(ReportJob config, DataRow params, Dimension pageSize, Insets margins) {
		this(config, params, pageSize, margins, true, false);
	}

	private ReportTask(ReportJob data, DataRow params, Dimension pageSize, Insets margins, boolean fitWidth,
			boolean fitHeight) {
		reportConfig = data;
		// The layout may be null; each later check on source chooses between it and the ReportJob.
		source = data.createLayout();
		// 5 is Thread.NORM_PRIORITY.
		setPriority(5);
		if (params != null) {
			this.params = new DataRow(params);
		}

		this.autoCommit = data.autoFit;
		this.background = data.fullPage;
		this.destination = data.value;
		this.startRow = data.columns;
		this.startColumn = data.rows;

		// Definir propiedades del documento
		if (source == null) {
			this.pageSize = pageSize;
			this.margins = margins;
			this.fitWidth = fitWidth;
			this.fitHeight = fitHeight;
		} else {
			// With a layout, the geometry comes from it. Its converter is pointed at
			// createDocument, so the PDFs it makes get this task's page settings and credentials.
			this.pageSize = source.getSize();
			this.margins = source.getMargins();
			this.fitWidth = source.isEnabled();
			this.fitHeight = true;
			source.setConverter(this::createDocument);
		}
		// Example: a 600x800 page with 50 on every side gives a 500x700 area.
		pageBounds = new Rectangle(0, 0, this.pageSize.width - this.margins.left - this.margins.right,
				this.pageSize.height - this.margins.top - this.margins.bottom);

		// Excel, File and PDF separados only ask for a target here and return, so no preview frame
		// is built for them.
		if (data.getDestination().equals("Excel")) {
			String title = data.title + " - Excel";
			FileChooser chooser = new FileChooser();
			chooser.setTitle(title);
			chooser.setSelectedName(data.getDocumentName(this.params) + ".xlsx");
			chooser.setExtension("xlsx");
			if (chooser.saveFile(data.getOwner())) {
				outputFile = chooser.getSelectedFile();
			}
			return;
		}
		if (data.getDestination().equals("File")) {
			FileChooser chooser = data.createMetadata(this.params);
			if (chooser.saveFile(data.getOwner())) {
				outputFile = chooser.getSelectedFile();
			}
			return;
		}
		if (data.getDestination().equals("PDF separados")) {
			String title = data.title + " - Ficheros PDF separados";
			FileChooser chooser = new FileChooser();
			chooser.setTitle(title);
			chooser.setDirectoriesOnly();
			if (chooser.saveFile(data.getOwner())) {
				outputFile = chooser.getSelectedFile();
			}
			return;
		}
		// Other destinations besides Pantalla need nothing more at construction.
		if (!data.getDestination().equals("Pantalla")) {
			return;
		}

		// Crear ventana con botones
		MainToolBar panel = data.getOwner().getToolBar();
		// ReportFrameListener installs these on the shared toolbar only while this preview is
		// active.
		ActionListener showSaveDialog = e -> showDocumentFrame(false);
		ActionListener showSignatureDialog = e -> showDocumentFrame(true);
		ActionListener printAction = e -> printReport();
		// The preview takes over the toolbar's navigation and search buttons.
		previewFrame = new ZoomFrame(data.title, panel.first, panel.previous, panel.next, panel.last, panel.search,
				panel.searchAgain);
		previewFrame.addInternalFrameListener(
				new ReportFrameListener(this, data, panel, showSaveDialog, printAction, showSignatureDialog));

		// setMaximum can throw PropertyVetoException; a veto leaves the frame at its current size.
		try {
			data.getOwner().getDesktop().add(previewFrame);

			// Asegurar que la ventana queda visible
			fitWindowBounds();

			// Situar adecuadamente la ventana
			if (data.bounds == null) {
				// Reached when no bounds were saved, or when fitWindowBounds cleared them because
				// they filled the desktop.
				previewFrame.setMaximum(true);
			} else {
				previewFrame.setBounds(data.bounds);
			}
		} catch (PropertyVetoException e) {
			// Se ignora el veto
		}
	}

	public void setQuery(SQLQuery query) {
		assert source == null;
		this.query = query;
	}

	/**
	 * Returns the externally set query, or the layout's own query when a layout exists; the two
	 * are never both set.
	 */
	public SQLQuery getQuery() {
		if (source == null) {
			return query;
		}
		assert query == null;
		return source.getQuery();
	}

	/**
	 * Used as an AutoCloseable on every run path, so the query is closed even when loading fails;
	 * a null query is skipped.
	 */
	private void closeQuery() throws SQLException {
		SQLQuery query = getQuery();
		if (query != null) {
			query.close();
		}
	}

	/**
	 * Dispatches on the destination. Any exception or assertion failure goes to the job's error
	 * handler.
	 */
	@Override
	public void run() {
		try {
			String dest = reportConfig.getDestination();
			reportConfig.destinationKind = null;
			if (dest.equals("Excel")) {
				runExcel();
			} else if (dest.equals("File")) {
				runFile();
			} else if (dest.equals("Mail") || dest.equals("PDF separados")) {
				renderPages(dest);
			} else {
				executeReport(dest);
			}
		} catch (AssertionError | Exception e) {
			reportConfig.handleError(e);
		} finally {
			// A preview whose cache finished loading is kept for showResult. The preview is
			// disposed when loading failed or never built a cache.
			if (progressDialog != null) {
				progressDialog.dispose();
			}
			if (previewFrame != null && (pageSource == null || !pageSource.isFinished())) {
				previewFrame.dispose();
			}
		}
	}

	/**
	 * Path for Pantalla, Impresora and PDF. prepareConnection builds the page cache, which is
	 * loaded fully with progress reports before the result is shown.
	 */
	private void executeReport(String dest) throws Exception {
		Connection con = prepareConnection(dest);
		// For async jobs the connection was opened for this run and is closed here. Otherwise the
		// resource is null, and try-with-resources leaves the shared connection open.
		try (
				Connection closeConnection = reportConfig.async ? con : null;
				@SuppressWarnings("unused")
				AutoCloseable closeQuery = this::closeQuery) {
			pageSource.loadPages(this::reportProgress);
		}
		// The header source takes the page index built while the body pages loaded.
		if (reportPages != null) {
			reportPages.setPageIndex(pageSource.getPageIndex());
		}
		showResult(dest);
	}

	/**
	 * Runs on the event thread because it touches Swing frames, so an unexpected destination
	 * throws there rather than inside run().
	 */
	private void showResult(String dest) {
		EventQueue.invokeLater(() -> {

			// Mostrar el resultado del reporte
			if (dest.equals("Pantalla")) {
				// Once the preview is registered, the cache is released only after it and any
				// export frames opened from it have closed.
				registerTask(previewFrame);
				previewFrame.setPages(pageSource, reportPages);
				previewFrame.restore();
			} else if (dest.equals("Impresora")) {
				printReport();
			} else if (dest.equals("PDF")) {
				showDocumentFrame(false);
			} else {
				throw new AssertionError(dest);
			}
			if (background) {
				progressDialog.dispose();
			}
		});
	}

	/**
	 * Streams rows into the chosen .xlsx file; does nothing if no file was chosen.
	 */
	private void runExcel() throws Exception {
		if (outputFile == null) {
			return;
		}
		Connection con = prepareConnection("Excel");
		try (
				Connection closeConnection = reportConfig.async ? con : null;
				@SuppressWarnings("unused")
				AutoCloseable closeQuery = this::closeQuery;
				ReportRowWriter reader = openReader(con);
		) {
			// pageCount counts rows. Progress is reported at most about every 500 ms: for example,
			// a row finishing 600 ms after the last report shows its count and restarts the clock.
			int pageCount = 0;
			for (long start = System.currentTimeMillis(); reader.advance();) {
				pageCount++;
				if (System.currentTimeMillis() - start > 500) {
					reportProgress("Línea:  " + pageCount);
					start = System.currentTimeMillis();
				}
			}
		} finally {
			if (background) {
				progressDialog.dispose();
			}
		}
	}

	/**
	 * Same shape as runExcel, but the job's own exporter writes outputFile and reports progress
	 * through reportProgress.
	 */
	private void runFile() throws Exception {
		if (outputFile == null) {
			return;
		}
		Connection con = prepareConnection("File");
		try (
				Connection closeConnection = reportConfig.async ? con : null;
				@SuppressWarnings("unused")
				AutoCloseable closeQuery = this::closeQuery;
				Job exporter = createExporter(con);
		) {
			exporter.setListener(this::reportProgress);
			exporter.run();
		} finally {
			if (background) {
				progressDialog.dispose();
			}
		}
	}

	/**
	 * Writes body pages into PDF documents, with header pages painted first when they exist. PDF
	 * separados writes files into the chosen folder; Mail writes documents that are closed and
	 * deleted at the end. The page source decides when the next page belongs to a new document.
	 */
	private void renderPages(String dest) throws Exception {
		if (dest.equals("PDF separados") && outputFile == null) {
			return;
		}
		// Credentials are taken from the session at most once per task, and are then used for
		// every PDF that createDocument makes.
		if (this.signingKey == null && reportConfig.hasWindow) {
			SignatureCredentials info = reportConfig.getOwner().getSessionInfo();
			signingKey = info.takePrivateKey();
			certificate = info.takeCertificate();
			signOption = info.isRemembered();
		}
		// With Mail, prepareConnection skips page building, so the sources are built below
		// instead.
		Connection con = prepareConnection("Mail");
		try (
				Connection closeConnection = reportConfig.async ? con : null;
				@SuppressWarnings("unused")
				AutoCloseable closeQuery = this::closeQuery) {
			// documentCleanup collects a closer for each PDF written, which closes it and deletes its
			// file; pageCleanup releases the page source. Resources are closed in reverse order, so
			// pageCleanup runs first.
			try (Closer documentCleanup = new Closer(); Closer pageCleanup = new Closer()) {
				// These locals shadow the fields, so nothing built here is left for unregisterTask
				// to release.
				PageSource reportPages = buildPages(pageBounds, con, params);
				// Body pages use the header source's bounds when it exists, and the plain
				// printable area otherwise.
				Rectangle bounds = reportPages == null ? pageBounds : reportPages.getBoundsCopy();
				reportProgress("Realizando consulta...");
				PageSource pageSource = createPages(bounds, con, params);
				pageCleanup.add(pageSource::release);

				// Documento inicial según el destino
				PdfDocument combinedDocument = selectDocument(pageSource, dest);
				// Each document is queued to be closed and have its file deleted; for PDF
				// separados the queue is released at the end so the files stay.
				documentCleanup.add(documentCloser(combinedDocument));

				// Trace: if the document changes after page 3, pageCount is set to 0 and the loop
				// increment makes the next lookup pageAt(1). totalPages keeps counting for
				// progress.
				int pageCount = 1;
				int totalPages = 1;
				for (long start = System.currentTimeMillis(); true; pageCount++, totalPages++) {

					// Obtener la página del cuerpo
					InsetBox body = pageSource.pageAt(pageCount);
					// A null page means there are no more pages and ends the loop.
					if (body == null) {
						break;
					}
					Orientation o = Orientation.forPdf();

					// Nueva página del documento
					Graphics2D g = combinedDocument.newPage();
					InsetBox header = reportPages == null ? null : reportPages.pageAt(pageCount);
					if (header != null) {
						Block.paintChild(o, g, header);
					}
					Block.paintChild(o, g, body);
					// Each page's graphics is disposed before the next newPage call.
					g.dispose();
					if (System.currentTimeMillis() - start > 500) {
						reportProgress("Página:  " + totalPages);
						start = System.currentTimeMillis();
					}

					// Pasar al siguiente documento, si cambia
					PdfDocument document = nextDocument(pageSource, dest, combinedDocument);
					// Only a new document instance starts a new file; returning the same one keeps
					// adding pages to it.
					if (combinedDocument != document) {
						combinedDocument = document;
						pageCount = 0;
						documentCleanup.add(documentCloser(combinedDocument));
					}
				}
				// Los PDF separados se quedan en la carpeta elegida; sólo los del correo se borran.
				if (dest.equals("PDF separados")) {
					documentCleanup.release();
				}
			}
		} finally {
			if (background) {
				progressDialog.dispose();
			}
		}
	}

	/**
	 * Returns null for a null document; otherwise a closer that closes the PDF and then deletes
	 * its file.
	 */
	private AutoCloseable documentCloser(PdfDocument document) {
		if (document == null) {
			return null;
		}
		return () -> {
			document.close();
			FileUtils.delete(document.getFile());
		};
	}

	/**
	 * PDF separados starts from the source's header document and Mail from its footer document;
	 * any other destination is an AssertionError.
	 */
	private PdfDocument selectDocument(PageSource source, String dest) {
		if (dest.equals("PDF separados")) {
			return source.getHeader();
		}
		if (dest.equals("Mail")) {
			return source.getFooter();
		}
		throw new AssertionError();
	}

	/**
	 * Asks the source which document the next page goes to, using the same header/footer split as
	 * selectDocument.
	 */
	private PdfDocument nextDocument(PageSource source, String dest, PdfDocument combinedDocument) {
		if (dest.equals("PDF separados")) {
			return source.withHeader(combinedDocument);
		}
		if (dest.equals("Mail")) {
			return source.withFooter(combinedDocument);
		}
		throw new AssertionError();
	}

	/**
	 * Async jobs get a new connection made with credentials, which their run paths close; other
	 * jobs reuse the owner's connection.
	 */
	private Connection openConnection() throws SQLException {
		ApplicationWindow frame = reportConfig.getOwner();
		return reportConfig.async ? frame.connectWithCredentials() : frame.getConnection();
	}

	/**
	 * Except for Excel and Mail, this also builds the header pages and the body page cache that
	 * executeReport and the frames rely on.
	 */
	private Connection prepareConnection(String dest) throws SQLException {
		// Crear ventana de progreso, si es necesario
		if (background) {
			createProgressDialog();
		}

		// Realizar la consulta y preparar las páginas
		reportProgress("Conectando...");
		Connection connection = openConnection();
		// If anything fails before release, the Closers close the query and, for async jobs, the
		// new connection; every failure is rethrown as an SQLException.
		try (Closer closeConnection = new Closer(reportConfig.async ? connection : null);
				Closer cleanup = new Closer(this::closeQuery)) {
			if (background) {
				progressDialog.setConnection(connection);
			}
			reportProgress("Preparando consulta...");
			sendLines(connection);
			if (!(dest.equals("Excel") || dest.equals("Mail"))) {
				reportProgress("Preparando página...");
				reportPages = buildPages(pageBounds, connection, params);
				reportProgress("Realizando consulta...");
				createPreview(connection, dest);
				reportProgress("Obteniendo resultados...");
			}
			// Both releases happen only on success, so the connection and query stay open for the
			// caller.
			closeConnection.release();
			cleanup.release();
			return connection;
		} catch (AssertionError | Exception e) {
			throw Diagnostics.toSQLException(e);
		}
	}

	/**
	 * Blocks until the dialog exists on the event thread, so reportProgress can use it straight
	 * away.
	 */
	private void createProgressDialog() {

		// Crear y mostrar la ventana de progreso
		SwingStyle.invokeAndWaitSafely(() -> {
			progressDialog = new ReportProgressFrame(reportConfig);
			reportConfig.getOwner().getDesktop().add(progressDialog);
			progressDialog.show();
		});
	}

	/**
	 * Runs the job's query and reports the first column of each row as a progress message. When
	 * this is the task's own query, it is left open for closeQuery; any other query is closed
	 * here.
	 */
	private void sendLines(Connection con) throws SQLException {
		SQLQuery query = createQuery(con, params);
		if (query == null) {
			return;
		}
		try (@SuppressWarnings("unused")
				SQLQuery closeQuery = query == getQuery() ? null : query) {
			query.setFetchSize(1);
			query.run();
			while (query.hasNext()) {
				reportProgress(query.getString(1));
				query.next();
			}
		}
	}

	/**
	 * Body pages use the header source's bounds when it exists, and the plain printable area
	 * otherwise.
	 */
	private void createPreview(Connection connection, String dest) throws SQLException {
		PageSource layout = createPages(reportPages == null ? pageBounds : reportPages.getBoundsCopy(), connection,
				params);

		// The cache's cancel flag is true only for Pantalla and PDF.
		boolean allowCancel = dest.equals("Pantalla") || dest.equals("PDF");
		pageSource = new PageCache(layout, allowCancel);
	}

	/**
	 * Does nothing once the pages are released. When signing, the user must load a key first;
	 * declining cancels the export.
	 */
	private void showDocumentFrame(boolean signed) {
		if (pageSource == null) {
			return;
		}
		PrivateKey key = null;
		X509Certificate cert = null;
		boolean sign = false;

		// hasWindow gates signing here, as it does for the toolbar's signing button.
		if (signed && reportConfig.hasWindow) {
			// Preguntar por la clave privada para firmar el resultado
			SignatureCredentials data = reportConfig.getOwner().getSessionInfo();
			if (!data.requestLoad(true)) {
				return;
			}
			key = data.takePrivateKey();
			cert = data.takeCertificate();
			sign = data.isRemembered();
		}
		PdfExportFrame window = new PdfExportFrame(reportConfig.title, pageSize, margins, pageSource, reportPages);
		window.addInternalFrameListener(new DocumentFrameListener(this, window));
		// Registered before the export starts, so closing the preview alone cannot release pages
		// this frame still reads.
		registerTask(window);
		reportConfig.getOwner().getDesktop().add(window);
		window.exportPdf(reportConfig.getDocumentName(this.params), key, cert, sign);
	}

	/**
	 * Does nothing once the pages are released.
	 */
	private void printReport() {
		if (pageSource == null) {
			return;
		}
		// With the background flag, a print dialog frame is opened and registered like the PDF
		// frame. Otherwise every page prints at once on this thread, with output sent to the job's
		// streams.
		if (background) {

			// Imprimir el reporte mediante una ventana de impresión
			PrintDialog window = new PrintDialog(reportConfig.title, pageSize, margins, fitWidth, fitHeight, pageSource,
					reportPages, autoCommit, destination, startRow, startColumn);
			window.addInternalFrameListener(new ExportFrameListener(this, window));
			registerTask(window);
			reportConfig.getOwner().getDesktop().add(window);
			window.show();
			window.createLayout();
		} else {
			DelegatingPrintStream.redirect(reportConfig.getOutStream(), reportConfig.getErrStream(), () -> {
				try {
					Printer printer = new Printer(pageSize, margins, fitWidth, fitHeight, pageSource, reportPages,
							autoCommit, destination, startRow, startColumn);
					printer.printAll();
				} catch (PrinterAbortException e) {
					// Ignore job cancellation
				} catch (AssertionError | Exception e) {
					reportConfig.handleError(e);
				}
			});
		}
	}

	private void registerTask(DesktopFrame window) {
		synchronized (pendingTasks) {
			pendingTasks.add(window);
		}
	}

	/**
	 * Called by the frame listeners when a frame closes.
	 */
	void unregisterTask(DesktopFrame window) {
		synchronized (pendingTasks) {
			pendingTasks.remove(window);
			// When the last frame leaves, the cache is released through the job's result handler,
			// and both page fields are cleared even if the release fails. Later calls then find
			// pageSource null and do nothing.
			if (pendingTasks.isEmpty() && pageSource != null) {

				// Liberar objetos
				try {
					reportConfig.handleResult(() -> {
						try {
							System.out.println("Finalizando el informe...");
							pageSource.release();
						} finally {
							pageSource = null;
							reportPages = null;
						}
					});
				} catch (AssertionError | Exception e) {
					reportConfig.handleError(e);
				}
			}
		}
	}

	/**
	 * With a progress dialog, the message is shown there. A synchronous job without one prints it
	 * to standard output, but a true result from Diagnostics.isSafeStdout aborts the job with an
	 * exception. Async jobs without a dialog drop the message.
	 */
	private void reportProgress(String title) {
		if (background) {

			// Actualizar el progreso de creacion de paginas
			progressDialog.showProgress(title);
		} else if (!reportConfig.async) {
			// Mostrar el progreso o cancelar la tarea
			if (Diagnostics.isSafeStdout()) {
				throw new RuntimeException("Se ha cancelado el proceso.");
			}
			System.out.println(title);
		}
	}

	public Dimension getPageSize() {
		return pageSize;
	}

	public Insets getPageMargins() {
		return margins;
	}

	public Rectangle getPageBounds() {
		return pageBounds;
	}

	/**
	 * Crea un documento con nombre
	 */
	protected final PdfDocument createNamedDocument(String name) {
		// The name is resolved inside outputFile, which is the chosen folder on the PDF separados
		// path.
		return createDocument(new File(outputFile, name));
	}

	/**
	 * Crea un documento en el fichero indicado
	 */
	protected final PdfDocument createDocument(File name) {
		// Signing credentials stay null unless renderPages loaded them; page size and margins come
		// from this task.
		PdfDocument doc = new PdfDocument(name, signingKey, certificate, signOption);
		doc.setPageSize(getPageSize());
		doc.setMargins(getPageMargins());
		return doc;
	}

	/**
	 * These factories send the call to the layout when there is one, and to the ReportJob
	 * otherwise.
	 */
	public SQLQuery createQuery(Connection connection, DataRow params) throws SQLException {
		return source == null ? reportConfig.createQuery(connection, params) : source.createQueryFor(connection, params);
	}

	public PageSource createPages(Rectangle bounds, Connection connection, DataRow params) throws SQLException {
		return source == null ? reportConfig.createPage(bounds, connection, params) : source.buildResultFor(bounds, connection, params);
	}

	/**
	 * Header-page factory; a null result is treated by callers as having no header.
	 */
	public PageSource buildPages(Rectangle bounds, Connection connection, DataRow params) {
		return source == null ? reportConfig.createDefaultPage(bounds, connection, params) : source.newResultFor(bounds, connection, params);
	}

	/**
	 * If building the reader fails, the Closer closes the new XlsxWriter.
	 */
	private ReportRowWriter openReader(Connection connection) throws IOException, SQLException {
		XlsxWriter cursor = new XlsxWriter(outputFile);
		try (
				@SuppressWarnings("unused")
				Closer cleanup = new Closer(cursor)) {
			ReportRowWriter result = readRecords(cursor, connection, params);
			// On success the writer is not closed here; it stays open for the returned reader.
			cleanup.release();
			return result;
		}
	}


	public ReportRowWriter readRecords(XlsxWriter cursor, Connection connection, DataRow params) throws IOException, SQLException {
		return source == null ? reportConfig.createDataReader(cursor, connection, params) : source.buildReportFor(cursor, connection, params);
	}

	private Job createExporter(Connection connection) throws FileNotFoundException, UnsupportedEncodingException, SQLException {
		return reportConfig.createFileOutput(outputFile, connection, params);
	}

	/**
	 * Ajusta la posición guardada de la ventana al escritorio
	 */
	public void fitWindowBounds() {
		// Changes the saved bounds in place; with nothing saved there is nothing to adjust.
		if (reportConfig.bounds == null) {
			return;
		}
		Rectangle screen = reportConfig.getOwner().getDesktop().getBounds();
		if (reportConfig.bounds.x < 0) {
			reportConfig.bounds.x = 0;
		}
		if (reportConfig.bounds.y < 0) {
			reportConfig.bounds.y = 0;
		}
		// A size within 10 pixels of the desktop counts as full: for example, width 995 on a
		// 1000-wide desktop becomes 1000.
		if (reportConfig.bounds.width + 10 > screen.width) {
			reportConfig.bounds.width = screen.width;
		}
		if (reportConfig.bounds.height + 10 > screen.height) {
			reportConfig.bounds.height = screen.height;
		}
		// Full-size bounds are dropped, so the constructor maximizes the preview instead.
		if (reportConfig.bounds.width == screen.width && reportConfig.bounds.height == screen.height) {
			reportConfig.bounds = null;
		} else {
			// Shifts the window back inside: for example, x 900 and width 300 on a 1000-wide
			// desktop gives x 700.
			if (reportConfig.bounds.x + reportConfig.bounds.width > screen.width) {
				reportConfig.bounds.x = screen.width - reportConfig.bounds.width;
			}
			if (reportConfig.bounds.y + reportConfig.bounds.height > screen.height) {
				reportConfig.bounds.y = screen.height - reportConfig.bounds.height;
			}
		}
	}
}
