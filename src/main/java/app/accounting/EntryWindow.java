/*
 * A resizable frame that, for the given company settings, creates an account header field, a
 * ledger query panel and a ledger entry window bound to itself, then lays out the panel.
 */
package app.accounting;

public class EntryWindow extends FormFrame {
    
    CompanySettings parent;
    ValidatedTextField header;
    AccountLedgerQuery journalPanel;
    LedgerEntryWindow listener;

    public EntryWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow);
        this.parent = settings;
        this.header = new AccountField(this.parent);
        this.journalPanel = new AccountLedgerQuery(this);
        this.listener = new LedgerEntryWindow(this);
        this.journalPanel.buildLayout();
        setResizable(true);
    }

}
