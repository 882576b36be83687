/*
 * Radio button for one choice in an OptionDialog, carrying the value it stands for. Clicking it or
 * pressing Enter writes that value into the dialog's selectedValue and asks the dialog to close.
 * Up and Down move focus around the enabled options with non-null values, in group order, wrapping
 * at either end. A button whose value is null cannot take keyboard focus.
 */
package app.accounting;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractButton;

class OptionButton extends RadioButton {

	Object value;
	final OptionDialog dialog;

	OptionButton(OptionDialog dialog, String label, Object value) {
		super(label);
		this.dialog = dialog;
		applyEnabled(dialog.buttonsEnabled);
		this.value = value;

		//----------------------------------------------------------------------
		// En la opción nula se impide que se pueda seleccionar con el teclado.
		//----------------------------------------------------------------------

		if (value == null) {
			setRequestFocusEnabled(false);
			setFocusable(false);
		}

		addFocusListener(new ButtonFocusListener(this, dialog));
		addActionListener(event -> commitValue());
	}

	final void commitValue() {
		dialog.selectedValue = value;
		dialog.requestClose();
	}

	// Intro acepta la opción; las flechas recorren de forma circular las opciones activas
	@Override
	protected void processKeyEvent(KeyEvent event) {
		try {
			// Key presses with any modifier held, and key releases or typed events, keep their
			// default handling.
			if (event.getModifiersEx() != 0 || event.getID() != KeyEvent.KEY_PRESSED) {
				super.processKeyEvent(event);
				return;
			}
			ArrayList list = null;
			// The list is built only for the arrow keys; for Enter and other keys it stays null,
			// and only the arrow cases read it.
			if (event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN) {
				list = new ArrayList(dialog.buttonGroup.getButtonCount());
				Enumeration elements = dialog.buttonGroup.getElements();
				while (elements.hasMoreElements()) {
					OptionButton b = (OptionButton) elements.nextElement();
					if (b.isEnabled() && b.value != null)
						list.add(b);
				}
			}
			switch (event.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				commitValue();
				return;
			case KeyEvent.VK_UP:
				// Example: with options A, B and C and focus on A, Up wraps to C, and Down from C
				// wraps to A. If this button is not in the list, the key does nothing.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) != this)
						continue;
					((AbstractButton) list.get(i > 0 ? i - 1 : list.size() - 1)).requestFocusInWindow();
					return;
				}
				return;
			case KeyEvent.VK_DOWN:
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) != this)
						continue;
					((AbstractButton) list.get(i < list.size() - 1 ? i + 1 : 0)).requestFocusInWindow();
					return;
				}
				return;
			default:
				super.processKeyEvent(event);
				break;
			}
		}
		catch(AssertionError | Exception ex) {
			// Errors raised while handling the key go to the dialog instead of propagating up the
			// event queue.
			dialog.handleError(ex);
		}
	}

}
