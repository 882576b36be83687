/*
 * Horizontal text positions for labels; Label stores the ordinal in four bits.
 */
package app.accounting;

public enum HAlign {
   LEFT, CENTER, RIGHT;
   public static HAlign[] copyValues() {
      return values().clone();
   }
}
