/*
 * Assembles the output VAT register window. The window holds an invoice form plus collections,
 * amounts and rectified-invoice forms, and each form receives this panel as its owner. The wrapper
 * tab around the invoice form gets a file filter, and the invoice form is built only after every
 * other form has been constructed. buildLayout is not used here; buildListing separately returns
 * the query dialog that searches IVAREP entries by year, series, number, date and customer.
 */
package app.accounting;

/**
 * Register of output VAT (IVA repercutido).
 */
public class IvaOutputPanel extends TaxDocumentBase {

	IvaRepercutidoForm invoicePanel;
	CollectionsPanel collectionsPanel;
	ImportesForm secondPanel;
	RectifiedInvoicesForm thirdPanel;

	public IvaOutputPanel(ApplicationWindow context, CompanySettings session) {
		super(context, session);
		invoicePanel = new IvaRepercutidoForm(this);
		collectionsPanel = new CollectionsPanel(this);
		secondPanel = new ImportesForm(this);
		thirdPanel = new RectifiedInvoicesForm(this);
		// typeField is inherited and here holds a tab wrapping the invoice form.
		typeField = new WrapperTab(this, invoicePanel);
		typeField.setFileListener(new InvoiceFileFilter(context));
		invoicePanel.setChainedForm((DataForm) null);
		invoicePanel.buildForm();
	}

	public static QueryDialog buildListing(
			ApplicationWindow context, CompanySettings session) {
		QueryDialog grid = new QueryDialog(context, "Registro de IVA repercutido", "IVAREP", "ANYO,SERIE,NUMERO");
		grid.addColumn("ANYO", "A\u00f1o", 4, "ANYO,SERIE,NUMERO");
		grid.addEditableColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
		grid.addColumn("NUMERO", "N\u00ba", 6, "ANYO,SERIE,NUMERO");
		grid.addRelatedColumn("FECHAREG", "Fecha", "SERIE,FECHAREG,ANYO,NUMERO");
		grid.selectKey("CONTIP");
		// The contact code width follows the session's year start level, the same source
		// CollectionsPanel uses for its code field.
		grid.addColumn("CONCOD", "", session.getYearStartLevel(), "CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
		// Joins CONTACTOS under alias X on CONTIP,CONCOD, which lets the customer name be shown as
		// X.NOMBREF.
		grid.addInputField("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
		grid.addLookupField("X.NOMBREF", "Cliente", 30);
		applyTotals(grid, false);
		grid.addInputField("SERIE", "CODIGO", "IVASREP S");
		grid.selectKey("S.NOMBRE");
		// Lookups let the user pick a series or a customer from the named searches, filling the
		// listed columns together.
		grid.addLookup("SERIE,S.NOMBRE", "CODIGO,NOMBRE", context.getSearch("IVASREP"));
		grid.addLookup("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", context.getSearch("CLIENTES"));
		return grid;
	}

}
