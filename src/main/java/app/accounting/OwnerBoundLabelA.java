/*
 * A label whose minimum and preferred sizes are those of owner.levelIndicators[0]. The owner must
 * be non-null, and that array must have an element, whenever the label's size is asked for.
 */
package app.accounting;

import java.awt.Dimension;

import javax.swing.JLabel;

class OwnerBoundLabelA extends JLabel {

	// ----
	// Atributos:

	final AccountForm owner;



	// ----
	// Constructor:

	OwnerBoundLabelA(AccountForm owner, String text, int alignment)
	{
		super(text, alignment);
		this.owner = owner;
	}



	// ----
	// Tamaño:

	@Override
	public Dimension getMinimumSize() {
		return owner.levelIndicators[0].getMinimumSize();
	}


	@Override
	public Dimension getPreferredSize() {
		return owner.levelIndicators[0].getPreferredSize();
	}
}
