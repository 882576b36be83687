/*
 * Modal message dialog with a wrapped text area, an icon chosen by MessageType and a row of
 * buttons; the pressed button's index ends up in selected. One option may carry a timeout suffix
 * after '&'. A one-second timer then counts down in the title and, when it runs out, selects that
 * option and closes. The timer starts in showCentered and is stopped by canClose.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class CountdownDialog extends BaseDialog
{
	private String title;
	/**
	 * Index of the chosen button. It starts as the last option, so closing without pressing a
	 * button reports the last one.
	 */
	int selected;

	/**
	 * timeoutIndex is -1 when no option has a timeout; countdown is the number of seconds left.
	 */
	private int timeoutIndex, countdown;
	private Timer countdownTimer;
	private JButton defaultButton;


	CountdownDialog(Frame owner, String title, String text, String[] options, MessageType messageType)
	{
		super(owner, title, true);
		configure(text, options, messageType);
	}


	CountdownDialog(Dialog owner, String title, String text, String[] options, MessageType messageType)
	{
		super(owner, title, true);
		configure(text, options, messageType);
	}


	private void configure(String text, String[] options, MessageType messageType)
	{
		setResizable(true);
		title = getTitle();
		timeoutIndex = -1;
		countdown = 0;

		// The options array is changed in place. Example: "Cancelar&5" becomes the button
		// "Cancelar" with a 5-second timeout, and "OK&" gets the default of 10. A '&' at position
		// 0 is not taken as a marker, and non-numeric text after '&' throws NumberFormatException.
		for (int t = 0; t < options.length; t++)
		{
			int p = options[t].indexOf('&');

			if (p > 0)
			{
				// A second timed option throws.
				if (timeoutIndex >= 0)
				{
					throw new AssertionError("Sólo se puede indicar tiempo de espera en un botón.");
				}
				timeoutIndex = t;
				String timeoutText = options[t].substring(p + 1);
				countdown = (timeoutText.length() > 0 ? Integer.parseInt(timeoutText) : 10);
				options[t] = options[t].substring(0, p);
			}
		}

		Icon icon;

		switch (messageType)
		{
		case MENSAJE:
			icon = null;
			break;
		case INFORMACION:
			icon = UIManager.getIcon("OptionPane.informationIcon");
			break;
		case PREGUNTA:
			icon = UIManager.getIcon("OptionPane.questionIcon");
			break;
		case PELIGRO:
			icon = UIManager.getIcon("OptionPane.warningIcon");
			break;
		case ERROR:
			icon = UIManager.getIcon("OptionPane.errorIcon");
			break;
		default:
			throw new AssertionError();
		}

		selected = options.length - 1;
		JPanel panel = new JPanel(new BorderLayout());
		getContentPane().add(panel);

		// The measured height is passed as the row count and the width as the column count.
		Dimension size = Dialogs.measure(text);
		JTextArea area = new JTextArea(text, size.height, size.width);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setFocusable(false);
		area.setBorder(new EmptyBorder(10, 0, 0, 10));
		area.setBackground(panel.getBackground());
		area.setCursor(SwingStyle.textCursor);

		// Revisión de tamaño de letra
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Font font = area.getFont();

		// On screens narrower than 500 pixels, text larger than 17 points is reduced to 17.
		if (screenSize.width < 500 && font.getSize() > 17)
		{
			area.setFont(font.deriveFont(17.0f));
		}
		HelpScrollPane scroll = new HelpScrollPane(20, 31);
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setFocusable(false);
		scroll.getHorizontalScrollBar().setFocusable(false);
		scroll.getViewport().add(area);

		ButtonBar bar = new ButtonRow(this, options);
		bar.setBorder(new EmptyBorder(10, 30, 10, 30));

		if (icon != null)
		{
			JLabel label = new JLabel(icon);
			label.setVerticalAlignment(SwingConstants.NORTH);
			label.setBorder(new EmptyBorder(10, 10, 10, 10));
			panel.add(label, BorderLayout.WEST);
		}
		panel.add(scroll, BorderLayout.CENTER);
		panel.add(bar, BorderLayout.SOUTH);
		pack();

		if (timeoutIndex >= 0)
		{
			// Example with countdown 3: ticks show "...3", "...2", "...1" and "...0". The fourth
			// tick drops the count to -1 and closes, about four seconds after the timer starts.
			countdownTimer = new Timer(1000, e ->
				{
					// title was captured once in configure, so each tick replaces the suffix
					// rather than appending to it.
					setTitle(title + "..." + countdown);
					countdown--;

					if (countdown < 0)
					{
						selected = timeoutIndex;
						requestClose();
					}
				});

		}
		// Focus goes to the last option only for Dialogs.DEFAULT_OPTION, and to the first option
		// otherwise. Here selected still holds options.length - 1.
		defaultButton = bar.getButton(messageType == Dialogs.DEFAULT_OPTION ? selected : 0);
	}


	@Override
	public void showCentered()
	{
		// Started before super.showCentered so the countdown is already running when the dialog
		// opens.
		if (countdownTimer != null)
		{
			countdownTimer.start();
		}
		defaultButton.requestFocusInWindow();
		super.showCentered();
	}


	@Override
	public boolean canClose()
	{
		// Always allows closing; it only stops the countdown.
		if (countdownTimer != null)
		{
			countdownTimer.stop();
		}
		return true;
	}
}
