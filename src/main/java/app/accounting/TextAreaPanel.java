/*
 * Read-only, unwrapped text display used as a value holder. setObject puts a String into a
 * disabled text area and moves the caret to the start, and getObject returns the text. The area
 * sits in a bare viewport with no scroll bars.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;

import lib.util.ValueHolder;

@SuppressWarnings("serial")
class TextAreaPanel extends JPanel implements ValueHolder
{
   private final JTextArea textArea;

   public TextAreaPanel( ColumnSpec cs )
   {
      super( new BorderLayout() );
      
      // JTextArea takes rows then columns, so span sets the rows and rowIndex the columns.
      this.textArea = new OwnedTextArea( this, cs.span, cs.rowIndex );

      textArea.setLineWrap(false);
      
      textArea.setEnabled(false);
      textArea.setBackground( DataGrid.disabledBackground );
      textArea.setDisabledTextColor( DataGrid.disabledText );
      
      JViewport vp = new JViewport();
      
      vp.add(textArea);
      
      add(vp);
   }

   @Override
   public Object getObject()
   {
      return textArea.getText();
   }
   
   @Override
   public void setObject( Object o )
   {
      textArea.setText( (String)o );
      
      textArea.setCaretPosition(0);
   }

   @Override
   public void setBackground( Color c )
   {
      super.setBackground( c );
      
      // JPanel's constructor can call setBackground before textArea is assigned, hence the null
      // check.
      if ( textArea != null )
         textArea.setBackground( c );
   }

   @Override
   public void addMouseListener( MouseListener ml )
   {
      // Listeners go to the text area, so clicks on the text reach them.
      textArea.addMouseListener( ml );
   }
}
