/*
 * Header tab for a journal entry in ASIENTOS, binding its code, date, diary, file number and the
 * debe and haber totals. The totals are read-only here and come from LedgerEntryForm.readResult.
 * updateBalance turns them into the unbalance text that the lines tab also shows. Saving asks
 * before a date change and reports a changed file number. Deleting removes an entry with zero
 * totals directly. beforeSave offers a menu to duplicate the entry or open its document.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.NumberText;
import lib.util.ThrowingRunnable;

class JournalForm extends FormTab {
	
	private IntegerField entryNumber;
	DateField date;
	private ValidatedTextField diary, diaryName;
	private IntegerField fileNumber;
	DecimalField debitTotal, creditTotal;
	SafeLabel unbalanceLabel;		// Descuadre del asiento
	/**
	 * Built on the first beforeSave call and reused after that.
	 */
	private OptionDialog menu;

	/**
	 * The owning frame. Its headerPanel, linesPanel and lineTable connect this tab to the lines
	 * tab.
	 */
	final JournalEntryFrame application;

	@SuppressWarnings("synthetic-access")
	JournalForm(JournalEntryFrame journalEntry) {
		super(journalEntry, "ASIENTOS", "Asientos");
		this.entryNumber = new IntegerField(6);
		this.date = new DateField();
		this.diary = new IntegerField(2);
		this.diaryName = new ValidatedTextField(26);
		this.fileNumber = new IntegerField(6);
		this.debitTotal = new DecimalField(11, 2);
		this.creditTotal = new DecimalField(11, 2);
		this.unbalanceLabel = new SafeLabel();
		application = journalEntry;
		enableSave(true);
		setInsertable(true);
		setProcedureName("FRM_ASIENTOS");
		unbalanceLabel.setForeground(SwingStyle.errorColor);
        // Binds each column of the current record to its field, so loading and saving go through
        // these components.
        final DataRow record = getRecord();
		record.setValueByName("CODIGO", entryNumber);
		record.setValueByName("FECHA", date);
		record.setValueByName("DIARIO", diary);
		record.setValueByName("DOCNUMERO", fileNumber);
		record.setValueByName("DEBE", debitTotal);
		record.setValueByName("HABER", creditTotal);
        setPrimaryKey("CODIGO");
		// DEBE and HABER are also bound to the total fields in the saved copy of the record, not
		// only in the current one.
		getSavedData().writeValueByName("DEBE", debitTotal);
		getSavedData().writeValueByName("HABER", creditTotal);
		addSameTable("CODIGO");
		addSameTable("FECHA");
		// Pairs the diary code with its name, looked up in TDIARIOS.
		addKeyLookupPair(diary, diaryName, "TDIARIOS", "Diario");
		requireField(entryNumber, "Asiento");
		// New entries default to the parent window's default date and diary 1.
		setFieldDefault(date, journalEntry.parentWindow.getDefaultDate());
		setFieldDefault(diary, 1);
		ignoreField(diary);
		journalEntry.parentWindow.bindDateValidator(this, date);
		// After every save the unbalance label is recomputed from the totals.
		addAfterSaveTask((ThrowingRunnable)this::updateBalance);
		// The totals cannot be edited and start at zero. Only the lines tab's results change them
		// afterwards.
		setEnabledFor(debitTotal, false);
		setEnabledFor(creditTotal, false);
		setFieldValue(debitTotal, DecimalConstants.zero);
		setFieldValue(creditTotal, DecimalConstants.zero);
		// When the parent window uses document accounting, the file number starts at 0 instead of
		// empty.
		if (journalEntry.parentWindow.isDocumentAccounting())
			setFieldValue(fileNumber, 0);
	}
	
	/**
	 * The header fields go at the top. The center holds a tabbed pane with the line editor from
	 * linesPanel and the documents panel from lineTable.
	 */
	final void buildLayout() {
		final FormPanel formPanel = new FormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addRow("Asiento:", entryNumber);
		formPanel.addSpacer();
		formPanel.addRow("Fecha:", date);
		formPanel.addSpacer();
		formPanel.addRow("Diario:", diary, diaryName);
		formPanel.addRow(" ", new JLabel(IconRegistry.infoIcon));
		formPanel.addSpacer();
		formPanel.addRow("Archivo:", fileNumber);
		formPanel.addSpacer();
		formPanel.addRow("Debe:", debitTotal);
		formPanel.addRow("Haber:", creditTotal);
		application.addKeyListeners(new JComponent[]{diary});
		final TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.addTab("Apuntes", application.linesPanel.buildLayout());
		tabbedPane.addTab("Documentos", application.lineTable.createDocumentsPanel());
		final Container contentContainer = getContentContainer();
		contentContainer.add(formPanel, BorderLayout.NORTH);
		contentContainer.add(tabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Shows debit total minus credit total, or empty text when they match. Example: debe 150.00
	 * and haber 100.00 give "Descuadre: " followed by the formatted 50.00. Equal totals clear the
	 * label.
	 */
	final void updateBalance() {
		String message = "";
		final BigDecimal balance = debitTotal.getDecimal().subtract(creditTotal.getDecimal());
		if (balance.signum() != 0) {
			message = "Descuadre: " + " " + NumberText.format(balance);
		}
		unbalanceLabel.setText(message);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean confirmSave() throws IOException, SQLException {
		if (isNewRecord()) {
			setFieldValue(date, date.getObject());
			return super.confirmSave();
		}
		return getRecord().getDate("FECHA").equals(getSavedData().getDate("FECHA"))
				|| Dialogs.confirm(application, getFullName(), "¿ Desea cambiar la fecha del asiento ?", "Sí", "No", Dialogs.QUESTION);
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public void requestDelete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// An existing entry whose debe and haber totals add up to zero, for example both 0.00, is
		// deleted here with its own commit. The file number is then cleared and the form goes to
		// new-record state. An SQLException in this step is caught, and the method carries on.
		if (entryNumber.getObject() != null && !isNewRecord()
		 && debitTotal.getDecimal().add(creditTotal.getDecimal()).signum() == 0) try {
			executeQuery(() -> {
                final Connection connection = getConnection();
				try (final PreparedStatement procedure = connection.prepareStatement("DELETE FROM ASIENTOS WHERE CODIGO=?")){
					procedure.setObject(1, entryNumber.getObject());
					procedure.executeUpdate();
					connection.commit();
				}
			});
			fileNumber.setObject(null);
			setNewRecordState(true);
		} catch (SQLException e) {
		}
		
		// Warns about a non-zero unbalance before the general delete, which runs in every case.
		final BigDecimal balance = debitTotal.getDecimal().subtract(creditTotal.getDecimal());
		if (balance.signum() != 0) {
			Dialogs.showMessage(application, "Asiento no cuadrado", "El asiento tiene un descuadre de: " + NumberText.format(balance), "Aceptar", Dialogs.WARNING);
		}
		super.requestDelete();
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The file number is captured before the save, so a change made during the save can be
		// detected. Example: 120 before and 121 after triggers a commit and a message naming 120.
		// An empty or 0 starting value never triggers it.
		final Integer originalFileNumber = fileNumber.getValue();
		super.save();
		if (originalFileNumber != null && originalFileNumber != 0 && !originalFileNumber.equals(fileNumber.getValue())) {
			commitChanges();
			Dialogs.showMessage(getContext(), "Asientos",
					"Se ha modificado el número de archivo.\nAntes era el " + originalFileNumber + ".", "Aceptar", Dialogs.INFORMATION);
		}
	}
	
	@Override
	public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The extra data records whether a file number is set.
		setExtraData(Boolean.valueOf(fileNumber.getValue() != null));
		super.persist();
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The menu is only offered for a stored entry with a complete key.
		if (isKeyIncomplete() || isNewRecord())
			return;
		final ApplicationWindow mainWindow = getContext();
		final String duplicate = "Duplicar este asiento";
		final String queryDocument = "Consultar el documento del asiento";
		if (menu == null) {
			menu = new OptionDialog(mainWindow, "Asientos - Menú");
			menu.addLabelOption(duplicate);
			menu.addLabelOption(queryDocument);
		}
        final DataRow document = JournalEntryFrame.loadDocument(mainWindow, entryNumber.getValue());
		// The document option is enabled only when the loaded row has a non-null DOCUMENTO.
		// Choosing it passes that same row to saveDocument.
		menu.setOptionEnabled(queryDocument, document.getObject("DOCUMENTO") != null);
		final Object selectedOption = menu.select();
		if (duplicate.equals(selectedOption)) {
			duplicateEntry();
		} else if (queryDocument.equals(selectedOption)) {
			JournalEntryFrame.saveDocument(mainWindow, document);
		}
	}
	
	/**
	 * Calls FRM_ASIENTOS with 'DUPLICAR' and the current code. It reads CODIGO from the first
	 * result row and applies a row holding only that code.
	 */
	private void duplicateEntry() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        final DataRow entry = new DataRow("CODIGO");
		executeQuery(() -> {
            try (final PreparedStatement procedure = getConnection().prepareStatement("CALL FRM_ASIENTOS ('DUPLICAR',?)")) {
				procedure.setObject(1, entryNumber.getObject());
				final ResultSet resultSet = procedure.executeQuery();
				resultSet.next();
				entry.setValueByName("CODIGO", resultSet.getObject("CODIGO"));
			}
		});
		applyRecord(entry);
	}

}
