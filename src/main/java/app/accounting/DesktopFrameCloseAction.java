package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 *  A helper action for closing the desktop frame.
 */
class DesktopFrameCloseAction extends AbstractAction
{
   /** The desktop frame */
   final DesktopFrame frame;

   /**
    * Creates the action that closes the given frame.
    */
   DesktopFrameCloseAction( DesktopFrame frame )
   {
      // One action belongs to one frame; the isSelected check keeps a key press from closing a
      // frame that is not the selected one.
      this.frame = frame;
   }


   /**
    *  Closes the desktop frame.
    *
    *  @param  e  the action event
    */
   @Override
   public void actionPerformed( ActionEvent e )
   {
      // Escape asks the selected frame to close; a form goes back to its parent table first.
      if( frame.isSelected() )
         frame.doDefaultCloseAction();
   }
}
