/*
 * DateFormatter that puts a fixed text before every formatted date; LetterLayout passes the
 * locality prefix.
 */
package app.accounting;

class PrefixedDate extends DateFormatter {
   final String prefix;
   final LetterLayout layout;

   PrefixedDate(LetterLayout owner, String collectionDate, String lang, String localityWithDate) {
      super(collectionDate, lang);
      layout= owner;
      prefix= localityWithDate;
   }

   @Override
   public String format(Object date) {
      return prefix + super.format(date);
   }
}
