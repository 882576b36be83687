package app.accounting;

import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Al pulsar el usuario la tecla Enter, traslada el foco al último
 * componente habilitado anterior al actual en la lista, o libera
 * el formulario si no hay ninguno.
 */

class EnterFocusAdapter extends KeyAdapter {

	final JComponent[] components;
	final JComponent current;

	final FormFrame frame;

	EnterFocusAdapter( FormFrame formFrame, JComponent[] vector, JComponent active) {
		frame = formFrame;
		components = vector;
		current = active;
		}

	/**
	 * Only an unmodified Enter is handled, and the event is consumed.
	 */
	@Override
	public void keyPressed( KeyEvent e) {

		if (e.isConsumed() || e.getModifiersEx() != 0 || e.getKeyCode()
				!= KeyEvent.VK_ENTER) return;

		e.consume();

		// The focus move is deferred so the current key event finishes first.
		EventQueue.invokeLater( () -> {
			JComponent preceding = null;

			// Keeps the last enabled component before current; if current is absent, the last
			// enabled one overall.
			for (JComponent c : components) {
				if (c == current) break;
				if (c.isEnabled()) preceding = c;
				}

			if (preceding != null) {
				SwingStyle.requestFocusSafely( preceding);
				}
			else {
				frame.release();
				}
			} );
		}

	} // EnterFocusAdapter
