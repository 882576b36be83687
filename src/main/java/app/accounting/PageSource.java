/*
 * Abstract supplier of the pages a Printer prints, holding a copy of the page bounds and a current
 * page index; subclasses implement pageAt, and the header, footer and release hooks do nothing by
 * default.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.SQLException;

public abstract class PageSource {
   private Rectangle bounds;
   private int pageIndex;

   /**
    * A null bounds is kept as null, after which getSize and getBoundsCopy throw
    * NullPointerException.
    */
   public PageSource(Rectangle bounds) {
      if(bounds == null) {
         this.bounds = null;
      } else {
         this.bounds = new Rectangle(bounds);
      }
      this.pageIndex = 0;
   }

   public Rectangle getBounds() {
      return this.bounds;
   }

   public void setPageIndex(int pageIndex) {
      this.pageIndex = pageIndex;
   }

   public int getPageIndex() {
      return this.pageIndex;
   }

   public Dimension getSize() {
      Rectangle bounds = getBounds();
      return new Dimension(bounds.width, bounds.height);
   }

   public Rectangle getBoundsCopy() {
      return new Rectangle(getBounds());
   }

   public InsetBox newPage() {
      return new InsetBox(getBounds());
   }

   /**
    * Printer asks for pages from 1 upward and stops at the first null.
    */
   public abstract InsetBox pageAt(int i) throws SQLException;

   public PdfDocument getHeader() {
      return null;
   }

   public PdfDocument withHeader(PdfDocument header) {
      return null;
   }

   public PdfDocument getFooter() {
      return null;
   }

   public PdfDocument withFooter(PdfDocument footer) {
      return null;
   }

   public void release() {
   }
}
