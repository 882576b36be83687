/*
 * Builds invoice pages from the shared VatInvoiceData: an index held in its pager yields null, and
 * indexes below pageLimit get the original color images while later ones get the copy images.
 */
package app.accounting;

import java.awt.Rectangle;

class VatDetailPages extends PageSource {
	final VatInvoiceData report;

	VatDetailPages(VatInvoiceData report, Rectangle pageSize) {
		super(pageSize);
		this.report = report;
	}

	@Override
	public InsetBox pageAt(int index) {
		if (report.pager.contains(index))
			return null;
		InsetBox page = report.pageLayout.createDuplexPage();
		page.addChild(report.pageLayout.mainSection);
		page.setColorImages(index < report.pageLimit ? report.pageLayout.colorOriginal : report.pageLayout.colorCopy);
		return page;
	}

}
