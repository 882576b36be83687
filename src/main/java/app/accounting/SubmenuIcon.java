/*
 * Draws a 16-pixel submenu marker in code: a shaded disc with a plus-shaped hole cleared to
 * transparency, so the background behind the icon shows through the cross.
 */
package app.accounting;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 *  Scalable submenu indicator.
 */
class SubmenuIcon extends ScalableIcon
{
   SubmenuIcon()
   {
      super( 16, 1.0f, true, "submenu.png" );
      setIconSize( 16 );
   }


   /**
    *  Draws a filled circle with a transparent plus sign cut out of it.
    */
   @Override
   protected void paintIcon( Graphics2D g )
   {
      g.setColor( IconRegistry.shade );
      g.fillOval( 3, 3, 10, 10 );

      // Arms are 2 pixels wide around the centre 8, spanning 4 to 12 inside the disc's 3 to 13.
      Polygon plus = new Polygon();
      plus.addPoint( 4, 7 );
      plus.addPoint( 7, 7 );
      plus.addPoint( 7, 4 );
      plus.addPoint( 9, 4 );
      plus.addPoint( 9, 7 );
      plus.addPoint( 12, 7 );
      plus.addPoint( 12, 9 );
      plus.addPoint( 9, 9 );
      plus.addPoint( 9, 12 );
      plus.addPoint( 7, 12 );
      plus.addPoint( 7, 9 );
      plus.addPoint( 4, 9 );
      // The Clear composite erases the polygon's pixels instead of painting them.
      g.setComposite( AlphaComposite.Clear );
      g.setBackground( new Color( 255, 255, 255, 0 ) );
      g.fill( plus );

      // Restored so later drawing on this graphics blends normally.
      g.setComposite( AlphaComposite.SrcOver );
   }
}
