/*
 * Paints an internal frame's title bar: a vertical gradient that uses brighter colours while the
 * frame is selected, a one-pixel bottom line, the frame icon, and the title shortened to end
 * before the leftmost title button.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalInternalFrameTitlePane;

class TitleBarPane extends MetalInternalFrameTitlePane
{
   private static final Color selectedForeground = (Color)UIManager.get( "InternalFrame.activeTitleForeground" );
   private static final Color unselectedForeground = (Color)UIManager.get( "InternalFrame.activeTitleForeground" );


   TitleBarPane( JInternalFrame jf )
   {
      super( jf );
   }


   /**
    *  Paints a gradient background, a bottom border line, the frame icon
    *  and the title shortened to fit before the title buttons.
    *
    *  @param  g  the graphic context
    */
   @Override
   public void paintComponent( Graphics g )
   {
      Icon titleIcon = frame.getFrameIcon();
      String title = frame.getTitle();
      int width = getWidth();
      int height = getHeight();
      int indent = 5;

      boolean selected = frame.isSelected();
      Color first = selected ?
         SwingStyle.lightBlue :
         SwingStyle.panelColor;
      Color second = selected ?
         SwingStyle.selectionBackground :
         SwingStyle.shadeColor;

      ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      // The gradient runs from the first colour at the top edge to the second at the bottom.
      GradientPaint gradient = new GradientPaint( width / 2, 0, first, width / 2, height, second );
      ((Graphics2D)g).setPaint( gradient );
      g.fillRect( 0, 0, width, height );

      g.setColor( SwingStyle.frameBorderColor );
      g.fillRect( 0, height - 1, width, 1 );

      if( titleIcon != null )
      {
         // Centres the icon vertically: height 24 and a 16-pixel icon give y 4, and the title then
         // starts at 5+16+5 = 26.
         int iconY = height / 2 - titleIcon.getIconHeight() / 2;
         titleIcon.paintIcon( frame, g, indent, iconY );
         indent += titleIcon.getIconWidth() + 5;
      }

      if( title != null )
      {
         g.setColor( selected ?
            selectedForeground :
            unselectedForeground );
         Font f = getFont();
         g.setFont( f );
         FontMetrics fm = frame.getFontMetrics( f );
         // Centres the text line: height 24, font height 16 and ascent 12 give baseline 16.
         int baseline = (height - fm.getHeight()) / 2 + fm.getAscent();

         // The first enabled button in the order iconify, maximize, close bounds the text. With
         // none, or an x of 0, the frame's inner right edge less 2 is used.
         int rightLimit = 0;
         if( frame.isIconifiable() )
            rightLimit = iconButton.getBounds().x;
         else
         if( frame.isMaximizable() )
            rightLimit = maxButton.getBounds().x;
         else
         if( frame.isClosable() )
            rightLimit = closeButton.getBounds().x;
         if( rightLimit == 0 )
            rightLimit = frame.getWidth() - frame.getInsets().right - 2;
         // Keeps 4 pixels before the buttons; getTitle shortens the space-prefixed title to this
         // width.
         int availTextWidth = rightLimit - indent - 4;
         String text = getTitle( " " + title, fm, availTextWidth );
         g.drawString( text, indent, baseline + 1 );
      }
   }
}
