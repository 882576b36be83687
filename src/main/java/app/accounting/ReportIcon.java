/*
 * Paints a document with a folded corner. It fills the page outline in the shade colour, erases an
 * inner sheet so a one-unit frame and the fold remain, then draws two text lines on the cleared
 * sheet.
 */
package app.accounting;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

class ReportIcon extends ScalableIcon {
    ReportIcon() {
        super(20, 0.95f, true, "informe.png");
        setIconSize(16);
    }

    protected void paintIcon(final Graphics2D g) {
        // Contorno
        Polygon p = new Polygon();
        p.addPoint(3, 2);
        p.addPoint(4, 1);
        p.addPoint(12, 1);
        p.addPoint(17, 6);
        p.addPoint(17, 18);
        p.addPoint(16, 19);
        p.addPoint(4, 19);
        p.addPoint(3, 18);
        g.setColor(IconRegistry.shade);
        g.fillPolygon(p);

        // Hoja
        p = new Polygon();
        // The inner sheet leaves out the region from (11,2) to (16,7), so that corner of the
        // filled outline stays solid and reads as the folded flap.
        p.addPoint(4, 2);
        p.addPoint(11, 2);
        p.addPoint(11, 7);
        p.addPoint(16, 7);
        p.addPoint(16, 18);
        p.addPoint(4, 18);
        // The Clear rule makes this fill erase, and SrcOver has to be restored before the text
        // lines, or they would erase too.
        g.setComposite(AlphaComposite.Clear);
        g.setBackground(new Color(255, 255, 255, 0));
        g.fillPolygon(p);
        g.setComposite(AlphaComposite.SrcOver);

        // Líneas hoja
        g.setColor(IconRegistry.shade);
        // Two 8-by-1 lines at y 10 and y 14, inside the sheet that spans x 4 to 16.
        g.fillRect(6, 10, 8, 1);
        g.fillRect(6, 14, 8, 1);
    }
}
