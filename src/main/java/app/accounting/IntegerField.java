package app.accounting;

import javax.swing.text.Document;

/**
 *  An integer text field.
 *  {@link #setObject} and {@link #getObject} use {@link Integer} objects.
 */
public class IntegerField extends ValidatedTextField
{
   /** Parsed value, <code>null</code> until the text is parsed */
   Integer value;

   /**
    * Checked by IntegerDocument on each insertion when length limiting is on.
    */
   boolean allowNegative;


   /**
    *  Creates an integer field with the specified size.
    *
    *  @param  columns      field size
    *  @param  allowNegative  <code>true</code> if negative numbers are allowed
    */
   public IntegerField( int columns, boolean allowNegative )
   {
      super( columns );
      assert columns > 0;
      this.allowNegative = allowNegative;
      setHorizontalAlignment( RIGHT );
   }


   /**
    *  Creates an integer field with the specified size. Negative numbers are allowed.
    *
    *  @param  columns      field size
    */
   public IntegerField( int columns )
   {
      this( columns, true );
   }


   @Override
   public void setText( String text )
   {
      // Invalidates the cached value so that getValue parses the new text again.
      value = null;
      setTextInternal( text );
   }


   /**
    *  Sets the parsed field value.
    *
    *  @param  value                        parsed Integer values
    *  @see    #getValue()
    *  @see    #getObject
    */
   public void setValue( Integer value )
   {
      setTextInternal( value == null ? "" : value.toString() );
      // This is set after the text, because setting the text through the document clears the
      // value.
      this.value = value;
   }


   /**
    *  Returns the parsed integer value. If the text is not parsed yet, it is parsed now.
    *
    *  @return           parsed Integer value, <code>null</code> if the text is blank or not a number
    *  @see  #setValue(Integer)
    *  @see  #getObject
    */
   public Integer getValue()
   {
      // Parses lazily. Text that is not a number leaves the value null instead of throwing.
      if( value == null && !hasBlankContent() )
         try
         {
            setValue( Integer.valueOf( getText() ) );
         }
         catch( NumberFormatException ignore )
         {
         }
      return value;
   }


   @Override
   public Object getObject()
   {
      return getValue();
   }


   /**
    *  Calls {@link #setValue(Integer)}.
    *
    *  @see  #getObject()
    *  @see  #setValue
    *  @see  lib.util.ObjectHolder#setObject
    */
   @Override
   public void setObject( Object obj )
   {
      setValue( (Integer)obj );
   }


   /**
    *  Sets whether negative numbers are allowed.
    */
   public void setAllowNegative( boolean enabled )
   {
      allowNegative = enabled;
   }


   @Override
   public boolean validate( boolean strict )
   {
      try
      {
         if( value == null && !hasBlankContent() )
         {
            // Parsing rewrites the text, so the earlier modified state is saved again to keep
            // parsing from looking like an edit.
            boolean modified = isModified();
            setValue( Integer.valueOf( getText() ) );
            saveOriginal( modified );
         }
         return super.validate( strict );
      }
      catch( NumberFormatException e )
      {
         // In strict mode an unparsable number fails validation. Otherwise the field is left empty
         // and checked leniently.
         setValue( (Integer)null );
         return strict ?
            false :
            super.validate( false );
      }
   }


   @Override
   protected Document createDefaultModel()
   {
      return new IntegerDocument( this );
   }
}
