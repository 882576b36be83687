/*
 * Shows a color held as an RGB integer: setObject turns the int into a Color and repaints,
 * getObject returns it as an int or null, and painting draws a backdrop with the color inset.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

import lib.util.ValueHolder;

/**
 * Provides a graphic swatch for a color value held as an RGB integer.
 */
class ColorSwatch extends JComponent implements ValueHolder {

	private Color color;
	
    @Override public Object getObject() { return color == null ? null : color.getRGB(); }
    @Override public void setObject(Object o) { color = o == null ? null : new Color((int) o); repaint(); }
	
	@Override protected void paintComponent(Graphics g) {
		
		Color initialColor = g.getColor();
		int 		  width = getWidth();
		int 		  height = getHeight();
		
		// Backdrop matches the grid's selection color only when selected; otherwise the disabled
		// background shows.
		if (DataGrid.selectionColor.equals(getBackground()))
			g.setColor(DataGrid.selectionColor);
		else 
			g.setColor(DataGrid.disabledBackground);	
		
		g.fillRect(0, 0, width, height);
		
		if (color != null) {

			g.setColor(color);
			// For width 20, fills x 2 to 18, leaving a 2-pixel left and 1-pixel right margin.
			g.fillRect(2, 2, width-3, height-3);
		}
			
		g.setColor(initialColor);
	}
}
