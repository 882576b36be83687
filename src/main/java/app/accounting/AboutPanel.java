package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class AboutPanel extends JPanel
{
	/**
	 * When true, the logo takes the place of the painted title, and HeaderPanel draws only the
	 * version.
	 */
	boolean showLogo;

	String title;
	String version;

	Font titleFont, versionFont, smallFont;


	public AboutPanel(lib.util.AppInfo info)
	{
		super(new BorderLayout());

		title = info.getTitle();
		showLogo = title.equals("Cont4 ®");
		version = "Versión " + info.getVersion();

		// Fonts scale linearly from a base of 12, with integer division truncating. With a
		// preference size of 15, the title is 20*15/12 = 25 points, the version 17 and the small
		// font 13.
		int baseSize = PreferencesDialog.getFontSize();
		titleFont = new Font("SansSerif", Font.PLAIN, 20 * baseSize / 12);
		versionFont = new Font("SansSerif", Font.PLAIN, 14 * baseSize / 12);
		smallFont = new Font("SansSerif", Font.PLAIN, 11 * baseSize / 12);

		JPanel header = createHeaderPanel();
		// Without the logo the header gets 15 pixels of top padding; with it, the logo sits
		// directly above.
		header.setBorder(showLogo ? new EmptyBorder(0, 20, 15, 20) : new EmptyBorder(15, 20, 15, 20));

		if (showLogo)
		{
			add(new LogoPanel(), BorderLayout.NORTH);
		}
		add(header, BorderLayout.CENTER);
		add(createCopyrightPanel(info), BorderLayout.SOUTH);
	}


	protected JComponent createCopyrightPanel(lib.util.AppInfo info)
	{
		CopyrightPanel fp = new CopyrightPanel(info.getCopyright());
		fp.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.lightGray), new EmptyBorder(14, 20, 15, 20)));
		return fp;
	}


	private JPanel createHeaderPanel()
	{
		return new HeaderPanel(this);
	}
}
