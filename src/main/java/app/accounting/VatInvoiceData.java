/*
 * Holds one invoice's printable values, copied from an invoice DataRow in the constructor, along
 * with the layout and paging state that the page sources read. createPages passes this object and
 * a database connection to an InvoicePager. buildPages passes it to VatDetailPages, which reads
 * pageLayout, pager and pageLimit each time it builds a page. VatDetailPages dereferences
 * pageLayout, so pageLayout has to be assigned before that source asks for a page.
 */
package app.accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.IntTrieSet;
import lib.util.XDate;

class VatInvoiceData extends ReportTask {
	final VatInvoicePrint owner;
	Integer year;
	String series;
	Integer number;
	XDate regDate;
	String regime;
	Integer customerCode;
	boolean duplicate;
	/**
	 * There are up to four VAT brackets, each with a base, rate and amount plus a surcharge rate
	 * and amount, read from the IVA and REC columns numbered 1 to 4.
	 */
	BigDecimal vatBase1, vatRate1, vatAmount1;
	BigDecimal surchargeRate1, surchargeAmount1;
	BigDecimal vatBase2, vatRate2, vatAmount2;
	BigDecimal surchargeRate2, surchargeAmount2;
	BigDecimal vatBase3, vatRate3, vatAmount3;
	BigDecimal surchargeRate3, surchargeAmount3;
	BigDecimal vatBase4, vatRate4, vatAmount4;
	BigDecimal surchargeRate4, surchargeAmount4;
	BigDecimal exemptBase;
	BigDecimal advancePayment;
	BigDecimal expenseCharges;
	BigDecimal withholdingBase, withholdingRate, withholdingAmount;
	BigDecimal totalAmount;
	Integer paymentMethod;
	Integer paymentDays1, paymentDays2;
	String legalName, tradeName, address;
	String rectifMonth;
	String remarks;
	String address2, postalCode, city, province;
	String country, taxId, currency, paymentTerms;
	String paymentNotes, bank, rectifiedInvoice;
	ArrayList rows = new ArrayList();
	DataRow columnFlags = new DataRow("NEGRITA", "TITULO", "TEXTO",
			"FECHA", "REFERENCIA", "UNIDADES", "PRECIO", "IMPORTE",
			"IVAPOR");
	Integer printCopies;
	InvoiceLayout pageLayout;
	int startPage;
	/**
	 * Starting at Integer.MAX_VALUE makes every index pass index < pageLimit, so until this value
	 * is lowered VatDetailPages uses the original color images on every page.
	 */
	int pageLimit = Integer.MAX_VALUE;
	/**
	 * The pager starts empty, so VatDetailPages builds a page for every index until indexes are
	 * added here.
	 */
	IntTrieSet pager = new IntTrieSet();

	VatInvoiceData(VatInvoicePrint report, DataRow invoice,
			BigDecimal amount, boolean duplicate, Integer printCopies,
			Integer startPage) {
		super(report, invoice);
		this.owner = report;

		// These fields are read once here, and the pages read the fields rather than the row.
		year = invoice.getInteger("ANYO");
		series = invoice.getStringByName("SERIE");
		number = invoice.getInteger("NUMERO");
		regDate = invoice.getDate("FECHAREG");
		regime = invoice.getStringByName("CONTIP");
		customerCode = invoice.getInteger("CONCOD");
		this.duplicate = duplicate;
		vatBase1 = invoice.getDecimal("IVABIM1");
		vatRate1 = invoice.getDecimal("IVAPOR1");
		vatAmount1 = invoice.getDecimal("IVAIMP1");
		surchargeRate1 = invoice.getDecimal("RECPOR1");
		surchargeAmount1 = invoice.getDecimal("RECIMP1");
		vatBase2 = invoice.getDecimal("IVABIM2");
		vatRate2 = invoice.getDecimal("IVAPOR2");
		vatAmount2 = invoice.getDecimal("IVAIMP2");
		surchargeRate2 = invoice.getDecimal("RECPOR2");
		surchargeAmount2 = invoice.getDecimal("RECIMP2");
		vatBase3 = invoice.getDecimal("IVABIM3");
		vatRate3 = invoice.getDecimal("IVAPOR3");
		vatAmount3 = invoice.getDecimal("IVAIMP3");
		surchargeRate3 = invoice.getDecimal("RECPOR3");
		surchargeAmount3 = invoice.getDecimal("RECIMP3");
		vatBase4 = invoice.getDecimal("IVABIM4");
		vatRate4 = invoice.getDecimal("IVAPOR4");
		vatAmount4 = invoice.getDecimal("IVAIMP4");
		surchargeRate4 = invoice.getDecimal("RECPOR4");
		surchargeAmount4 = invoice.getDecimal("RECIMP4");
		exemptBase = invoice.getDecimal("BASEEX");
		advancePayment = invoice.getDecimal("PRONPAGO");
		expenseCharges = invoice.getDecimal("GASTOSF");
		withholdingBase = invoice.getDecimal("BASERET");
		withholdingRate = invoice.getDecimal("PORRET");
		withholdingAmount = invoice.getDecimal("IMPRET");
		// totalAmount comes from the amount argument, not from a column of the invoice row.
		totalAmount = amount;
		paymentMethod = invoice.getInteger("FORMAPAGO");
		paymentDays1 = invoice.getInteger("DFPAGO1");
		paymentDays2 = invoice.getInteger("DFPAGO2");
		rectifMonth = invoice.getStringByName("RECTIFM");
		remarks = invoice.getStringByName("OBSERV");

		this.printCopies = printCopies;
		this.startPage = startPage;
	}

	@Override
	public PageSource createPages(Rectangle size, Connection conn,
			DataRow filter) throws SQLException {
		// Only this path needs the connection and can throw SQLException; buildPages works from
		// the fields already held.
		return new InvoicePager(this, size, conn);
	}

	@Override
	public PageSource buildPages(Rectangle size, Connection conn,
			DataRow filter) {
		return new VatDetailPages(this, size);
	}
}
