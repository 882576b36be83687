package app.accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 *  Document of a password field. Any change clears the password
 *  data set directly on the field.
 *
 *  @see  SecureField
 */
public class PasswordDocument extends FilteredDocument
{
   /// Current password field
   final SecureField field;

   protected PasswordDocument( SecureField field )
   {
      this.field = field;
   }


   @Override
   public void insertString( int offs, String value, AttributeSet set )
   throws BadLocationException
   {
      // Any edit means the displayed text is the password again.
      field.rawData = null;

      // A null insertion still clears the directly set data but inserts nothing.
      if( value != null )
         super.insertString( offs, value, set );
      // accept and ignore nulls
   }


   @Override
   public void remove( int offs, int len ) throws BadLocationException
   {
      field.rawData = null;
      super.remove( offs, len );
   }
}
