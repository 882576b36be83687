package app.accounting;

import java.awt.EventQueue;
import java.beans.PropertyVetoException;
import java.lang.ref.WeakReference;

import javax.swing.JDesktopPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 *  Handles closing of a desktop frame. The frame is closed and removed
 *  from its desktop pane later in the event dispatch thread.
 */
class DesktopFrameCloseListener extends InternalFrameAdapter
{
   /** The frame this listener belongs to. */
   final DesktopFrame frame;

   /** Creates the listener for the frame.
    *  @param frame  the desktop frame this listener works with */
   DesktopFrameCloseListener( DesktopFrame frame )
   {
      this.frame = frame;
   }


   /**
    *  An internal window is closing. Closes the frame and removes it
    *  from the desktop pane.
    */
   @Override
   public void internalFrameClosing( InternalFrameEvent e )
   {
      // Guards against running twice when closing triggers this event again.
      if( frame.isClosed() )  // reentrance
         return;

      // Here only bringToFront is called, and the frame is not closed.
      if( frame.allowClose && !frame.mayClose() )
      {
         // The refusal leaves the frame open and brought forward, and nothing is scheduled for
         // this event.
         frame.bringToFront();
         return;
      }

      // Set before the deferred close, so every later closing event of this frame asks mayClose()
      // first.
      frame.allowClose = true;
      // The actual close is deferred to a later event dispatch turn, after the current closing
      // event has finished.
      EventQueue.invokeLater(
         () -> {
            try
            {
               // A frame already taken off its desktop has no pane, and then nothing more is done.
               JDesktopPane desktop = frame.getDesktopPane();
               if( desktop != null )
               {
                  desktop.getDesktopManager().closeFrame( frame );
                  // Marked closed right after the desktop manager closes it, so the isClosed()
                  // check above stops any closing event that follows.
                  frame.setClosed( true );
                  // A weak reference to the desktop is kept after removal, so the desktop pane
                  // itself is not held by the frame.
                  frame.desktopRef = new WeakReference( desktop );
                  // Removed last; a vetoed setClosed skips the weak reference and the removal, and
                  // the frame stays on the pane.
                  desktop.remove( frame );
               }
            }
            catch( PropertyVetoException ignore )
            {
            }
         } );
   }
}
