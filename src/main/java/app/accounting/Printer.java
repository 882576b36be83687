/*
 * Prepares a PrinterJob for a printer picked by name or the default one, optionally after a print
 * dialog, and fixes its page format and printable area from the margins. As the job's Printable it
 * fetches each page, and an optional overlay, from the page sources and paints them centred,
 * rotated for landscape or scaled to fit. printAll runs the whole job once per requested copy,
 * resetting the cached page each time.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import lib.util.Diagnostics;

public class Printer implements Printable {
   /**
    * The printable area in page format units, one unit inside the imageable area set in the
    * constructor.
    */
   private int pageX, pageY, pageWidth, pageHeight, copies;
   private boolean upright, fitToPage;
   /**
    * The page and overlay for currentPage are kept between calls, because the print system may
    * call print several times for the same index.
    */
   private volatile InsetBox page, overlay;
   private volatile int currentPage = 0;
   protected PageSource pageSource, overlaySource;
   private PrinterJob job;
   private PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
   private static HashMap printerCache = new HashMap<>();

   public Printer(
      Dimension pageSize,
      Insets margins,
      boolean isUpright,
      boolean fitToPage,
      PageSource pageSource,
      PageSource overlaySource,
      boolean confirm,
      String name,
      int jobCopies,
      int copies)
      throws PrinterException {
      this.upright = isUpright;
      this.fitToPage = fitToPage;
      this.pageSource = pageSource;
      this.overlaySource = overlaySource;
      this.copies = copies;
      if(name == null) {
         job = PrinterJob.getPrinterJob();
      } else {
         if(!confirm) {
            job = (PrinterJob) printerCache.get(name);
         }
         if(job == null) {
            job = PrinterJob.getPrinterJob();
            boolean found = false;
            // Matches case-insensitively on part of the service name and takes the first hit; with
            // no hit the dialog is shown instead.
            name = name.toUpperCase();
            for (PrintService printerService : PrinterJob.lookupPrintServices()) {
               if(printerService.getName().toUpperCase().contains(name)) {
                  found = true;
                  job.setPrintService(printerService);
                  break;
               }
            }
            if(!found) {
               confirm = true;
            }
         }
      }
      // On Windows, print once before the dialog is shown
      if(Diagnostics.isWindows && confirm && this.fitToPage) {
         job.print(attributes);
         job.setPrintable(null);
      }
      // jobCopies goes to the job itself, while copies counts the print runs in printAll.
      job.setCopies(jobCopies);
      if(confirm) {
         showPrintDialog();
      }
      PageFormat pageFormat = job.defaultPage();
      // Only without fitting is the paper set to pageSize, swapping width and height for
      // landscape.
      if(!this.fitToPage) {
         Paper paper = pageFormat.getPaper();
         if(upright) {
            paper.setSize(pageSize.width, pageSize.height);
         } else {
            paper.setSize(pageSize.height, pageSize.width);
         }
         pageFormat.setPaper(paper);
      }
      pageFormat = job.validatePage(pageFormat);
      Paper paper = pageFormat.getPaper();
      // The imageable area starts one unit before the margins and is three units larger, and the
      // fields below take that back: 612-wide paper with margins of 36 gives x 35 and width 543,
      // so pageX is 36 and pageWidth 540.
      paper.setImageableArea(
         margins.left - 1,
         margins.top - 1,
         (int) paper.getWidth() - margins.left - margins.right + 3,
         (int) paper.getHeight() - margins.top - margins.bottom + 3);
      pageFormat.setPaper(paper);
      pageX = (int) pageFormat.getImageableX() + 1;
      pageY = (int) pageFormat.getImageableY() + 1;
      pageWidth = (int) pageFormat.getImageableWidth() - 3;
      pageHeight = (int) pageFormat.getImageableHeight() - 3;
      job.setPrintable(this, pageFormat);
   }

   /**
    * printDialog runs on the event dispatch thread, waiting for it from any other thread; the
    * one-element array carries the answer out of the lambda, and a cancelled or failed dialog ends
    * in PrinterAbortException.
    */
   private void showPrintDialog() throws PrinterAbortException {
      final boolean[] result = new boolean[] { false };
      try {
         Runnable runnable = () -> { result[0] = job.printDialog(); };
         if(EventQueue.isDispatchThread()) {
            runnable.run();
         } else {
            EventQueue.invokeAndWait(runnable);
         }
         if(!result[0]) {
            throw new PrinterAbortException();
         }
      } catch (InterruptedException | InvocationTargetException ex) {
         throw new PrinterAbortException(Diagnostics.messageOf(ex));
      }
   }

   public void printAll() throws PrinterException {
      for (int i = 0; i < copies; i++) {
         currentPage = 0;
         attributes.add(
            new MediaPrintableArea(
               PageUnits.toMillimetres(pageX),
               PageUnits.toMillimetres(pageY),
               PageUnits.toMillimetres(pageWidth),
               PageUnits.toMillimetres(pageHeight),
               MediaPrintableArea.MM));
         job.print(attributes);
      }
   }

   public void cancel() {
      job.cancel();
   }

   @Override
   public int print(Graphics graphics, PageFormat pdf, int index) {
      try {
         if(currentPage != ++index) {
            page = pageSource.pageAt(index);
            if(page == null) {
               return NO_SUCH_PAGE;
            }
            if(overlaySource != null) {
               overlay = overlaySource.pageAt(index);
            }
            currentPage = index;
         }
      } catch (AssertionError | Exception ex) {
         Diagnostics.printError(ex);
         return NO_SUCH_PAGE;
      }
      Orientation orientation = Orientation.forPrinter();
      Graphics2D g = (Graphics2D) graphics;
      g.setStroke(new BasicStroke(1));
      g.setClip(pageX - 1, pageY - 1, pageWidth + 2, pageHeight + 2);
      g.translate(pageX, pageY);
      // With an overlay its bounds and insets decide the layout, otherwise those of the page.
      Rectangle bounds = overlay == null ? page.getBounds() : overlay.getBounds();
      Insets insets = overlay == null ? page.getInsets() : overlay.getInsets();
      int translatedWidth = bounds.x + bounds.width + insets.right;
      int translatedHeight = bounds.y + bounds.height + insets.bottom;
      // Two-up means the content fills the full width and exactly half the height, e.g. 390 high
      // on a 780-high area; such pages are not scaled.
      boolean isTwoUp =
         pageWidth == translatedWidth && pageHeight / 2 == translatedHeight;
      boolean isRotated =
         upright
            ? pageWidth != translatedWidth || pageHeight != translatedHeight
            : pageWidth != translatedHeight || pageHeight != translatedWidth;
      // When fitting a 720 by 540 content on a 540 by 720 area, the upright fit is 0.75 and the
      // turned fit 1, so it is drawn at full size, centred and turned a quarter.
      if(fitToPage && !isTwoUp && isRotated) {
         double uprightRatio =
            Math.min(
               (double) pageWidth / translatedWidth,
               (double) pageHeight / translatedHeight);
         double rotatedRatio =
            Math.min(
               (double) pageWidth / translatedHeight,
               (double) pageHeight / translatedWidth);
         double ratio = Math.max(uprightRatio, rotatedRatio);
         g.scale(ratio, ratio);
         g.translate((pageWidth / ratio - translatedWidth) / 2, (pageHeight / ratio - translatedHeight) / 2);
         if(uprightRatio < rotatedRatio) {
            g.rotate(
               Math.PI / 2,
               ((double) translatedWidth) / 2,
               ((double) translatedHeight) / 2);
         }
      } else if(!upright) {
         g.translate(
            (pageWidth - translatedWidth) / 2.0,
            (pageHeight - translatedHeight) / 2.0);
         g.rotate(
            Math.PI / 2,
            ((double) translatedWidth) / 2,
            ((double) translatedHeight) / 2);
      }
      g.setRenderingHint(
         RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(
         RenderingHints.KEY_FRACTIONALMETRICS,
         RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      // The overlay paints first, so the page draws over it.
      if(overlay != null) {
         Block.paintChild(orientation, g, overlay);
      }
      Block.paintChild(orientation, g, page);
      return PAGE_EXISTS;
   }
}
