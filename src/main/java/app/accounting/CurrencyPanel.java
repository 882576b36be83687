/*
 * Form tab that adds currency, date and exchange-rate fields to a record and keeps the rate
 * consistent with them. bindCurrencyFields must be called before use. It stores the external
 * currency lookup and date holders and hooks onCurrencyChanged to them, and also to the currency
 * field when the record has a MONEDA column. onCurrencyChanged loads a rate for a currency other
 * than 1 when the currency or date changes, and otherwise resets the rate to 1. afterLoad resyncs
 * enabled state after a record loads, while showInCurrency drives the registered
 * CurrencyAmountField instances.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ThrowingRunnable;
import lib.util.ValueHolder;
import lib.util.XDate;

public class CurrencyPanel extends FormTab {

  private ValueHolder currencyLookup;
  protected IntegerField currencyCombo = new IntegerField(2);
  protected ValidatedTextField currencyName;
  protected DateField dateSelector;
  protected DecimalField rateField = new DecimalField(9, 6, false);
  protected ObjectCheckBox showInCurrency = new ObjectCheckBox("Ver importes en moneda contable");
  private Integer previousCurrencyId;
  private XDate previousDate;
  private ValueHolder dateField;
  /**
   * Filled by each CurrencyAmountField constructor. refreshEnabledState casts every entry to
   * CurrencyAmountField, so only those may be added here.
   */
  ArrayList dependentFields = new ArrayList<>();
  final SimpleWindow owner;

  public CurrencyPanel(SimpleWindow owner, String table, String title, int nameLen, boolean dateNullable) {
    super(owner, table, title);
    this.owner = owner;
    currencyName = new ValidatedTextField(nameLen);
    dateSelector = new DateField(dateNullable);
    showInCurrency.addItemListener(e -> refreshEnabledState());
  }

  private boolean hasCurrencyColumn() {
    // A columnIndex of 0 is taken to mean the record has no MONEDA column.
    return getRecord().columnIndex("MONEDA") != 0;
  }

  public void bindCurrencyFields(ValueHolder currencyLookup, ValueHolder dateField) {
    this.currencyLookup = currencyLookup;
    addKeyLookupPair(currencyCombo, currencyName, "MONEDAS", "Moneda");
    this.dateField = dateField;
    ThrowingRunnable restorer = this::onCurrencyChanged;
    // Also run when a new record is prepared, so its rate starts at 1 for the accounting currency.
    addFieldTask(currencyLookup, restorer);
    QueryUtil.bindAction(this.dateField, restorer);
    // Defaults to currency 1, which the rest of the class treats as needing no exchange rate.
    setFieldValue(currencyCombo, 1);
    requireField(rateField, "Cambio moneda");
    setFieldDefault(dateSelector, (Object) null);
    setFieldDefault(showInCurrency, false);
    setEnabledFor(currencyName, false);
    setEnabledFor(dateSelector, false);
    setEnabledFor(showInCurrency, false);
    // Without a MONEDA column, currency and rate stay disabled, and only the lookup and the date
    // trigger onCurrencyChanged.
    if (hasCurrencyColumn()) {
      QueryUtil.bindAction(currencyCombo, restorer);
    } else {
      setEnabledFor(currencyCombo, false);
      setEnabledFor(rateField, false);
    }
    ignoreField(dateSelector);
    ignoreField(rateField);
  }

  public JComponent createCurrencyPanel() {
    GridFormPanel fp = new GridFormPanel();
    fp.addRowWithExtra("Moneda:", currencyCombo, currencyName);
    fp.addRow("Fecha:", dateSelector);
    fp.addRow("Cambio:", rateField);
    JPanel checkPanel = new JPanel(new BorderLayout());
    checkPanel.add(showInCurrency, BorderLayout.NORTH);
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(new LabeledBorder());
    panel.add(fp, BorderLayout.NORTH);
    panel.add(checkPanel, BorderLayout.CENTER);
    return panel;
  }

  public void onCurrencyChanged() {
    if (hasCurrencyColumn()) {
      // The currency can be edited only while the external lookup is empty.
      setEnabledFor(currencyCombo, currencyLookup.getObject() == null);
    }
    Integer newCurrency = currencyCombo.getValue();
    Integer oldCurrency = previousCurrencyId;
    XDate date = (XDate) dateField.getObject();
    XDate oldDate = previousDate;
    // Example: switching from currency 2 to 3 on the same date loads a new rate, but firing again
    // with 3 and that same date does not, so a rate typed by hand survives. Loading also needs a
    // new record, pending changes or a MONEDA column.
    if (newCurrency != null && date != null && newCurrency != 1 && (!newCurrency.equals(oldCurrency) || !date.equals(oldDate))
            && (isNewRecord() || hasPendingChanges() || hasCurrencyColumn())) {
      ExchangeRateLoader.loadExchangeRate(getConnection(), newCurrency, date, rateField, dateSelector);
    }
    // For currency 1 or none, the rate is forced to 1, the date is cleared and the converted view
    // is turned off.
    if (newCurrency != null && newCurrency != 1) {
      setEnabledFor(showInCurrency, true);
      setEnabledFor(rateField, true);
    } else {
      setEnabledFor(showInCurrency, false);
      setEnabledFor(rateField, false);
      dateSelector.setObject((Object) null);
      rateField.setObject((Object) BigDecimal.valueOf(1L));
      showInCurrency.setSelected(false);
    }
    // Remembered so the next call can tell a real change from a repeat.
    previousCurrencyId = newCurrency;
    previousDate = date;
  }

  public void refreshEnabledState() {
    for (CurrencyAmountField field : (ArrayList<CurrencyAmountField>) dependentFields) {
      // Each field's setEnabled also swaps its display between the stored amount and the converted
      // one.
      field.setEnabled(isEnabledFor((JComponent) field));
    }
  }

  @Override
  public void afterLoad() {
    Integer currency = (Integer) currencyCombo.getObject();
    // Only the currency is recorded here; previousDate keeps whatever the last onCurrencyChanged
    // stored.
    this.previousCurrencyId = (Integer) currencyCombo.getObject();
    boolean accessible = currency != null && currency != 1;
    setEnabledFor(showInCurrency, accessible);
    setEnabledFor(rateField, accessible);
    if (!accessible) {
      showInCurrency.setSelected(false);
    }
    dateSelector.setObject((Object) null);
  }

}
