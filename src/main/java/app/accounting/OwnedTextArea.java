/*
 * Text area that keeps a reference to its owning TextAreaPanel and reports a preferred height one
 * pixel less than JTextArea computes.
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.JTextArea;

@SuppressWarnings("serial")
class OwnedTextArea extends JTextArea
{
   final TextAreaPanel owner;

   OwnedTextArea( TextAreaPanel ta, int rows, int columns )
   {
      super( rows, columns );
      
      this.owner = ta;
   }

   @Override
   public Dimension getPreferredSize()
   {
      Dimension dim = super.getPreferredSize();

      --dim.height;

      return dim;
   }
}
