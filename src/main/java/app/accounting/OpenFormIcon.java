/*
 * Draws a sheet of paper with a pencil over it in the shared shade, cutting shapes out to
 * transparency with AlphaComposite.Clear. Each clear is followed by a return to SrcOver, since
 * otherwise later fills would erase pixels instead of painting them.
 */
package app.accounting;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Icono de apertura de formulario: una hoja con un lápiz.
 */
class OpenFormIcon extends ScalableIcon {
    OpenFormIcon() {
        super(20, .95f, true, "abrirFrm.png");
        setIconSize(18);
    }

    @Override
    protected void paintIcon(Graphics2D g) {
        // Rectángulo exterior.
        Polygon shape = new Polygon();
        // An outline from 3,1 to 17,19 with each corner cut by one pixel.
        shape.addPoint(3, 2);
        shape.addPoint(4, 1);
        shape.addPoint(16, 1);
        shape.addPoint(17, 2);
        shape.addPoint(17, 18);
        shape.addPoint(16, 19);
        shape.addPoint(4, 19);
        shape.addPoint(3, 18);
        g.setColor(IconRegistry.shade);
        g.fillPolygon(shape);

        // Resta el rectángulo interior.
        g.setComposite(AlphaComposite.Clear);
        g.setBackground(new Color(255, 255, 255, 0));
        // Under Clear, clearRect empties x 4 to 16 and y 2 to 18, leaving a one-pixel frame.
        g.clearRect(4, 2, 12, 16);
        g.setComposite(AlphaComposite.SrcOver);

        // Líneas de la hoja.
        g.setColor(IconRegistry.shade);
        g.fillRect(6, 5, 8, 1);
        g.fillRect(6, 9, 8, 1);
        g.fillRect(6, 13, 8, 1);

        // Cuerpo del lápiz.
        Polygon accept = new Polygon();
        accept.addPoint(11, 11);
        accept.addPoint(17, 5);
        accept.addPoint(19, 7);
        accept.addPoint(13, 13);
        accept.addPoint(10, 14);

        // Punta del lápiz.
        Polygon origin = new Polygon();
        origin.addPoint(10, 14);
        origin.addPoint(11, 11);
        origin.addPoint(13, 13);

        // Borra el contorno y pinta el lápiz.
        g.setComposite(AlphaComposite.Clear);
        g.setBackground(new Color(255, 255, 255, 0));
        // The wide cleared stroke opens a transparent gap around the pencil, so it stands apart
        // from the lines beneath.
        g.setStroke(new BasicStroke(2.5f));
        g.draw(accept);
        g.setComposite(AlphaComposite.SrcOver);
        g.setStroke(new BasicStroke(1.5f));
        g.fillPolygon(accept);
        g.drawPolygon(accept);
        g.setComposite(AlphaComposite.Clear);
        g.setBackground(new Color(255, 255, 255, 0));
        g.setStroke(new BasicStroke(.5f));
        // Clearing the tip triangle and a line across the body leaves them as see-through marks.
        g.fill(origin);
        g.drawLine(15, 5, 19, 9);
        g.setComposite(AlphaComposite.SrcOver);
    }
}
