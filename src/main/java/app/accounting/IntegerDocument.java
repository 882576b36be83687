/*
 * Text model for an integer field. Each insert or removal clears the field's cached parsed value
 * so it is parsed again later. When the field limits length, an insert is dropped whole if it
 * holds a non-digit (other than a minus sign where allowed) or would exceed the columns.
 */
package app.accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 *  Document containing at most one integer value.
 *
 *  @see  IntegerField
 */
public class IntegerDocument extends FilteredDocument
{
   /// The field using this document
   final IntegerField owner;

   protected IntegerDocument( IntegerField owner )
   {
      this.owner = owner;
   }


   @Override
   public void insertString( int offs, String value, AttributeSet set )
   throws BadLocationException
   {
      owner.value = null;
      if( owner.limitLength )
      {
         if( value == null )
            return;

         for( int i = 0, len = value.length(); i < len; i++ )
         {
            char chr = value.charAt( i );
            if( (chr < '0' || chr > '9') &&
                 (!owner.allowNegative || chr != '-') )
               return;
         }
         // The end offset is one past the text length: with 5 columns and 4 characters, one more
         // fits (5+1 = 6) but two (5+2 = 7) do not.
         if( getEndPosition().getOffset() + value.length() > owner.getColumns() + 1 )
            return;
      }

      super.insertString( offs, value, set );
   }


   @Override
   public void remove( int start, int len ) throws BadLocationException
   {
      owner.value = null;
      super.remove( start, len );
   }
}
