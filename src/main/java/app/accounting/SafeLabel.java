package app.accounting;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JLabel;

/**
 *  A JLabel accessible from any executing thread.
 *  Method {@link #setText} and {@link #setForeground} schedule the action for execution
 *  in EDT when called from another thread.
 */
public class SafeLabel extends JLabel
{
   /** Default constructor. */
   public SafeLabel()
   {
   }


   public SafeLabel( String text )
   {
      super( text );
   }


   /**
    *  Schedules setText for execution in EDT.
    */
   @Override
   public void setText( String text )
   {
      // Calls from the event dispatch thread apply immediately. Calls from other threads are
      // queued and take effect later, in call order.
      if( EventQueue.isDispatchThread() )
         super.setText( text );
      else
         EventQueue.invokeLater( () -> super.setText( text ) );
   }


   /**
    *  Schedules setForeground for execution in EDT.
    *
    *  @see  #setText
    */
   @Override
   public void setForeground( Color color )
   {
      // Works the same way as setText.
      if( EventQueue.isDispatchThread() )
         super.setForeground( color );
      else
         EventQueue.invokeLater( () -> super.setForeground( color ) );
   }


   /** This component cannot be disabled. */
   @Override
   public void setEnabled( boolean enabled )
   {
   }


   /** This component is always enabled. */
   @Override
   public boolean isEnabled()
   {
      // Always true, so the label never takes the disabled appearance.
      return true;
   }
}
