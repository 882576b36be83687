/*
 * A label whose minimum and preferred sizes are those of owner.balanceDebitFields[0]. The owner
 * must be non-null, and that array must have an element, whenever the label's size is asked for.
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.JLabel;

class OwnerBoundLabelB extends JLabel {

	// ----
	// Atributos:

	final AccountForm owner;



	// ----
	// Constructor:

	OwnerBoundLabelB(AccountForm owner, String text, int alignment)
	{
		super(text, alignment);
		this.owner = owner;
	}



	// ----
	// Tamaño:

	@Override
	public Dimension getMinimumSize() {
		return owner.balanceDebitFields[0].getMinimumSize();
	}


	@Override
	public Dimension getPreferredSize() {
		return owner.balanceDebitFields[0].getPreferredSize();
	}
}
