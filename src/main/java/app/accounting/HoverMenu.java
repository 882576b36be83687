package app.accounting;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 *  <p>A menu whose popup opens when the mouse hovers over it.</p>
 *
 *  <p>With native Mac popups the standard menu behaviour is used. In the
 *  cross-platform look and feel, the popup gets a padded border.</p>
 *
 *  @see  SwingStyle#isCrossPlatformLookAndFeel
 *  @see  SwingStyle#isNativeMac
 */
public class HoverMenu extends JMenu
{
   /** Current state */
   private boolean open;

   /** Time of the last mouse enter or exit on a menu */
   static long lastHoverTime;

   /** A WeakReference to the superordinated menu */
   private WeakReference parentMenu;

   /** Padded style flag, initialized by {@link SwingStyle#isCrossPlatformLookAndFeel} */
   private static final boolean paddedStyle = SwingStyle.isCrossPlatformLookAndFeel();

   /** Native Mac PopupMenus flag, initialized by {@link SwingStyle#isNativeMac} */
   private static final boolean nativePopups = SwingStyle.isNativeMac();

   /** The menu border for cross-platform look */
   public static final Border menuBorder = new CompoundBorder(
      new MatteBorder( 1, 1, 1, 1, Color.gray ), new MatteBorder( 4, 0, 4, 0, SwingStyle.panelColor ) );

   /** The separator menu border for cross-platform look */
   static final Border separatorBorder = new MatteBorder( 4, 0, 4, 0, SwingStyle.panelColor );

   /** Brings the popup visibility in line with the open state. */
   private Runnable popupUpdater = () ->
      {
         // Does nothing if the popup already matches the requested state.
         if( open != isPopupMenuVisible() )
         {
            // Once the menu delay has passed since the last hover event, visibility is set
            // directly. Otherwise the request goes back through setPopupMenuVisible and is queued
            // again, which retries until the delay has passed.
            if( System.currentTimeMillis() - lastHoverTime > getDelay() )
               super.setPopupMenuVisible( open );
            else
               setPopupMenuVisible( open );
         }
      };

   /** Opens or closes the menu when the mouse enters or leaves it.
    *  @see  #clickListener */
   private MouseListener hoverListener = new HoverListener( this );

   /** Closes the menu when an item is chosen.
    *  @see  #hoverListener */
   private ActionListener clickListener = ( ActionEvent e ) -> setOpenState( false, false );


   /**
    *  Constructs the menu with the specified label.
    *
    *  @param  text      the menu text
    */
   public HoverMenu( String text )
   {
      super( text );
      // Native Mac popups keep standard behavior, so no hover listener is added for them.
      if( !nativePopups )
         getPopupMenu().addMouseListener( hoverListener );
      if( paddedStyle )
         ((JComponent)getPopupMenu().getComponent()).setBorder( menuBorder );
   }


   /**
    *  Updates the open state of this menu and its parent menus.
    *
    *  @param  togl      <code>true</code> if opening menu
    *  @param  normal    <code>true</code> to go through {@link #setPopupMenuVisible},
    *            <code>false</code> to set the popup visibility directly
    */
   final void setOpenState( boolean togl, boolean normal )
   {
      // Hover state is only managed for non-native popups.
      assert !nativePopups;
      open = togl;
      setSelected( togl );
      if( normal )
         setPopupMenuVisible( togl );
      else
         super.setPopupMenuVisible( togl );
      // Opening or closing a submenu also opens or closes its ancestors, so the menu chain stays
      // consistent.
      if( parentMenu != null )
      {
         HoverMenu parent = (HoverMenu)parentMenu.get();
         if( parent != null )
            parent.setOpenState( togl, normal );
      }
   }


   @Override
   public JMenuItem add( JMenuItem item )
   {
      // Submenus stay open when chosen. Only leaf items close the menu chain.
      if( item instanceof HoverMenu )
      {
         ((HoverMenu)item).parentMenu = new WeakReference( this );
      }
      else
      if( !nativePopups )
         item.addActionListener( clickListener );
      if( !nativePopups )
         item.addMouseListener( hoverListener );
      return super.add( item );
   }


   @Override
   public void setPopupMenuVisible( boolean value )
   {
      if( nativePopups )
         super.setPopupMenuVisible( value );
      else
      {
         open = value;
         // The visibility change is deferred so the hover delay check can run.
         EventQueue.invokeLater( popupUpdater );
         if( !value )  // close all children too
            for( int i = 0; i < getItemCount(); i++ )
            {
               JMenuItem item = getItem( i );
               if( item instanceof HoverMenu )
                  ((HoverMenu)item).setPopupMenuVisible( false );
            }
      }
   }


   /**
    *  Calculates and returns the location of this HoverMenu's popup menu. A submenu opens
    *  to the right of the menu, or to the left if it would extend past the screen width.
    *
    *  @return  the point at which to display the HoverMenu's popup menu
    */
   @Override
   protected Point getPopupMenuOrigin()
   {
      if( !nativePopups && !isTopLevelMenu() )
      {
         int x = getSize().width;
         int y = - getPopupMenu().getInsets().top;
         int width = getPopupMenu().getPreferredSize().width;
         // Flips the submenu to the left when it would extend past the screen's right edge.
         if( getLocationOnScreen().x + x + width > Toolkit.getDefaultToolkit().getScreenSize().width )
            x = - width;
         return new Point( x, y );
      }
      else
         return super.getPopupMenuOrigin();
   }


   @Override
   public Insets getInsets()
   {
      Insets insets = super.getInsets();
      // Only menus with no parent get at least 3 pixels of vertical padding and 4 of horizontal
      // padding.
      if( parentMenu == null && paddedStyle )
         insets = new Insets( Math.max( insets.top, 3 ), Math.max( insets.left, 4 ),
            Math.max( insets.bottom, 3 ), Math.max( insets.right, 4 ) );
      return insets;
   }


   @Override
   public void addSeparator()
   {
      // In padded style the separator is a custom component that uses the padded border.
      if( paddedStyle )
         ((JComponent)getPopupMenu().getComponent()).add( new SeparatorComponent() );
      else
         super.addSeparator();
   }
}
