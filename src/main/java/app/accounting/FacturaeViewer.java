/*
 * Lets the user open a Facturae XML file, pick one invoice in it and read that invoice's values
 * for printing. execute clears the state and asks for a file. loadFile parses the file, picks an
 * invoice index (asking only when there are several), starts the report job with the document and
 * index, and then stores the document, the chosen invoice node and the file. The public getters
 * read the chosen invoice node, so they need a completed load first. selectSupplier uses the
 * seller's tax id from the loaded document to preselect a supplier or creditor and keeps the
 * chosen contact's fields for the getters.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import lib.util.XDate;

/**
 * Shows a Facturae invoice file in a readable form and lets the user pick
 * the seller among the suppliers and creditors.
 */
public class FacturaeViewer extends ReportJob {
    private File file;
    private XmlNode loadedInvoice;
    private XmlNode selectedInvoice;
    private Integer selectedIndex;
    private String sellerType;
    private Integer withholdingType;
    private String sellerName;
    private String sellerNotes;
    private String sellerContraAccount;
    Map cacheMap = new HashMap();
    Map totalsByRate = new TreeMap();
    /**
     * Element path from the document root to each invoice, used both to list the invoices and to
     * index into them.
     */
    static final String[] INVOICE_TAGS = { "Facturae", "Invoices", "Invoice" };

    public FacturaeViewer(ApplicationWindow owner) {
	super(owner,"Visualización de Facturae");
	setAsync(false);
    }

    @Override
    public void execute() throws EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException,SQLException {
	// Clearing first means a cancelled file dialog leaves no earlier invoice behind.
	file = null;
	selectedInvoice = null;
	loadedInvoice = null;
	FileChooser fc = new FileChooser();
	fc.setTitle("Selecciona Facturae");
	if (fc.openFile(getOwner())) {
            loadFile(fc.getSelectedFile());
	}
    }

    void loadFile(File file) throws EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException,SQLException {
	XmlNode xmlFactura = parseFile(file);
	Integer i = chooseIndex(xmlFactura);
	// With no index chosen, nothing is run and the fields keep their cleared values.
	if (i == null) {
	    return;
	}
	// createDefaultPage reads the document and index back from these FACTURA and INDICE values.
	DataRow rs = new DataRow("FACTURA","INDICE");
	rs.setValueByName("FACTURA",xmlFactura);
	rs.setValueByName("INDICE",i);
	executeWith(rs);
	loadedInvoice = xmlFactura;
	selectedInvoice = xmlFactura.getNodes(INVOICE_TAGS).get(i);
	this.file = file;
    }

    private XmlNode parseFile(File file) throws SQLException,EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException {
	// A one-element array lets the lambda hand the parsed node back, since a lambda cannot assign
	// a local variable.
	XmlNode[] target = new XmlNode[1];
        handleResult(() -> target[0] = new XmlNode(file));
	return target[0];
    }

    private Integer chooseIndex(XmlNode xmlFactura) {
        List v = xmlFactura.getNodes(INVOICE_TAGS);
	if (v.size() == 1) {
	    return 0;
	}
	InvoiceSelector ifs = new InvoiceSelector(this,v);
	try {
	    return (Integer)ifs.select();
	} finally {
	    ifs.dispose();
	}
    }

    @Override
    public PageSource createPage(Rectangle bounds, Connection checked, DataRow params) {
	return new InvoicePrinter(this,bounds,checked,params);
    }

    @Override
    public PageSource createDefaultPage(Rectangle bounds, Connection checked, DataRow params) {
	XmlNode main = (XmlNode)params.getValueByName("FACTURA");
	XmlNode factura = main.getNodes(INVOICE_TAGS).get(params.getIntByName("INDICE"));
	XmlNode xmlHeader = factura.getNode("InvoiceHeader");
	String title = getTitle()+":  "+formatInvoiceNumber(xmlHeader);
	return new PageFooter(bounds,null,title);
    }

    /**
     * The P. and A. prefixed keys have the same form that selectSupplier reads back, TIPO followed
     * by ".CONTRAP" or ".TIPORET".
     */
    public static QueryDialog createSupplierList(ApplicationWindow owner, CompanySettings catalog) {
	QueryDialog qd = new QueryDialog(owner,"Proveedores y acreedores", "CONTACTOS", "DNICIF,TIPO,CODIGO",1);
	qd.addColumn("CODIGO","Cód.",catalog.getYearStartLevel(),"DNICIF,TIPO,CODIGO");
	qd.selectKey("TIPO");
	qd.addFunctionColumn("Tipo",9,
	    (Function<DataRow,Object>) row -> {
		// Any TIPO other than P or A throws AssertionError, so the listed rows must be limited to
		// those two types.
		switch (row.getStringByName("TIPO")) {
		    case "P": return "Proveedor";
		    case "A": return "Acreedor";
		    default: throw new AssertionError();
		}
	    }
	);
	qd.addLookupField("NOMBREF","Nombre fiscal",30);
	qd.addLookupField("NOMBREC","Nombre comercial",30);
	qd.selectKey("OBSERV");
	qd.addInputField("TIPO,CODIGO","TIPO,CODIGO","PROVEEDORES P");
	qd.addInputField("TIPO,CODIGO","TIPO,CODIGO","ACREEDORES A");
	qd.selectKey("P.CONTRAP");
	qd.selectKey("P.TIPORET");
	qd.selectKey("A.CONTRAP");
	qd.selectKey("A.TIPORET");
	return qd;
    }

    public void showSuppliers() {
	selectSupplier("Proveedores y acreedores","FBAJA=NULL AND (TIPO='P' OR TIPO='A')");
    }

    private void selectSupplier(String title, String cond) {
	// All seller fields are cleared first, so a missing tax id or a cancelled dialog leaves them
	// null.
	withholdingType = null;
	selectedIndex = null;
	sellerName = null;
	sellerType = null;
	sellerContraAccount = null;
	sellerNotes = null;
	String dni = getSellerTaxId();
	if (dni == null) {
	    return;
	}
	DataRow keys = new DataRow("DNICIF","TIPO","CODIGO");
	keys.setValueByName("DNICIF",dni);
	QueryDialog dlg = getOwner().getSearch("FacturaeVendedor");
	dlg.setTitle(title);
	// The caller's condition is put in parentheses so that its OR cannot bind across the added
	// FBAJA test.
	dlg.setBaseFilter("("+cond+") AND FBAJA=NULL");
	dlg.show("CODIGO",keys,true);
	DataRow rs = dlg.getValues();
	if (dlg.isAccepted() && rs != null) {
	    sellerType = rs.getStringByName("TIPO");
	    selectedIndex = rs.getInteger("CODIGO");
	    sellerName = rs.getStringByName("NOMBREF");
	    sellerNotes = rs.getStringByName("OBSERV");
	    // TIPO is P or A here, so these read the P. or A. prefixed columns that belong to the
	    // contact's own table.
	    sellerContraAccount = rs.getStringByName(sellerType+".CONTRAP");
	    withholdingType = rs.getInteger(sellerType+".TIPORET");
	}
    }

    public String getSellerType() {
	return sellerType;
    }

    public Integer getSellerCode() {
	return selectedIndex;
    }

    private String getSellerTaxId() {
	if (loadedInvoice == null) {
	    return null;
	}
	String s = loadedInvoice.getValue("Facturae","Parties","SellerParty","TaxIdentification","TaxIdentificationNumber");
	// A leading "ES" country prefix is dropped before the id is used as the DNICIF key.
	if (s != null && s.startsWith("ES")) {
	    s = s.substring(2);
	}
	return s;
    }

    /**
     * The series is prepended with no separator, so series "A" and number "123" give "A123";
     * without a series only the number is returned.
     */
    String formatInvoiceNumber(XmlNode xmlHeader) {
	String series = xmlHeader.getValue("InvoiceSeriesCode");
	String num = xmlHeader.getValue("InvoiceNumber");
	return series == null ? num : series+num;
    }

    public String getShortInvoiceNumber() {
	XmlNode xmlHeader = selectedInvoice.getNode("InvoiceHeader");
	String s = formatInvoiceNumber(xmlHeader);
	int n = s.length();
	// keep the last 20 characters
	if (n > 20) {
	    s = s.substring(n-20,n).trim();
	}
	return s;
    }

    XDate getDate(XmlNode factura, String... path) {
	String s = factura.getValue(path);
	return s == null ? null : new XDate(s);
    }

    /**
     * Returns null when the element is missing. Trailing zeros are stripped so that equal amounts
     * compare equal as map keys: "21.00" becomes 21, and "1500.00", which strips to 1.5E+3 with
     * scale -3, is set back to scale 0 as 1500.
     */
    BigDecimal getAmount(XmlNode factura, String... path) {
	String s = factura.getValue(path);
	if (s == null) {
	    return null;
	}
	BigDecimal bd = new BigDecimal(s);
	bd = bd.stripTrailingZeros();
	int scale = bd.scale();
	if (scale < 0) {
	    bd = bd.setScale(0);
	}
	return bd;
    }

    public XDate getIssueDate() {
	return getDate(selectedInvoice,"InvoiceIssueData","IssueDate");
    }

    /**
     * Merges the output taxes into one row per tax rate, in first-seen order. A later tax with a
     * rate already seen adds its base, tax amount and surcharge amount to the existing row, and
     * the first tax's surcharge percentage is kept. Missing surcharge values start at zero.
     */
    public Collection buildTaxRows() {
	SQLRowType type = new SQLRowType();
	type.add("IVABIM",3);
	type.add("IVAPOR",3);
	type.add("IVAIMP",3);
	type.add("RECPOR",3);
	type.add("RECIMP",3);
	// one row per tax rate
	Map m = new LinkedHashMap();
	for (XmlNode xmlIva: selectedInvoice.getNodes("TaxesOutputs","Tax")) {
	    BigDecimal taxableBase = getAmount(xmlIva,"TaxableBase","TotalAmount");
	    BigDecimal taxRate = getAmount(xmlIva,"TaxRate");
	    BigDecimal taxAmount = getAmount(xmlIva,"TaxAmount","TotalAmount");
	    BigDecimal equivPercent = getAmount(xmlIva,"EquivalenceSurcharge");
	    BigDecimal equivAmount = getAmount(xmlIva,"EquivalenceSurchargeAmount","TotalAmount");
	    // Because getAmount normalises the scale, "21.00" and "21" find the same row; BigDecimal
	    // equality otherwise depends on scale.
	    SQLRow r = (SQLRow)m.get(taxRate);
	    if (r == null) {
		r = new SQLRow(type);
		r.set("IVABIM",taxableBase);
		r.set("IVAPOR",taxRate);
		r.set("IVAIMP",taxAmount);
		r.set("RECPOR",equivPercent == null ? DecimalConstants.zero : equivPercent);
		r.set("RECIMP",equivAmount == null ? DecimalConstants.zero : equivAmount);
		m.put(taxRate,r);
	    }
	    else {
		r.add("IVABIM",taxableBase);
		r.add("IVAIMP",taxAmount);
		r.add("RECIMP",equivAmount);
	    }
	}
	return m.values();
    }

    /**
     * Sums the base and amount of every withheld tax into one row, which stays all zeros when the
     * invoice has no TaxesWithheld list.
     */
    public SQLRow buildWithholdingRow() {
	SQLRowType type = new SQLRowType();
	type.add("BASERET",3);
	type.add("PORRET",3);
	type.add("IMPRET",3);
	SQLRow r = new SQLRow(type);
	r.set("BASERET",DecimalConstants.zero);
	r.set("PORRET",DecimalConstants.zero);
	r.set("IMPRET",DecimalConstants.zero);
	List l = selectedInvoice.getNodes("TaxesWithheld","Tax");
	if (l == null) {
	    return r;
	}
	for (XmlNode xmlIre: (List<XmlNode>)l) {
	    BigDecimal baseImpReten = getAmount(xmlIre,"TaxableBase","TotalAmount");
	    BigDecimal impoteReten = getAmount(xmlIre,"TaxAmount","TotalAmount");
	    r.add("BASERET",baseImpReten);
	    r.add("IMPRET",impoteReten);
	}
	// percentage derived from the summed amounts
	r.set("PORRET",r.getBigDecimal("IMPRET").multiply(DecimalConstants.hundred).divide(r.getBigDecimal("BASERET"),2,RoundingMode.HALF_UP));
	return r;
    }

    public BigDecimal getTotalFinancialExpenses() {
	return getAmount(selectedInvoice,"InvoiceTotals","TotalFinancialExpenses");
    }

    public Map getTotalsByRate() {
	return totalsByRate;
    }
    
    /**
     * Series and number are labelled and joined. Both give "Serie: A  -  Número: 7" and only the
     * number gives "Número: 7". Neither, or no Corrective element at all, gives null.
     */
    public String getCorrectiveInvoiceNumber() {
	XmlNode nodoCorrectora = selectedInvoice.getNode("InvoiceHeader","Corrective");
	if (nodoCorrectora == null) {
	    return null;
	}
	StringBuilder txt = new StringBuilder();
	String serie = nodoCorrectora.getValue("InvoiceSeriesCode");
	String invoiceNumber = nodoCorrectora.getValue("InvoiceNumber");
	if (serie != null) {
	    txt.append("Serie: ").append(serie).append("  -  ");
	}
	if (invoiceNumber != null) {
	    txt.append("Número: ").append(invoiceNumber);
	}
	return txt.length() == 0 ? null : txt.toString();
    }

    /**
     * Joins the reason and the additional reason with a newline when both exist, and returns null
     * when neither is present.
     */
    public String getCorrectiveReason() {
	XmlNode nodoCorrectora = selectedInvoice.getNode("InvoiceHeader","Corrective");
	if (nodoCorrectora == null) {
	    return null;
	}
	StringBuilder txt = new StringBuilder();
	String e1 = nodoCorrectora.getValue("ReasonDescription");
	String e2 = nodoCorrectora.getValue("AdditionalReasonDescription");
	if (e1 != null) {
	    txt.append(e1);
	}
	if (e2 != null) {
	    if (e1 != null) {
		txt.append('\n');
	    }
	    txt.append(e2);
	}
	return txt.length() == 0 ? null : txt.toString();
    }

    public File getFile() {
	return file;
    }
}
