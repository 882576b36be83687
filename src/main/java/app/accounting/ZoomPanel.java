/*
 * A scrollable preview: a ZoomCanvas centred in a white panel inside a scroll pane. The arrow
 * keys, Home and End are bound on the scroll bars and work anywhere in the window. setPages stores
 * the boxes and the union of their bounds, and setZoom rescales the canvas size; both only mark
 * the panel dirty. refresh then revalidates and repaints when dirty, and otherwise only repaints
 * the canvas. ZoomCanvas and the scroll actions read the package-visible fields directly.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public final class ZoomPanel extends JPanel
  {
    InsetBox header;
    InsetBox footer;

    private JComponent canvas;
    JScrollBar horizontalBar;
    JScrollBar verticalBar;
    private JViewport viewport;

    /**
     * Union of the header and footer bounds in page units; ZoomCanvas translates by its origin.
     */
    Rectangle contentBounds;
    /**
     * ZoomCanvas.getPreferredSize returns this same Dimension, so changing its width and height
     * here changes the size that layout sees.
     */
    Dimension canvasSize;

    /**
     * Stays 0.0 until setZoom is called; a first setZoom below 0.01 returns early and keeps it at
     * 0.0.
     */
    double zoom = 0.0;
    private volatile boolean dirty = false;


    public ZoomPanel(Dimension pageSize)
      {
        super(new BorderLayout());

        contentBounds = new Rectangle(pageSize);
        // Until a zoom is set, the canvas has the unscaled page size.
        canvasSize = new Dimension(pageSize);

        canvas = new ZoomCanvas(this);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
        {
          panel.setBackground(Color.white);
          panel.add(canvas);
        }

        HelpScrollPane pane = new HelpScrollPane(panel);

        pane.setBorder(null);

        pane.setHorizontalScrollBarPolicy(
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setVerticalScrollBarPolicy(
          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        viewport = pane.getViewport();

        add(pane, BorderLayout.CENTER);

        horizontalBar = pane.getHorizontalScrollBar();
        {
          horizontalBar.setFocusable(false);
          horizontalBar.setUnitIncrement(30);

          String left = "izquierda";
          Action action = new ZoomScrollLeftAction(this);

          // WHEN_IN_FOCUSED_WINDOW lets the keys scroll even though the bars are not focusable, as
          // long as the window has focus.
          horizontalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), left);
          horizontalBar.getActionMap().put(left, action);

          String right = "derecha";
          action = new ZoomScrollRightAction(this);

          horizontalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), right);
          horizontalBar.getActionMap().put(right, action);
        }


        verticalBar = pane.getVerticalScrollBar();
        {
          verticalBar.setFocusable(false);
          verticalBar.setUnitIncrement(30);

          String up = "arriba";
          Action action = new ZoomScrollUpAction(this);

          verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), up);
          verticalBar.getActionMap().put(up, action);

          String down = "abajo";
          action = new ZoomScrollDownAction(this);

          verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), down);
          verticalBar.getActionMap().put(down, action);

          String home = "inicio";
          action = new ScrollHomeAction(this);

          verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), home);
          verticalBar.getActionMap().put(home, action);

          String end = "fin";
          action = new ScrollEndAction(this);

          verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), end);
          verticalBar.getActionMap().put(end, action);
        }
      }


    public void setPages(InsetBox header, InsetBox footer)
      {
        // header is required; with a null footer, the bounds are the header's alone.
        contentBounds = new Rectangle(header.getBounds());

        if (footer != null) contentBounds.add(footer.getBounds());

        this.header = header;
        this.footer = footer;

        // Both bars go back to the top-left corner for the new pages.
        horizontalBar.setValue(0);
        verticalBar.setValue(0);

        // Example: content 595 wide plus 4 of padding gives 599, and at zoom 0.5 that is 299 after
        // the cast.
        int canvasWidth = (int)(getContentWidth() * zoom);
        int canvasHeight = (int)(getContentHeight() * zoom);

        // Only a real size change marks the panel dirty, so new pages of the same size lead
        // refresh to repaint the canvas without a relayout.
        if (canvasWidth != canvasSize.width
          || canvasHeight != canvasSize.height)
          {
            canvasSize.width = canvasWidth;
            canvasSize.height = canvasHeight;

            canvas.setSize(canvasSize);

            dirty = true;
          }
      }


    /**
     * The 4 extra units are 2 on each side, matching the 2-unit translate in ZoomCanvas.
     */
    public int getContentWidth()
      {
        return contentBounds.width + 4;
      }


    public int getContentHeight()
      {
        return contentBounds.height + 4;
      }


    public int getViewWidth()
      {
        return viewport.getWidth() - 12;
      }


    public int getViewHeight()
      {
        return viewport.getHeight() - 12;
      }


    public void setZoom(double zoom)
      {
        // Changes under 0.01 are ignored: 1.004 after 1.0 keeps 1.0, and the canvas is not
        // resized.
        if (Math.abs(zoom - this.zoom) < 0.01) return;

        this.zoom = zoom;

        // canvasSize is changed in place, which ZoomCanvas's preferred size reflects.
        canvasSize.width = (int)(getContentWidth() * zoom);
        canvasSize.height = (int)(getContentHeight() * zoom);

        canvas.setSize(canvasSize);

        dirty = true;
      }


    /**
     * setPages and setZoom only mark the panel dirty, so this must be called afterwards for a new
     * canvas size to be laid out.
     */
    public void refresh()
      {
        if (dirty)
          {
            dirty = false;
            revalidate();
            repaint();
          }
        else
          canvas.repaint();
      }
  }
