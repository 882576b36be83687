package app.accounting;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.metal.MetalInternalFrameUI;

/**
 *  A simplified frame UI. Essentially, it only uses a customized
 *  {@link TitleBarPane} instead of the standard one.
 */
class TitleBarFrameUI extends MetalInternalFrameUI
{
   /**
    *  Standard constructor. Does nothing special.
    *
    *  @param  intf_  the Swing internal frame associated with this UI
    */
   TitleBarFrameUI( JInternalFrame intf_ )
   {
      // Passes the frame through unchanged.
      super( intf_ );
   }


   /**
    *  Creates and returns a customized {@link TitleBarPane}.
    *
    *  @param  frame  the Swing internal frame associated with this UI
    *  @return Customized title bar panel.
    */
   @Override
   protected JComponent createNorthPane( JInternalFrame frame )
   {
      // This pane replaces the Metal title bar.
      return new TitleBarPane( frame );
   }
}
