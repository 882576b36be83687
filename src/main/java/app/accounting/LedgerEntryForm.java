/*
 * Edits the lines (APUNTES) of the entry shown in application.headerPanel. Each line's amount is
 * stored as VALOR plus the ESDEBE flag, which DebitFlagField and AmountField map onto the debe and
 * haber fields. EntryKeyListener and the handleResult check turn zero or negative input into a
 * positive amount on the correct side. The account balance comes from SUMAS_CUENTA through
 * BalanceField, and persist adjusts it locally. readResult copies the entry totals into the
 * header. recalcBalance proposes the amount that balances the entry.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.XDate;

class LedgerEntryForm extends EditTab {
	
	/**
	 * Visible in the package because AmountField and EntryKeyListener use these fields directly.
	 * At most one of them is enabled at a time, chosen by debitFlag.
	 */
	ValidatedTextField debe = new DecimalField(10, 2);
	ValidatedTextField haber = new DecimalField(10, 2);

	private ValidatedTextField account;
	private ValidatedTextField accountName;
	private ValidatedTextField concept;
	private ValidatedTextField conceptName;
	private ValidatedTextField document;
	private ValidatedTextField counterpart;
	private ValidatedTextField counterpartName;
	private ValidatedTextField allocation;
	private ValidatedTextField allocationName;
	private ObjectCheckBox automaticCounterEntry;
	private ObjectCheckBox reviewMark;
	private MultiLineField observations;
	/**
	 * Its text is set by BalanceField whenever the balance changes.
	 */
	SafeLabel balanceLabel;
	private OptionDialog menu;
	
	/**
	 * Receives SALDO from the SUMAS_CUENTA child relation keyed by the account code.
	 */
	private ValueHolder balance;
	/**
	 * Bound to ESDEBE and VALOR. Setting debitFlag moves the amount between debe and haber.
	 */
	ValueHolder debitFlag, amount;

	final JournalEntryFrame application;

	@SuppressWarnings("synthetic-access")
	LedgerEntryForm(JournalEntryFrame journalEntry) {
		super(journalEntry, "APUNTES", "Apuntes");
		application = journalEntry;
		account = new AccountField(journalEntry.parentWindow);
		accountName = new ValidatedTextField(40);
		concept = new IntegerField(3);
		conceptName = new ValidatedTextField(15);
		document = new ValidatedTextField(20);
		counterpart = new AccountField(journalEntry.parentWindow);
		counterpartName = new ValidatedTextField(40);
		allocation = new ValidatedTextField(4);
		allocationName = new ValidatedTextField(30);
		automaticCounterEntry = new ObjectCheckBox("Apunte contrario automático");
		reviewMark = new ObjectCheckBox("Marca de repaso");
		observations = new MultiLineField();
		balanceLabel = new SafeLabel(" ");
		// These holders must exist before setupFields binds them to SALDO, ESDEBE and VALOR.
		balance = new BalanceField(this);
		debitFlag = new DebitFlagField(this);
		amount = new AmountField(this);
		setInsertable(true);
		setProcedureName("FRM_APUNTES");
		enableSave(true);
		setupKeyListeners();
		setupFields();
		buildLinesGrid();
	}

    @SuppressWarnings("synthetic-access")
	private void setupKeyListeners() {
        // One listener serves both fields, because it reads the side from debitFlag rather than
        // from the event source.
        final EntryKeyListener keyAdapter = new EntryKeyListener(this);
		// Haber starts disabled. AmountField enables only the side that matches the debit flag.
		debe.addKeyListener(keyAdapter);
		haber.setEnabled(false);
		haber.addKeyListener(keyAdapter);
	}

	@SuppressWarnings("synthetic-access")
	private void setupFields() {
        final DataRow record = getRecord();
		// Agrega las columnas ASIENTO y LINEA
		record.addColumn("ASIENTO");
		record.addColumn("LINEA");
		record.setValueByName("CUENTA", account);
		// FECHA is read from the header's date field each time the record asks for it, so it
		// always follows the header.
		record.setValueByName("FECHA", application.headerPanel.date::getObject);
		record.setValueByName("CONCEP", concept);
		record.setValueByName("DOCUM", document);
		record.setValueByName("ESDEBE", debitFlag);
		record.setValueByName("VALOR", amount);
		record.setValueByName("CONTRAP", counterpart);
		record.setValueByName("REPASO", reviewMark);
		record.setValueByName("IMPUTACION", allocation);
		record.setValueByName("OBSERV", observations);
        // Lines are keyed by entry and line number, and the header tab is their parent.
        setPrimaryKey("ASIENTO,LINEA");
		setParentTable(application.headerPanel);
		addKeyLookupPair(concept, conceptName, "CONCONT", "Concepto");
		AccountRegistry.registerImputedAccount(this, account, accountName, allocation, "Cuenta");
		AccountRegistry.registerBasicAccount(this, counterpart, counterpartName, "Contrapartida");
		addKeyLookupPair(allocation, allocationName, "IMPUTACIONES", "Imputación");
        // Joins the account code to SUMAS_CUENTA so its SALDO reaches balance and, through
        // BalanceField, the label.
        DataRow balanceRow = new DataRow();
		balanceRow.setValueByName("CODIGO", account);
		balanceRow.setValueByName("SALDO", balance);
		addChildRelation("CODIGO", balanceRow, "SUMAS_CUENTA");
		// Both sides start empty and the automatic counter entry starts unticked.
		setFieldValue(debe, null);
		setFieldValue(haber, null);
		setFieldValue(automaticCounterEntry, false);
		requireColumn("CUENTA", "Cuenta");
		ignoreField(debitFlag);
		ignoreField(concept);
		ignoreField(document);
		ignoreField(automaticCounterEntry);
		setEnabledFor(debe, true);
		setEnabledFor(haber, true);
		setEnabledFor(automaticCounterEntry, false);
		// Runs on a line's result. An empty amount is rejected. A zero amount is replaced by
		// recalcBalance's figure and rejected if that is still zero or empty. A negative amount is
		// moved to the other side as positive, so -30 on debe becomes 30 on haber.
		handleResult(() -> {
            BigDecimal value = (BigDecimal)amount.getObject();
            if (value == null) {
                throw new SQLException("Es necesario introducir el debe o haber.");
            } else if (value.signum() == 0) {
                recalcBalance();
                // Comprueba si el valor es cero después de haberse actualizado el componente "amount"
                value = (BigDecimal)amount.getObject();
                if (value == null || value.signum() == 0) {
                    throw new SQLException("El valor del apunte debe ser mayor que cero.");
                }
            } else if (value.signum() < 0) {
                final boolean isDebit = (Boolean)debitFlag.getObject();
                debitFlag.setObject(!isDebit);
                amount.setObject(value.negate());
            }
        });
		// Concept 1 is allowed only when the line's date equals the parent window's getDate(0).
		// Concepts 2 and 3 are allowed only when it equals getDate(12). Any other concept, or
		// none, passes.
		handleTransfer(concept, () -> {
            if (concept.getObject() != null) {
                final int number = (Integer)concept.getObject();
                final XDate currentDate = getRecord().getDate("FECHA");
                if (number == 1 && !application.parentWindow.getDate(0).equals(currentDate)) {
                    throw new SQLException(
                        "El concepto contable '1' sólo está permitido cuando la fecha del asiento es "
                            + application.parentWindow.getDate(0).getDMY()
                    );
                }
                if ((number == 2 || number == 3)
                    && !application.parentWindow.getDate(12).equals(currentDate)) {
                    throw new SQLException(
                        "Los conceptos contables '2' y '3' sólo están permitidos cuando la fecha del asiento es "
                            + application.parentWindow.getDate(12).getDMY()
                    );
                }
            }
        });
	}

    @SuppressWarnings("synthetic-access")
	private void buildLinesGrid() {
        final DataGrid dataGrid = createGrid(7);
		dataGrid.setMinVisibleRows(5);
		dataGrid.addTextColumn("LINEA", "Nº", 4, "ASIENTO,LINEA");
		dataGrid.addCheckColumn("CUENTA", "Cuenta", application.parentWindow.getMovementLevel());
		dataGrid.addTextColumn("CONCEP", "", 3);
		dataGrid.addLockedColumn(findColumnName(conceptName), "Concepto", 11);
		dataGrid.addField("DOCUM");
		dataGrid.addField("OBSERV");
		// Shows DOCUM, with "" when it is null. When OBSERV has non-blank text, DOCUM is padded or
		// cut to 20 characters and " X" is added. Example: "F-12" with an observation becomes
		// "F-12", 16 spaces, then " X". Without one it stays "F-12".
		dataGrid.addHookColumn("Documento", 22, record -> {
			String documentNumber = record.getStringByName("DOCUM");
			final String observation = record.getStringByName("OBSERV");
			if (documentNumber == null) {
				documentNumber = "";
			}
			if (!(observation == null || observation.trim().length() <= 0)) {
				for (int length = documentNumber.length(); length < 20; ++length) {
					documentNumber += " ";
				}
				documentNumber = documentNumber.substring(0, 20) + " X";
			}
			return documentNumber;
		});
		dataGrid.addField("ESDEBE");
		dataGrid.addField("VALOR");
		// VALOR goes to the Debe column when ESDEBE is true and to the Haber column otherwise, so
		// each row fills exactly one of them.
		dataGrid.addNumberHookColumn("Debe", 8, 2, record -> record.getBooleanByName("ESDEBE") ? record.getValueByName("VALOR") : null);
		dataGrid.addNumberHookColumn("Haber", 8, 2, record -> record.getBooleanByName("ESDEBE") ? null : record.getValueByName("VALOR"));
		dataGrid.addCheckColumn("CONTRAP", "Contrap.", application.parentWindow.getMovementLevel());
		dataGrid.addCheckColumn("IMPUTACION", "Impu.", 4);
		dataGrid.addButtonColumn("REPASO", "R");
		dataGrid.addField(findColumnName(balance));
	}

	/**
	 * The layout starts with a heading row: the balance label above the account, and "Debe:" and
	 * "Haber:" above their fields. The grid and a tabbed editor, data plus observations, share a
	 * split pane.
	 */
	final JComponent buildLayout() {
        final GridFormPanel formPanel = new GridFormPanel();
		formPanel.setBorder(new LabeledBorder());
		formPanel.addEmptyCell();
		formPanel.addLabelCell(balanceLabel);
		formPanel.addEmptySpanned(2);
		formPanel.addLabelCell("Debe:");
		formPanel.addLabelCell("Haber:");
		formPanel.newRow();
		formPanel.addField("Cuenta:", account);
		formPanel.addComponent(accountName);
		formPanel.addLabel(" ");
		formPanel.addCell(debe);
		formPanel.addCell(haber);
		formPanel.addVerticalSpace(2);
		formPanel.addField("Contrapartida:", counterpart);
		formPanel.addComponent(counterpartName);
		formPanel.addEmptySpanned(2);
		formPanel.addLabel("Concepto:");
		formPanel.addComponent(concept);
		formPanel.addComponent(conceptName);
		formPanel.addVerticalSpace(2);
		formPanel.addLabelWithAlign("Documento:", GridFormPanel.alignRight);
		formPanel.addSpanned(document, 3);
		formPanel.addLabel("  Imputación:");
		formPanel.addComponent(allocation);
		formPanel.addComponent(allocationName);
		formPanel.addVerticalSpace(2);
		formPanel.addEmptyCell();
		formPanel.addSpanned(automaticCounterEntry, 3);
		formPanel.addLabel("  ");
		formPanel.addComponent(reviewMark);
		formPanel.addLabel("  ");
		formPanel.addIcon(IconRegistry.infoIcon);
		formPanel.addLabel("  ");
		// The header's unbalance label is repeated here, so the unbalance stays visible while
		// editing lines.
		formPanel.addComponent(application.headerPanel.unbalanceLabel);
		application.addKeyListeners(new JComponent[]{reviewMark});
		final TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.addTab("Datos", formPanel);
		tabbedPane.addTab("Observaciones", observations);
		setEnabledFor(tabbedPane, true);
		final SplitPane splitPane = new SplitPane(true, getGrid(), tabbedPane);
		splitPane.setResizeWeight(1);
		return splitPane;
	}

	@Override
	public void persist() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The extra data is true only when a counterpart is entered and the automatic counter
		// entry is ticked.
		setExtraData(Boolean.valueOf((counterpart.getStringValue() != null) && automaticCounterEntry.isSelected()));
		super.persist();
        final DataRow record = getRecord();
        final DataRow currentRecord = getSavedData();
		// Updates the shown balance without a reload. It adds the new signed value and subtracts
		// the saved one, with debe positive and haber negative, and a missing saved value counts
		// as 0. Example: balance 500, with a line changed from debe 100 to haber 40, gives 500 -
		// 40 - 100 = 360.
		final BigDecimal balanceOld = (BigDecimal)balance.getObject();
        BigDecimal recordValue = record.getDecimal("VALOR");
        BigDecimal currentValue = currentRecord.getDecimal("VALOR");
		if (!record.getBooleanByName("ESDEBE")) {
			recordValue = recordValue.negate();
		}
		if (currentValue == null) {
			currentValue = DecimalConstants.zero;
		} else if (!currentRecord.getBooleanByName("ESDEBE")) {
			currentValue = currentValue.negate();
		}
		balance.setObject(balanceOld.add(recordValue).subtract(currentValue));
	}

	@Override
	public boolean isModified() {
		// Reports a change only when an automatic counter entry is requested with a counterpart
		// present.
		return automaticCounterEntry.isSelected() && counterpart.getStringValue() != null;
	}

	@Override
	public void onStateChanged(boolean state) {
		automaticCounterEntry.setEnabled(state);
	}

	@Override
	public void setEnabledAll(boolean state) {
		super.setEnabledAll(state);
		// Enabling sets the flag to true, so debe becomes the active field. Disabling sets it to
		// null, and AmountField then clears and locks both fields. A flag that already has the
		// target value triggers nothing.
		debitFlag.setObject(state? true : null);
		if (!state) {
			automaticCounterEntry.setEnabled(false);
		}
	}

	// Recalcula el debe o el haber para cuadrar el asiento
	final void recalcBalance() {
        // Uses haber-positive signs. The saved line's own value is taken back out, and debe total
        // minus haber total is added. Example: totals debe 100 and haber 60, editing a saved debe
        // 30 line: -30 + 40 = 10, which sets haber 10. A result of 0 empties the active field and
        // leaves the flag as it is.
        final DataRow currentRecord = getSavedData();
        final BigDecimal currentValue = currentRecord.getDecimal("VALOR");
		// El valor guardado es cero si el valor o ESDEBE son nulos
		final BigDecimal savedValue = !(currentValue == null || currentRecord.isNullByName("ESDEBE")) ? (currentRecord.getBooleanByName("ESDEBE") ? currentValue.negate() : currentValue) : DecimalConstants.ZERO;
		// Calcula el nuevo valor
		final BigDecimal newValue = savedValue.add(application.headerPanel.debitTotal.getDecimal().subtract(application.headerPanel.creditTotal.getDecimal()));
		// Selecciona el debe o el haber y el importe en función del signo del nuevo valor
		if (newValue.signum() == 0) {
			amount.setObject(null);
		} else {
			final boolean debit = newValue.signum() < 0;
			debitFlag.setObject(debit);
			amount.setObject(debit? newValue.negate() : newValue);
		}
	}

	@Override
	protected void readResult(ResultSet resultSet, String tableName) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Every result refreshes the header's totals from DEBETOT and HABERTOT and then its
		// unbalance text. This is the only place the header totals are filled.
		super.readResult(resultSet, tableName);
		application.headerPanel.debitTotal.setObject(resultSet.getBigDecimal("DEBETOT"));
		application.headerPanel.creditTotal.setObject(resultSet.getBigDecimal("HABERTOT"));
		application.headerPanel.updateBalance();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void beforeSave() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		final String option1 = "Consultar apuntes por cuenta";
		final String option2 = "Ordenar apuntes por debe y haber";
		if (menu == null) {
			menu = new OptionDialog(getContext(), "Asientos - Apuntes - Menu");
			menu.addLabelOption(option1);
			menu.addLabelOption(option2);
		}
		// The first option opens the "ApuntesCuentas" form for the current account. The second
		// calls APUNTES_ORDENAR for the current entry, refreshes the lines grid and commits.
		final Object selectedOption = menu.select();
		if (option1.equals(selectedOption)) {
            final DataRow parameterRecord = new DataRow();
			parameterRecord.setValueByName("CODIGO", account);
			getContext().openForm("ApuntesCuentas", parameterRecord);
		} else if (option2.equals(selectedOption)) {
			executeQuery(() -> {
                System.out.println("Ordenando apuntes...");
                final DataRow record = getRecord();
				try (final PreparedStatement procedure = getConnection().prepareStatement("CALL APUNTES_ORDENAR(?)")){
					procedure.setObject(1, record.getValueByName("ASIENTO"));
					procedure.executeUpdate();
					application.linesPanel.getGrid().refresh();
					getConnection().commit();
				}
			});
		}
	}

}
