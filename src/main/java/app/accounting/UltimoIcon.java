package app.accounting;

/**
 *  Icon loaded from <code>ultimo.png</code>.
 *
 *  @see  FirstIcon
 */
class UltimoIcon extends FirstIcon
{
   /**
    * Loads ultimo.png with both FirstIcon flags false.
    */
   UltimoIcon()
   {
      super( "ultimo.png", false, false );
   }
}
