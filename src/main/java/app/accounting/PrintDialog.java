/*
 * A status window that builds a Printer from the page sources and print settings on the event
 * thread, then runs printAll on a background task. The volatile worker field holds the running job
 * and also acts as its cancel flag. mayClose cancels the Printer and clears worker. Every exit
 * path calls execute, which stops the title timer and disposes the window on the event thread.
 * ProgressPageSource wraps the main source and reads worker and statusLabel to show progress.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.print.PrinterAbortException;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import lib.util.Tasks;

public class PrintDialog extends DesktopFrame
  {
    private String title;
    private Dimension pageSize;
    private Insets margins;
    private boolean duplex;
    private boolean collate;

    JLabel statusLabel = new SafeLabel();

    private PageSource pageSource;
    private PageSource secondarySource;
    private boolean autoFit;
    private String footerText;
    private int copies;
    private int startPage;

    volatile Printer worker;

    private WaitingTitleTimer monitor;


    public PrintDialog(String title, Dimension pageSize, Insets margins, boolean duplex,
      boolean collate, PageSource pageSource, PageSource secondarySource,
      boolean autoFit, String footerText, int copies, int startPage)
      {
        super(title);

        setFrameIcon(IconRegistry.printIcon);

        monitor = new WaitingTitleTimer(this, title);


        this.title = title;
        this.pageSize = pageSize;
        this.margins = margins;
        this.duplex = duplex;
        this.collate = collate;

        this.pageSource = new ProgressPageSource(this, pageSource);
        this.secondarySource = secondarySource;

        this.autoFit = autoFit;
        this.footerText = footerText;
        this.copies = copies;
        this.startPage = startPage;

        statusLabel.setFont(SwingStyle.boldFont);
        statusLabel.setText(title + "XXXXXXXXXXXX");
        statusLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(statusLabel, BorderLayout.CENTER);

        pack();

        statusLabel.setFocusable(true);
        statusLabel.setText("Página:  ");
      }


    @Override
    public boolean mayClose()
      {
        // Returns false on every path; the window is closed only through execute.
        if (worker == null) return false;

        boolean y = Dialogs.confirm(this, title,
          "¿ Desea cancelar la impresión ?", "Sí", "No", Dialogs.QUESTION);

        if (y)
          {
            // Cancels the running Printer, then clears worker so that ProgressPageSource stops
            // updating the label.
            worker.cancel();

            worker = null;

            statusLabel.setText("Cancelando impresión...");
          }

        return false;
      }


    public void createLayout()
      {
        // One print job per dialog: a second call while a job runs throws.
        if (worker != null) throw new IllegalStateException();

        monitor.start();

        restore();

        try
          {
            worker = new Printer(pageSize, margins, duplex, collate,
              pageSource, secondarySource, autoFit, footerText, copies, startPage);
          }
        catch (PrinterAbortException ignore)
          {
          }
        catch (AssertionError | Exception e)
          {
            handleError(e);
          }
        finally
          {
            // If construction failed or was aborted, worker is still null, so the window is closed
            // and the check below returns before any background task starts.
            if (worker == null) execute();
          }

        if (worker == null) return;

        Tasks.runInBackground(MainFrame.outputFor(this), MainFrame.errorOutputFor(this),
          () ->
          {
            try
              {
                worker.printAll();
              }
            catch (PrinterAbortException ignore)
              {
              }
            catch (AssertionError | Exception e)
              {
                handleError(e);
              }
            finally
              {
                // Cleared before closing so that mayClose and ProgressPageSource treat the job as
                // finished.
                worker = null;

                execute();
              }
          }
        );
      }


    private void execute()
      {
        // execute is also called from the background task, so the Swing work is posted to the
        // event thread.
        EventQueue.invokeLater(() ->
          {
            monitor.stop();
            dispose();
          }
        );
      }
  }
