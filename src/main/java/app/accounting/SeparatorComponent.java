package app.accounting;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 *  A menu separator to use with padded style menus.
 */
class SeparatorComponent extends JComponent
{
   /** Separator component constructor. Sets the {@link HoverMenu#separatorBorder}. */
   SeparatorComponent()
   {
      // The border adds 4 pixels above and below the shaded area.
      setBorder( HoverMenu.separatorBorder );
   }


   /**
    *  Returns a fixed height for the separator. The width corresponds to the parent width.
    *  @return  preferred size of the component
    */
   @Override
   public Dimension getPreferredSize()
   {
      // Requires a parent. The width follows the parent and the height is a fixed 10 pixels.
      return new Dimension( getParent().getWidth(), 10 );
   }


   @Override
   public void paintComponent( Graphics g )
   {
      g.setColor( SwingStyle.shadeColor );
      g.fillRect( 0, 0, getWidth(), getHeight() );
   }
}
