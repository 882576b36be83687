/*
 * A component that paints ZoomPanel's footer and header boxes, scaled by the panel's zoom. Its
 * preferred size is the panel's canvasSize, so the scroll pane sizes itself to the zoomed content.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class ZoomCanvas extends JComponent
  {
    final ZoomPanel owner;


    ZoomCanvas(ZoomPanel owner)
      {
        this.owner = owner;
      }


    @Override
    public void paint(Graphics g)
      {
        // The panel starts with zoom 0.0, so nothing is painted until a zoom is set.
        if (owner.zoom < 0.01) return;

        Orientation orientation = Orientation.forScreen();
        Graphics2D g2 = (Graphics2D)g;

        g2.scale(owner.zoom, owner.zoom);
        // Moves the content so that the top-left corner of contentBounds sits 2 units in, matching
        // the 4-unit padding in ZoomPanel.getContentWidth and getContentHeight.
        g2.translate(2 - owner.contentBounds.x, 2 - owner.contentBounds.y);

        g2.setStroke(new BasicStroke(1f));
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // The footer is painted first, so the header is drawn over any overlap.
        if (owner.footer != null)
          Block.paintChild(orientation, g2, owner.footer);

        if (owner.header != null)
          Block.paintChild(orientation, g2, owner.header);
      }


    @Override
    public Dimension getPreferredSize()
      {
        if (owner.canvasSize == null)
          return super.getPreferredSize();
        else
          return owner.canvasSize;
      }
  }
