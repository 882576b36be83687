/*
 * Paints the owning AboutPanel's title and version centered, using that panel's fonts and flags,
 * and reports a preferred size that fits them. When the owner shows a logo, the title is left out
 * and only the version is drawn. A '®' in the title is drawn in the small font and raised, between
 * the text before and after it.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class HeaderPanel extends JPanel
{
	final AboutPanel owner;


	HeaderPanel(AboutPanel owner)
	{
		this.owner = owner;
	}


	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int x_app, y_app, y_title;

		y_app = 0;
		// Baselines start at the top inset and move down by ascent, then by descent after the
		// title line.
		y_title = getInsets().top;

		if (!owner.showLogo)
		{
			g.setFont(owner.titleFont);
			FontMetrics fm1 = g.getFontMetrics();
			y_title += fm1.getAscent();
			int w = fm1.stringWidth(owner.title);
			x_app = (getWidth() - w) / 2;
			g.setColor(Color.black);

			if (owner.title.indexOf('®') == -1)
			{
				g.drawString(owner.title, x_app, y_title);
			}
			else
			{
				// Example: "Abc ® Xyz" splits into left "Abc", mid " ®" and right " Xyz". The
				// three widths are summed to center the whole line, and each part is drawn at its
				// running offset.
				int q = owner.title.indexOf('®');
				String left = owner.title.substring(0, q).trim();
				String mid = " ®";
				String right = owner.title.substring(q + 1).trim();

				if (right.length() > 0)
				{
					right = " " + right;
				}
				int w_left = fm1.stringWidth(left);
				int w_right = fm1.stringWidth(right);
				g.setFont(owner.smallFont);
				fm1 = g.getFontMetrics();
				int w_mid = g.getFontMetrics().stringWidth(mid);
				// The mark's baseline is raised by two thirds of the small font's ascent, less one
				// pixel. With ascent 12 it sits 7 pixels above the title baseline.
				int y_mid = (g.getFontMetrics().getAscent() * 2) / 3;
				x_app = (getWidth() - (w_left + w_mid + w_right)) / 2;
				g.drawString(mid, x_app + w_left, y_title - y_mid + 1);
				g.setFont(owner.titleFont);
				g.drawString(left, x_app, y_title);
				g.drawString(right, x_app + w_left + w_mid, y_title);
			}
			y_title += fm1.getDescent();
		}
		y_app = y_title;
		g.setFont(owner.versionFont);
		FontMetrics fm2 = g.getFontMetrics();
		y_app += fm2.getAscent();
		x_app = (getWidth() - fm2.stringWidth(owner.version)) / 2;
		g.drawString(owner.version, x_app, y_app);
	}


	@Override
	public Dimension getPreferredSize()
	{
		Insets margin = getInsets();
		int w_app, h_app, w_title, h_title;

		FontMetrics fm1;
		w_app = 0;
		h_app = 0;

		if (!owner.showLogo)
		{
			fm1 = getFontMetrics(owner.titleFont);
			w_title = fm1.stringWidth(owner.title);
			h_title = fm1.getAscent() + fm1.getDescent();
			w_app = w_title;
			h_app = h_title;
		}
		FontMetrics fm2 = getFontMetrics(owner.versionFont);
		w_app = Math.max(w_app, fm2.stringWidth(owner.version));
		h_app += fm2.getAscent() + fm2.getDescent();
		return new Dimension(w_app + margin.left + margin.right, h_app + margin.top + margin.bottom);
	}
}
