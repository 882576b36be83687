/*
 * Opens a resizable frame holding a currency maintenance tab and an exchange-rate tab; currencies
 * is built first because the rate tab links to it as its parent.
 */
package app.accounting;

public class CurrencyFrame extends FormFrame {
	CurrencyMaintenance currencies;
	ExchangeRateForm exchangeRates;
	
	public CurrencyFrame(ApplicationWindow parent) {
		super(parent);
		currencies = new CurrencyMaintenance(this);
		exchangeRates = new ExchangeRateForm(this);
		setResizable(true);
		currencies.buildLayout();
	}
	
	public static QueryDialog buildTable(ApplicationWindow parent) {
		return new QueryDialog(parent, "Monedas", "MONEDAS", 2, 30);
	}
}
