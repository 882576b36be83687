/*
 * Unfocusable icon button for a DataGrid that shows its original icon when toggled on and its
 * disabled icon when off, with margins adjusted for the look and feel.
 */
package app.accounting;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
class ToggleIconButton extends FormButton
{
   private boolean selected = true;

   private final Icon selectedIcon;
   private final Icon disabledIcon;
   
   final DataGrid owner;

   ToggleIconButton( DataGrid dg, ImageIcon icon )
   {
      super(icon);

      this.owner = dg;
      this.selectedIcon = icon;
      // Read once from the original icon and reused for every off state.
      this.disabledIcon = getDisabledIcon();

      setFocusable(false);
      setBorder( new EmptyBorder( 2, 2, 2, 2 ) );

      if ( SwingStyle.isCrossPlatformLookAndFeel() )
         setMargin( new Insets( -1, -1, 0, 0 ) );
      else if ( SwingStyle.isNativeMac() )
         setMargin( new Insets( 0, -2, 0, -2 ) );
      else
         setMargin( new Insets( 0, -1, 0, -1 ) );
   }

   final void setToggled( boolean selected )
   {
      // The state starts true, and the icon changes only on a real transition.
      if ( this.selected != selected )
      {
         this.selected = selected;
         this.setIcon(selected ? selectedIcon : disabledIcon);
      }
   }
}
