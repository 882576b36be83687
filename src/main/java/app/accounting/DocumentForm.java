package app.accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.CheckedRunnable;
import lib.util.Closer;
import lib.util.TextUtil;
import lib.util.SimpleValueHolder;
import lib.util.XDate;

/**
 * Mantenimiento de documentos asociados a los registros de un formulario padre.
 * <p>
 * Muestra la fecha, la descripción y las observaciones de cada documento, junto con una tabla
 * de los documentos existentes. Los ficheros se envían y reciben en un hilo aparte, mostrando el
 * avance en una barra de progreso.
 */
@SuppressWarnings("serial")
public abstract class DocumentForm extends TableBasedForm {

	private ValidatedTextField dateField = new DateField();
	private ValidatedTextField descriptionField = new ValidatedTextField(40);
	private MultiLineField observationField = new MultiLineField(2, 2);
	private SimpleValueHolder fileNameField = new SimpleValueHolder();

	// No creamos los componentes más complejos en el constructor
	private OptionDialog popupMenu;
	private LinkedHashMap extraActions;
	private JProgressBar progressBar = new JProgressBar();
	Connection transactionConnection;
	FileHandler fileListener;
	volatile boolean transferActive;
	private String documentKeys;

	public DocumentForm(FormFrame window, DataForm parent) {
		this(window, parent, TextUtil.join(parent.getKeyColumns()));
	}

	public DocumentForm(FormFrame window, DataForm parent, String documentKeys) {
		this(window, parent, parent.getTableName(),
				TextUtil.join(parent.getKeyColumns()), documentKeys);
	}

	public DocumentForm(FormFrame window, DataForm parent, String docId,
			String parentKeys, String documentKeys) {
		super(window, "DOC" + docId, "Documentos");
		setProcedureName("FRM_DOCS");
		enableRefresh(true);
		this.documentKeys = documentKeys;
		addRecordColumns();
		setParentTable(parent, parentKeys);
		addGridColumns();
		setUpProgressBar();
	}

	private void addRecordColumns() {
		DataRow row = getRecord();
		for (String col : TextUtil.split(documentKeys))
			row.addColumn(col);
		row.addColumn("FILE");
		row.setColumn("NOMBRE", descriptionField);
		// The key columns, plus FILE, form the primary key, so a parent may hold many documents
		// and each is told apart by its FILE code.
		row.setColumn("FECHA", dateField);
		row.setColumn("OBSERV", observationField);
		setPrimaryKey(documentKeys + ",FILE");
		setFieldDefault(dateField, XDate.CURRENT);
		DataRow dr = new DataRow();
		// FILE is shared with the lookup row, so the file name shown in fileNameField follows
		// whatever FILE the record holds.
		dr.setColumn("CODE", getRecord().getCellByName("FILE"));
		dr.setColumn("NAME", fileNameField);
		showMessage("CODE", dr, "FILES");
	}

	private void addGridColumns() {
		DataGrid tblLines = getOrCreateGrid();
		StringBuilder sb = new StringBuilder();
		for (String col : TextUtil.split(documentKeys))
			sb.append(col + " DESC,");
		// Each key column sorts descending ahead of the date, e.g. "A,B" gives "A DESC,B
		// DESC,FECHA DESC,FILE DESC", so the newest documents come first.
		tblLines.addDateColumn("FECHA", "Fecha", sb + "FECHA DESC,FILE DESC");
		tblLines.addTextColumn("NOMBRE", "Descripción", 30, documentKeys + ",NOMBRE,FILE");
		tblLines.addLookupColumn("FILE", "CODE", "FILES");
		String extra = findColumnName(fileNameField);
		tblLines.hideColumn(extra);
		// Columna calculada con la extensión del nombre del fichero
		tblLines.addComputedColumn("Tipo", 5, new Function<DataRow, Object>() {
			@Override
			public Object apply(DataRow t) {
				// Text after the last dot, e.g. "acta.final.pdf" gives "pdf"; a name without a dot
				// gives null.
				String s = t.getStringByName(extra);
				int dot = s.lastIndexOf('.');
				return dot == -1 ? null : s.substring(dot + 1);
			}
		});
	}

	/**
	 * Prepara la barra de progreso y asigna la tecla {@code Escape} para cancelar la
	 * transferencia.
	 */
	private void setUpProgressBar() {
		// Fonts above 16 points are capped at 16 so the progress text fits the bar; smaller fonts
		// are left as they are.
		if (SwingStyle.uiFont.getSize() > 16)
			progressBar.setFont(SwingStyle.uiFont.deriveFont(16f));
		progressBar.setStringPainted(true);
		progressBar.setString("");

		String ACTION_KEY = "cancelar";
		AbstractAction action = new DocumentFormCancelAction(this);
		// WHEN_IN_FOCUSED_WINDOW lets Escape cancel even while focus is elsewhere in the window.
		progressBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_KEY);
		progressBar.getActionMap().put(ACTION_KEY, action);
	}

	/**
	 * Crea un {@code FormPanel} que incluye los campos {@code dateField} y
	 * {@code descriptionField}.
	 */
	public JComponent createStackedDocumentsPanel() {
		FormPanel fp = new FormPanel();
		fp.setBorder(new LabeledBorder());
		fp.addRow("Fecha:", dateField);
		fp.addRow("Descripción:", descriptionField);
		return wrapComponent(fp);
	}

	/**
	 * Crea un {@code GridFormPanel} que incluye los campos {@code dateField} y
	 * {@code descriptionField}.
	 */
	public JComponent createDocumentsPanel() {
		GridFormPanel fv = new GridFormPanel();
		fv.setBorder(new LabeledBorder());
		fv.addField("Fecha:", dateField);
		fv.addField(" Descripción:", descriptionField);
		return wrapComponent(fv);
	}

	private JComponent wrapComponent(JComponent header) {
		JPanel statusBar = new JPanel(new BorderLayout());
		if (SwingStyle.isCrossPlatformLookAndFeel())
			statusBar.setBorder(new EmptyBorder(2, 2, 2, 3));
		else
			statusBar.setBorder(new EmptyBorder(2, 2, 2, 2));
		statusBar.add(progressBar, BorderLayout.CENTER);

		LinearPanel fo = new LinearPanel(true);
		fo.add(header);
		fo.add(new JLabel(" Observaciones:"));
		fo.add(observationField, 1);
		fo.add(statusBar);

		SplitPane hq = new SplitPane(true, getOrCreateGrid(), fo);
		hq.setResizeWeight(1.0);

		return hq;
	}

	/**
	 * En un registro nuevo, pide el fichero y lo inserta en segundo plano.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean confirmSave() throws IOException, SQLException {

		// Existing records follow the normal save; a new one is inserted by UploadTask on its own
		// thread.
		if (!isNewRecord())
			return super.confirmSave();

		if (chooseFile())
			new Thread(new UploadTask(this)).start();
		// Always false, so the normal save does not also run; the background task performs the
		// insert.
		return false;
	}

	/**
	 * Creamos el diálogo de apertura y lo mostramos.
	 * 
	 * @return {@code true} si el documento se ha seleccionado correctamente.
	 */
	private boolean chooseFile() throws IOException {
		FileChooser fd = new FileChooser();
		fd.setTitle("Seleccionar documento");
		if (!fd.openFile(getContext()))
			return false;
		storeFile(fd.getSelectedFile());
		return true;
	}

	/**
	 * Sube un fichero sin solicitarlo por diálogo.
	 * 
	 * @param file el fichero a subir.
	 * @throws IOException si falla su lectura.
	 * @throws SQLException si ocurre un error en la base de datos.
	 */
	public void uploadFile(File file) throws IOException, SQLException {
		resetRecord();
		storeFile(file);
		// Unlike confirmSave, no dialog is shown; resetRecord() first prepares a new record for the
		// insert.
		new Thread(new UploadTask(this)).start();
	}

	private void storeFile(File file) throws IOException {
		long lengthL = file.length();
		// The size is kept as an int (progress maximum and FILESIZE), so anything past
		// Integer.MAX_VALUE is rejected before the cast.
		if (lengthL > Integer.MAX_VALUE)
			throw new IOException("El tamaño del fichero no debe superar 2GB.");
		putExtra("FILENAME", file.getName());
		putExtra("FILESIZE", (int) lengthL);
		// The stream is opened here but closed by the upload or reload task that reads it.
		putExtra("FILEBLOB", new ProgressInputStream(this, file));
	}

	/**
	 * Sobre un documento existente, muestra un menú para abrirlo, guardar una copia o
	 * reemplazarlo, además de las acciones adicionales.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void beforeSave() throws SQLException, IOException {
		if (!isNewRecord() && !isKeyIncomplete()) {
			String openOption = "Abrir el documento";
			// The trailing spaces widen the menu; the same string is compared below, so both must
			// change together.
			String copyOption = "Guardar una copia del documento                ";
			String replaceOption = "Reemplazar el documento";
			// The menu is built once, so extra actions added after the first display do not appear
			// in it.
			if (popupMenu == null) {
				popupMenu = new OptionDialog(getContext(), getFullName() + " - Menú");
				popupMenu.addLabelOption(openOption);
				popupMenu.addLabelOption(copyOption);
				popupMenu.addLabelOption(replaceOption);
				if (extraActions != null)
					for (String extraName : (Set<String>) extraActions.keySet())
						popupMenu.addLabelOption(extraName);
			}

			String label = (String) popupMenu.select();
			if (openOption.equals(label))
				openDocument();
			else if (copyOption.equals(label))
				saveCopy();
			else if (replaceOption.equals(label))
				replaceDocument();
			// Runs after the fixed options; a label matching none of them is simply ignored.
			if (extraActions != null) {
				CheckedRunnable r = (CheckedRunnable) extraActions.get(label);
				if (r != null) {
					r.run();
				}
			}
		}
	}

	// Extraer el documento en un fichero de manera temporal e intentar abrirlo con el programa
	// predeterminado del sistema.
	// Para ello, debemos realizar la consulta de nuevo e importar de nuevo el flujo de bits.
	private void openDocument() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		executeQuery(() -> {
			// Only one transfer at a time: getConnection() and isAllowed() depend on this field
			// being null when idle.
			assert transactionConnection == null;
			transactionConnection = openConnection();
			boolean success = false;
			try (Closer guard = new Closer(transactionConnection)) {
				ResultSet qs = queryFile();
				int blobSize = qs.getInt("FILESIZE");
				InputStream source = qs.getBinaryStream("FILEBLOB");
				File file = createTempFile(qs.getString("FILENAME"));
				// The final true marks the copy as temporary, to be opened once written.
				new Thread(new DownloadTask(this, source, file, blobSize, true)).start();
				// The download thread now owns the connection and result set, so the guard must
				// not close them; on failure the field goes back to null.
				guard.release();
				success = true;
			} finally {
				if (!success)
					transactionConnection = null;
			}
		});

	}

	// Guarda una copia del documento en el fichero elegido por el usuario
	private void saveCopy() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		FileChooser fd = new FileChooser();
		fd.setTitle("Guardar documento");
		// Suggests the stored name as the default for the copy.
		fd.setSelectedName((String) fileNameField.getObject());
		if (!fd.saveFile(getContext()))
			return;
		File file = fd.getSelectedFile();
		executeQuery(() -> {
			assert transactionConnection == null;
			transactionConnection = openConnection();
			boolean success = false;
			try (Closer guard = new Closer(transactionConnection)) {
				ResultSet rs = queryFile();
				int blobSize = rs.getInt("FILESIZE");
				InputStream source = rs.getBinaryStream("FILEBLOB");
				// Same transfer as the open option, but into the chosen file and with false, so it
				// is not opened afterwards.
				new Thread(new DownloadTask(this, source, file, blobSize, false)).start();
				guard.release();
				success = true;
			} finally {
				if (!success)
					transactionConnection = null;
			}
		});
	}

	// Abrir de nuevo el diálogo y reemplazar el documento por el fichero elegido.
	private void replaceDocument() throws IOException {
		if (chooseFile())
			new Thread(new ReloadTask(this)).start();
	}

	// Necesitamos un fichero temporal con la misma extensión que la original.
	@lombok.SneakyThrows(IOException.class)
	private File createTempFile(String savePath) {
		String prefix = savePath, suffix = null;
		int dot = savePath.lastIndexOf('.');
		if (dot != -1) {
			prefix = savePath.substring(0, dot);
			// The suffix keeps the dot, e.g. "acta.pdf" gives prefix "acta" and suffix ".pdf";
			// with no dot, createTempFile uses its default suffix.
			suffix = savePath.substring(dot);
		}
		// createTempFile needs a prefix of at least three characters; the "__" ensures that even
		// for a one-letter name.
		File file = File.createTempFile(prefix + "__", suffix);

		// Se borra al cerrar la JVM
		file.deleteOnExit();
		return file;
	}

	private ResultSet queryFile() throws SQLException {
		try (PreparedStatement cs = transactionConnection
				.prepareStatement("CALL " + getProcedureName() + " (?,?)")) {
			cs.setObject(1, getTableName());
			cs.setObject(2, getRecord().getValueByName("FILE"));
			ResultSet qs = cs.executeQuery();
			// The result set is returned on the current row and outlives the closed statement only
			// as far as the driver allows; the next() result is not checked.
			qs.next();
			return qs;
		}
	}

	/**
	 * Inicializar {@code progressBar} con su límite, poner a 0 y asignar un {@code String} con los
	 * valores por defecto.
	 * 
	 * @param text el mensaje que aparecerá al actualizar la barra de progreso.
	 * @param max el valor máximo admitido por la barra.
	 */
	void startProgress(String text, int max) {
		// Called from transfer threads, so every change to the bar goes through the event queue.
		EventQueue.invokeLater(() -> {
			progressBar.setMinimum(0);
			progressBar.setMaximum(max);
			progressBar.setValue(0);
			progressBar.setString(text);
		});
	}

	/**
	 * Método accesorio para actualizar el valor de la barra de progreso.
	 * 
	 * @param value el valor actual, entre 0 (ninguno) y el máximo especificado anteriormente al
	 *            comenzar la transferencia.
	 */
	void updateProgress(int value) {
		EventQueue.invokeLater(() -> {
			progressBar.setValue(value);
			// A value of 0 marks the end of the transfer and clears the text.
			if (value == 0)
				progressBar.setString("");
		});
	}

	/**
	 * Determina qué conexión utilizar.
	 * 
	 * @return la {@code Connection} de la transferencia en curso, o la normal si no hay ninguna.
	 */
	@Override
	public Connection getConnection() {
		// While a transfer runs, insert, update and queries use its connection instead of the
		// form's.
		return transactionConnection == null ? super.getConnection() : transactionConnection;
	}

	/**
	 * Factoría de conexiones para las transferencias.
	 * 
	 * @return una {@code Connection} con autocommit habilitado.
	 * @throws SQLException si no se ha podido establecer la conexión.
	 */
	final Connection openConnection() throws SQLException {
		Connection con = getContext().connectWithCredentials();
		// Each statement commits alone; nothing here calls commit explicitly.
		con.setAutoCommit(true);
		return con;
	}

	/**
	 * Con una transferencia en curso, la cancela y no permite salir.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean isAllowed() {
		if (transactionConnection == null)
			return true;
		// Clearing the flag makes ProgressInputStream report end of data, which stops the
		// transfer; leaving is refused until it finishes.
		transferActive = false;
		return false;
	}

	/**
	 * Activa o desactiva los componentes del formulario y los botones de la barra de
	 * herramientas.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void setEnabledAll(boolean state) {
		// Moving focus to the bar first keeps it off components that are about to be disabled.
		if (!state)
			progressBar.requestFocusInWindow();
		MainToolBar di = getWindow().getToolbar();
		di.save.setEnabled(state);
		di.clear.setEnabled(state);
		di.delete.setEnabled(state);
		di.undo.setEnabled(state);
		di.menu.setEnabled(state);
		super.setEnabledAll(state);
		// Focus still on the bar means the user has not moved during the transfer, so focus is
		// placed again.
		if (state && progressBar.isFocusOwner() && !isNewRecord())
			getOrCreateGrid().focusCurrent();
	}

	/**
	 * Activa o desactiva los componentes desde cualquier hilo, a través de la cola de eventos.
	 */
	void setEnabledLater(boolean state) {
		EventQueue.invokeLater(() -> {
			if (!state)
				SwingStyle.clearFocusOwner();
			setEnabledAll(state);
		});
	}

	/**
	 * Restablece el formulario al terminar una transferencia, mostrando el error si lo hubo o
	 * recargando la tabla en caso contrario.
	 */
	void finishTransfer(Throwable e) {
		// Runs on the transfer thread; clearing the connection first makes getConnection() and
		// isAllowed() return to normal.
		transactionConnection = null;
		updateProgress(0);
		// If the user changed forms meanwhile, the widgets are left as they are.
		if (getWindow().getCurrentTable() != this)
			return;
		EventQueue.invokeLater(() -> {
			setEnabledAll(true);
			// After an upload the new record is already inserted, so a clean one is prepared
			// whatever owns the focus; setEnabledAll(false) only requested it for the bar.
			if (isNewRecord())
				try {
					resetRecord();
				} catch (AssertionError | Exception ex) {
					handleError(ex);
				}
			SwingStyle.requestFocusSafely(descriptionField);
			// A cancelled transfer shows neither error nor reload.
			if (transferActive)
				if (e != null)
					handleError(e);
				else {
					DataRow row = getFilterValues();
					getOrCreateGrid().reloadSortedBy(row);
				}
		});
	}

	/**
	 * Asignar por defecto el nombre del fichero como descripción del documento, si no ha sido
	 * modificado.
	 */
	final void fillDescriptionFromFileName() {
		String current = descriptionField.getStringValue();
		String past = getSavedData().getStringByName("NOMBRE");
		// Overwrites only an empty or unchanged description, so user text is kept.
		if (current == null || current.equals(past)) {
			String filename = (String) getExtra("FILENAME");
			// Cut to 40 characters, the width of descriptionField.
			String next = filename.length() <= 40 ? filename : filename.substring(0, 40);
			descriptionField.setObject(next);
		}
	}

	/**
	 * Establece el filtro de ficheros admitidos.
	 * 
	 * @param listener indica si un fichero es válido o no.
	 */
	public void setFileListener(FileHandler listener) {
		this.fileListener = listener;
	}
}
