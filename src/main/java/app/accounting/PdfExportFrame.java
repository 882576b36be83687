/*
 * A small status window that writes pages from a PageSource into a PDF file on a background task,
 * painting an optional overlay page beneath each page. exportPdf asks for a file on the event
 * thread. The background loop then asks for page indices from 1 upward until the source returns
 * null or writer is cleared. The volatile writer field is both the open document and the cancel
 * flag shared between mayClose on the event thread and the background task. When the loop ends,
 * the frame is stopped and disposed on the event thread.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.Tasks;

public class PdfExportFrame extends DesktopFrame
  {
    private String baseName;
    private Dimension pageSize;
    private Insets margins;

    JLabel statusLabel = new SafeLabel();

    private PageSource pageSource;
    private PageSource overlaySource;

    volatile PdfDocument writer;

    private WaitingTitleTimer monitor;


    public PdfExportFrame(String baseName, Dimension pageSize, Insets margins,
      PageSource pageSource, PageSource overlaySource)
      {
        super(baseName + " - PDF");

        setFrameIcon(IconRegistry.printIcon);

        monitor = new WaitingTitleTimer(this, baseName);


        this.baseName = baseName;
        this.pageSize = pageSize;
        this.margins = margins;

        this.pageSource = new StatusPageProvider(this, pageSource);
        this.overlaySource = overlaySource;

        statusLabel.setFont(SwingStyle.boldFont);
        // The longer placeholder text makes pack() size the window wide enough for later status
        // text; the real text replaces it right after packing.
        statusLabel.setText(baseName + "XXXXXXXXXXXX");
        statusLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(statusLabel, BorderLayout.CENTER);

        pack();

        statusLabel.setFocusable(true);
        statusLabel.setText("Página:  ");
      }


    @Override
    public boolean mayClose()
      {
        // Returns false on every path; the frame is closed by the dispose call at the end of
        // exportPdf instead.
        if (writer == null) return false;

        boolean y = Dialogs.confirm(this, baseName,
          "¿ Desea cancelar la escritura en PDF ?", "Sí", "No", Dialogs.QUESTION);

        if (y)
          {
            // Clearing writer is the cancel signal: the loop checks it before each page, so the
            // current page finishes first, and the finally block then sees null and deletes the
            // file.
            writer = null;

            statusLabel.setText("Cancelando escritura...");
          }

        return false;
      }


    public void exportPdf(String outFileName,
      PrivateKey key, X509Certificate publicKey, boolean compatibility)
      {
        // One export per frame: writer must still be null when this is called.
        assert writer == null;

        FileChooser chooser = new FileChooser();

        chooser.setTitle(getTitle());
        chooser.setSelectedName(outFileName + ".pdf");
        chooser.setExtension("pdf");

        // If the save dialog is cancelled, the frame is disposed and nothing is written.
        if (!chooser.saveFile(this)) { dispose(); return; }

        monitor.start();

        restore();

        final File file = chooser.getSelectedFile();

        Tasks.runInBackground(getOutStream(), getErrorOutput(),
          () ->
          {
            try
              {
                // Assigning writer in the resource header lets mayClose see the running export;
                // try-with-resources closes the document on every exit, cancel included.
                try (PdfDocument doc = writer =
                  new PdfDocument(file, key, publicKey, compatibility))
                  {
                    doc.setPageSize(pageSize);
                    doc.setMargins(margins);

                    // Pages are requested from index 1 upward, and a null page ends the document.
                    int pageNumber = 1;

                    while (writer != null)
                      {
                        InsetBox page = pageSource.pageAt(pageNumber);

                        if (page == null) break;

                        Orientation orientation = Orientation.forPdf();
                        Graphics2D g = doc.newPage();

                        // The overlay is painted first so the page is drawn over it.
                        if (overlaySource != null)
                          {
                            InsetBox overlay = overlaySource.pageAt(pageNumber);

                            if (overlay != null)
                              Block.paintChild(orientation, g, overlay);
                          }

                        Block.paintChild(orientation, g, page);

                        g.dispose();

                        pageNumber++;
                      }
                  }
              }
            catch (AssertionError | Exception e)
              {
                handleError(e);
              }
            finally
              {
                // A cancelled export leaves no partial file behind.
                if (writer == null) FileUtils.delete(file);

                // Cleared only after the delete check, so a normal finish keeps the file and only
                // a cancel removes it.
                writer = null;

                // This finally block runs on the background task, so the timer stop and disposal
                // are posted to the event thread.
                EventQueue.invokeLater(() ->
                  {
                    monitor.stop();
                    dispose();
                  }
                );
              }
          }
        );
      }
  }
