package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.text.Document;

import lib.util.ByteXorCodec;
import lib.util.ValueHolder;

/**
 *  <p>A field for entering passwords, using a {@link FilteredDocument} model.</p>
 *
 *  <p>Key events are passed through {@link SwingStyle#handleKeyNavigation};
 *  exceptions thrown while processing them are shown by
 *  {@link SwingStyle#showThrowable}.</p>
 */
public class SecureField extends JPasswordField implements Configurable, ValueHolder
{
   /** Key filter flag
    *  @see  SwingStyle#handleKeyNavigation
    *  @see  #setOptional
    */
   private boolean keyFilterOn = true;

   /** Key filter type flag
    *  @see  SwingStyle#handleKeyNavigation
    *  @see  #setCompact
    */
   private boolean keyFilterStrict = true;

   /** The password data if set directly using {@link #setObject} */
   byte[] rawData;

   /**
    * The color used when the field is disabled, read from the look and feel.
    */
   private Color disabledBackground;


   /**
    *  Creates a text field with the given size.
    *
    *  @param size        Field size as number of characters
    */
   public SecureField( int size )
   {
      super( size );
      setFont( (Font)UIManager.get( "TextField.font" ) );
      setCaret( new FontScaledCaret() );
      // Read once here and reused by applyEnabled.
      disabledBackground = (Color)UIManager.get( "PasswordField.inactiveBackground" );
   }


   /**
    *  Sets the first key filter flag passed to key navigation.
    */
   @Override
   public void setOptional( boolean on )
   {
      keyFilterOn = on;
   }


   /**
    *  Sets the second key filter flag passed to key navigation.
    */
   @Override
   public void setCompact( boolean set )
   {
      keyFilterStrict = set;
   }


   /**
    *  Passes the event to key navigation first; if it is not consumed there,
    *  it is processed the standard way. Errors are shown to the user.
    *
    *  @param e    An event triggering key entering
    */
   @Override
   protected void processKeyEvent( KeyEvent e )
   {
      try
      {
         // Navigation handling may consume the event, which then skips normal processing.
         SwingStyle.handleKeyNavigation( e, keyFilterOn, keyFilterStrict );

         if( !e.isConsumed() )
            super.processKeyEvent( e );
      }
      catch( AssertionError|Exception ex )
      {
         // Errors, including assertion failures, are shown to the user and not passed on.
         SwingStyle.showThrowable( this, ex );
      }
   }


   @Override
   protected void processFocusEvent( FocusEvent e )
   {
      // select the whole content on a permanent focus gain
      if( !e.isTemporary() && e.getID() == FocusEvent.FOCUS_GAINED && isEditable() )
         selectAll();
      super.processFocusEvent( e );
   }


   /**
    *  Returns the field's password. If set directly using {@link #setObject},
    *  the provided data is decoded, otherwise the content is obtained from
    *  the document.
    */
   @Override
   public char[] getPassword()
   {
      // Directly set bytes take priority over the document text.
      return (rawData != null ?
         ByteXorCodec.decode( rawData ).toCharArray() :
         super.getPassword());
   }


   /**
    *  The same as {@link #getPassword}, returned as a String.
    *  Trims the text. 
    */
   public String getPasswordText()
   {
      return String.valueOf( getPassword() ).trim();
   }


   /**
    *  Returns the data set by {@link #setObject}, or the encoded password text.
    *
    *  @see  #setObject
    */
   @Override
   public Object getObject()
   {
      // Password text is trimmed before it is encoded.
      return (rawData != null ?
         rawData :
         ByteXorCodec.encode( getPasswordText() ));
   }


   /**
    *  Sets password directly from byte array. If the parameter is String,
    *  it is set as text.
    *
    *  @param  data      byte[] or String
    *  @see    #getObject
    *  @see    ValueHolder#setObject
    */
   @Override
   public void setObject( Object data )
   {
      if( data == null || data instanceof String )
         setText( (String)data );
      else
      {
         // Shows a single asterisk as a placeholder. The edit clears rawData through the document,
         // so rawData is assigned afterwards.
         setText( "*" );
         // Objects that are neither null, String nor byte arrays leave only the asterisk and no
         // password data.
         if( data instanceof byte[] )
            rawData = (byte[])data;
      }
   }


   /**
    *  Replaces the text if it differs and clears the directly set password data.
    */
   @Override
   public void setText( String text )
   {
      FilteredDocument model = (FilteredDocument)getDocument();
      // Replaces only when the text differs, to avoid an unneeded document edit.
      if( !model.currentText().equals( text ) )
         model.replaceText( this, text );
      // Always clears the data, even when the text was unchanged.
      rawData = null;
   }


   /**
    *  Selects all text in the field.
    */
   @Override
   public void selectAll()
   {
      if( EventQueue.isDispatchThread() )
         selectContents();
      else
         EventQueue.invokeLater( this::selectContents );
   }


   private void selectContents()
   {
      // Reads the document length directly, not the directly set password data.
      int end = super.getPassword().length;
      if( end > 0 )
         if( getHorizontalAlignment() == RIGHT )
         {
            // For right-aligned fields the caret is placed at the start; otherwise it is left at
            // the end.
            setCaretPosition( 0 );
            moveCaretPosition( end );
         }
         else
         {
            setCaretPosition( end );
            moveCaretPosition( 0 );
         }
   }


   /**
    *  Sets the enabled state and background, invoked in EDT.
    *
    *  @param  on                <code>true</code> for enabled field
    */
   @Override
   public void setEnabled( boolean on )
   {
      // Runs directly on the event dispatch thread and is queued otherwise.
      if( EventQueue.isDispatchThread() )
         applyEnabled( on );
      else
         EventQueue.invokeLater( () -> applyEnabled( on ) );
   }


   private void applyEnabled( boolean on )
   {
      setBackground( on ?
         java.awt.Color.white :
         disabledBackground );
      super.setEnabled( on );
   }


   @Override
   public Dimension getMinimumSize()
   {
      // The minimum size equals the preferred size, so the field never shrinks below it.
      return getPreferredSize();
   }


   @Override
   public Dimension getPreferredSize()
   {
      Dimension size = super.getPreferredSize();
      ValidatedTextField.adjustPreferredSize( this, size, getColumnWidth() );
      return size;
   }


   @Override
   protected Document createDefaultModel()
   {
      return new PasswordDocument( this );
   }
}
