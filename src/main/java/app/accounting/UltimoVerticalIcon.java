package app.accounting;

/**
 *  Icon loaded from <code>ultimo_v.png</code>.
 *
 *  @see  FirstIcon
 */
class UltimoVerticalIcon extends FirstIcon
{
   /**
    * Differs from UltimoIcon only in the file and the third flag.
    */
   UltimoVerticalIcon()
   {
      super( "ultimo_v.png", false, true );
   }
}
