package app.accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 *  A helper action for displaying the desktop frame.
 */
class FrameAction2 extends AbstractAction
{
   /** The desktop frame */
   final DesktopFrame frame;

   /**
    * Creates the action that brings the given frame back.
    */
   FrameAction2( DesktopFrame frame )
   {
      this.frame = frame;
   }


   /**
    *  Restores the desktop frame.
    *
    *  @param  e  the action event
    */
   @Override
   public void actionPerformed( ActionEvent e )
   {
      // Brings the frame back into view when the action fires.
      frame.restore();
   }
}
