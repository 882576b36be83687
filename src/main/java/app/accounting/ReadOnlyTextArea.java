/*
 * Non-editable, unwrapped text area that looks like plain panel text: disabled, borderless, with
 * the panel background and black text instead of the grey disabled color.
 */
package app.accounting;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ReadOnlyTextArea extends JTextArea
{
	private static Color background;

	/**
	 * The panel background is read once when the class loads and shared by every instance.
	 */
	static
	{
		background = new JPanel().getBackground();
	}


	public ReadOnlyTextArea(String text)
	{
		super(text);
		setLineWrap(false);
		setEnabled(false);
		setBorder(null);
		setBackground(background);
		setDisabledTextColor(Color.black);
		setCursor(SwingStyle.textCursor);
	}
}
