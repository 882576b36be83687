/*
 * Draws twelve bars of income minus expense, one centred on each slot, on the Axis base. The
 * differences are computed once in the constructor, so later changes to the source arrays do not
 * reach the chart. getMin and getMax include zero, so bars grow up or down from the zero line. The
 * serialised form holds the twelve differences as decimal strings, then the colour as RGB.
 */
package app.accounting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

class ResultChart extends Axis {
    private BigDecimal[] differences = new BigDecimal[12];
    private Color color;
    
    public ResultChart() {
        super(12);
    }
    
    public ResultChart(int x,int y,int width,int height,Color color,BigDecimal[] incomeValues,BigDecimal[] expenseValues) {
        super(12,x,y,width,height);
        // Both arrays need twelve non-null entries; for example income 300 and expense 450 store
        // -150, drawn below the zero line.
        for (int m=0;m<12;m++)
            this.differences[m] = incomeValues[m].subtract(expenseValues[m]);        
        this.color = color;
        this.layout();
    }    
    
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            for (int j=0;j<12;j++) out.writeUTF(this.differences[j].toString());
            // This order must match readExternal; Color(int) reads the colour back as opaque.
            out.writeInt(this.color.getRGB());
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException {
            super.readExternal(input);
            for (int j=0;j<12;j++) this.differences[j] = new BigDecimal(input.readUTF());
            this.color = new Color(input.readInt());
            this.layout();
        }     
        
    @Override
    protected BigDecimal getMin() {
        // Seeding min and max with zero keeps zero inside the range even when every month has the
        // same sign.
        BigDecimal min = DecimalConstants.zero;
        for (BigDecimal difference:this.differences) {
            if (difference!=null && min.compareTo(difference)>0) min = difference;                
        }
        return min;            
    }
    
    @Override
    protected BigDecimal getMax() {
        BigDecimal max = DecimalConstants.zero;
        for (BigDecimal difference:this.differences) {
            if (difference!=null && max.compareTo(difference)<0) max = difference;                
        }
        return max;            
    }
        
    @Override
    protected void drawContent(Graphics2D g) {
        // The bar is centred on the slot and is 2 × 20/55 of the slot spacing wide: a spacing of
        // 110 gives width 40 and a bar from delta-40 to delta+40.
        int width = 20*(this.slotPosition(1)-this.slotPosition(0))/55;
        int zone = this.toPixel(0.0);
        g.setStroke(new BasicStroke(0.5f));
        for (int j=0;j<12;j++) {
            int delta = this.slotPosition(j);
            int y1 = this.toPixel(this.differences[j]);        
            int ytop = Math.min(zone,y1);        
            int height = Math.abs(zone-y1);
            g.setColor(this.color);
            g.fillRect(delta-width,ytop,width*2,height);
            g.setColor(Color.black);
            g.drawRect(delta-width,ytop,width*2,height);
           
        }    
    }
    
    @Override
    protected void drawGrid(Graphics2D g, int j) {
        // Slot labels are 1-based, from "1" to "12".
        this.drawLabel(g,j,Integer.toString(j+1));
    }
}
