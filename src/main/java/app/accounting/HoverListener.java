package app.accounting;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *  Hover menu listener.
 *  Opens the menu when the mouse enters it
 *  and closes it when the mouse leaves.
 *
 *  @see  HoverMenu
 */
class HoverListener extends MouseAdapter
{
   /** The hover menu */
   final HoverMenu menu;

   /**
    *  Creates a mouse listener that must be registered elsewhere.
    *  @param menu   the menu to open and close
    */
   HoverListener( HoverMenu menu )
   {
      // The listener must be added to components separately.
      this.menu = menu;
   }


   /**
    *  Records the hover time and opens the menu.
    *
    *  @param  e         mouse entered component event
    *  @see    HoverMenu#setOpenState
    *  @see    HoverMenu#lastHoverTime
    */
   @Override
   public void mouseEntered( MouseEvent e )
   {
      HoverMenu.lastHoverTime = System.currentTimeMillis();
      menu.setOpenState( true, true );
   }


   /**
    * Records the exit time and closes the menu.
    */
   @Override
   public void mouseExited( MouseEvent e )
   {
      // The exit time is recorded one delay into the future. This makes popupUpdater wait about
      // two delays before closing, so the pointer can cross into a submenu.
      HoverMenu.lastHoverTime = System.currentTimeMillis() + menu.getDelay();
      menu.setOpenState( false, true );
   }
}
