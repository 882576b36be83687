/*
 * Modal menu that lists option texts as radio buttons under a logo, and select returns the chosen
 * text. A click or Enter on an option confirms it; gaining focus only selects it. Closing without
 * confirming leaves the result null.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class ChoiceDialog extends BaseDialog
{
	private OptionGroup options;
	private String result;


	public ChoiceDialog(String... texts)
	{
		SwingStyle.initialize();

		setTitle("Cont4 - Menú");
		setModal(true);
		setResizable(false);

		options = new OptionGroup("Menú: ", true);
		Font font = options.getFont();
		// Item font is a quarter larger, with integer division: 12 becomes 15.
		options.setFont(new Font(font.getName(), Font.PLAIN, (font.getSize() * 5) / 4));
		options.setBackground(SwingStyle.inactiveBackground);
		options.setOptional(false);
		options.refresh();
		options.setBorder(new EmptyBorder(8, 8, 8, 8));

		for (String text: texts)
		{
			// Spaces pad only the visible label; the plain text is the value confirm returns.
			options.addItem(" " + text + " ", text);
		}
		for (int t = 0; t < options.getItemCount(); t++)
		{
			RadioButton item = options.getItem(t);
			item.addFocusListener(new FocusSelector(this));
			// A click confirms at once, so one click both selects and closes.
			item.addActionListener(e -> {((JRadioButton) e.getSource()).setSelected(true); confirm();});
			item.addKeyListener(new EnterKeySelector(this));
		}

		GridFormPanel form = new GridFormPanel(FormPosition.CENTER);
		form.setBackground(SwingStyle.inactiveBackground);
		form.addCell(options);
		form.setBorder(new MatteBorder(1, 0, 0, 0, Color.lightGray));

		JPanel panel = new JPanel(new BorderLayout());
		getContentPane().add(panel);
		panel.add(new LogoPanel(), BorderLayout.NORTH);
		panel.add(form, BorderLayout.CENTER);

		pack();
	}


	final void confirm()
	{
		result = (String) options.getObject();
		super.requestClose();
	}


	public String select()
	{
		// Reset so a call where the dialog is closed without choosing returns null, not an earlier
		// answer. The modal setting from the constructor is what lets result be read right after
		// showCentered.
		result = null;
		showCentered();
		return result;
	}
}
