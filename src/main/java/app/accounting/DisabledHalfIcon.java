/*
 * An image icon that reports and paints at half its image's size, which FormButton uses to show a
 * grayscale disabled image at the scale of its normal icon when the stored disabled icon is wider.
 */
package app.accounting;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

class DisabledHalfIcon extends ImageIcon
{
    final FormButton owner;

    DisabledHalfIcon(FormButton owner, Image image) {
        super(image);
        this.owner = owner;
    }

    @Override
    public int getIconWidth() {
        return super.getIconWidth() / 2;
    }
    
    @Override
    public int getIconHeight() {
        return super.getIconHeight() / 2;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Image image = getImage();
        // The full image size comes from super, because this class's own getters already return
        // halved values.
        int width = super.getIconWidth();
        int height = super.getIconHeight();
        Graphics2D g2 = (Graphics2D) g;

        Object hint = g2.getRenderingHint(RenderingHints.KEY_RENDERING);

        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);

        ImageObserver io = getImageObserver();
        // Falls back to the owning button as the observer, so image data that loads later still
        // repaints it.
        if (io == null) {
            io = owner;
        }

        g2.drawImage(image, x, y, width / 2, height / 2, io);

        // Restores the previous hint so later painting with the same graphics is unaffected.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, hint);
    }
}
